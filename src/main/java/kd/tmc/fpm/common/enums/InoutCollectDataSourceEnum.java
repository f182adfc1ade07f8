/*
 * Stores where a collection bill came from as a code from "0" to "2", read through getCode; no
 * reverse lookup is provided here.
 */
package kd.tmc.fpm.common.enums;

/**
 * 收支计划采集单的数据来源
 */
public enum InoutCollectDataSourceEnum {
    /** 手工新增 */
    HAND_NEW("0"),
    /** 智能采集 */
    INTELLIGENT_COLLECT("1"),
    /** 定时计划模板生成 */
    CRON_GENERATE("2");

    private final String code;

    InoutCollectDataSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
