/*
 * Two display modes for linked execution records, with codes 1 and 2.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 联查执行记录的显示方式：按业务单据汇总，或逐条执行记录明细
 */
public enum ExecRecordShowTypeEnum implements ITypeEnum {
    BUSINESS_BILL_SUM("1"),
    EXEC_RECORD_DETAIL("2");

    private final String number;

    ExecRecordShowTypeEnum(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        // Any constant other than BUSINESS_BILL_SUM gets the detail name.
        return this == BUSINESS_BILL_SUM
                ? ResManager.loadKDString("业务单据汇总", "ExecRecordShowTypeEnum_0", "tmc-fpm-business")
                : ResManager.loadKDString("执行记录明细", "ExecRecordShowTypeEnum_1", "tmc-fpm-business");
    }
}
