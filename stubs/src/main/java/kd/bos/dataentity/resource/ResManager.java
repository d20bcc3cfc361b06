package kd.bos.dataentity.resource;

/**
 * Stand-in for the host platform's resource manager: with no translations loaded, a text is
 * returned as written.
 */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
