/*
 * Drives the dialog that starts an inspection immediately. It loads the body system from an id in
 * the parent's page cache and preselects that system's enabled report types. It then sets the
 * execution mode to date range or period range from the inspection config, and prefills a default
 * range. The period and org pickers are limited to the body system; periods are also limited to
 * the report types' period kinds, and orgs to the user's org permissions. On "ok" it requires a
 * filled range and, in date mode, a span of at most three months. It then returns the whole data
 * entity to the parent and closes.
 */
package kd.tmc.fpm.formplugin.inspection;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;
import kd.tmc.fpm.common.enums.InspectionExecTypeEnum;
import kd.tmc.fpm.common.enums.InspectionScopeEnum;
import kd.tmc.fpm.common.enums.InspectionTypeEnum;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.listener.TmcBaseBeforeF7SelectListener;

import org.apache.commons.collections.CollectionUtils;

/**
 * 立即执行弹框
 **/
public class ExecuteInspectionPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        DynamicObject model = (DynamicObject) getModel().getValue("exec_bodysystem");
        BasedataEdit periodScope = (BasedataEdit) this.getControl("exec_period_scope");
        // Period picker: only members of the body system and, when report types are selected, only
        // periods matching one of those report types and their period kinds.
        periodScope.addBeforeF7SelectListener(new TmcBaseBeforeF7SelectListener() {
            protected QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
                QFilter filter = new QFilter("bodysystem", "=", model.getPkValue());
                // 根据选择的报表类型过滤期间。
                QFilter reportTypeQFilter = getMultiReportTypeQFilter();
                if (reportTypeQFilter != null) {
                    filter.and(reportTypeQFilter);
                }
                return qFilterResultBuilder().qFilter(filter).build();
            }
        });

        BasedataEdit orgScope = (BasedataEdit) this.getControl("exec_org_scope");
        orgScope.addBeforeF7SelectListener(new TmcBaseBeforeF7SelectListener() {
            protected QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
                QFilter filter = new QFilter("bodysystem", "=", model.getPkValue());
                // Org picker: body-system members further restricted by the org permission filter
                // for this app and the fpm_inspection_config entity.
                filter.and(ModelHelper.getOrgAuthQFilter(ExecuteInspectionPlugin.this.getView().getFormShowParameter().getAppId(),
                        "fpm_inspection_config"));
                return qFilterResultBuilder().qFilter(filter).build();
            }
        });
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // initModel must run first, because resetTimeRange, called from initView, reads the
        // exec_bodysystem and exec_reporttypes values that initModel sets.
        initModel();
        initView();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        AbstractOperate operate = (AbstractOperate) evt.getSource();
        String opKey = operate.getOperateKey();
        switch (opKey){
            case "ok":
                // The emptiness check comes first, so that checkTimeRange never converts a null
                // date. When it fails, checkTimeNonNull has already shown its own notice.
                boolean isNonNull = checkTimeNonNull();
                if (!isNonNull) {
                    evt.setCancel(true);
                    break;
                }
                boolean isChecked = checkTimeRange();
                if (!isChecked){
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("数据巡检最多支持三个月，即开始日期截止日期不允许超出三个月，请确认。",
                            "ExecuteInspectionPlugin_0", "tmc-fpm-formplugin"));
                    evt.setCancel(true);
                }
            default:
                break;
        }
    }

    private boolean checkTimeNonNull() {
        Object option = getModel().getValue("exectype");
        // Only the fields of the active mode are required; any other exectype value passes this
        // check.
        if (InspectionExecTypeEnum.BY_DATE.getValue().equals(option)){
            if (Objects.isNull(getModel().getValue("startdate")) || Objects.isNull(getModel().getValue("enddate"))){
                this.getView()
                        .showTipNotification(ResManager.loadKDString("巡检日期范围不可为空，请确认。",
                        "ExecuteInspectionPlugin_1", "tmc-fpm-formplugin"));
                return false;
            }
        }
        else if (InspectionExecTypeEnum.BY_PERIOD.getValue().equals(option)) {
            DynamicObjectCollection value = (DynamicObjectCollection) getModel().getValue("exec_period_scope");
            if (CollectionUtils.isEmpty(value)){
                this.getView().showTipNotification(ResManager.loadKDString("巡检期间范围不可为空，请确认。",
                        "ExecuteInspectionPlugin_2", "tmc-fpm-formplugin"));
                return false;
            }
        }
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey){
            case "ok":
                // The full data entity is handed back, so the parent can read the mode, the dates
                // or periods, the scopes and the report types from one object.
                this.getView().returnDataToParent(this.getModel().getDataEntity());
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * 巡检类型为执行记录巡检且巡检范围为单据时按日期范围执行；
     * 其余按期间范围执行，且不可切换执行方式。
     */
    private void initView() {
        IFormView view = this.getView();
        Object inspectionConfigId = view.getFormShowParameter().getCustomParam("inspectionConfigId");
        DynamicObject inspectionConfig = FpmDataServiceHelper.loadSingle("fpm_inspection_config",
                new QFilter[] { new QFilter("id", "=", inspectionConfigId) });
        // When the config cannot be loaded, exectype and the ranges keep their form defaults.
        if (inspectionConfig == null)
            return;
        String inspectionType = inspectionConfig.getString("inspectiontype");
        String inspectionScope = inspectionConfig.getString("inspectionscope");
        if (Objects.equals(inspectionType, InspectionTypeEnum.EXEC_RECORD_INSPECTION.getValue()) && Objects.equals(inspectionScope, InspectionScopeEnum.BILL_INSPECTION.getValue())){
            this.getModel().setValue("exectype", InspectionExecTypeEnum.BY_DATE.getValue());
        }else{
            this.getModel().setValue("exectype", InspectionExecTypeEnum.BY_PERIOD.getValue());
            this.getView().setEnable(Boolean.FALSE, new String[] {"bydate"});
            this.getView().setEnable(Boolean.FALSE, new String[] {"byperiod"});
        }
        resetTimeRange();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        switch (name) {
            case "exectype":
                // Switching the execution mode overwrites any range already entered with the new
                // mode's defaults.
                resetTimeRange();
                break;
            default:
                break;
        }
    }

    private boolean checkTimeRange() {
        // Only date mode is limited; period mode always passes.
        if (!InspectionExecTypeEnum.BY_DATE.getValue().equals(getModel().getValue("exectype")))return true;
        Date startDate = (Date) getModel().getValue("startdate");
        Date endDate = (Date) getModel().getValue("enddate");
        LocalDate startLocalDate = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate endLocalDate = endDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        // The dates are converted in the system time zone, so times of day are dropped.
        // Period.between then splits the span into whole months plus leftover days. For example,
        // Jan 15 to Apr 15 is 3 months 0 days and passes, while Jan 15 to Apr 16 is 3 months 1 day
        // and fails.
        Period between = Period.between(startLocalDate, endLocalDate);
        return between.toTotalMonths() < 3 || (between.toTotalMonths() == 3 && between.getDays() == 0);
    }

    private void resetTimeRange(){
        Object value = getModel().getValue("exectype");
        Date current = new Date();
        if (Objects.equals(InspectionExecTypeEnum.BY_DATE.getValue(),value)){
            // Date-mode default: from the date that DateUtils.getLastMonth returns for one month
            // back, up to now.
            Date lastMonth = DateUtils.getLastMonth(current, 1);
            this.getModel().setValue("startdate",lastMonth);
            this.getModel().setValue("enddate",current);
        } else if (Objects.equals(InspectionExecTypeEnum.BY_PERIOD.getValue(),value)) {
            DynamicObject model = (DynamicObject) getModel().getValue("exec_bodysystem");
            // Period-mode default: period-dimension members of the body system whose start and end
            // dates enclose today, narrowed by report type. If none match, the existing period
            // scope is left unchanged.
            QFilter qFilter = new QFilter("bodysystem", "=", model.getPkValue());
            qFilter.and("dimtype","=", DimensionType.PERIOD.getNumber());
            qFilter.and("startdate", "<=",current);
            qFilter.and("enddate", ">=",current);
            QFilter reportTypeQFilter = getMultiReportTypeQFilter();
            if (reportTypeQFilter != null) {
                qFilter.and(reportTypeQFilter);
            }
            DynamicObject[] ids = TmcDataServiceHelper.load("fpm_member", "id", new QFilter[]{qFilter});
            if (ids.length > 0){
                // The multi-select period field is set from an array of member ids.
                this.getModel().setValue("exec_period_scope", Arrays.stream(ids).map(dynamicObject -> dynamicObject.get("id")).toArray());
            }
        }
    }

    private Long getSystemIdFromParent() {
        IFormView parentView = this.getView().getParentView();
        if (null != parentView) {
            // The cached value may be a single id or a bracketed list; for example, "[101, 102]"
            // becomes "101". Without a parent view or a cache entry, the method returns null.
            String modelId = parentView.getPageCache().get("INSPECTION_CONFIG_MODEL_CACHE_KEY");
            if (modelId == null)
                return null;
            if (modelId.contains("[")) {
                String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
                modelId = modelIdArr[0].trim();
            }
            return Long.parseLong(modelId);
        }
        return null;
    }

    private void initModel() {
        DynamicObject model = TmcDataServiceHelper.loadSingle(this.getSystemIdFromParent(), "fpm_bodysysmanage");
        this.getModel().setValue("exec_bodysystem", model);
        // Only entries whose rereporttypestatus is "enable" are kept, and their rerporttype pks
        // become the preselected report types.
        Object[] reportTypeIds = model.getDynamicObjectCollection("applyrereportentry").stream()
                .filter(o -> "enable".equals(o.getString("rereporttypestatus")))
                .map(o -> o.getDynamicObject("rerporttype").getPkValue()).toArray();
        this.getModel().setValue("exec_reporttypes", reportTypeIds);
    }

    private QFilter getMultiReportTypeQFilter() {
        DynamicObjectCollection reportTypeColl = (DynamicObjectCollection) this.getModel().getValue("exec_reporttypes");
        // Returns null when no report type is selected, and callers then skip report-type
        // filtering.
        if (reportTypeColl == null || reportTypeColl.size() == 0) {
            return null;
        }
        QFilter reportTypeQFilter = null;
        // Builds one filter per selected report type and ORs them together; fbasedataid holds the
        // basedata object in each multi-select row.
        for (DynamicObject reportType : reportTypeColl) {
            if (reportTypeQFilter == null) {
                reportTypeQFilter = getReportTypeQFilter(reportType.getDynamicObject("fbasedataid"));
            } else {
                reportTypeQFilter.or(getReportTypeQFilter(reportType.getDynamicObject("fbasedataid")));
            }
        }
        return reportTypeQFilter;
    }

    private QFilter getReportTypeQFilter(DynamicObject reportType) {
        QFilter filter = new QFilter("reporttype", "=", reportType.getPkValue());
        // A MONTH_WEEK report cycle also accepts YEAR_WEEK periods; any other cycle must match
        // periodtype exactly. For example, a MONTH_WEEK report type gives reporttype = its pk AND
        // periodtype in (MONTH_WEEK, YEAR_WEEK).
        if (PeriodType.MONTH_WEEK.getNumber().equals(reportType.getString("orgreportcycle"))) {
            filter.and("periodtype", "in", new Object[]{PeriodType.MONTH_WEEK.getNumber(), PeriodType.YEAR_WEEK.getNumber()});
        } else {
            filter.and("periodtype", "in", new Object[]{reportType.getString("orgreportcycle")});
        }
        return filter;
    }
}
