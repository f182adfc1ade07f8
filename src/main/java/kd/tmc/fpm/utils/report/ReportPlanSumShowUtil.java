/*
 * Opens list pages that link from a summary plan (fpm_reportplansum) to related records. Each show
 * method loads the first selected plan by key, builds a QFilter from its fields and passes it to
 * showList. showList opens a bos_list page of the target entity in a new main tab. Nothing opens
 * when no id is given. getReportId only queries report ids and shows nothing.
 */
package kd.tmc.fpm.utils.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 汇总编制的联查：下级编制单、下级汇总单、内部抵消记录、核定记录
 */
public class ReportPlanSumShowUtil {

    /** The report plans a summary plan adds up (its originalreportids), as a list. */
    public void showReport(IFormView view, Object[] pkIds) {
        // Only the first selected id is used; any further selections are ignored.
        DynamicObject sumPlan = first(pkIds);
        if (sumPlan == null) {
            return;
        }
        showHyperList(view, reportIdsOf(sumPlan));
    }

    /** The internal offset records of the summary plan's system, report type and period. */
    public void showRecord(IFormView view, Object[] pkIds) {
        DynamicObject sumPlan = first(pkIds);
        if (sumPlan == null) {
            return;
        }
        // Offset records are matched by the plan's body system, report type and period rather than
        // by the plan itself. Records from any summary record with the same three values therefore
        // show up.
        QFilter filter = new QFilter("systemid", "=", sumPlan.getLong("bodysys.id"))
                .and("sumplanrecordid.reporttype", "=", sumPlan.getLong("reporttype.id"))
                .and("sumplanrecordid.reportperiod", "=", sumPlan.getLong("reportperiod.id"));
        showList(view, "fpm_innercancelrecord", filter,
                ResManager.loadKDString("内部抵消记录", "ReportPlanSumShowUtil_1", "tmc-fpm-formplugin"), true);
    }

    /** The approval records (approved amounts) saved for the summary plan. */
    public void showRecords(IFormView view, Object[] pkIds) {
        DynamicObject sumPlan = first(pkIds);
        if (sumPlan == null) {
            return;
        }
        // Unlike showRecord, these records are matched by the plan's own key, and the page opens
        // without the child-link flag.
        QFilter filter = new QFilter("sumplanrecordid", "=", sumPlan.getPkValue());
        showList(view, "fpm_approvedplanquota", filter,
                ResManager.loadKDString("核定记录", "ReportPlanSumShowUtil_2", "tmc-fpm-formplugin"), false);
    }

    /** The report plans of the given orgs for the summary plan's system, report type and period. */
    public List<Long> getReportId(DynamicObject sumPlan, Collection<Long> orgIds) {
        // Returns a new empty list without querying when there are no orgs.
        if (orgIds == null || orgIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        QFilter filter = new QFilter("bodysys", "=", sumPlan.getLong("bodysys.id"))
                .and("reporttype", "=", sumPlan.getLong("reporttype.id"))
                .and("reportperiod", "=", sumPlan.getLong("reportperiod.id"))
                .and("reportorg", "in", orgIds);
        // Loads only the id field; the cast expects each key to be a Long.
        return Arrays.stream(TmcDataServiceHelper.load("fpm_report", "id", new QFilter[]{filter}))
                .map(report -> (Long) report.getPkValue()).collect(Collectors.toList());
    }

    public void showHyperList(IFormView view, List<Long> reportIds) {
        // showReport calls this with the ids parsed from originalreportids.
        showList(view, "fpm_report", new QFilter("id", "in", reportIds),
                ResManager.loadKDString("下级计划编制", "ReportPlanSumShowUtil_3", "tmc-fpm-formplugin"), true);
    }

    /**
     * Lists summary plans rather than report plans, under the lower-level summary caption.
     */
    public void showReportPlan(IFormView view, Collection<Long> sumPlanIds) {
        showList(view, "fpm_reportplansum", new QFilter("id", "in", sumPlanIds),
                ResManager.loadKDString("下级汇总编制", "ReportPlanSumShowUtil_4", "tmc-fpm-formplugin"), true);
    }

    private static DynamicObject first(Object[] pkIds) {
        if (pkIds == null || pkIds.length == 0) {
            return null;
        }
        // Loads the full fpm_reportplansum object for the first id.
        return TmcDataServiceHelper.loadSingle(pkIds[0], "fpm_reportplansum");
    }

    private static List<Long> reportIdsOf(DynamicObject sumPlan) {
        // originalreportids holds comma-separated ids: " 101, ,102" splits into " 101", " ",
        // "102", which trim and filter to [101, 102]. A non-numeric part throws
        // NumberFormatException.
        String ids = sumPlan.getString("originalreportids");
        if (StringUtils.isEmpty(ids)) {
            // Collections.emptyList is immutable, so callers must not add to it.
            return Collections.emptyList();
        }
        return Arrays.stream(ids.split(",")).map(String::trim).filter(id -> !id.isEmpty()).map(Long::valueOf).collect(Collectors.toList());
    }

    private static void showList(IFormView view, String entity, QFilter filter, String caption, boolean linkChild) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        // The generic bos_list form shows the records; the bill form id decides which entity they
        // come from.
        parameter.setFormId("bos_list");
        parameter.setCaption(caption);
        // Adds to the filters the parameter already holds instead of replacing them.
        parameter.getListFilterParameter().getQFilters().add(filter);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (linkChild) {
            // Set for report plan, summary plan and offset record lists; approval records open
            // without it.
            parameter.setCustomParam("param_from_link_search_child", Boolean.TRUE);
        }
        view.showForm(parameter);
    }
}
