/*
 * Holds the two codes that tell whether an operation started on the report page ("op") or its list
 * ("op_list").
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 编制单操作的发起处：编制单页面、编制单列表
 */
public enum ReportOpType {
    OP("op"),
    OP_LIST("op_list");

    private final String number;

    ReportOpType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
