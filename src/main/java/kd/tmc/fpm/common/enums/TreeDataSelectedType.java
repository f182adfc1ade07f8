/*
 * Lists the three data structures the right tree of the tree selection form can use.
 */
package kd.tmc.fpm.common.enums;

/**
 * 树形选择（fpm_treedataselect）右树的数据结构：带树、不带树、指定父节点
 */
public enum TreeDataSelectedType {
    DEFAULT,
    NOTREESTRU,
    SETPARENT
}
