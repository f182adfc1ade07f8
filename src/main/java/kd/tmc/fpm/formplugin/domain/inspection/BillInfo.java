/*
 * Groups bill ids by entity type or by match rule id for an inspection step. Ids are kept in a
 * set, so adding the same id twice stores it once.
 */
package kd.tmc.fpm.formplugin.domain.inspection;

import java.util.HashSet;
import java.util.Set;

public class BillInfo {
	private String entityType;
	private Long matchRuleId;
	private Set<Long> billIds;
	public BillInfo() {
		this("");
	}
	public BillInfo(String entityType) {
		this.entityType = entityType;
		// The no-argument constructor also comes here, with an empty entity type, so both start
		// with an empty set ready for addBillId.
		billIds = new HashSet<>(16);
	}
	
	public void addBillId(Long billId) {
		billIds.add(billId);
	}

	public String getEntityType() {
		return entityType;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	public Set<Long> getBillIds() {
		// Returns the live set, so changes by the caller show in this object.
		return billIds;
	}

	public void setBillIds(Set<Long> billIds) {
		this.billIds = billIds;
	}

	/**
	 * Only the rule id is set here, so entityType and billIds stay null, unlike in the other two
	 * constructors.
	 */
	public BillInfo(Long matchRuleId) {
		this.matchRuleId = matchRuleId;
	}
	public Long getMatchRuleId() {
		return matchRuleId;
	}
	public void setMatchRuleId(Long matchRuleId) {
		this.matchRuleId = matchRuleId;
	}

	
}
