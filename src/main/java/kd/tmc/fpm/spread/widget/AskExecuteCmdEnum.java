/*
 * Names the sheet commands that need a confirmation before they run; row deletion is the only one.
 */
package kd.tmc.fpm.spread.widget;

/**
 * 需要确认后执行的表格命令
 */
public enum AskExecuteCmdEnum {
    DELETEROWS
}
