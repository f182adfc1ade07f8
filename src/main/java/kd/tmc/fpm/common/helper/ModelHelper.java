/*
 * Builds the filters and lookups that limit body systems (fpm_bodysysmanage) and organisation
 * dimension members (fpm_member) to what the current user may see, and checks the report-type rows
 * being enabled, disabled or switched for summary reporting. There are two routes to authority.
 * getAllAuthQFilter grants a system through its org, its creator-manager or its manager.
 * getModelAuthQFilter maps the user's authorised orgs to Org members and then to the systems those
 * members belong to. Every user-based method reads the current user from RequestContext. Org lists
 * come from TmcOrgDataHelper.getAuthorizedBankOrgId with the permission item in PERM_VIEW.
 */
package kd.tmc.fpm.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * 体系（fpm_bodysysmanage）的权限与编报类型校验
 */
public class ModelHelper {
    /**
     * App number used by the parameterless methods, and as the fallback when getOrgAuthQFilter
     * gets a null appId.
     */
    private static final String APP_ID = "fpm";
    private static final String ENTITY_BODYSYS = "fpm_bodysysmanage";
    /**
     * Permission item passed to every org authority lookup in this class.
     */
    private static final String PERM_VIEW = "47150e89000000ac";
    private static final String ENTITY_REPORT = "fpm_report";

    /**
     * 当前用户有权的全部体系：体系主体在用户有权组织内，或用户是体系的创建管理人或管理人
     */
    public static QFilter getAllAuthQFilter() {
        long userId = RequestContext.get().getCurrUserId();
        List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, APP_ID, ENTITY_BODYSYS, PERM_VIEW);
        // The three conditions are joined with OR, so a system's creator-manager or manager
        // matches it even when its org is outside the user's authorised orgs.
        return new QFilter("org", "in", orgIds)
                .or(new QFilter("creatormanage", "=", userId))
                .or(new QFilter("manager", "=", userId));
    }

    /**
     * 当前用户有权且已启用的体系
     */
    public static QFilter getAuthQFilter() {
        // Narrows the same set to rows whose enable is "1".
        return getAllAuthQFilter().and(new QFilter("enable", "=", "1"));
    }

    /**
     * 当前用户有权且已启用的体系，按编码排序
     */
    public static DynamicObject[] getAuthModelData(String selectFields) {
        // Sorted by number ascending, so element 0 has the smallest number.
        return TmcDataServiceHelper.load(ENTITY_BODYSYS, selectFields, new QFilter[]{getAuthQFilter()}, "number");
    }

    /**
     * 默认体系：当前用户有权且已启用的体系中编码最小的一个，没有时为 null
     */
    public static DynamicObject getAuthDefaultModelData() {
        DynamicObject[] models = getAuthModelData("id,name,number");
        // Relies on that order: of systems numbered A01 and B02, A01 is the default. No authorised
        // enabled system gives null.
        return models.length == 0 ? null : models[0];
    }

    /**
     * 当前用户有权的全部体系的 id
     */
    public static List<Long> getAuthModelId() {
        // Uses getAllAuthQFilter, so the ids of disabled systems are included too.
        DynamicObjectCollection models = QueryServiceHelper.query(ENTITY_BODYSYS, "id", new QFilter[]{getAllAuthQFilter()});
        return models.stream().map(model -> model.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 启用校验：编报类型本身已禁用的行不能启用
     */
    public static Pair<Boolean, String> reReportTypeEnableValidator(List<DynamicObject> needEnable) {
        // Stops at the first offending row, so the message names one report type only. Rows with
        // no report type pass.
        for (DynamicObject row : needEnable) {
            DynamicObject reportType = row.getDynamicObject("rerporttype");
            // Only "1" counts as enabled; any other value, including null, blocks enabling.
            if (reportType != null && !"1".equals(reportType.getString("enable"))) {
                return Pair.of(Boolean.FALSE, String.format(ResManager.loadKDString("编报类型【%1$s】%2$s已禁用，不可启用。", "ModelHelper_0", "tmc-fpm-common"),
                        reportType.getString("number"), reportType.getString("name")));
            }
        }
        // On success the message part is null.
        return Pair.of(Boolean.TRUE, null);
    }

    /**
     * 禁用校验：体系中已有该编报类型的资金计划编制时不能禁用
     */
    public static Pair<Boolean, String> reReportTypeDisableValidator(Object bodySysId, List<DynamicObject> needDisable) {
        for (DynamicObject row : needDisable) {
            DynamicObject reportType = row.getDynamicObject("rerporttype");
            if (reportType == null) {
                continue;
            }
            // One exists query per row on fpm_report, matching this system and the report type's
            // primary key.
            QFilter filter = new QFilter("bodysys", "=", bodySysId).and(new QFilter("reporttype", "=", reportType.getPkValue()));
            if (TmcDataServiceHelper.exists("fpm_report", new QFilter[]{filter})) {
                return Pair.of(Boolean.FALSE, String.format(ResManager.loadKDString("编报类型【%1$s】%2$s已存在资金计划编制，不可禁用。", "ModelHelper_1", "tmc-fpm-common"),
                        reportType.getString("number"), reportType.getString("name")));
            }
        }
        return Pair.of(Boolean.TRUE, null);
    }

    /**
     * 汇总上报开：所选启用行都尚未开启汇总上报时才需开启
     */
    public static boolean reReportTypeOpenValidator(List<DynamicObject> enableList) {
        // An empty list gives false. Rows false,false give true; rows false,true give false
        // because one is already on.
        return !enableList.isEmpty() && enableList.stream().noneMatch(row -> row.getBoolean("issumreport"));
    }

    /**
     * 汇总上报关：所选启用行都已开启汇总上报时才需关闭
     */
    public static boolean reReportTypeCloseValidator(List<DynamicObject> enableList) {
        // Mirrors the opening check: true,true gives true, true,false gives false, and empty gives
        // false.
        return !enableList.isEmpty() && enableList.stream().allMatch(row -> row.getBoolean("issumreport"));
    }

    /**
     * 用户在应用、实体与权限项下有权的组织 id（采集单、编制表等列表的过滤项据此取体系）
     */
    public static List<Long> getAuthorizedOrgAndViewType(long userId, String appId, String entityNum, String permItem) {
        return TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, entityNum, permItem);
    }

    /**
     * 组织维度成员中，其组织在当前用户于应用、实体下有权组织内的成员
     */
    public static QFilter getOrgAuthQFilter(String appId, String entityNum) {
        long userId = RequestContext.get().getCurrUserId();
        // The entity is used as given and the permission item is always PERM_VIEW.
        List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId == null ? APP_ID : appId, entityNum, PERM_VIEW);
        // Matches Org members whose sourceid is among the authorised org ids; meant for queries on
        // fpm_member.
        return new QFilter("dimtype", "=", "Org").and(new QFilter("sourceid", "in", orgIds));
    }

    /**
     * 当前用户在应用下对编制单有查看权的组织，对应的组织维度成员 id（编制单的编报主体）
     */
    public static List<Long> listReportOrgIdByAuthOrg(String appId) {
        long userId = RequestContext.get().getCurrUserId();
        List<Long> orgIds = getAuthorizedOrgAndViewType(userId, appId, "fpm_report", PERM_VIEW);
        QFilter filter = new QFilter("sourceid", "in", orgIds).and(new QFilter("dimtype", "=", kd.tmc.fpm.common.enums.DimsionEnums.ORG.getNumber()));
        // The entity is fixed to fpm_report, and unlike getAuthOrgAndViewTypeIdS the ids stay Long
        // and are not deduplicated.
        return QueryServiceHelper.query("fpm_member", "id", new QFilter[]{filter}).stream()
                .map(member -> member.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 当前用户有权的体系：值为体系 id 列表的过滤条件
     */
    public static QFilter getModelQFilterByOrgAuth() {
        // Turns the id list from getAuthModelId into an explicit in-filter on id.
        return new QFilter("id", "in", getAuthModelId());
    }

    /**
     * 用户在应用与实体下有权的组织对应的组织维度成员（fpm_member）id
     */
    public static List<Object> getAuthOrgAndViewTypeIdS(String appId, String entityNum) {
        List<Long> orgIds = getAuthorizedOrgAndViewType(RequestContext.get().getCurrUserId(), appId, entityNum, PERM_VIEW);
        QFilter filter = new QFilter("sourceid", "in", orgIds).and(new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber()));
        // Ids are boxed to Object and deduplicated.
        return QueryServiceHelper.query("fpm_member", "id", new QFilter[]{filter}).stream()
                .map(member -> (Object) member.getLong("id")).distinct().collect(Collectors.toList());
    }

    /** The org member ids of the orgs the current user may view fund plan reports of. */
    public static List<Object> getAuthOrgAndViewTypeIdS() {
        return getAuthOrgAndViewTypeIdS("fpm", "fpm_report");
    }

    /**
     * 按组织权限有权的已启用体系：用户有权组织的组织成员所在的体系，按编码排序
     */
    public static DynamicObject[] getAuthModelDataByOrgAuth(String appId, String entityNum) {
        // Loads id, name and number of the matching systems, sorted by number.
        return TmcDataServiceHelper.load(ENTITY_BODYSYS, "id,name,number", new QFilter[]{getModelAuthQFilter(appId, entityNum)}, "number");
    }

    /**
     * 按组织权限有权的已启用体系的过滤条件（体系 F7 用）
     */
    public static QFilter getModelAuthQFilter(String appId, String entityNum) {
        // Step one: the Org member ids the user may see. Step two: the distinct bodysystem of
        // those members. With no authorised orgs both lists are empty.
        List<Object> memberIds = getAuthOrgAndViewTypeIdS(appId, entityNum);
        List<Long> systemIds = QueryServiceHelper.query("fpm_member", "bodysystem", new QFilter[]{new QFilter("id", "in", memberIds)}).stream()
                .map(member -> member.getLong("bodysystem")).distinct().collect(Collectors.toList());
        // Only enabled systems are kept.
        return new QFilter("id", "in", systemIds).and(new QFilter("enable", "=", "1"));
    }

    /** 本应用资金计划编制（fpm_report）下按组织权限有权的体系的过滤条件 */
    public static QFilter getModelAuthQFilter() {
        // Uses APP_ID with fpm_report.
        return getModelAuthQFilter(APP_ID, ENTITY_REPORT);
    }

    /** 本应用资金计划编制（fpm_report）下有权的组织维度成员的过滤条件（作用于 fpm_member） */
    public static QFilter getOrgAuthQFilter() {
        // Feeds the member ids for APP_ID and fpm_report into an in-filter on id.
        return new QFilter("id", "in", getAuthOrgAndViewTypeIdS(APP_ID, ENTITY_REPORT));
    }
}
