// Stand-in for the host platform: the current language.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US;

    public static Lang get() {
        // This stub always gives zh_CN, whereas the platform gives the language of the current
        // request.
        return zh_CN;
    }
}
