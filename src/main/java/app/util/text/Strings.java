/*
 * Static helpers that join strings, add an XML parser's position to a message, and write a verbose
 * Android log entry.
 */
package app.util.text;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class Strings {

    public static int sum(int a, int b, int c, int d) {
        return a + b + c + d;
    }

    /**
     * Returns the concatenation of s1, o, s2
     */
    public static String concatWithObject(String s1, Object o, String s2) {
        return s1 + o + s2;
    }


    /**
     * Returns the concatenation of s1, s2
     */
    public static String concat(String s1, String s2) {
        // String concatenation turns a null argument into the text "null" rather than failing.
        return s1 + s2;
    }


    public static String appendWithPosition(XmlPullParser parser,
                                            StringBuilder builder, String message) {
        // The caller's builder is changed, and the result also contains anything it held before.
        builder.append(parser.getPositionDescription());
        builder.append(message);
        return builder.toString();
    }


    public static StringBuilder newBuilder(String s) {
        return new StringBuilder().append(s);
    }


    public static void logValue(String value, Object error, String name) {
        // name becomes the log tag; value and error are joined into the message, with a null error
        // shown as "null".
        Log.v(name, value + error);
    }
}
