package kd.macc.cad.common.utils;

import java.util.Map;

/**
 * Stand-in for the maker's cost-accounting library: puts a message into a response map. "type"
 * holds the latest message's type; "msg" holds the messages, one a line.
 */
public class MsgUtils {

    public static void putMsg2Map(String type, String msg, Map<String, String> responseInfo) {
        String old = responseInfo.get("msg");
        responseInfo.put("type", type);
        responseInfo.put("msg", old == null ? msg : old + "\n" + msg);
    }
}
