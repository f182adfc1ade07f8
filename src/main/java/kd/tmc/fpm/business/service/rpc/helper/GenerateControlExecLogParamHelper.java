/*
 * Turns business bills into execution log parameters. For each non-null bill, it loads the enabled
 * match rules whose business bill is the bill's entity type and whose purpose is execution
 * control. It then tries to map the bill onto the plan system's main dimensions under each rule.
 * Each rule yields at most one parameter, and a rule is dropped for that bill when a required
 * dimension finds no member. Once every bill has been handled, the context's post-processors run
 * in turn over the whole list. Member lookup queries the member table, matching either by date
 * range or by number or name.
 */
package kd.tmc.fpm.business.service.rpc.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.common.enums.MatchRuleFetchPurposeEnum;
import kd.tmc.fpm.common.enums.MatchRuleMapRelationEnum;
import kd.tmc.fpm.common.enums.MatchRuleMatchPropEnum;

/**
 * 由业务单据生成执行参数：按单据类型的启用的执行取数规则（用途为计划执行），把单据字段映射到体系各主维度的成员，
 * 然后依次执行上下文中的参数加工步骤
 */
public class GenerateControlExecLogParamHelper {
    private static final Log LOGGER = LogFactory.getLog(GenerateControlExecLogParamHelper.class);

    /**
     * Builds one parameter per bill and matching rule: a bill with two rules gives two entries,
     * and a bill with none gives nothing. The rule query runs once per bill.
     */
    public static List<ControlExcuteServiceLogParamDTO> generatePlanExecuteRecordParamsOfWrite(DynamicObject[] bills, ControlContext context) {
        List<ControlExcuteServiceLogParamDTO> params = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (bill == null) {
                continue;
            }
            // The entity name serves both to choose the rules and as the bill entity recorded on
            // each parameter.
            String entity = bill.getDataEntityType().getName();
            QFilter filter = new QFilter("businessbill", "=", entity)
                    .and(new QFilter("fetchpurpose", "=", MatchRuleFetchPurposeEnum.EXECUTE_CONTROL.getCode()))
                    .and(new QFilter("enable", "=", "1"));
            for (DynamicObject rule : BusinessDataServiceHelper.load("fpm_matchrule", "id,bodysys,entryentity", new QFilter[]{filter})) {
                ControlExcuteServiceLogParamDTO param = match(bill, entity, rule);
                if (param != null) {
                    params.add(param);
                }
            }
        }
        // Post-processors run only after every bill is done, in the order the context returns
        // them. Each one gets the full list, so it sees all parameters at once.
        for (IControlExecuteParamPostProcessor processor : context.getPostProcessors()) {
            processor.process(context, params);
        }
        return params;
    }

    /** 单据按一条规则的映射；有不允许为空的维度匹配不到成员时为 null */
    private static ControlExcuteServiceLogParamDTO match(DynamicObject bill, String entity, DynamicObject rule) {
        // The header fields are set before the dimensions are resolved, but the DTO is thrown away
        // if resolution fails.
        ControlExcuteServiceLogParamDTO param = new ControlExcuteServiceLogParamDTO();
        param.setSystemId(rule.getLong("bodysys.id"));
        param.setMatchRuleId(rule.getLong("id"));
        param.setBillEntity(entity);
        param.setBizBillId(bill.getPkValue());
        param.setBizBillNo(bill.getString("billno"));
        param.setBizDate(bill.getDate("bizdate"));
        Map<DimensionType, Long> members = dimensionValues(bill, rule);
        if (members == null) {
            return null;
        }
        param.getDimensionValueMap().putAll(members);
        return param;
    }

    /** 单据按一条规则映射到的各主维度成员；有不允许为空的维度匹配不到成员时为 null */
    public static Map<DimensionType, Long> dimensionValues(DynamicObject bill, DynamicObject rule) {
        // Keyed by dimension type, so if two rows resolve the same type, the later row's member
        // wins.
        Map<DimensionType, Long> members = new HashMap<>();
        for (DynamicObject row : rule.getDynamicObjectCollection("entryentity")) {
            DynamicObject dimension = row.getDynamicObject("entry_dimensiondetail");
            // 明细维度不落到主维度行上
            if (dimension == null || !"fpm_dimension".equals(row.getString("entry_dimensiontype"))) {
                continue;
            }
            // A basedata number that maps to no DimensionType gives a null member, which is then
            // handled like a failed match.
            DimensionType type = DimensionType.getByNumber(dimension.getString("basedata"));
            // The bill value is read from the field named in entry_businessbillfield on this row.
            Long member = type == null ? null : findMember(rule.getLong("bodysys.id"), type, bill.get(row.getString("entry_businessbillfield")),
                    row.getString("entry_matchprop"), row.getString("entry_maprelation"));
            if (member == null) {
                // A required dimension with no member rejects the whole rule for this bill. The
                // rows after it are not looked at.
                if (!row.getBoolean("entry_allowempty")) {
                    LOGGER.info("单据{}按规则{}匹配不到维度{}的成员", bill.getString("billno"), rule.getPkValue(), dimension.getString("name"));
                    return null;
                }
                // An optional dimension with no member is simply left out of the map.
                continue;
            }
            members.put(type, member);
        }
        return members;
    }

    /**
     * 体系中该维度与单据取值对应的成员：日期取包含它的最明细的期间；引用按编码或名称，文本按其本身，相等或包含
     */
    private static Long findMember(Long systemId, DimensionType type, Object value, String matchProp, String mapRelation) {
        // A missing bill value gives no member, and the caller then decides by the row's
        // allow-empty flag.
        if (value == null) {
            return null;
        }
        // Only enabled members of this system and this dimension type are considered, in both the
        // date and the text branch.
        QFilter filter = new QFilter("bodysystem", "=", systemId).and(new QFilter("dimtype", "=", type.getNumber()))
                .and(new QFilter("enable", "=", "1"));
        if (value instanceof Date) {
            // The period range is half-open: a value equal to a period's end date belongs to the
            // next period, not this one.
            filter.and(new QFilter("startdate", "<=", value)).and(new QFilter("enddate", ">", value));
            DynamicObject[] periods = BusinessDataServiceHelper.load("fpm_member", "id,level", new QFilter[]{filter});
            // The period with the highest level is chosen. For example, if a level-1 year and a
            // level-3 month both contain the date, the month is returned. No containing period
            // gives null.
            return java.util.Arrays.stream(periods).max(Comparator.comparingInt(period -> period.getInt("level")))
                    .map(period -> period.getLong("id")).orElse(null);
        }
        // Only the NAME code selects the name column; any other value, including null, compares on
        // number.
        String prop = MatchRuleMatchPropEnum.NAME.getCode().equals(matchProp) ? "name" : "number";
        // A referenced object gives the chosen column's value, and any other value uses its text;
        // for example, the number 100 becomes "100".
        String text = value instanceof DynamicObject ? ((DynamicObject) value).getString(prop) : value.toString();
        // Objects.equals lets a null relation fall back to exact equality.
        boolean contains = Objects.equals(MatchRuleMapRelationEnum.CONTAINS.getCode(), mapRelation);
        // With "contains", text "east" matches a member whose column is "north-east". Otherwise
        // the column must equal the text exactly.
        filter.and(contains ? new QFilter(prop, "like", "%" + text + "%") : new QFilter(prop, "=", text));
        DynamicObject[] members = BusinessDataServiceHelper.load("fpm_member", "id", new QFilter[]{filter});
        // No sort order is passed, so when several members match, which one is first depends on
        // the order the store returns them in.
        return members.length == 0 ? null : members[0].getLong("id");
    }
}
