/*
 * Static helpers for alert message text: the control and pipe characters that delimit fields and
 * messages, tag lookup by substring, number parsers that fall back to zero, current-time strings,
 * and splitting of paths on the 0x1E character. Alert splits raw messages on PIPE_CHAR and uses
 * parseShortOrZero and parseFloatOrZero while filling its fields.
 */
package unnamed;

import java.sql.Date;

public class AlertUtils implements AlertConstants {
    // Constants
    public static final char FIELD_END_CHAR = 25;
    public static final char MESSAGE_END_CHAR = 26;
    /**
     * Alert puts a backslash before this character when splitting, because a bare pipe in a
     * regular expression means alternation.
     */
    public static final char PIPE_CHAR = '|';
    // target messages
    public static final String SAMPLE_MESSAGE = "\031Type=A|ID=100|SYM=NSDQ~MSFT|Fld=BID|LN=testuser1|C==<|V=500|TO=EMM" + MESSAGE_END_CHAR;
    // misc keys
    public static final String SEND2AM_KEY = "SEND2AM";
    public static final String ENABLED_KEY = "ENABLED";
    public static final String ALERT_STATUS_KEY = "ALERT_STATUS";
    public static final String DELIVERED_KEY = "DELIVERED";
    public static final String DOWN_KEY = "DOWN";

    /**
     * Returns the text from the first occurrence of tag up to the next startChar
     * (or the end), with the tag removed; empty if the tag is absent.
     *
     * @param fields
     * @param startChar
     * @param tag
     */
    public static String extractTagValue(String fields, char startChar, String tag) {
        // Example: fields "Type=A|ID=100", startChar '|' and tag "ID=". The tag is found at index
        // 7, and no later pipe exists, so the end is 13. The slice is "ID=100", and removing the
        // tag leaves "100". The tag is matched as a plain substring by indexOf but as a regular
        // expression by replaceAll.
        int result = 0;
        int subIndex = 0;
        String answer = "";
        result = fields.indexOf(tag);
        if (result != -1) {
            subIndex = fields.indexOf(startChar, result);
            if (subIndex == -1) {
                subIndex = fields.length();
            }
            answer = (fields.substring(result, subIndex)).replaceAll(tag, "");
        }
        return answer;
    }
    /**
     * The int, short and long parsers return 0 for null, non-numeric or out-of-range text, so a 0
     * result cannot be told apart from a parsed zero. The float and double parsers catch only
     * NumberFormatException, so null text makes them throw NullPointerException.
     */
    public static int parseIntOrZero(String str) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException xc) {
            return 0;
        }
    }
    public static short parseShortOrZero(String str) {
        try {
            return Short.parseShort(str);
        } catch (NumberFormatException xc) {
            return 0;
        }
    }
    public static long parseLongOrZero(String str) {
        try {
            return Long.parseLong(str);
        } catch (NumberFormatException xc) {
            return 0;
        }
    }
    public static float parseFloatOrZero(String str) {
        try {
            return Float.parseFloat(str);
        } catch (NumberFormatException xc) {
            return 0;
        }
    }
    public static double parseDoubleOrZero(String str) {
        try {
            return Double.parseDouble(str);
        } catch (NumberFormatException xc) {
            return 0;
        }
    }
    /**
     * Null or non-numeric text becomes the Date for millisecond 0 rather than null, because
     * parseLongOrZero has already absorbed the parse error.
     */
    public static Date toSqlDate(String str) {
        try {
            return new Date(parseLongOrZero(str));
        } catch (Exception e) {
            return null;
        }
    }
    public static String currentTimeMillisString() {
        return "" + System.currentTimeMillis() + "";
    }
    public static void printLine(String msg) {
        System.out.println(msg);
    }
    public static String substringFromMarker(String str, String tag) {
        String uc_str = "";
        int index = 0;
        index = str.indexOf(tag);
        if (index != -1) {
            uc_str = str.substring(index, str.length());
        }
        return uc_str;
    }
    /**
     * An interruption or a negative argument is swallowed, and the method simply returns.
     */
    public static void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }
    public static String currentTimeString() {
        return String.valueOf(System.currentTimeMillis());
    }
    public static String[] splitOnTilde(String str) {
        return str.split("~");
    }
    /**
     * Only the exact, case-sensitive text DOWN yields SHORT_FLAG_OFF; null or any other text
     * yields SHORT_FLAG_ON.
     */
    public static short parseDownFlag(String str) {
        if (DOWN_KEY.equals(str)) {
            return SHORT_FLAG_OFF;
        } else {
            return SHORT_FLAG_ON;
        }
    }

    /**
     * return the last element of a path whose nodes are separated by the 0x1E character
     *
     * @param path the input path
     * @return the last element
     */
    public static String lastSegment(String path) {
        // resultant
        String segment = "";
        // split the paths
        String[] tokens = path.split("\u001E");
        // Example: a, b and c joined by 0x1E split into three tokens, and the method returns "c".
        // A path that splits into one token is returned exactly as given.
        int len = tokens.length;
        // Decision for assignment
        segment = (len == 1) ? path : tokens[len - 1];
        tokens = null;
        return segment;
    }
}
