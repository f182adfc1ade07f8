/*
 * Links one plan execution record to the bill it came from, held in a BillBizInfo bean.
 */
package kd.tmc.fpm.business.domain.model.control;

/**
 * 一条计划执行记录及其业务单据
 */
public class PlanExecuteRecord {
    private BillBizInfo billBizInfo;

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }
}
