// Stand-in for the host platform: returns the given text (one locale only).
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        // with arguments, they fill the text's placeholders
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String loadKDString(String text, String resourceId, String systemType) {
        return text;
    }
}
