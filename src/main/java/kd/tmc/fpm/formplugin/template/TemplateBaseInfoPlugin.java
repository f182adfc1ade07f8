/*
 * Runs a pop-up form where a report template's base information is entered and then handed back to
 * the parent view as a TemplateBaseInfo. Listener registration wires the OK button and F7 filters
 * that narrow the model, report type, reference source, statistical analysis template, reference
 * metric and auxiliary field lists to the currently selected model. Before binding, the form is
 * filled either from the stored fpm_template record (edit opened from TemplateManageList) or from
 * a TemplateBaseInfo JSON passed by TemplateManageBasePlugin. After that the amount unit options
 * are rebuilt and a number is generated if none is present. On OK, the report type entry rows are
 * validated, the form is converted by baseInfoConvertModel, and the result is returned to the
 * parent together with the view status before the form closes.
 */
package kd.tmc.fpm.formplugin.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateConsultSeatType;
import kd.tmc.fpm.business.domain.enums.TemplateReferencePosType;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.mvc.converter.utils.TypeEnumUtil;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.enums.AuxiliaryFieldUseTypeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.OrgReportTypeCycleEnum;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.formplugin.domain.TemplateBaseInfoReturnData;
import kd.tmc.fpm.listener.TmcBaseBeforeF7SelectListener;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 报表模板基本信息弹出页面
 */
public class TemplateBaseInfoPlugin extends AbstractFormPlugin {

    /**
     * Registers the OK click and all F7 filters once per form. Each F7 listener reads the model
     * field only when a list is opened, so they see the value chosen at that moment rather than at
     * registration.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok gets a click listener, which is why click handles just that key.
        this.addClickListeners("btnok");
        this.initModelF7();
        this.initReportF7();
        this.initStatAnalysisTemplateF7();
        this.initReferencePos();
        this.initAuxiliaryField();
    }

    /**
     * The order matters here. loadData fills ismaintable and templatetype first, so that
     * setAmountUnit and buildNumber read loaded values. buildNumber only generates when number is
     * still empty, so numbers echoed from the database or passed in JSON are kept, and only new
     * templates get one.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.loadData();
        this.setAmountUnit();
        // 生成单据编号
        this.buildNumber();

        // Applies only when the parent is the fixed or detail template designer. If the parent's
        // releasestatus is true, both field set panels are disabled and OK is hidden, so nothing
        // can be returned for a released template.
        if (this.getView().getParentView().getEntityId().equals("fpm_template_fixed")
                || this.getView().getParentView().getEntityId().equals("fpm_template_detail")) {
            IDataModel model = this.getView().getParentView().getModel();
            Boolean releaseFlag = (Boolean) model.getValue("releasestatus");
            if (releaseFlag) {
                this.getView().setEnable(false, "fieldsetpanelap", "fieldsetpanelap1");
                this.getView().setVisible(false, "btnok");
            }
        }
    }

    /**
     * Keeps dependent fields in step. Changing templatetype or ismaintable rebuilds the amount
     * unit options, and changing templateuses rebuilds the template type options.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("templatetype".equals(name)) {
            this.setAmountUnit();
        } else if ("ismaintable".equals(name)) {
            this.setAmountUnit();
        } else if (Objects.equals(name, "templateuses")) {
            this.initTemplateTypeComboItem(e.getChangeSet());
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a tip and a return. The
     * parent therefore only receives data once every check has passed.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btnok".equals(key)) {
            // The model must be chosen before anything else, because its applyrereportentry list
            // is needed for the disabled report type check further down.
            DynamicObject model = this.getModel().getDataEntity(true).getDynamicObject("model");
            if (model == null) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "体系必填。", "TemplateBaseInfoPlugin_7", "tmc-fpm-formplugin"));
                return;
            }
            // The model's own report type entries, each carrying rerporttype and
            // rereporttypestatus. They are compared with the form rows after the row loop.
            DynamicObjectCollection modelReportTypeColl = model.getDynamicObjectCollection("applyrereportentry");
            //适用编报类型必填校验
            DynamicObjectCollection reportTypeList = this.getModel().getDataEntity(true).getDynamicObjectCollection("reporttypeentry");
            // At least one report type row is required; a null or empty collection stops here.
            if (CollectionUtils.isEmpty(reportTypeList)) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "适用编报类型及期间参考值设置必填。", "TemplateBaseInfoPlugin_1", "tmc-fpm-formplugin"));
                return;
            }

            // Collects report type ids row by row to detect repeats. With rows for ids 5, 7 and 5,
            // the third row finds 5 already in the set and the duplicate tip is shown.
            Set<Long> reportTypeIdSet = new HashSet<>(reportTypeList.size());
            for (DynamicObject dynamicObject : reportTypeList) {
                // A row without a report type is rejected before its id is read for the duplicate
                // check.
                if (dynamicObject.get("reporttype") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "适用编报类型及期间参考值设置-适用编报类型必填。", "TemplateBaseInfoPlugin_2", "tmc-fpm-formplugin"));
                    return;
                }
                if (reportTypeIdSet.contains(dynamicObject.getLong("reporttype.id"))) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "适用编报类型及期间参考值设置-适用编报类型不可重复。", "TemplateBaseInfoPlugin_3", "tmc-fpm-formplugin"));
                    return;
                }
                reportTypeIdSet.add(dynamicObject.getLong("reporttype.id"));

                // 填报参考来源有值时参考指标必填
                DynamicObjectCollection referencePosDc = dynamicObject.getDynamicObjectCollection("newreferencepos");
                // When a reference source is set, either the comma-joined refrencepos string or
                // the newreferencepos multi-select must hold something. Either one alone satisfies
                // the rule.
                if (dynamicObject.get("refrenceorg") != null && EmptyUtil.isEmpty(dynamicObject.getString("refrencepos"))
                        && EmptyUtil.isEmpty(referencePosDc)) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "适用编报类型及期间参考值设置-填报参考来源有值时参考指标必填。", "TemplateBaseInfoPlugin_4", "tmc-fpm-formplugin"));
                    return;
                }

                DynamicObject reportType = dynamicObject.getDynamicObject("reporttype");
                // A row may hold up to 10 reference metric items, so 11 fails. The tip fills %s
                // with the row's report type name.
                if (EmptyUtil.isNoEmpty(referencePosDc) && referencePosDc.size() > 10) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "适用编报类型及期间参考值设置-适用编报类型【%s】参考期间的指标项最多支持10项，请确认所选信息。", "TemplateBaseInfoPlugin_8", "tmc-fpm-formplugin",
                            reportType.getString("name")));
                    return;
                }
                DynamicObjectCollection auxiliaryFieldDc = dynamicObject.getDynamicObjectCollection("auxiliaryfield");
                // A row may hold up to 3 auxiliary fields, so a fourth fails, again naming the
                // report type.
                if (EmptyUtil.isNoEmpty(auxiliaryFieldDc) && auxiliaryFieldDc.size() > 3) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "适用编报类型及期间参考值设置-适用编报类型【%s】参考期间的辅助列字段最多支持3项，请确认所选信息。", "TemplateBaseInfoPlugin_9", "tmc-fpm-formplugin",
                            reportType.getString("name")));
                    return;
                }
            }
            // At this point every row has a distinct, non-null report type, so this is the list of
            // chosen report type ids.
            List<Long> reportPeriods = reportTypeList.stream().map(item -> item.getLong("reporttype.id")).collect(Collectors.toList());
            // Picks model entries whose report type is among the chosen ids and whose status is
            // not "enable". For example, rows with ids 5 and 7 against model entries 5 enabled and
            // 7 disabled yield one entry and block OK. Chosen ids that have no model entry are not
            // caught by this check.
            List<DynamicObject> unEnableList = modelReportTypeColl.stream().filter(item -> reportPeriods.contains(item.getLong("rerporttype.id")) && !"enable".equals(item.get("rereporttypestatus"))).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(unEnableList)) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "所选适用编报类型中含有已禁用的数据，请先调整编报类型。", "TemplateBaseInfoPlugin_0", "tmc-fpm-formplugin"));
                return;
            }
            // The status this form was opened with (add or edit) is returned alongside the
            // converted TemplateBaseInfo.
            FormShowParameter showParameter = this.getView().getFormShowParameter().getShowParameter();
            TemplateBaseInfoReturnData returnData = new TemplateBaseInfoReturnData();
            returnData.setViewStatus(showParameter.getStatus());
            returnData.setTemplateBaseInfo(this.baseInfoConvertModel());
            // Data goes to the parent before the view closes.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * Chooses how to fill the form from the "source" custom parameter; any other source leaves the
     * form untouched. From TemplateManageList, ADDNEW only presets model from modelId, EDIT loads
     * the stored record through echoData, and any other status does nothing.
     */
    private void loadData() {
        FormShowParameter showParameter = this.getView().getFormShowParameter().getShowParameter();
        OperationStatus status = showParameter.getStatus();
        String source = (String) showParameter.getCustomParam("source");
        if (TemplateManageList.class.getName().equals(source)) {
            if (OperationStatus.ADDNEW.equals(status)) {
                Object modelId = showParameter.getCustomParam("modelId");
                this.getModel().setValue("model", modelId);
            } else if (OperationStatus.EDIT.equals(status)) {
                echoData();
            }
        } else if (TemplateManageBasePlugin.class.getName().equals(source)) {
            // The JSON is stored under the fully qualified TemplateBaseInfo class name. If it is
            // missing, IllegalArgumentException aborts binding.
            JSONObject baseInfoJson = (JSONObject) showParameter.getCustomParam(TemplateBaseInfo.class.getName());
            if (baseInfoJson == null) {
                throw new IllegalArgumentException();
            }
            // Serialises the JSONObject back to text and parses it as TemplateBaseInfo to get a
            // typed object.
            TemplateBaseInfo baseInfo = JSONObject.parseObject(JSON.toJSONString(baseInfoJson), TemplateBaseInfo.class);
            //体系、编号
            this.getModel().setValue("model", baseInfo.getSystemId());
            // The number is taken from the passed data, so buildNumber will not replace it unless
            // it is empty.
            this.getModel().setValue("number", baseInfo.getNumber());
            //名称
            this.getModel().setValue("name", baseInfo.getName());
            //模板类型:主表/明细
            this.getModel().setValue("templatetype", TemplateTypeEnum.valueOf(baseInfo.getTemplateType().name()).getValue());
            //模板设计:是否主表
            this.getModel().setValue("ismaintable", baseInfo.isMainTable());
            //起始单元格
            this.getModel().setValue("startcell", baseInfo.getStartLocation());
            //行数
            this.getModel().setValue("maxnum", baseInfo.getMaxLineCount());
            //金额单位
            this.getModel().setValue("amountunit", AmountUnitEnum.valueOf(baseInfo.getAmountUnit().name()).getValue());
            //是否启用
            this.getModel().setValue("enable", baseInfo.isEnable());
            //备注
            this.getModel().setValue("comment", baseInfo.getDescription());
            //明细模板横向节点是否汇总
            this.getModel().setValue("isincludesum", baseInfo.isDetailIncludeSum());
            // Template type and amount unit above are mapped from domain enums to form combo
            // values by matching constant names. baseInfoConvertModel reverses this mapping.
            this.getModel().setValue("effectivedate", baseInfo.getEffectiveDate());
            // A missing template use is stored as an empty string rather than null.
            this.getModel().setValue("templateuses", Objects.nonNull(baseInfo.getTemplateUses()) ? baseInfo.getTemplateUses().getNumber() : "");

            // Statistical analysis templates are assigned by their ids only; nothing is written
            // when the list is empty.
            if (EmptyUtil.isNoEmpty(baseInfo.getStatAnalysisTemplateList())) {
                this.getModel().setValue("statanalysistemplate", baseInfo.getStatAnalysisTemplateList()
                        .stream().map(ReportTemplate::getId).toArray());
            }

            //适用编报类型设置
            List<TemplateReportType> reportTypeList = baseInfo.getReportTypeList();
            // Existing rows are removed first so that the passed rows replace them instead of
            // being appended.
            this.getModel().deleteEntryData("reporttypeentry");
            if (!CollectionUtils.isEmpty(reportTypeList)) {
                for (TemplateReportType templateReportType : reportTypeList) {
                    // createNewEntryRow returns the new row index, which every following setValue
                    // uses to target that row.
                    int newEntryRow = getModel().createNewEntryRow("reporttypeentry");
                    this.getModel().setValue("reporttype", templateReportType.getReportTypeId(), newEntryRow);
                    // 参考位置类型
                    if (!CollectionUtils.isEmpty(templateReportType.getReferencePosTypeS())) {
                        // Reference position types are joined by their numbers with commas; for
                        // example, numbers x and y become "x,y". baseInfoConvertModel splits on
                        // the same comma.
                        this.getModel().setValue("refrencepos", String.join(",", templateReportType.getReferencePosTypeS()
                                .stream().map(item -> item.getNumber()).collect(Collectors.toList())), newEntryRow);
                    }
                    //填报参考来源
                    this.getModel().setValue("refrenceorg", templateReportType.getReferenceReportTypeId(), newEntryRow);
                    //参考期间
                    this.getModel().setValue("periodnum", templateReportType.getPeriodNum(), newEntryRow);
                    //参考指标项
                    List<Long> referencePosIds = templateReportType.getReferencePosIds();
                    // The multi-select basedata is assigned from an array of ids; the same applies
                    // to auxiliary fields below.
                    this.getModel().setValue("newreferencepos", referencePosIds.toArray(new Long[0]), newEntryRow);

                    // 填报辅助列
                    List<Long> auxiliaryFieldIds = templateReportType.getAuxiliaryFieldIds();
                    this.getModel().setValue("auxiliaryfield", auxiliaryFieldIds.toArray(new Long[0]), newEntryRow);
                    // 参考值位置类型
                    this.getModel().setValue("consultseat", TypeEnumUtil.getNumberOrDefault(templateReportType.getConsultSeatType()), newEntryRow);
                }
            }
            //智能取数设置
            TemplateSmartGetValSetType smartGetValSetType = baseInfo.getSmartGetValSetType();
            // The smart fetch setting is written only when present, so the form default stays
            // otherwise.
            if (smartGetValSetType != null) {
                this.getModel().setValue("smartgetvalset", smartGetValSetType.getNumber());
            }
        }
    }

    /**
     * Loads the fpm_template record named by the templateId custom parameter and copies its values
     * into the form unchanged. Those stored values already are form values, so no enum mapping is
     * needed. advconap is shown even if the record is not found, in which case no fields are set.
     */
    private void echoData() {
        FormShowParameter showParameter = this.getView().getFormShowParameter().getShowParameter();
        Object templateId = showParameter.getCustomParam("templateId");
        DynamicObject dbData = TmcDataServiceHelper.loadSingle(templateId, MetadataServiceHelper.getDataEntityType("fpm_template"));

        // Made visible before the null check, so this also happens when nothing was loaded.
        getView().setVisible(true, new String[]{"advconap"});
        if (dbData != null) {
            //体系、编号
            this.getModel().setValue("model", dbData.get("model"));
            this.getModel().setValue("number", dbData.get("number"));
            //名称
            this.getModel().setValue("name", dbData.get("name"));
            //模板类型:主表/明细
            this.getModel().setValue("templatetype", dbData.get("templatetype"));
            //模板设计:是否主表
            this.getModel().setValue("ismaintable", dbData.get("ismaintable"));
            //起始单元格
            this.getModel().setValue("startcell", dbData.get("startcell"));
            //行数
            this.getModel().setValue("maxnum", dbData.get("maxnum"));
            //金额单位
            this.getModel().setValue("amountunit", dbData.get("amountunit"));
            //是否启用
            this.getModel().setValue("enable", dbData.get("enable"));
            //备注
            this.getModel().setValue("comment", dbData.get("comment"));
            // templateuses is copied as stored and, unlike the JSON path, is not defaulted to an
            // empty string.
            this.getModel().setValue("templateuses", dbData.get("templateuses"));
            this.getModel().setValue("effectivedate", dbData.get("effectivedate"));

            // Each multi-select row holds the referenced object in fbasedataid, and only its
            // primary key is copied into the form.
            if (EmptyUtil.isNoEmpty(dbData.getDynamicObjectCollection("statanalysistemplate"))) {
                this.getModel().setValue("statanalysistemplate", dbData.getDynamicObjectCollection("statanalysistemplate")
                        .stream()
                        .map(dy -> dy.getDynamicObject("fbasedataid"))
                        .map(DataEntityBase::getPkValue)
                        .toArray());
            }

            //适用编报类型设置
            DynamicObjectCollection dynamicObjectCollection = dbData.getDynamicObjectCollection("reporttypeentry");
            // Clears existing rows so that the stored rows are not appended to default ones.
            this.getModel().deleteEntryData("reporttypeentry");
            if (!CollectionUtils.isEmpty(dynamicObjectCollection)) {
                for (DynamicObject templateReportType : dynamicObjectCollection) {
                    int newEntryRow = getModel().createNewEntryRow("reporttypeentry");
                    // Stored rows use e_reporttype and e_refrenceorg, while the form uses
                    // reporttype and refrenceorg.
                    this.getModel().setValue("reporttype", templateReportType.get("e_reporttype"), newEntryRow);
                    this.getModel().setValue("refrencepos", templateReportType.get("refrencepos"), newEntryRow);
                    // Collects the primary keys of the stored metric items, using the same
                    // fbasedataid unpacking as the statistical templates.
                    this.getModel().setValue("newreferencepos", templateReportType.getDynamicObjectCollection("newreferencepos")
                            .stream()
                            .map(dy -> dy.getDynamicObject("fbasedataid"))
                            .map(DataEntityBase::getPkValue)
                            .toArray(), newEntryRow);
                    this.getModel().setValue("auxiliaryfield", templateReportType.getDynamicObjectCollection("auxiliaryfield")
                            .stream()
                            .map(dy -> dy.getDynamicObject("fbasedataid"))
                            .map(DataEntityBase::getPkValue)
                            .toArray(), newEntryRow);
                    this.getModel().setValue("consultseat", templateReportType.getString("consultseat"), newEntryRow);
                    // The reference source is set after reporttype in the same row, as in the JSON
                    // path.
                    this.getModel().setValue("refrenceorg", templateReportType.get("e_refrenceorg"), newEntryRow);
                    this.getModel().setValue("periodnum", templateReportType.get("periodnum"), newEntryRow);
                }
            }
            //智能取数设置
            String smartGetValSetType = dbData.getString("smartgetvalset");
            // Copied even when null, unlike the JSON path, which skips a null value.
            this.getModel().setValue("smartgetvalset", smartGetValSetType);
            // Refreshes the userentry control once all values are set.
            this.getView().updateView("userentry");
        }
    }


    /**
     * Generates a template number only when the form's number is empty. The coding rule for
     * fpm_template is given an unsaved object whose only copied field is templatetype. Any failure
     * is rethrown as KDBizException carrying the original message.
     */
    private void buildNumber() {
        DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject("fpm_template");
        newObj.set("templatetype", this.getModel().getValue("templatetype"));
        String orgNumber = this.getModel().getDataEntity().getString("number");
        if (StringUtils.isEmpty(orgNumber)) {
            String number;
            try {
                number = CodeRuleHelper.generateNumber("fpm_template", newObj, null, null);
            } catch (Exception e) {
                throw new KDBizException(e.getMessage());
            }
            this.getModel().setValue("number", number);
        }
    }


    /**
     * Replaces the model list filter with the one from ModelHelper.getAuthQFilter each time the F7
     * opens.
     */
    protected void initModelF7() {
        BasedataEdit modelBE = this.getControl("model");
        modelBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter authQFilter = ModelHelper.getAuthQFilter();
            showParameter.getListFilterParameter().setFilter(authQFilter);


        });
    }

    /**
     * Both report type pickers need a model. They only list report types that are enabled in the
     * model's applyrereportentry, and selection is cancelled with a tip when no model is chosen.
     */
    protected void initReportF7() {
        BasedataEdit reportBE = this.getControl("reporttype");
        reportBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            Object model = this.getModel().getValue("model");
            if (model == null) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请先选择体系。", "TemplateBaseInfoPlugin_5", "tmc-fpm-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObjectCollection reportColl = ((DynamicObject) model).getDynamicObjectCollection("applyrereportentry");
            // Keeps entries with status "enable" and takes their rerporttype.id; this is the same
            // list the OK check relies on.
            List<Object> reportPkList = reportColl.stream().filter(e -> "enable".equals(e.get("rereporttypestatus"))).map(e -> e.get("rerporttype.id")).collect(Collectors.toList());
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", reportPkList));
        });
        // The reference source picker also needs a report type, because the allowed report cycles
        // are derived from it.
        BasedataEdit reportReBE = this.getControl("refrenceorg");
        reportReBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            Object model = this.getModel().getValue("model");
            Object reportType = this.getModel().getValue("reporttype");
            if (model == null || reportType == null) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请先选择体系和适用编报类型。", "TemplateBaseInfoPlugin_6", "tmc-fpm-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObjectCollection reportColl = ((DynamicObject) model).getDynamicObjectCollection("applyrereportentry");
            List<Object> reportPkList = reportColl.stream().filter(e -> "enable".equals(e.get("rereporttypestatus"))).map(e -> e.get("rerporttype.id")).collect(Collectors.toList());
            // Allowed cycles are the high-frequency cycles that OrgReportTypeCycleEnum returns for
            // this report type's cycle, plus the cycle itself. For example, a cycle Y with
            // high-frequency list [X] gives [X, Y].
            String reportCycle = ((DynamicObject) reportType).getString("orgreportcycle");
            OrgReportTypeCycleEnum typeCycleEnum = OrgReportTypeCycleEnum.getByNumber(reportCycle);
            List<OrgReportTypeCycleEnum> highFrequencyCycleS = OrgReportTypeCycleEnum.getHighFrequencyCycle(typeCycleEnum);
            List<String> highFrequencyCycleNumberS = highFrequencyCycleS.stream().map(OrgReportTypeCycleEnum::getValue).collect(Collectors.toList());
            highFrequencyCycleNumberS.add(reportCycle);
            QFilter qFilter = new QFilter("orgreportcycle", "in", highFrequencyCycleNumberS);
            // Both conditions are combined, so a candidate must be enabled in the model and have
            // an allowed cycle.
            showParameter.getListFilterParameter().setFilter((new QFilter("id", "in", reportPkList)).and(qFilter));
        });
    }


    /**
     * Builds TemplateBaseInfo from the current form values, mirroring the JSON path of loadData in
     * reverse. click relies on having already checked model and report type rows, because model is
     * dereferenced directly here.
     */
    public TemplateBaseInfo baseInfoConvertModel() {
        TemplateBaseInfo baseInfo = new TemplateBaseInfo();
        DynamicObjectCollection reportTypeColl = (DynamicObjectCollection) this.getModel().getValue("reporttypeentry");
        List<TemplateReportType> reportTypeList = new ArrayList<>(reportTypeColl.size());
        for (DynamicObject dynamicObject : reportTypeColl) {
            TemplateReportType templateReportType = new TemplateReportType();
            templateReportType.setReportTypeId(dynamicObject.getLong("reporttype.id"));
            // Row level values are mapped one to one into TemplateReportType.
            templateReportType.setReferenceReportTypeId(dynamicObject.getLong("refrenceorg.id"));
            if (StringUtils.isNotEmpty(dynamicObject.getString("refrencepos"))) {
                // Splits the comma-joined numbers and skips empty pieces. For example, "x,,y"
                // yields two types.
                String[] referencePosArr = dynamicObject.getString("refrencepos").split(",");
                List<TemplateReferencePosType> referencePosTypeArr = new ArrayList<>(referencePosArr.length);
                for (String referencePos : referencePosArr) {
                    if (StringUtils.isNotEmpty(referencePos)) {
                        referencePosTypeArr.add(TemplateReferencePosType.getByNumber(referencePos));
                    }
                }
                templateReportType.setReferencePosTypeS(referencePosTypeArr);
            }
            DynamicObjectCollection newReferencePosDc = dynamicObject.getDynamicObjectCollection("newreferencepos");
            // Rows whose fbasedataid is null are dropped, and primary keys are cast to Long.
            templateReportType.setReferencePosIds(newReferencePosDc.stream()
                    .map(dy -> dy.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull)
                    .map(DataEntityBase::getPkValue)
                    .map(Long.class::cast)
                    .collect(Collectors.toList()));
            DynamicObjectCollection auxiliaryFieldDc = dynamicObject.getDynamicObjectCollection("auxiliaryfield");
            templateReportType.setAuxiliaryFieldIds(auxiliaryFieldDc.stream()
                    .map(dy -> dy.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull)
                    .map(DataEntityBase::getPkValue)
                    .map(Long.class::cast)
                    .collect(Collectors.toList()));
            // The stored consultseat number is resolved back to a TemplateConsultSeatType through
            // ITypeEnum.
            templateReportType.setConsultSeatType(ITypeEnum.getByNumber(dynamicObject.getString("consultseat"), TemplateConsultSeatType.class));
            templateReportType.setPeriodNum(dynamicObject.getInt("periodnum"));
            reportTypeList.add(templateReportType);

        }
        // Only the model's id is kept, not the whole object.
        baseInfo.setSystemId(((DynamicObject) this.getModel().getValue("model")).getLong("id"));
        baseInfo.setNumber(this.getModel().getValue("number").toString());
        baseInfo.setName(this.getModel().getValue("name"));
        // Boolean.parseBoolean on the string form gives true only for "true"; any other text gives
        // false.
        baseInfo.setMainTable(Boolean.parseBoolean(this.getModel().getValue("ismaintable").toString()));
        // The combo value resolves to an AmountUnitEnum, and that enum's name picks the domain
        // AmountUnit with the same name. templatetype below is mapped the same way.
        baseInfo.setAmountUnit(AmountUnit.valueOf(AmountUnitEnum.get(this.getModel().getValue("amountunit").toString()).name()));
        baseInfo.setMaxLineCount(Integer.parseInt(this.getModel().getValue("maxnum").toString()));
        baseInfo.setStartLocation(this.getModel().getValue("startcell").toString());
        baseInfo.setReportTypeList(reportTypeList);
        baseInfo.setTemplateType(TemplateType.valueOf(TemplateTypeEnum.get(this.getModel().getValue("templatetype").toString()).name()));
        baseInfo.setDescription(this.getModel().getValue("comment").toString());
        baseInfo.setEnable(Boolean.parseBoolean(this.getModel().getValue("enable").toString()));
        baseInfo.setDetailIncludeSum(Boolean.parseBoolean(this.getModel().getValue("isincludesum").toString()));
        // A null smart fetch setting leaves the field unset on the result.
        Object smartGetValSet = this.getModel().getValue("smartgetvalset");
        if (smartGetValSet != null) {
            baseInfo.setSmartGetValSetType(TemplateSmartGetValSetType.getByNumber(smartGetValSet.toString()));
        }
        // 模板用途
        String value = (String) this.getModel().getValue("templateuses");
        TemplateUseType templateUses = ITypeEnum.getByNumber(value, TemplateUseType.class);
        baseInfo.setTemplateUses(templateUses);
        //统计分析模板
        DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) this.getModel().getValue("statanalysistemplate");
        // Each selected statistical template becomes a ReportTemplate holding only its id and a
        // single empty TemplateDim in its page dimension list.
        baseInfo.setStatAnalysisTemplateList(dynamicObjectCollection.stream()
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .map(DataEntityBase::getPkValue)
                .map(Long.class::cast)
                .map(id -> {
                    ReportTemplate reportTemplate = new ReportTemplate();
                    reportTemplate.setId(id);
                    reportTemplate.getPageDimList().add(new TemplateDim());
                    return reportTemplate;
                })
                .collect(Collectors.toList()));
        // 启用日期,仅主表设置
        Object enableDate = this.getModel().getValue("effectivedate");
        // The effective date is kept only for main tables, so a detail template's date is dropped
        // even when filled in.
        if (enableDate != null && baseInfo.isMainTable()) {
            baseInfo.setEffectiveDate((Date) enableDate);
        }
        return baseInfo;
    }

    /**
     * 设置金额单位
     */
    private void setAmountUnit() {
        // Rebuilds the amount unit options from AmountUnitEnum according to ismaintable.
        Object isMain = this.getModel().getValue("ismaintable");
        ComboEdit control = this.getControl("amountunit");
        List<ComboItem> comboItemList = new ArrayList<>(6);
        AmountUnitEnum[] values = AmountUnitEnum.values();
        for (AmountUnitEnum value : values) {
            // A main table gets every unit except FROMPARENT, while a non-main table gets all
            // units including FROMPARENT.
            if (!(boolean) isMain || AmountUnitEnum.FROMPARENT != value) {
                ComboItem comboItem = new ComboItem();
                comboItem.setValue(value.getValue());
                comboItem.setCaption(new LocaleString(value.getName()));
                comboItemList.add(comboItem);
            }
        }
        control.setComboItems(comboItemList);
        // A non-main table is forced to FROMPARENT. For example, switching ismaintable to false
        // changes the amount unit to FROMPARENT whatever was chosen before.
        if (!(boolean) isMain) {
            this.getModel().setValue("amountunit", AmountUnitEnum.FROMPARENT.getValue());
        }
    }

    /**
     * 初始化统计分析模板Listener
     */
    private void initStatAnalysisTemplateF7() {
        // The statistical analysis template picker opens the fpm_template_analysis list filtered
        // to the chosen model and to records with releasestatus "1". Without a model, selection is
        // cancelled and null is returned instead of a filter.
        MulBasedataEdit mulBasedataEdit = this.getControl("statanalysistemplate");
        mulBasedataEdit.addBeforeF7SelectListener(new TmcBaseBeforeF7SelectListener() {

            @Override
            protected QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
                Object model = TemplateBaseInfoPlugin.this.getModel().getValue("model");
                if (model == null) {
                    TemplateBaseInfoPlugin.this.getView().showTipNotification(ResManager.loadKDString(
                            "请先选择体系。", "TemplateBaseInfoPlugin_5", "tmc-fpm-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                    return null;
                }
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.setBillFormId("fpm_template_analysis");
                return qFilterResultBuilder()
                        .qFilter(new QFilter("model", "=", ((DynamicObject) model).getPkValue()).and("releasestatus", "=", "1"))
                        .build();
            }
        });
    }

    /**
     * Rebuilds the template type options after templateuses changes, looking only at the first
     * change entry. An empty change set or entry leaves the options unchanged.
     */
    private void initTemplateTypeComboItem(ChangeData[] changeSet) {
        if (EmptyUtil.isEmpty(changeSet)) {
            return;
        }
        ChangeData changeData = changeSet[0];
        if (EmptyUtil.isEmpty(changeData)) {
            return;
        }
        String newValue = (String) changeData.getNewValue();

        ComboEdit comboEdit = this.getControl("templatetype");

        List<ComboItem> comboItemList = new ArrayList<>(2);

        // Offers every TemplateTypeEnum value except DETAIL when the new use equals the SUMMARY
        // value.
        for (TemplateTypeEnum templateTypeEnum : TemplateTypeEnum.values()) {
            if (Objects.equals(newValue, TemplateUsesEnum.SUMMARY.getValue())
                    && templateTypeEnum == TemplateTypeEnum.DETAIL) {
                continue;
            }
            comboItemList.add(new ComboItem(new LocaleString(templateTypeEnum.getName()), templateTypeEnum.getValue()));
        }
        comboEdit.setComboItems(comboItemList);
    }

    /**
     * 初始化参考指标项
     */
    private void initReferencePos() {
        // Reference metrics and auxiliary fields each get their own instance of the shared
        // listener built below.
        MulBasedataEdit mulBasedataEdit = this.getControl("newreferencepos");

        mulBasedataEdit.addBeforeF7SelectListener(this.getBeforeF7SelectListener());
    }

    private void initAuxiliaryField() {
        MulBasedataEdit mulBasedataEdit = this.getControl("auxiliaryfield");
        mulBasedataEdit.addBeforeF7SelectListener(this.getBeforeF7SelectListener());
    }

    /**
     * The shared F7 listener is used by both multi-select pickers. It first requires a model and
     * then picks its filter from the key of the control that raised the event.
     */
    private BeforeF7SelectListener getBeforeF7SelectListener() {
        return new TmcBaseBeforeF7SelectListener() {
            @Override
            protected QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
                DynamicObject model = (DynamicObject) TemplateBaseInfoPlugin.this.getModel().getValue("model");
                if (model == null) {
                    TemplateBaseInfoPlugin.this.getView().showTipNotification(ResManager.loadKDString(
                            "请先选择体系。", "TemplateBaseInfoPlugin_5", "tmc-fpm-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                    return null;
                }
                BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
                String key = basedataEdit.getKey();
                switch (key) {
                    // Metric items are restricted to the model through bodysystem, and the list
                    // caption is set to the metric dimension name.
                    case "newreferencepos":
                        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        showParameter.setCaption(DimsionEnums.METRIC.getName());
                        return qFilterResultBuilder()
                                .qFilter(new QFilter("bodysystem", "=", model.getPkValue()))
                                .build();
                    // Auxiliary fields are restricted to the model through bodysys, and to the use
                    // type for execution deviation analysis.
                    case "auxiliaryfield":
                        return qFilterResultBuilder().qFilter(new QFilter("bodysys", "=", model.getPkValue()).and("usetype", "=",
                                AuxiliaryFieldUseTypeEnum.EXEC_DEVIATION_ANALYSIS.getValue()))
                                .build();
                    // Any other key gets a builder with no filter of its own.
                    default:
                        return qFilterResultBuilder().build();
                }
            }
        };
    }
}
