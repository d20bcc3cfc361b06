package kd.macc.cad.common.helper;

/**
 * Stand-in for the maker's cost-accounting library: whether collect reports are disabled, that is
 * not offered to the user. Set by the system property collectreport.disable; default true.
 */
public class CollectReportHelper {

    public static boolean disableCollectReport() {
        return Boolean.parseBoolean(System.getProperty("collectreport.disable", "true"));
    }
}
