// Stand-in for the host platform: returns the given text (one locale only).
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        if (args != null && args.length > 0) {
            return String.format(text, args);
        }
        return text;
    }

    public static String loadKDString(String text, String resourceId, String systemType) {
        return text;
    }
}
