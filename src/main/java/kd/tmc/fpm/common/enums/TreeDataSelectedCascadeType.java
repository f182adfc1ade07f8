package kd.tmc.fpm.common.enums;

/**
 * 树形选择（fpm_treedataselect）左树的级联方式
 */
public enum TreeDataSelectedCascadeType {
    /** 只选勾选的节点 */
    NOCASCADE,
    /** 勾选节点时其所有上级一并选中 */
    HALFCASCADE_TOPARENT
}
