/*
 * Works out which organisations can be the summary-audit node of a plan template. First it
 * collects the audit organisations from the enabled summary configurations that match the
 * template's system and report types. Then it keeps only those that are an ancestor of every fixed
 * organisation member in the template's org dimension. Ancestry comes from the parent links of the
 * system's org members. The template overloads take the system id from "model" and the report
 * types from "reporttype".
 */
package kd.tmc.fpm.formplugin.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * 汇总模板的编报主体范围：汇总审核节点与固定成员的共同上级
 */
public class SumPlanHelper {

    /**
     * The organisations that are summary-audit nodes in an enabled summary configuration of the
     * system for one of the report types.
     */
    public static Set<Long> getAllAuditOrgBySysId(Long sysId, List<Long> reportTypeIds) {
        // A set, so an organisation that is an audit node in several configurations appears once.
        Set<Long> orgIds = new HashSet<>();
        QFilter filter = new QFilter("bodysys", "=", sysId).and("enable", "=", "1")
                .and("sumreporttype.fbasedataid.id", "in", reportTypeIds);
        for (DynamicObject config : BusinessDataServiceHelper.load("fpm_summaryconfig", "id,treeentryentity", new QFilter[]{filter})) {
            for (DynamicObject row : config.getDynamicObjectCollection("treeentryentity")) {
                // Only tree rows flagged as summary-audit that also have an organisation count;
                // rows with an empty organisation are skipped.
                if (row.getBoolean("sum_issumaudit") && row.getDynamicObject("sum_reportorg") != null) {
                    orgIds.add((Long) row.getDynamicObject("sum_reportorg").getPkValue());
                }
            }
        }
        return orgIds;
    }

    /** The summary-audit organisations for the template's system and report types. */
    public static Set<Long> getAllAuditOrgBySysId(DynamicObject template) {
        return getAllAuditOrgBySysId(systemId(template), reportTypeIds(template));
    }

    /**
     * The audit organisations that are an upper member of every fixed member: a summary node can
     * only summarise members below it.
     */
    public static Set<Long> getCommonUpperAndIntersectAllAudit(Long sysId, Set<Long> auditOrgIds, Set<Long> fixedMemberIds) {
        // Maps each org member of the system to its parent id; top members map to null, which ends
        // the upward walk below.
        Map<Long, Long> parentOf = new HashMap<>();
        QFilter filter = new QFilter("bodysystem", "=", sysId).and("dimtype", "=", DimsionEnums.ORG.getNumber());
        for (DynamicObject member : BusinessDataServiceHelper.load("fpm_member", "id,parent", new QFilter[]{filter})) {
            parentOf.put(member.getLong("id"), member.getDynamicObject("parent") == null ? null : member.getLong("parent.id"));
        }
        // Null means no fixed member has been processed yet, which is different from an
        // intersection that has become empty.
        Set<Long> common = null;
        for (Long memberId : fixedMemberIds) {
            // Only strict ancestors are collected, so a fixed member is never its own upper
            // member.
            Set<Long> uppers = new HashSet<>();
            Long parent = parentOf.get(memberId);
            // The walk stops at a top member or when a parent repeats, because add returns false
            // for an id already seen.
            while (parent != null && uppers.add(parent)) {
                parent = parentOf.get(parent);
            }
            // Example: member A has ancestors {P, R} and member B has {Q, P, R}; the common set
            // becomes {P, R}, and then only those that are audit orgs are kept. A member missing
            // from the map has no ancestors and empties the result.
            if (common == null) {
                common = uppers;
            } else {
                common.retainAll(uppers);
            }
        }
        // No fixed members gives an empty result, not every audit organisation.
        if (common == null) {
            return new HashSet<>();
        }
        common.retainAll(auditOrgIds);
        return common;
    }

    /** The audit organisations of the template that are an upper member of all the given members. */
    public static Set<Long> getCommonUpperAndIntersectAllAudit(Set<Long> fixedMemberIds, DynamicObject template) {
        return getCommonUpperAndIntersectAllAudit(systemId(template), getAllAuditOrgBySysId(template), fixedMemberIds);
    }

    /** The same range for the fixed organisation members of the template's own dimension setting. */
    public static Set<Long> getFixMemberCommonUpperAndIntersectAllAudit(DynamicObject template) {
        // Gathers the template members of every dimension-setting row whose dimension number is
        // the org dimension's, skipping empty member rows.
        Set<Long> fixed = template.getDynamicObjectCollection("dimsettingentry").stream()
                .filter(row -> row.getDynamicObject("dimbd") != null
                        && Objects.equals(row.getDynamicObject("dimbd").getString("number"), DimsionEnums.ORG.getNumber()))
                .flatMap(row -> row.getDynamicObjectCollection("plantemplatemember").stream())
                .map(row -> row.getDynamicObject("fbasedataid")).filter(Objects::nonNull)
                .map(DataEntityBase::getPkValue).map(Long.class::cast).collect(Collectors.toSet());
        return getCommonUpperAndIntersectAllAudit(fixed, template);
    }

    private static Long systemId(DynamicObject template) {
        // The template's model is the body system whose members and summary configurations are
        // searched.
        return (Long) template.getDynamicObject("model").getPkValue();
    }

    private static List<Long> reportTypeIds(DynamicObject template) {
        // Report-type rows without base data are dropped, so the list holds only real ids.
        return template.getDynamicObjectCollection("reporttype").stream().map(row -> row.getDynamicObject("fbasedataid"))
                .filter(Objects::nonNull).map(DataEntityBase::getPkValue).map(Long.class::cast).collect(Collectors.toList());
    }
}
