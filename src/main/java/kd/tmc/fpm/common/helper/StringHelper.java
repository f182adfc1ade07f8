package kd.tmc.fpm.common.helper;

/**
 * 文本的公共处理
 */
public class StringHelper {

    /** The text cut to at most maxLength characters; null stays null. */
    public static String subString(String text, int maxLength) {
        // Length counts UTF-16 units; "abcdef" with 4 gives "abcd".
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength);
    }
}
