package kd.tmc.fpm.common.property;

/**
 * 处置审批单（fpm_approvaldispose）的字段
 */
public class ApprovalDisposeProp {

    /**
     * 加入明细计划时从采集单读取的字段；id 写入 entry_applyinfoid，其余字段 x 写入分录的 entry_x
     */
    public static final String INOUT_COLLECT_SELECT_FIELDS = "id,billno,inoutdirection,applyorg,currency,expectcashamount,expectdate";
}
