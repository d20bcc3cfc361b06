package kd.bos.dataentity.entity;

/**
 * Stand-in for the host platform's multi-language text, holding one language.
 */
public class LocaleString {

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
