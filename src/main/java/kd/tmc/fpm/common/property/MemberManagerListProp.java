/*
 * Names the six toolbar button keys of the member management list in one array.
 */
package kd.tmc.fpm.common.property;

/**
 * 成员管理列表的工具栏按钮
 */
public class MemberManagerListProp {
    public static final String[] ALLBTNKEYS = new String[]{"btn_addmember", "btn_delmember", "btn_sysimport", "btn_batchadd",
            "btn_enable", "btn_disable"};
}
