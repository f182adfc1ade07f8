/*
 * Models one node of the summary configuration tree, holding its own settings and its direct
 * children; getAllChildren flattens the subtree below it.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.tmc.fpm.business.domain.enums.CheckSubLimitType;

/**
 * 汇总参数的一个配置项：汇总主体、是否汇总审核、下级额度的校验方式与下级配置项
 */
public class SumPlanParamConfigInfo implements Serializable {

    private Long id;
    /** 上级配置项，0 为根 */
    private Long parentId;
    /** 编报主体成员 */
    private Long orgMemberId;
    /** 是否汇总审核 */
    private boolean sumAuditNode;
    /** 下级额度的校验方式 */
    private CheckSubLimitType checkSubLimitType;
    /** 直接下级 */
    private List<SumPlanParamConfigInfo> children = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Long getOrgMemberId() {
        return orgMemberId;
    }

    public void setOrgMemberId(Long orgMemberId) {
        this.orgMemberId = orgMemberId;
    }

    public boolean isSumAuditNode() {
        return sumAuditNode;
    }

    public void setSumAuditNode(boolean sumAuditNode) {
        this.sumAuditNode = sumAuditNode;
    }

    public CheckSubLimitType getCheckSubLimitType() {
        return checkSubLimitType;
    }

    public void setCheckSubLimitType(CheckSubLimitType checkSubLimitType) {
        this.checkSubLimitType = checkSubLimitType;
    }

    public List<SumPlanParamConfigInfo> getChildren() {
        return children;
    }

    public void setChildren(List<SumPlanParamConfigInfo> children) {
        this.children = children;
    }

    /** All configuration items below this one, depth first. */
    public List<SumPlanParamConfigInfo> getAllChildren() {
        // Builds a fresh list on each call, so changing the result leaves the tree as it is; the
        // node itself is not included.
        List<SumPlanParamConfigInfo> all = new ArrayList<>();
        // Pre-order: each child comes right before its own descendants. For A with children B and
        // C, and D under B, A.getAllChildren() gives B, D, C, and a leaf gives an empty list.
        for (SumPlanParamConfigInfo child : children) {
            all.add(child);
            // Recurses once per level, so children must form a tree with no cycles and no null
            // entries; a node that can reach itself recurses until StackOverflowError.
            all.addAll(child.getAllChildren());
        }
        return all;
    }
}
