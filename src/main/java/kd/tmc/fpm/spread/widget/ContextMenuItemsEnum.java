/*
 * Maps each context-menu item key to the name of the plug-in method a click on it calls; getByKey
 * turns a clicked key back into its item.
 */
package kd.tmc.fpm.spread.widget;

/**
 * 表格右键菜单中按表单追加的菜单项：菜单项标识与点击时调用的插件方法名
 */
public enum ContextMenuItemsEnum {
    DELETEROWS("deleterows", "deleteRows"),
    LINKSEARCHEXECRECORD("linksearchexecrecord", "linkSearchExecRecord"),
    LINKSEARCHINOUTCOLLECT("linksearchinoutcollect", "linkSearchInOutCollect"),
    EDITCOMMENT("editcomment", "editComment"),
    DELETECOMMENT("deletecomment", "deleteComment"),
    QUERYSUBREPORTRECORD("querysubreportrecord", "querySubReportRecord"),
    APPROVEDAMOUNT("approvedamount", "approvedAmount");

    /**
     * The key is returned by both getKey and getNumber.
     */
    private final String key;
    private final String method;

    ContextMenuItemsEnum(String key, String method) {
        this.key = key;
        this.method = method;
    }

    public String getKey() {
        return key;
    }

    /** The item's key, as the control knows it. */
    public String getNumber() {
        return key;
    }

    /** The name of the public plug-in method a click on the item calls. */
    public String getMethod() {
        return method;
    }

    /**
     * Scans values() in order and matches ignoring case, so "DeleteRows" finds DELETEROWS; a null
     * or unknown key returns null, because equalsIgnoreCase is false for null.
     */
    public static ContextMenuItemsEnum getByKey(String key) {
        for (ContextMenuItemsEnum item : values()) {
            if (item.key.equalsIgnoreCase(key)) {
                return item;
            }
        }
        return null;
    }
}
