/*
 * Describes one dimension of a report verify rule: its id and name, its DimensionType and the
 * selected members as a list of ReportVerifyRuleDimensionMember objects. All fields start null and
 * are set only through the setters.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimensionType;

/**
 * 报表校验规则一方（校验或被校验）的一个维度及其选中的成员；以 JSON 存在规则的 *_tag 字段里
 */
public class ReportVerifyRuleDimension {
    private Long dimensionId;
    private String dimensionName;
    /**
     * If the rule's JSON is bound by bean properties, the key follows the accessor name
     * dimsionEnums, so renaming the getter or setter changes the stored key.
     */
    private DimensionType dimsionEnums;
    /**
     * Starts null; each member carries its own dimensionId, which nothing here checks against this
     * object's dimensionId.
     */
    private List<ReportVerifyRuleDimensionMember> memberParams;

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public DimensionType getDimsionEnums() {
        return dimsionEnums;
    }

    public void setDimsionEnums(DimensionType dimsionEnums) {
        this.dimsionEnums = dimsionEnums;
    }

    public List<ReportVerifyRuleDimensionMember> getMemberParams() {
        return memberParams;
    }

    public void setMemberParams(List<ReportVerifyRuleDimensionMember> memberParams) {
        this.memberParams = memberParams;
    }
}
