/*
 * Holds a business bill's id and number as a plain bean with getters and setters.
 */
package kd.tmc.fpm.business.domain.model.control;

/**
 * 执行记录对应的业务单据
 */
public class BillBizInfo {
    /**
     * A boxed Long, so it stays null until set and callers must check it before unboxing.
     */
    private Long billId;
    private String billNo;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
