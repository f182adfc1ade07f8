/*
 * Runs enabled smart collect schemes, turning source business documents into inout collect bills.
 * The schemes are narrowed by the optional schemeId variable and by the source bills on the
 * execution form. Organizations come from the form's range, or from the user's permitted
 * organizations when none is chosen. For each scheme, collect loads matching source documents,
 * walks them per header or per entry row, and checks the applicability condition. It fills a bill
 * from the field mappings, then creates it, updates an existing match or discards the data
 * according to the sync strategy. A collection log is saved per scheme, and process reports the
 * total number of processed rows.
 */
package kd.tmc.fpm.business.opservice.inoutpool;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.helper.InspectionConditionHelper;
import kd.tmc.fpm.common.enums.BillStatusEnum;
import kd.tmc.fpm.common.enums.DataSyncStrategyEnum;
import kd.tmc.fpm.common.enums.GetValueTypeEnum;
import kd.tmc.fpm.common.enums.InoutCollectApplyStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectDataSourceEnum;

/**
 * 执行智能采集：按启用的智能采集方案（fpm_smartcollect）从来源业务单据抓取满足方案适用条件、属于方案适用组织的数据生成收支计划采集单。
 * 每条来源数据（取数关联实体为分录时每个分录行）按字段映射取值（源单字段、常量或计算公式）；按唯一值字段找已采集的单据，
 * 已存在时按同步策略更新或丢弃，否则新建。每个方案的执行留下一条采集日志（fpm_collectlog）。
 * 操作数据为执行界面（来源单据、组织范围），变量 schemeId 指定单个方案。
 */
public class SmartCollectExecService extends AbstractTmcBizOppService {

    private static final Log LOGGER = LogFactory.getLog(SmartCollectExecService.class);

    private static final String COLLECT_BILL = "fpm_inoutcollect";
    /**
     * Outcome codes written to each log row's collect result.
     */
    private static final String RESULT_NEW = "new";
    private static final String RESULT_UPDATE = "update";
    private static final String RESULT_DISCARD = "discard";
    /**
     * Splits a formula into numbers with an optional decimal part, identifiers that may contain
     * dots, and single non-space characters. For example, "a.amt*2+(b-1.5)" becomes a.amt, *, 2,
     * +, (, b, -, 1.5 and ).
     */
    private static final Pattern TOKEN = Pattern.compile("\\d+(\\.\\d+)?|[A-Za-z_][\\w.]*|\\S");

    @Override
    public void process(DynamicObject[] dataEntities) {
        OperationResult result = getOperationResult();
        String schemeId = getOperationVariable().get("schemeId");
        List<Long> orgIds = new ArrayList<>();
        QFilter schemeFilter = new QFilter("enable", "=", "1");
        if (EmptyUtil.isNoEmpty(schemeId)) {
            schemeFilter.and("id", "=", Long.valueOf(schemeId));
        }
        // A null operation data array is treated as empty, which leaves the scheme filter limited
        // to enabled schemes and the optional id.
        for (DynamicObject execInfo : dataEntities == null ? new DynamicObject[0] : dataEntities) {
            DynamicObject sourceBill = execInfo.getDynamicObject("sourcebill");
            if (sourceBill != null) {
                // Each execution row with a source bill adds one more AND condition on the
                // scheme's source bill.
                schemeFilter.and("sourcebill", "=", sourceBill.getPkValue());
            }
            DynamicObjectCollection orgRange = execInfo.getDynamicObjectCollection("orgrange");
            for (DynamicObject org : orgRange == null ? new DynamicObjectCollection() : orgRange) {
                // The organization range is a multi-select base data field, so each row holds the
                // selected organization in fbasedataid_id.
                orgIds.add(org.getLong("fbasedataid_id"));
            }
        }
        if (orgIds.isEmpty()) {
            // 未选组织范围时，采集当前用户有权的全部组织
            orgIds.addAll(PermissionServiceHelper.getUserOrgs(RequestContext.get().getCurrUserId()));
        }
        DynamicObject[] schemes = TmcDataServiceHelper.load("fpm_smartcollect", "id", new QFilter[]{schemeFilter});
        // When no scheme matches, the result fails with a warning and no log is written.
        if (schemes.length == 0) {
            OperateErrorInfo error = new OperateErrorInfo();
            error.setMessage(ResManager.loadKDString("没有可执行的智能采集方案", "SmartCollectExecService_0", "tmc-fpm-business"));
            error.setLevel(ErrorLevel.Warning);
            result.addErrorInfo(error);
            result.setSuccess(false);
            return;
        }
        int total = 0;
        for (DynamicObject scheme : schemes) {
            // Each scheme adds the number of log rows it wrote, meaning rows that passed its
            // condition; the scheme id is listed as a success even when that number is zero.
            total += collect(scheme, orgIds);
            result.getSuccessPkIds().add(scheme.getPkValue());
        }
        result.setSuccess(true);
        result.setMessage(String.format(ResManager.loadKDString("智能采集完成，处理%s条来源数据", "SmartCollectExecService_1", "tmc-fpm-business"), total));
    }

    /**
     * Processes one scheme and returns the number of log rows written, which equals new plus
     * updated plus discarded.
     */
    private int collect(DynamicObject scheme, List<Long> orgIds) {
        String sourceEntity = scheme.getDynamicObject("sourcebill").getString("number");
        MainEntityType sourceType = MetadataServiceHelper.getDataEntityType(sourceEntity);
        String linkEntity = scheme.getString("linkentity");
        // Rows are taken per entry only when linkentity names an entry property of the source
        // type. Otherwise each document counts as a single row.
        boolean byEntry = EmptyUtil.isNoEmpty(linkEntity) && sourceType.findProperty(linkEntity) instanceof EntryProp;
        List<QFilter> filters = new ArrayList<>();
        // The organization restriction applies only when the source type has a main organization
        // field. Without one, every document of the source type is a candidate.
        if (EmptyUtil.isNoEmpty(sourceType.getMainOrg())) {
            filters.add(new QFilter(sourceType.getMainOrg(), "in", orgIds));
            // 方案的适用组织范围：只采集其中的组织
            List<Long> planOrgs = scheme.getDynamicObjectCollection("org").stream().map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toList());
            if (!planOrgs.isEmpty()) {
                // Both IN filters apply together, so only organizations in both the selected range
                // and the scheme's own organization list are kept.
                filters.add(new QFilter(sourceType.getMainOrg(), "in", planOrgs));
            }
        }
        // Ids are queried first and the documents are then loaded in full by type, so entry rows
        // and every mapped field are available.
        DynamicObject[] sources = BusinessDataServiceHelper.load(Arrays.stream(TmcDataServiceHelper.load(sourceEntity, "id", filters.toArray(new QFilter[0])))
                .map(DynamicObject::getPkValue).toArray(), sourceType);
        String condition = InspectionConditionHelper.expression(scheme.getString("saveapplycondition_tag"));
        DynamicObjectCollection mappings = scheme.getDynamicObjectCollection("entry_fieldmapping");
        DataSyncStrategyEnum strategy = strategy(scheme);

        DynamicObject log = TmcDataServiceHelper.newDynamicObject("fpm_collectlog");
        log.set("collectcase", scheme);
        log.set("collectdate", DateUtils.getCurrentTime());
        log.set("collectuser", RequestContext.get().getCurrUserId());
        DynamicObjectCollection logRows = log.getDynamicObjectCollection("entryentity");
        int newCount = 0;
        int updateCount = 0;
        int discardCount = 0;
        for (DynamicObject source : sources) {
            // A single null row makes the inner loop run once per document when the scheme works
            // on document headers.
            List<DynamicObject> rows = byEntry ? source.getDynamicObjectCollection(linkEntity) : Collections.singletonList(null);
            for (DynamicObject entryRow : rows) {
                // 适用条件中关联分录的字段（分录.字段）取本分录行的值
                if (!InspectionConditionHelper.matches(condition, f -> entryRow != null && f.startsWith(linkEntity + ".")
                        ? entryRow.get(f.substring(linkEntity.length() + 1)) : source.get(f))) {
                    continue;
                }
                DynamicObject collected = TmcDataServiceHelper.newDynamicObject(COLLECT_BILL);
                // Mapped values are filled first; the source-tracking fields set next overwrite
                // any mapping that targets them.
                fill(collected, mappings, source, entryRow);
                collected.set("sourcebill", scheme.getDynamicObject("sourcebill"));
                collected.set("sourcebillid", source.getPkValue());
                collected.set("sourcebillentryid", entryRow == null ? null : entryRow.getPkValue());
                collected.set("sourcebillnumber", source.getString("billno"));
                DynamicObject applyOrg = collected.getDynamicObject("applyorg");
                collected.set("bodysys", CronPlanCollectGenerateBillService.bodySystemOf(applyOrg == null ? null : applyOrg.getPkValue()));
                // The existing-bill lookup runs after the reporting system is set, so a mapping
                // marked unique on any filled field can take part in it.
                DynamicObject existing = findExisting(collected, mappings);
                String outcome;
                if (existing == null) {
                    // For example, source document B1 at entry seq 3 gives "ZNCJ-B1-3", and a
                    // header-level row gives "ZNCJ-B1-0".
                    collected.set("billno", String.format("ZNCJ-%s-%s", source.getString("billno"),
                            entryRow == null ? "0" : String.valueOf(entryRow.getInt("seq"))));
                    collected.set("billstatus", BillStatusEnum.SAVE.getCode());
                    collected.set("datasource", InoutCollectDataSourceEnum.INTELLIGENT_COLLECT.getCode());
                    collected.set("approvalstatus", InoutCollectApprovalStatusEnum.NOT_APPROVAL.getCode());
                    collected.set("applystatus", InoutCollectApplyStatusEnum.NOT_APPLY.getCode());
                    collected.set("abandonstatus", Boolean.FALSE);
                    collected.set("createdate", DateUtils.getCurrentDate());
                    // Each new bill is saved at once, so a later row in the same run with the same
                    // unique values finds it and is treated as an update or a discard.
                    TmcDataServiceHelper.save(new DynamicObject[]{collected});
                    outcome = RESULT_NEW;
                    newCount++;
                } else if (strategy == DataSyncStrategyEnum.UPDATE) {
                    // Only mapped target fields with a non-null collected value overwrite the
                    // existing bill; the source-tracking fields and the number are left as they
                    // were.
                    for (DynamicObject mapping : mappings) {
                        String target = mapping.getString("targetfieldprop");
                        if (collected.get(target) != null) {
                            existing.set(target, collected.get(target));
                        }
                    }
                    TmcDataServiceHelper.save(new DynamicObject[]{existing});
                    collected = existing;
                    outcome = RESULT_UPDATE;
                    updateCount++;
                } else {
                    // On discard nothing is saved; the log row still shows the number of the bill
                    // that already exists.
                    collected = existing;
                    outcome = RESULT_DISCARD;
                    discardCount++;
                }
                // Rows that fail the applicability condition are not logged and do not count
                // toward the returned total.
                DynamicObject logRow = logRows.addNew();
                logRow.set("sourcebill", scheme.getDynamicObject("sourcebill"));
                logRow.set("sourcebillid", source.getPkValue());
                logRow.set("sourcebillno", source.getString("billno"));
                logRow.set("inoutbillno", collected.getString("billno"));
                logRow.set("collectresult", outcome);
            }
        }
        log.set("newcount", newCount);
        log.set("updatecount", updateCount);
        log.set("discardcount", discardCount);
        // The log is saved once, after all rows of this scheme have been processed.
        TmcDataServiceHelper.save(new DynamicObject[]{log});
        LOGGER.info(String.format("smart collect %s: %s new, %s updated, %s discarded", scheme.getString("number"), newCount, updateCount, discardCount));
        return logRows.size();
    }

    /** 按字段映射取值：源单字段先从关联分录行取，再从单据头取；常量取配置的文本；计算公式按来源数据计算，算不出时不取值。 */
    private static void fill(DynamicObject collected, DynamicObjectCollection mappings, DynamicObject source, DynamicObject entryRow) {
        // Applies each mapping in order, so a later mapping to the same target overwrites an
        // earlier one. Mappings with a blank target, or a target that is not a property of the
        // collect bill, are skipped.
        for (DynamicObject mapping : mappings) {
            String target = mapping.getString("targetfieldprop");
            if (EmptyUtil.isEmpty(target) || collected.getDataEntityType().getProperty(target) == null) {
                continue;
            }
            GetValueTypeEnum valueType = GetValueTypeEnum.getValueTypeEnum(mapping.getString("valtype"));
            if (valueType == GetValueTypeEnum.SOURCE_FIELD && EmptyUtil.isNoEmpty(mapping.getString("sourcefieldsave"))) {
                String field = mapping.getString("sourcefieldsave");
                // The entry row wins when its type has a property with this name; otherwise the
                // header value is used.
                boolean inEntry = entryRow != null && entryRow.getDataEntityType().getProperty(field) != null;
                collected.set(target, inEntry ? entryRow.get(field) : source.get(field));
            } else if (valueType == GetValueTypeEnum.CONSTANT && EmptyUtil.isNoEmpty(mapping.getString("getvaluesave_tag"))) {
                collected.set(target, mapping.getString("getvaluesave_tag"));
            } else if (valueType == GetValueTypeEnum.CALC_FORMULA && EmptyUtil.isNoEmpty(mapping.getString("getvaluesave_tag"))) {
                // The formula is stored as JSON, and only its expression text is evaluated; a null
                // expression yields no tokens.
                String expression = SerializationUtils.fromJsonString(mapping.getString("getvaluesave_tag"), CRFormula.class).getExpression();
                List<String> tokens = new ArrayList<>();
                Matcher matcher = TOKEN.matcher(expression == null ? "" : expression);
                while (matcher.find()) {
                    tokens.add(matcher.group());
                }
                try {
                    // The position is a one-element array so that the recursive parse methods
                    // share and advance a single cursor.
                    int[] pos = {0};
                    BigDecimal value = sum(tokens, pos, source, entryRow);
                    // Leftover tokens mean the expression did not parse to the end. For example,
                    // "a b" stops after a and is rejected.
                    if (pos[0] < tokens.size()) {
                        throw new IllegalArgumentException(tokens.get(pos[0]));
                    }
                    collected.set(target, value);
                } catch (RuntimeException e) {
                    LOGGER.warn(String.format("smart collect formula of %s cannot be computed: %s", target, expression), e);
                }
            }
        }
    }

    /** 计算公式：字段（关联分录的字段写作“分录.字段”）与数值的加减乘除，可带括号。 */
    private static BigDecimal sum(List<String> tokens, int[] pos, DynamicObject source, DynamicObject entryRow) {
        // Adds or subtracts terms left to right, each term coming from product, so multiplication
        // binds tighter. For example, "10-2*3" gives 10 - 6 = 4.
        BigDecimal value = product(tokens, pos, source, entryRow);
        while (pos[0] < tokens.size() && ("+".equals(tokens.get(pos[0])) || "-".equals(tokens.get(pos[0])))) {
            String op = tokens.get(pos[0]++);
            BigDecimal next = product(tokens, pos, source, entryRow);
            value = "+".equals(op) ? value.add(next) : value.subtract(next);
        }
        return value;
    }

    private static BigDecimal product(List<String> tokens, int[] pos, DynamicObject source, DynamicObject entryRow) {
        BigDecimal value = factor(tokens, pos, source, entryRow);
        while (pos[0] < tokens.size() && ("*".equals(tokens.get(pos[0])) || "/".equals(tokens.get(pos[0])))) {
            String op = tokens.get(pos[0]++);
            BigDecimal next = factor(tokens, pos, source, entryRow);
            // Division keeps 10 decimal places with half-up rounding and drops trailing zeros. For
            // example, 1/3 gives 0.3333333333 and 10/4 gives 2.5; a zero divisor throws.
            value = "*".equals(op) ? value.multiply(next) : value.divide(next, 10, RoundingMode.HALF_UP).stripTrailingZeros();
        }
        return value;
    }

    private static BigDecimal factor(List<String> tokens, int[] pos, DynamicObject source, DynamicObject entryRow) {
        // Reads one token and advances the cursor; past the end of the list this throws, and fill
        // catches it.
        String token = tokens.get(pos[0]++);
        // A leading minus negates the following factor, so "--2" gives 2.
        if ("-".equals(token)) {
            return factor(tokens, pos, source, entryRow).negate();
        }
        if ("(".equals(token)) {
            BigDecimal value = sum(tokens, pos, source, entryRow);
            // An opening parenthesis must be closed right after its inner sum, otherwise the
            // formula is rejected.
            if (pos[0] >= tokens.size() || !")".equals(tokens.get(pos[0]++))) {
                throw new IllegalArgumentException(token);
            }
            return value;
        }
        if (Character.isDigit(token.charAt(0))) {
            return new BigDecimal(token);
        }
        // An entry field is recognized by the entry row's entity type name followed by a dot. Any
        // other identifier is read from the source document header.
        String entryPrefix = entryRow == null ? null : entryRow.getDataEntityType().getName() + ".";
        Object value = entryPrefix != null && token.startsWith(entryPrefix) ? entryRow.get(token.substring(entryPrefix.length())) : source.get(token);
        // A missing field value counts as zero, and a non-numeric value makes the BigDecimal
        // constructor throw.
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    /** 已采集的同一数据：来源为智能采集，且每个唯一值字段都与本次取到的值相同。 */
    private static DynamicObject findExisting(DynamicObject collected, DynamicObjectCollection mappings) {
        // Looks only among smart-collected bills, adding an equality condition for every mapping
        // marked unique. Base data values are compared by their primary key.
        QFilter filter = new QFilter("datasource", "=", InoutCollectDataSourceEnum.INTELLIGENT_COLLECT.getCode());
        boolean hasUnique = false;
        for (DynamicObject mapping : mappings) {
            if (mapping.getBoolean("judgeunique")) {
                hasUnique = true;
                String target = mapping.getString("targetfieldprop");
                Object value = collected.get(target);
                filter.and(target, "=", value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        // With no mapping marked unique, every row is treated as new.
        if (!hasUnique) {
            return null;
        }
        DynamicObject[] found = TmcDataServiceHelper.load(COLLECT_BILL, "id", new QFilter[]{filter});
        // The first matching id is reloaded in full so the update branch can change and save it.
        return found.length == 0 ? null : TmcDataServiceHelper.loadSingle(found[0].getPkValue(), COLLECT_BILL);
    }

    /** 同步策略分录第一行的策略；没有配置时更新已有单据。 */
    private static DataSyncStrategyEnum strategy(DynamicObject scheme) {
        DynamicObjectCollection strategies = scheme.getDynamicObjectCollection("entry_syncstrategy");
        // Only the first strategy row counts. With no rows, or a value that getByValue does not
        // resolve, the strategy is UPDATE.
        DataSyncStrategyEnum strategy = strategies.isEmpty() ? null : DataSyncStrategyEnum.getByValue(strategies.get(0).getString("entry_strategy"));
        return strategy == null ? DataSyncStrategyEnum.UPDATE : strategy;
    }
}
