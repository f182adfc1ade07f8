/*
 * One chosen member under a verify rule's dimension: the dimension id, the member id and its
 * display name, all null until set.
 */
package kd.tmc.fpm.business.domain.model.report;

/**
 * 报表校验规则里一个维度下选中的一个成员
 */
public class ReportVerifyRuleDimensionMember {
    /**
     * Repeats the dimension id of the ReportVerifyRuleDimension whose list holds this member; the
     * two are set separately and can disagree if only one is updated.
     */
    private Long dimensionId;
    private Long dimensionMemberId;
    private String dimensionMemberName;

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Long getDimensionMemberId() {
        return dimensionMemberId;
    }

    public void setDimensionMemberId(Long dimensionMemberId) {
        this.dimensionMemberId = dimensionMemberId;
    }

    public String getDimensionMemberName() {
        return dimensionMemberName;
    }

    public void setDimensionMemberName(String dimensionMemberName) {
        this.dimensionMemberName = dimensionMemberName;
    }
}
