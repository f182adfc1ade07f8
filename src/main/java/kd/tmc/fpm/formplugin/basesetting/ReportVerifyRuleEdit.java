/*
 * Backs the edit form of a report verification rule: it restricts F7 lookups, opens modal dialogs
 * for dimension and value-formula setup, and keeps derived fields in step as the user edits. Each
 * dialog returns through closedCallBack. The result is stored twice: as display text (for example
 * checkdimension) and as a JSON or code form in the matching "_tag" field. Changes to report
 * types, dimensions, formulas or the data relation rebuild the read-only expression through
 * handleExpressValue. The report system in bodysysmanage is seeded from the parent view's page
 * cache on create, and each lookup filter sets no filter while it is null. The page-cache key
 * needClear carries state from the check-dimension callback to the next opening of the
 * checked-dimension dialog.
 */
package kd.tmc.fpm.formplugin.basesetting;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportValueFormulaTypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckTypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportVerifyDataRelTypeEnum;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRuleDimension;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRuleDimensionMember;
import kd.tmc.fpm.common.enums.DimsionEnums;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Form plugin that also serves as the F7 listener for its own lookup fields, so every lookup
 * opening on this form reaches beforeF7Select below.
 */
public class ReportVerifyRuleEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These four display fields act as buttons; click routes on the same keys to open the
        // matching modal dialog.
        this.addClickListeners("checkdimension", "valueformula", "checkeddimension", "valuedformula");
        //报表单据类型
        BasedataEdit reportType = (BasedataEdit) getView().getControl("reporttype");
        // The five lookups all register this plugin, so beforeF7Select must tell them apart by
        // control key.
        reportType.addBeforeF7SelectListener(this);
        //被校验报表
        BasedataEdit checkedReportType = (BasedataEdit) getView().getControl("checkedreporttype");
        checkedReportType.addBeforeF7SelectListener(this);
        //模板
        BasedataEdit template = (BasedataEdit) getView().getControl("templaterange");
        template.addBeforeF7SelectListener(this);
        //设置单据体，编辑维度
        BasedataEdit dimension = (BasedataEdit) getView().getControl("dimension");
        dimension.addBeforeF7SelectListener(this);
        //设置单据体，成员
        BasedataEdit dimensionMembers = (BasedataEdit) getView().getControl("mulmembers");
        dimensionMembers.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Without a parent view, as when the form is opened on its own, no report system is
        // preset.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        Object modelId = parentView.getPageCache().get("KEY_MODEL_ID");
        if (Objects.isNull(modelId)) {
            return;
        }
        String modelIdStr = modelId.toString();
        // The cached id may be a bracketed list. For example "[101, 102]" loses its brackets,
        // splits on commas, and only the first trimmed id "101" is kept.
        if (modelIdStr.indexOf('[') != -1) {
            String modelIdArr[] = modelIdStr.replace("[", "").replace("]", "").split(",");
            modelIdStr = modelIdArr[0].trim();
        }
        // Sets the report system by id string; the lookup filters and setOrgDimension read this
        // value back as a DynamicObject.
        getModel().setValue("bodysysmanage", modelIdStr);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // These fields are derived by the plugin (system, period deviation, expression,
        // enable-state text), so the user cannot edit them directly.
        getView().setEnable(Boolean.FALSE, "bodysysmanage");
        getView().setEnable(Boolean.FALSE, "duringdeviation");
        getView().setEnable(Boolean.FALSE, "expression");
        getView().setEnable(Boolean.FALSE, "enablestr");
        // enablestr shows the enum name for the stored enable code, because the raw code is not
        // meant for display.
        getModel().setValue("enablestr",
                BaseEnableEnum.getName(String.valueOf(getModel().getValue("enable"))));
        // String.valueOf turns a null value into the text "null", so each default below is applied
        // only when the stored value is an empty string. Each display field gets the PLAN_QUOTA
        // name and its tag gets the PLAN_QUOTA value.
        if (StringUtils.isEmpty(String.valueOf(getModel().getValue("valueformula")))) {
            getModel().setValue("valueformula", ReportValueFormulaTypeEnum.PLAN_QUOTA.getName());
        }
        if (StringUtils.isEmpty(String.valueOf(getModel().getValue("valueformulavalue_tag")))) {
            getModel().setValue("valueformulavalue_tag", ReportValueFormulaTypeEnum.PLAN_QUOTA.getValue());
        }
        if (StringUtils.isEmpty(String.valueOf(getModel().getValue("valuedformula")))) {
            getModel().setValue("valuedformula", ReportValueFormulaTypeEnum.PLAN_QUOTA.getName());
        }
        if (StringUtils.isEmpty(String.valueOf(getModel().getValue("valuedformulavalue_tag")))) {
            getModel().setValue("valuedformulavalue_tag", ReportValueFormulaTypeEnum.PLAN_QUOTA.getValue());
        }
        // In edit status a disabled rule only locks checktype and returns early, skipping
        // setOrgDimension. An enabled rule locks the content panel and hides the save toolbars,
        // then continues. Any other status goes straight to setOrgDimension.
        OperationStatus status = getView().getFormShowParameter().getStatus();
        if (OperationStatus.EDIT == status) {
            boolean enable = BaseEnableEnum.ENABLE.getValue().equals(getModel().getValue("enable"));
            if (!enable) {
                getView().setEnable(Boolean.FALSE, "checktype");
                return;
            }
            getView().setEnable(Boolean.FALSE, "conentpanel");
            getView().setVisible(Boolean.FALSE, "bar_save");
            getView().setVisible(Boolean.FALSE, "advcontoolbarap3");
        }
        setOrgDimension();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            // Choosing report types copies the first selected type into both the check and the
            // checked report type fields.
            case "reporttype":
                //单据类型变更事件
                handleBasicReportTypeColumn();
                break;
            case "checktype":
                //校验类型的变更事件
                String checkType = (String) getModel().getValue("checktype");
                // An in-table check needs no separate report types, so both are cleared. Any other
                // check type re-copies them from reporttype.
                if (ReportVerifyCheckTypeEnum.IN_TABLE.getCode().equals(checkType)) {
                    getModel().setValue("checkreporttype", null);
                    getModel().setValue("checkedreporttype", null);
                } else {
                    //单据类型变更事件
                    handleBasicReportTypeColumn();

                }
                break;
            case "checkreporttype":
            case "checkedreporttype":
                // The period deviation is recomputed first because handleExpressValue reads
                // duringdeviation through getDuringDesc.
                handleDuringColumn();
                //校验表达式的变更
                handleExpressValue();
                break;
            case "valueformula":
            case "valuedformula":
            case "checkdimension":
            case "checkeddimension":
            case "dataverifyrel":
                //校验表达式的变更
                handleExpressValue();
                break;
            case "templatecheck":
                // Ticking the box makes the template range mandatory; unticking it leaves the
                // mandatory flag as it was.
                Boolean templateCheck = (Boolean) getModel().getValue("templatecheck");
                if (templateCheck) {
                    ((MulBasedataEdit) getView().getControl("templaterange")).setMustInput(true);
                }
                break;
            case "dimension":
                // A new dimension in an entry row invalidates that row's member selection.
                handleEntityColumnDimensionChanged(e);
                break;
            case "checkdimensionvalue_tag":
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The source control's key tells which lookup is opening; keys not listed get no extra
        // filter.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "reporttype":
                //限定单据类型范围
                handleReportTypeBeforeF7Select(evt);
                break;
            case "templaterange":
                //设置具体的模板
                handleTemplateBeforeF7Select(evt);
                break;
            case "checkedreporttype":
                //被校验报表按报表周期过滤
                handleCheckedDimensionBeforeF7Select(evt);
                break;
            case "dimension":
                //设置校验维度二次过滤
                handleEntityDimensionBeforeF7Select(evt);
                break;
            case "mulmembers":
                //设置成员范围二次过滤
                handleEntityDimensionMembersBeforeF7Select(evt);
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case "save":
                // Only a successful save locks checktype, and for a between-table check also
                // reporttype, so the saved rule's type cannot change afterwards. The parent list
                // is then refreshed and its pending actions are pushed to the client.
                boolean success = args.getOperationResult().isSuccess();
                if (success) {
                    getView().setEnable(Boolean.FALSE, "checktype");
                    String checkType = (String) getModel().getValue("checktype");
                    if (ReportVerifyCheckTypeEnum.BETWEEN_TABLE.getCode().equals(checkType)) {
                        getView().setEnable(Boolean.FALSE, "reporttype");
                    }
                    IFormView parentView = this.getView().getParentView();
                    parentView.invokeOperation("refresh");
                    getView().sendFormAction(parentView);
                }
                break;
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        Map<String, Object> params = new HashMap<>();
        switch (key) {
            case "checkdimension":
                // The dialog receives the current JSON of the check dimensions as entryRow.
                // dimensionFilterIds lists the dimension ids picked in the entry rows, with rows
                // that have no dimension dropped.
                params.put("entryRow", getModel().getValue("checkdimensionvalue_tag"));
                params.put("callbackColumn", "checkdimension");
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                List<Object> idList = entryEntity.stream()
                        .map(item -> {
                            DynamicObject dynamicObject = item.getDynamicObject("dimension");
                            if (dynamicObject == null) {
                                return null;
                            }
                            return dynamicObject.getPkValue();
                        })
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
                params.put("dimensionFilterIds", idList);
                createForm("fpm_reportruledimension", "checkdimension", ResManager.loadKDString("校验维度及维度成员设置", "ReportVerifyRuleEdit_0", "tmc-fpm-formplugin"), params);
                break;
            case "valueformula":
                //当前选择的报表体系
                DynamicObject systemObject = (DynamicObject) getModel().getValue("bodysysmanage");
                // The report system id is passed as model only when one is set, so the formula
                // dialog may open without it.
                if (Objects.nonNull(systemObject)) {
                    params.put("model", systemObject.getPkValue());
                }
                //已有的取值公式
                params.put("expression", getModel().getValue("valueformulavalue_tag"));
                params.put("expressiondesc", getModel().getValue("valueformula"));
                params.put("callbackColumn", "valueformula");
                createForm("fpm_valueformulaconfig", "valueformula", ResManager.loadKDString("取值公式编辑", "ReportVerifyRuleEdit_1", "tmc-fpm-formplugin"), params);
                break;
            case "checkeddimension":
                Object value = getModel().getValue("checkeddimensionvalue_tag");
                params.put("entryRow", value);
                params.put("callbackColumn", "checkeddimension");
                // needClear is "true" or "false" once the check-dimension callback has run, and
                // null before that.
                params.put("needClear", getPageCache().get("needClear"));
                createForm("fpm_reportruledimension", "checkeddimension", ResManager.loadKDString("被校验维度及维度成员设置", "ReportVerifyRuleEdit_2", "tmc-fpm-formplugin"), params);
                break;
            case "valuedformula":
                params.put("expression", getModel().getValue("valuedformulavalue_tag"));
                params.put("expressiondesc", getModel().getValue("valuedformula"));
                params.put("callbackColumn", "valuedformula");
                createForm("fpm_valueformulaconfig", "valuedformula", ResManager.loadKDString("取值公式编辑", "ReportVerifyRuleEdit_3", "tmc-fpm-formplugin"), params);
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id equals the callbackColumn given to createForm, which ties each dialog to
        // its handler.
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "checkdimension":
                //校验维度及维度信息设置
                handleCheckDimensionCallback(closedCallBackEvent);
                break;
            case "checkeddimension":
                //被校验维度及维度信息设置
                handleCheckedDimensionCallback(closedCallBackEvent);
                break;
            case "valueformula":
                //取值公式处理
                handleCheckValueFormulaCallback(closedCallBackEvent);
                break;
            case "valuedformula":
                //被校验取值设置
                handleCheckedValuedFormula(closedCallBackEvent);
                break;
            default:
                break;
        }

    }

    private void handleCheckedValuedFormula(ClosedCallBackEvent closedCallBackEvent) {
        // The formula dialog returns expressiondesc for display and expression for the tag; a null
        // or empty map leaves both fields unchanged.
        Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
        if (MapUtils.isEmpty(returnData)) {
            return;
        }
        getModel().setValue("valuedformula", returnData.get("expressiondesc"));
        getModel().setValue("valuedformulavalue_tag", returnData.get("expression"));
    }

    /**
     * Same handling as the checked-side formula, for the check side. It returns true when the
     * dialog returned nothing and false after writing the fields.
     */
    private boolean handleCheckValueFormulaCallback(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
        if (MapUtils.isEmpty(returnData)) {
            return true;
        }
        getModel().setValue("valueformula", returnData.get("expressiondesc"));
        getModel().setValue("valueformulavalue_tag", returnData.get("expression"));
        return false;
    }

    private boolean handleCheckedDimensionCallback(ClosedCallBackEvent closedCallBackEvent) {
        // An empty list leaves the fields as they are. If the dialog returned a map with no
        // dimension rows, getReportVerifyRuleDimensionParams has already blanked all four
        // dimension fields.
        List<ReportVerifyRuleDimension> paramList = getReportVerifyRuleDimensionParams(closedCallBackEvent);
        if (CollectionUtils.isEmpty(paramList)) {
            return true;
        }
        StringBuilder value = getMembersName(paramList);
        getModel().setValue("checkeddimension", subString(value.toString()));
        getModel().setValue("checkeddimensionvalue_tag", SerializationUtils.toJsonString(paramList));
        return false;
    }

    private void handleCheckDimensionCallback(ClosedCallBackEvent closedCallBackEvent) {
        // The check dimensions are stored first. The checked side is then cut back so it only
        // keeps dimensions that still exist on the check side.
        List<ReportVerifyRuleDimension> paramList = getReportVerifyRuleDimensionParams(closedCallBackEvent);
        if (CollectionUtils.isEmpty(paramList)) {
            return;
        }
        //回调的数据设置为校验维度和成员
        StringBuilder value = getMembersName(paramList);
        getModel().setValue("checkdimension", subString(value.toString()));
        getModel().setValue("checkdimensionvalue_tag", SerializationUtils.toJsonString(paramList));
        // Stays false unless the final branch below finds nothing to keep.
        boolean clearKey = false;
        Object checkedJsonObj = getModel().getValue("checkeddimensionvalue_tag");
        if (EmptyUtil.isNoEmpty(checkedJsonObj)) {
            Set<Long> dimensionIdSet = paramList.stream()
                    .map(ReportVerifyRuleDimension::getDimensionId)
                    .collect(Collectors.toSet());
            // The stored checked tag is parsed back from JSON into dimension objects with
            // fastjson.
            List<ReportVerifyRuleDimension> checkedParam = JSON.parseArray(String.valueOf(checkedJsonObj), ReportVerifyRuleDimension.class);
            if (CollectionUtils.isEmpty(checkedParam)) {
                // This early return also skips the needClear write at the end, so the previous
                // cache value remains.
                return;
            }
            Iterator<ReportVerifyRuleDimension> iterator = checkedParam.iterator();
            while (iterator.hasNext()) {
                ReportVerifyRuleDimension dimension = iterator.next();
                // Example: the check side returns dimensions {A, B} and the checked side held {A,
                // C}. C is removed and A keeps its members.
                if (dimensionIdSet.contains(dimension.getDimensionId())) {
                    continue;
                }
                iterator.remove();
            }

            if (!CollectionUtils.isEmpty(checkedParam)) {
                StringBuilder membersName = getMembersName(checkedParam);
                getModel().setValue("checkeddimension", subString(membersName.toString()));
                getModel().setValue("checkeddimensionvalue_tag", SerializationUtils.toJsonString(checkedParam));
            } else if (!CollectionUtils.isEmpty(paramList)) {
                // No checked dimension survived. The checked side is rebuilt from a fresh parse of
                // the callback data with every member list emptied, and its display text is
                // cleared. The checked side then holds the same dimensions as the check side, with
                // no members.
                List<ReportVerifyRuleDimension> returnData = getReportVerifyRuleDimensionParams(closedCallBackEvent);
                returnData.forEach(item -> item.setMemberParams(new ArrayList<>(0)));
                getModel().setValue("checkeddimension", null);
                getModel().setValue("checkeddimensionvalue_tag", SerializationUtils.toJsonString(returnData));
            } else {
                clearKey = true;
                getModel().setValue("checkeddimension", null);
                getModel().setValue("checkeddimensionvalue_tag", null);
            }
        }
        //如果被校验维度没有，则需要清空被校验维度
        getPageCache().put("needClear", String.valueOf(clearKey));
    }

    /**
     * 成员根据当前分录行的维度进行数据过滤
     */
    private void handleEntityDimensionMembersBeforeF7Select(BeforeF7SelectEvent evt) {
        // 报表体系
        DynamicObject system = (DynamicObject) getModel().getValue("bodysysmanage");
        if (system == null) {
            return;
        }
        // Uses the entry row being edited, so members are filtered by that row's own dimension.
        int index = getModel().getEntryCurrentRowIndex("entryentity");
        ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
        showParam.setFormId("bos_listf7");
        // 设置报表体系的过滤
        QFilter qFilter = new QFilter("bodysystem", "=", system.getPkValue());
        DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", index);
        DynamicObject dimensionObject = entryRowEntity.getDynamicObject("dimension");
        // Until the row has a dimension, the member list opens empty.
        if (Objects.isNull(dimensionObject)) {
            //当前行的维度为空
            showParam.setLoadData(false);
            return;
        }
        // The list rows are limited to the report system and the row's dimension id. The tree on
        // the left is limited to the system and a dimtype equal to the dimension's number.
        QFilter numberFilter = new QFilter("dimension", "=", dimensionObject.getPkValue());
        qFilter.and(numberFilter);
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("bodysystem", "=", system.getPkValue()));
        qFilters.add(new QFilter("dimtype", "=", dimensionObject.get("number")));
        showParam.getTreeFilterParameter().setQFilters(qFilters);
        showParam.getListFilterParameter().setFilter(qFilter);

    }

    /**
     * 排除度量维度和期间维度，并且不能重复选择
     */
    private void handleEntityDimensionBeforeF7Select(BeforeF7SelectEvent evt) {
        // 报表体系
        DynamicObject system = (DynamicObject) getModel().getValue("bodysysmanage");
        if (system == null) {
            return;
        }
        ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
        QFilter qFilter = new QFilter("bodysystem", "=", system.getPkValue());
        List<String> numberList = new ArrayList<>();
        // Metric and period dimensions are never offered in entry rows.
        numberList.add(DimsionEnums.METRIC.getNumber());
        numberList.add(DimsionEnums.PERIOD.getNumber());
        qFilter.and("number", "not in", numberList);
        //设置不重复维度过滤
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // With no entry rows there is nothing to exclude beyond the metric and period filter.
        if (CollectionUtils.isEmpty(entryEntity)) {
            showParam.getListFilterParameter().setFilter(qFilter);
            return;
        }
        // Dimensions already picked in other rows are excluded, so each dimension appears at most
        // once in the entry.
        List<Object> idList = entryEntity.stream()
                .map(item -> {
                    DynamicObject dynamicObject = item.getDynamicObject("dimension");
                    if (dynamicObject == null) {
                        return null;
                    }
                    return dynamicObject.getPkValue();
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        Object checkDimension = getModel().getValue("checkdimensionvalue_tag");
        Object checkedDimension = getModel().getValue("checkeddimensionvalue_tag");
        //优先排除被校验维度，否则排除校验维度
        if (StringUtils.isNotEmpty(String.valueOf(checkedDimension))) {
            List<ReportVerifyRuleDimension> reportVerifyRuleDimensionParams = JSON.parseArray(String.valueOf(checkedDimension), ReportVerifyRuleDimension.class);
            if (!CollectionUtils.isEmpty(reportVerifyRuleDimensionParams)) {
                List<Long> collect = reportVerifyRuleDimensionParams.stream().map(ReportVerifyRuleDimension::getDimensionId).collect(Collectors.toList());
                idList.addAll(collect);
            }
        } else if (StringUtils.isNotEmpty(String.valueOf(checkDimension))) {
            List<ReportVerifyRuleDimension> reportVerifyRuleDimensionParams = JSON.parseArray(String.valueOf(checkDimension), ReportVerifyRuleDimension.class);
            if (!CollectionUtils.isEmpty(reportVerifyRuleDimensionParams)) {
                List<Long> collect = reportVerifyRuleDimensionParams.stream().map(ReportVerifyRuleDimension::getDimensionId).collect(Collectors.toList());
                idList.addAll(collect);
            }
        }
        // The final filter combines report system, no metric or period, and none of the collected
        // ids.
        QFilter colFilter = new QFilter("id", "not in", idList);
        qFilter.and(colFilter);
        showParam.getListFilterParameter().setFilter(qFilter);

    }

    private void handleDuringColumn() {
        // Reset to 0 first, so any change of check type or report types drops an earlier
        // deviation.
        getModel().setValue("duringdeviation", 0);
        String checkType = (String) getModel().getValue("checktype");
        if (ReportVerifyCheckTypeEnum.BETWEEN_TABLE.getCode().equals(checkType)) {
            DynamicObject reportType = (DynamicObject) getModel().getValue("checkreporttype");
            DynamicObject checkReportType = (DynamicObject) getModel().getValue("checkedreporttype");
            if (Objects.isNull(reportType) || Objects.isNull(checkReportType)) {
                return;
            }
            String id = reportType.get("id").toString();
            String checkedId = checkReportType.get("id").toString();
            // Example: between-table check with both report types having id 42, so the deviation
            // becomes -1. Different ids keep 0, and a missing type also keeps 0.
            if (Objects.equals(id, checkedId)) {
                getModel().setValue("duringdeviation", -1);
            }
        }
    }

    /**
     * Builds the rule text from both sides. Example: check report R, check dimensions "a+b|c", no
     * deviation, formula F, relation text op, checked report R2, checked dimension "d", formula G.
     * The result is "(R|(a+b|c))|Fop(R2|d)|G".
     */
    private void handleExpressValue() {
        DynamicObject reportType = (DynamicObject) getModel().getValue("checkreporttype");
        String reportName = "";
        if (Objects.nonNull(reportType)) {
            reportName = reportType.getString("name");
        }
        String checkDimensionDesc = (String) getModel().getValue("checkdimension");
        StringBuilder result = new StringBuilder();
        StringBuilder newCheckDimensionDesc = new StringBuilder();
        if (StringUtils.isNotEmpty(checkDimensionDesc)) {
            // Multi-dimension text is wrapped in parentheses so its "|" separators do not merge
            // with the ones around it.
            boolean contains = checkDimensionDesc.contains("|");
            if (contains) {
                newCheckDimensionDesc.append("(").append(checkDimensionDesc).append(")");
            } else {
                newCheckDimensionDesc.append(checkDimensionDesc);
            }
        }

        Pair<String, String> duringDesc = getDuringDesc();
        String valueFormula = (String) getModel().getValue("valueformula");
        // The parentheses around name, dimensions and period appear only when a report name
        // exists.
        if (StringUtils.isNotEmpty(reportName)) {
            result.append("(");
            result.append(reportName).append("|");
        }
        result.append(newCheckDimensionDesc).append(duringDesc.getLeft());
        if (StringUtils.isNotEmpty(reportName)) {
            result.append(")");
        }
        result.append("|").append(valueFormula);

        //数据关联
        String dataVerify = ReportVerifyDataRelTypeEnum.getValueByCode(String.valueOf(getModel().getValue("dataverifyrel")));
        DynamicObject checkedReportType = (DynamicObject) getModel().getValue("checkedreporttype");
        String checkedReportName = "";
        if (Objects.nonNull(checkedReportType)) {
            checkedReportName = checkedReportType.getString("name");
        }
        String checkedDimensionDesc = (String) getModel().getValue("checkeddimension");

        StringBuilder newCheckedDimensionDesc = new StringBuilder();
        if (StringUtils.isNotEmpty(checkedDimensionDesc)) {
            boolean contains = checkedDimensionDesc.contains("|");
            if (contains) {
                newCheckedDimensionDesc.append("(").append(checkedDimensionDesc).append(")");
            } else {
                newCheckedDimensionDesc.append(checkedDimensionDesc);
            }
        }

        String valuedFormula = (String) getModel().getValue("valuedformula");
        result.append(dataVerify);
        if (StringUtils.isNotEmpty(checkedReportName)) {
            result.append("(");
            result.append(checkedReportName).append("|");
        }
        result.append(newCheckedDimensionDesc).append(duringDesc.getRight());
        if (StringUtils.isNotEmpty(checkedReportName)) {
            result.append(")");
        }
        result.append("|").append(valuedFormula);
        // The display field holds at most 255 characters; expression_tag keeps the full text.
        String expressStr = subString(result.toString());
        getModel().setValue("expression", expressStr);
        getModel().setValue("expression_tag", result.toString());
        getView().updateView("expression");
    }

    /**
     * 截取字符串，最多保留255个字符
     */
    private String subString(String expressStr) {
        // Strings of 255 characters or fewer come back unchanged; longer ones keep their first 255
        // characters.
        if (expressStr.length() > 255) {
            expressStr = expressStr.substring(0, 255);
        }
        return expressStr;
    }

    /**
     * 期间偏差信息
     */
    private Pair<String, String> getDuringDesc() {
        Pair<String, String> result = Pair.of("", "");
        Integer during = (Integer) getModel().getValue("duringdeviation");
        // Zero gives two empty strings, so no period text is added to the expression.
        if (during == 0) {
            return result;
        }
        // Only a negative value produces labels: a fixed one for the check side, and one formatted
        // with the value (for example -1) for the checked side. Positive values fall through to
        // the empty pair.
        if (during < 0) {
            result = Pair.of(ResManager.loadKDString("|本期",
                            "ReportVerifyRuleEdit_4", "tmc-fpm-formplugin"),
                    ResManager.loadKDString("|%s期", "ReportVerifyRuleEdit_5", "tmc-fpm-formplugin", during));
        }
        return result;
    }

    private void handleBasicReportTypeColumn() {
        // reporttype is a multi-select field whose rows carry the chosen data in fbasedataid.
        DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) getModel().getValue("reporttype");
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return;
        }
        // Only the first selected type is used, and it fills both report type fields.
        DynamicObject dynamicObject = dynamicObjectCollection.get(0);
        DynamicObject baseDataId = dynamicObject.getDynamicObject("fbasedataid");
        getModel().setValue("checkreporttype", baseDataId.getPkValue());
        getModel().setValue("checkedreporttype", baseDataId.getPkValue());
    }

    /**
     * 维度下的成员名称拼接，成员间以"+"分隔，维度间以"|"分隔
     */
    private StringBuilder getMembersName(List<ReportVerifyRuleDimension> paramList) {
        // Example: dimensions with members [x, y], [] and [z] give "x+y|z". Dimensions without
        // members add nothing.
        StringBuilder value = new StringBuilder();
        for (ReportVerifyRuleDimension dimensionParam : paramList) {
            List<ReportVerifyRuleDimensionMember> memberParams = dimensionParam.getMemberParams();
            if (CollectionUtils.isEmpty(memberParams)) {
                continue;
            }
            List<String> nameList = memberParams.stream().map(ReportVerifyRuleDimensionMember::getDimensionMemberName).collect(Collectors.toList());
            nameList.forEach(item -> {
                value.append(item).append("+");
            });
            // Drops the trailing "+" after this dimension's last member.
            value.deleteCharAt(value.length() - 1);
            value.append("|");
        }
        if (value.length() > 0) {
            // Drops the final "|"; an empty result stays empty.
            value.deleteCharAt(value.length() - 1);
        }
        return value;
    }

    private List<ReportVerifyRuleDimension> getReportVerifyRuleDimensionParams(ClosedCallBackEvent backEvent) {
        // A null or empty map returns an empty list and changes no field.
        Map<String, Object> returnData = (HashMap<String, Object>) backEvent.getReturnData();
        if (MapUtils.isEmpty(returnData)) {
            return new ArrayList<>(0);
        }
        List<ReportVerifyRuleDimension> paramList = new ArrayList<>();
        // Each row of dimensionMembers carries one dimension and its selected members in
        // mulmembers.
        DynamicObjectCollection dimensionMembers = (DynamicObjectCollection) returnData.get("dimensionMembers");
        for (DynamicObject dimension : dimensionMembers) {
            DynamicObject dimensionObject = dimension.getDynamicObject("dimension");
            DynamicObjectCollection dynamicObjectCollection = dimension.getDynamicObjectCollection("mulmembers");
            ReportVerifyRuleDimension dimensionParam = new ReportVerifyRuleDimension();
            dimensionParam.setDimensionId((Long) dimensionObject.getPkValue());
            dimensionParam.setDimensionName(dimensionObject.getString("name"));
            // The dimension type is found from the dimension's basedata number.
            dimensionParam.setDimsionEnums(DimensionType.getDimsionByNumber(dimensionObject.getString("basedata")));
            List<ReportVerifyRuleDimensionMember> memberParams = new ArrayList<>();
            for (DynamicObject member : dynamicObjectCollection) {
                DynamicObject baseData = member.getDynamicObject("fbasedataid");
                ReportVerifyRuleDimensionMember memberParam = new ReportVerifyRuleDimensionMember();
                // Each member also records the id of its owning dimension.
                memberParam.setDimensionId((Long) dimensionObject.getPkValue());
                memberParam.setDimensionMemberId((Long) baseData.getPkValue());
                memberParam.setDimensionMemberName(baseData.getString("name"));
                memberParams.add(memberParam);
            }
            dimensionParam.setMemberParams(memberParams);
            paramList.add(dimensionParam);
        }
        //维度为空，需要将之前配置的维度信息数据进行清除
        if (CollectionUtils.isEmpty(paramList)) {
            getPageCache().put("needClear", String.valueOf(true));
            getModel().setValue("checkdimension", "");
            getModel().setValue("checkdimensionvalue_tag", "");
            getModel().setValue("checkeddimension", "");
            getModel().setValue("checkeddimensionvalue_tag", "");

        }
        return paramList;
    }

    /**
     * 以模态方式打开表单，并设置关闭回调
     */
    private void createForm(String formId, String callbackColumn, String caption, Map<String, Object> params) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        // The callback action id is the callbackColumn, which closedCallBack uses to pick the
        // handler.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, callbackColumn));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(caption);
        formShowParameter.setCustomParams(params);
        this.getView().showForm(formShowParameter);
    }

    private void setOrgDimension() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // Ensures at least one entry row, because the first row is read below.
        if (CollectionUtils.isEmpty(entryEntity)) {
            entryEntity.addNew();
        }
        DynamicObject dynamicObject = entryEntity.get(0);
        // A first row with no dimension gets the report system's organization dimension. Without a
        // system, or when no such dimension exists, the row stays empty.
        if (Objects.isNull(dynamicObject.get("dimension"))) {
            DynamicObject system = (DynamicObject) getModel().getValue("bodysysmanage");
            if (Objects.isNull(system)) {
                return;
            }
            // Only the id is loaded, which is enough to assign the dimension reference.
            DynamicObject tBasedataBiz = BusinessDataServiceHelper.loadSingle("fpm_dimension", "id", new QFilter[]{new QFilter("bodysystem", "=", system.getPkValue()).and(new QFilter("basedata", "=", DimsionEnums.ORG.getNumber()))});
            if (Objects.isNull(tBasedataBiz)) {
                return;
            }
            dynamicObject.set("dimension", tBasedataBiz);
            getView().updateView("entryentity");
        }
    }

    /**
     * 根据校验报表的报表周期限定被校验报表可选的报表周期，
     * 并只允许选择报表体系中已启用的报表类型
     */
    private void handleCheckedDimensionBeforeF7Select(BeforeF7SelectEvent evt) {
        // 报表类型
        DynamicObject checkDimension = (DynamicObject) getModel().getValue("checkreporttype");
        if (Objects.isNull(checkDimension)) {
            return;
        }
        List<String> periodTypes = new ArrayList<>(16);
        // The cycles offered depend on the check report's cycle. For example, MONTH allows MONTH,
        // QUARTER, HALF_YEAR and YEAR, while DAY allows only DAY, MONTH_WEEK, TEN_DAY and MONTH.
        PeriodType checkType = PeriodType.getByNumber(checkDimension.getString("orgreportcycle"));
        switch (checkType) {
            case DAY:
                periodTypes.add(PeriodType.DAY.getNumber());
                periodTypes.add(PeriodType.MONTH_WEEK.getNumber());
                periodTypes.add(PeriodType.TEN_DAY.getNumber());
                periodTypes.add(PeriodType.MONTH.getNumber());
                break;
            case TEN_DAY:
                periodTypes.add(PeriodType.TEN_DAY.getNumber());
                periodTypes.add(PeriodType.MONTH.getNumber());
                periodTypes.add(PeriodType.QUARTER.getNumber());
                periodTypes.add(PeriodType.HALF_YEAR.getNumber());
                periodTypes.add(PeriodType.YEAR.getNumber());
                break;
            case MONTH_WEEK:
                periodTypes.add(PeriodType.MONTH_WEEK.getNumber());
                periodTypes.add(PeriodType.MONTH.getNumber());
                periodTypes.add(PeriodType.QUARTER.getNumber());
                periodTypes.add(PeriodType.HALF_YEAR.getNumber());
                periodTypes.add(PeriodType.YEAR.getNumber());
                break;
            case MONTH:
                periodTypes.add(PeriodType.MONTH.getNumber());
                periodTypes.add(PeriodType.QUARTER.getNumber());
                periodTypes.add(PeriodType.HALF_YEAR.getNumber());
                periodTypes.add(PeriodType.YEAR.getNumber());
                break;
            case QUARTER:
                periodTypes.add(PeriodType.QUARTER.getNumber());
                periodTypes.add(PeriodType.HALF_YEAR.getNumber());
                periodTypes.add(PeriodType.YEAR.getNumber());
                break;
            case HALF_YEAR:
                periodTypes.add(PeriodType.HALF_YEAR.getNumber());
                periodTypes.add(PeriodType.YEAR.getNumber());
                break;
            case YEAR:
                periodTypes.add(PeriodType.YEAR.getNumber());
                break;
            // For a cycle not listed here the list stays empty, so no report type matches the "in"
            // filter.
            default:
                break;
        }

        //添加报表类型过滤条件
        DynamicObject system = (DynamicObject) getModel().getValue("bodysysmanage");
        if (system == null) {
            return;
        }
        DynamicObjectCollection reportEntry = system.getDynamicObjectCollection("applyrereportentry");
        // Collects the report types whose status in the system's entry is "enable".
        List<Object> reportTypeIds = reportEntry.stream().filter(v -> "enable".equals(v.getString("rereporttypestatus"))).map(v -> v.getDynamicObject("rerporttype").getPkValue()).collect(Collectors.toList());

        ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
        // A checked report type must match an allowed cycle and also be enabled in the report
        // system.
        QFilter qFilter = new QFilter("orgreportcycle", "in", periodTypes);
        qFilter.and(new QFilter("id", "in", reportTypeIds));
        showParam.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 模板范围只能选择当前报表体系下的模板
     */
    private void handleTemplateBeforeF7Select(BeforeF7SelectEvent evt) {
        // 报表体系
        DynamicObject system = (DynamicObject) getModel().getValue("bodysysmanage");
        if (system == null) {
            return;
        }
        ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
        // Templates are matched through their model field against the report system id.
        QFilter qFilter = new QFilter("model", "=", system.getPkValue());
        showParam.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 报表单据类型只能选择报表体系中已启用的报表类型
     */
    private void handleReportTypeBeforeF7Select(BeforeF7SelectEvent evt) {
        DynamicObject system = (DynamicObject) getModel().getValue("bodysysmanage");
        if (system == null) {
            return;
        }
        DynamicObjectCollection reportEntry = system.getDynamicObjectCollection("applyrereportentry");
        // Same enabled-type list as for the checked report lookup, without any cycle limit.
        List<Object> reportTypeIds = reportEntry.stream().filter(v -> "enable".equals(v.getString("rereporttypestatus"))).map(v -> v.getDynamicObject("rerporttype").getPkValue()).collect(Collectors.toList());

        ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
        QFilter qFilter = new QFilter("id", "in", reportTypeIds);
        showParam.getListFilterParameter().setFilter(qFilter);
    }

    private void handleEntityColumnDimensionChanged(PropertyChangedArgs e) {
        //获取改变的那一行索引号
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newVal = e.getChangeSet()[0].getNewValue();
        Object oldVal = e.getChangeSet()[0].getOldValue();
        //如果维度没有变更，不需要处理
        if (Objects.equals(newVal, oldVal)) {
            return;
        }
        // Clears the members of the same row so they cannot belong to a different dimension.
        getModel().setValue("mulmembers", null, rowIndex);
    }

}
