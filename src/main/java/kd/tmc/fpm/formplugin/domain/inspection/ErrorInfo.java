/*
 * Carries one inspection error for a bill: the entry and bill ids, the bill number, the error
 * text, the repair result and a result entry id. It is a plain mutable holder with no checks, so
 * any field may be null until a caller sets it.
 */
package kd.tmc.fpm.formplugin.domain.inspection;

/**
 * Each field starts as null. Each setter stores its argument as given, including null.
 */
public class ErrorInfo {
	private Long entryId;
	private Long billId;
	private String billNo;
	private String errorInfo;
	private String repairResult;
	private Long resultEntryId;
	
	public Long getResultEntryId() {
		return resultEntryId;
	}
	public void setResultEntryId(Long resultEntryId) {
		this.resultEntryId = resultEntryId;
	}
	public Long getEntryId() {
		return entryId;
	}
	public void setEntryId(Long entryId) {
		this.entryId = entryId;
	}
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
	public String getErrorInfo() {
		return errorInfo;
	}
	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}
	public String getRepairResult() {
		return repairResult;
	}
	public void setRepairResult(String repairResult) {
		this.repairResult = repairResult;
	}
	
	
}
