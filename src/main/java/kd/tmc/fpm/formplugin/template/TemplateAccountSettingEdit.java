/*
 * Edits the per-account settings of a report template and hands them back to the opening form as
 * JSON. The template arrives as a JSON string in the custom params, and getReportTemplate parses
 * it again on every call, so changes made to a parsed copy stay local. batchCreateEntrys fills the
 * "entry" tree grid from the template's account settings and links each row to its parent
 * account's row through "pid". The "ways", "formula" and "template" fields are locked or unlocked
 * per row on load, on each change of "ways", and again after every expand, collapse or batch
 * update. Child-template choices are narrowed by createTemplateQFilter, and the confirm operation
 * serializes the rows back to the parent.
 */
package kd.tmc.fpm.formplugin.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.TemplateDimBDTypeEnum;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.enums.WaysEnum;

public class TemplateAccountSettingEdit extends AbstractFormPlugin implements HyperLinkClickListener, RowClickEventListener {
    /**
     * 确定按钮key值
     */
    private static final String BTNOK = "btnok";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The same "entry" control is fetched twice: once as an EntryGrid for hyperlink clicks on
        // the number column, and once below as a TreeEntryGrid for the row clicks that cascade
        // selection to child rows.
        EntryGrid control = this.getView().getControl("entry");
        control.addHyperClickListener(this);

        Button prevBtn = this.getControl(BTNOK);
        prevBtn.addClickListener(this);

        // Hooks the child-template F7 so its list is filtered by the compatibility rules in
        // createTemplateQFilter.
        initControlEvi();

        // All seven keys are routed to click(); the expand and collapse pairs each share one
        // handler branch.
        this.addClickListeners("formula", "clear", "batchset", "expandall", "closeall", "expandalldes", "closealldes");

        TreeEntryGrid treeentry = this.getControl("entry");
        treeentry.addRowClickListener(this);
    }

    private void initControlEvi() {
        BasedataEdit templateF7 = this.getView().getControl("template");
        // Runs before each F7 list opens, so the filter is rebuilt from the current template and
        // row every time. The computed filters replace any list filters already set, and
        // multi-select is turned off because a row holds only one child template.
        templateF7.addBeforeF7SelectListener(evt -> {
            ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> templateQFilters = createTemplateQFilter(evt.getRow());
            sp.getListFilterParameter().setQFilters(templateQFilters);
            sp.setMultiSelect(false);
        });
    }

    /**
     * Collapses the tree after binding, passing false so the grid is not refreshed a second time
     * on first display; the ways and formula locks are still applied.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 默认收起子节点
        closeAll(false);
    }

    /**
     * Fires once for a new form. It adjusts the visible controls and "ways" options for the
     * template's use, builds all rows, and then makes the grid read-only if the parent template is
     * released.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ReportTemplate reportTemplate = getReportTemplate();
        // Only a main-table template that is not a SUMMARY template shows the child-template
        // column and the batch-set button.
        boolean mainTable = reportTemplate.isMainTable() && reportTemplate.getTemplateUse() != TemplateUseType.SUMMARY;
        this.getView().setVisible(mainTable, "template", "batchset");
        // For SUMMARY templates the "ways" combo offers every WaysEnum value except
        // DETAILED_REPORT. This matches batchCreateEntrys, which turns DETAIL_INPUT settings into
        // MANUAL_INPUT for the same template use.
        if (reportTemplate.getTemplateUse() == TemplateUseType.SUMMARY) {
            ComboEdit comboEdit = this.getControl("ways");
            List<ComboItem> comboItemList = new ArrayList<>(4);
            for (WaysEnum waysEnum : WaysEnum.values()) {
                if (waysEnum != WaysEnum.DETAILED_REPORT) {
                    comboItemList.add(new ComboItem(new LocaleString(waysEnum.getName()), waysEnum.getValue()));
                }
            }
            comboEdit.setComboItems(comboItemList);
        }
        batchCreateEntrys();

        // The release flag is read from the parent view's model rather than from the parsed
        // template, so the opening form must carry a "releasestatus" field.
        IDataModel model =this.getView().getParentView().getModel();
        Boolean releaseFlag = (Boolean) model.getValue("releasestatus");
        if(releaseFlag){
            this.getView().setEnable(false,"entry");
            this.getView().setVisible(false,BTNOK);
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("formula".equals(key)) {
            // The formula editor acts on the grid's current row, and closedCallBack writes its
            // result back to whatever row is current when the dialog closes.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
            DynamicObject entry = this.getModel().getEntryRowEntity("entry", rowIndex);
            String ways = entry.getString("ways");
            // Rows whose way is not the FORMULA input type return silently, so the button has no
            // effect on them.
            if (!ReportInputType.FORMULA.getNumber().equals(ways)) {
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setFormId("fpm_subjectformula");
            // The column names are crossed on purpose. The "formula" column holds the display form
            // with member names, and "formuladesc" holds the form with bracketed member ids, as
            // written by batchCreateEntrys.
            String expressdesc = entry.getString("formula");
            String express = entry.getString("formuladesc");
            DynamicObject subject = entry.getDynamicObject("account");
            Map<String, Object> params = new HashMap<>();
            // The editor gets the current account's member id, both formula forms, and the
            // "bodysystem" of the account member under the key "model".
            params.put("id", subject.getPkValue());
            params.put("express", express);
            params.put("expressDesc", expressdesc);
            params.put("model", subject.getDynamicObject("bodysystem").getPkValue());

            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");

            // 引用科目
            List<Long> asList = entrys.stream().map(v -> v.getDynamicObject("account").getLong("id"))
                    .collect(Collectors.toList());
            params.put("enableIds", JSON.toJSONString(asList));

            // 缓存引用了公式项的科目、设置为汇总项的科目
            List<DynamicObject> cacheSubjectList = entrys.stream()
                    .filter(item ->
                            (WaysEnum.FORMULA_TERM.getValue().equals(item.getString("ways")) // 引用了公式项的科目
                                    && !subject.getPkValue().equals(item.getDynamicObject("account").getPkValue())
                            ) ||
                                    WaysEnum.SUMMARY_ITEM.getValue().equals(item.getString("ways")) // 设置为汇总项的科目
                    ).collect(Collectors.toList());
            // The map is keyed by member id. Each value holds "parent.id", "ways" and
            // "formulavalue", the id-form formula taken from "formuladesc".
            Map<Long, Object> cacheSubjectMap = new HashMap<>(10);
            for (DynamicObject cacheSubject : cacheSubjectList) {
                // Loads the full member record once per cached row, because the parent id is not
                // held on the grid row.
                DynamicObject cacheAccount = BusinessDataServiceHelper.loadSingle(cacheSubject.getDynamicObject("account").getPkValue(), "fpm_member");
                Map<String, Object> subjectMap = new HashMap<>();
                subjectMap.put("parent.id", cacheAccount.getLong("parent.id"));
                subjectMap.put("ways", cacheSubject.getString("ways"));
                subjectMap.put("formulavalue", cacheSubject.getString("formuladesc"));
                cacheSubjectMap.put(cacheAccount.getLong("id"), subjectMap);
            }
            params.put("cachesubject", JSON.toJSONString(cacheSubjectMap));

            parameter.setCustomParams(params);
            // The action id "close_formulaedit" is matched in closedCallBack to write the returned
            // expressions into the current row.
            parameter.setCloseCallBack(new CloseCallBack(this, "close_formulaedit"));
            this.getView().showForm(parameter);
        }else if("batchset".equals(key)){
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("fpm_batchsetting");
            showParameter.setAppId("fpm");
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "batchset"));
            Map<String,Object> params = new HashMap<>(4);
            getReportTemplate();
            EntryGrid entryGrid = this.getControl("entry");
            // An empty selection stops here with a tip and the dialog is not opened.
            int[] selectRows = entryGrid.getSelectRows();
            if(selectRows==null || selectRows.length==0){
                // 请选择一条或多条记录进行批量设置
                String tipMessage = ResManager.loadKDString("请选择一条或多条记录进行批量设置","TemplateAccountSettingEdit_1", "tmc-fpm-formplugin");
                this.getView().showTipNotification(tipMessage);
                return;
            }
            List<Long> acctIds =  new ArrayList<>(10);
            // Collects the ids of rows that have child rows. Those rows, and rows in FORMULA_TERM
            // or SUMMARY_ITEM mode, are left out of "acctIds", which is the same skip rule
            // closedCallBack applies when the result comes back.
            Set<Long> parentIds = getParentIds();
            for (int selectRow : selectRows) {
                DynamicObject entry = this.getModel().getEntryRowEntity("entry", selectRow);
                if (entry.getString("ways").equals(WaysEnum.FORMULA_TERM.getValue())
                        || entry.getString("ways").equals(WaysEnum.SUMMARY_ITEM.getValue())
                        || parentIds.contains(entry.getLong("id"))) { // 当前科目是其他科目的父级科目，跳过设置
                    continue;
                }
                // The dialog receives account member ids ("account_id"), not grid row ids.
                acctIds.add(entry.getLong("account_id"));
            }
            params.put("acctIds",acctIds);
            // The template is passed as a parsed ReportTemplate object, not as the JSON string
            // this form received.
            params.put("reportTemplate",getReportTemplate());
            showParameter.setCustomParams(params);
            this.getView().showForm(showParameter);
        }else if("expandalldes".equals(key) || "expandall".equals(key)){
           expandAll();
        }else if("closealldes".equals(key) || "closeall".equals(key)){
            closeAll(true);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);

        int currClickRow = evt.getRow();
        DynamicObject entry = this.getModel().getEntryRowEntity("entry", currClickRow);
        if (EmptyUtil.isEmpty(entry)) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entry");
        boolean isContainSubLevel = this.getModel().getDataEntity().getBoolean("containsublevel");
        if (isContainSubLevel) {
            TreeEntryGrid entryGrid = (TreeEntryGrid) evt.getSource();
            // The grid's selection already reflects this click. If the clicked row is now
            // selected, its descendants are selected too; otherwise they are deselected.
            List<Integer> rows = Arrays.stream(entryGrid.getSelectRows()).boxed().collect(Collectors.toList());
            Set<Long> parentIds = getParentIds();
            long id = entry.getLong("id");
            if(rows.contains(currClickRow)){
                recursiveCheckSubNode(id, entryEntity, parentIds, entryGrid, true);
            }else {
                recursiveCheckSubNode(id, entryEntity, parentIds, entryGrid, false);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        boolean mainTable = getReportTemplate().isMainTable();
        operate.getOption().setVariableValue("ismaintable", String.valueOf(mainTable));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if ("close_formulaedit".equals(actionId) && event.getReturnData() != null) {
            // The formula editor returns "expressiondesc", the name form stored in "formula", and
            // "expression", the id form stored in "formuladesc". Setting them through the model
            // fires propertyChanged, which only reacts to "ways".
            Map<String,String> expressions = (HashMap) event.getReturnData();
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
            this.getModel().setValue("formula", expressions.get("expressiondesc"), rowIndex);
            this.getModel().setValue("formuladesc", expressions.get("expression"), rowIndex);
        }else if("batchset".equals(actionId) && event.getReturnData() != null){
            // The batch result may hold "ways" and "templateId". An empty "ways" leaves each row's
            // way unchanged, while an empty "templateId" clears the row's template.
            Map<String,Object> returnData = (Map) event.getReturnData();
            TreeEntryGrid entryGrid = this.getControl("entry");
            int[] selectRows = entryGrid.getSelectRows();
            // The chosen template is loaded at most once and then shared by every updated row.
            DynamicObject templateDy = null;
            Set<Long> parentIds = getParentIds();
            for (int selectRow : selectRows) {
                DynamicObject entry = this.getModel().getEntryRowEntity("entry", selectRow);
                // Uses the same skip rule as the batch-set branch of click(): FORMULA_TERM rows,
                // SUMMARY_ITEM rows and rows with child rows are left unchanged. The current grid
                // selection is read again, so a selection changed while the dialog was open is
                // what gets updated.
                if (entry.getString("ways").equals(WaysEnum.FORMULA_TERM.getValue())
                        || entry.getString("ways").equals(WaysEnum.SUMMARY_ITEM.getValue())) {
                    continue;
                }
                Long entryId = entry.getLong("id");
                // 当前节点有子节点,跳过
                if(parentIds.contains(entryId)){
                    continue;
                }
                // Values are written straight onto the row objects rather than through
                // model.setValue, so updateView below is what pushes them to the grid.
                if(EmptyUtil.isNoEmpty(returnData.get("ways"))){
                    entry.set("ways", returnData.get("ways"));
                }
                if(EmptyUtil.isNoEmpty(returnData.get("templateId"))){
                    if(EmptyUtil.isEmpty(templateDy)){
                        templateDy = BusinessDataServiceHelper.loadSingle(returnData.get("templateId"), MetadataServiceHelper.getDataEntityType("fpm_template"));
                    }
                    entry.set("template",templateDy);
                }else {
                    entry.set("template",null);
                }
            }
            // After the grid is refreshed, handleSubjectEntryTree locks "ways" again on rows that
            // have child rows.
            this.getView().updateView("entry");
            handleSubjectEntryTree();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();
        if ("confirm".equals(operateKey) && eventArgs.getOperationResult().isSuccess()) {
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
            List<TemplateAccountSetting> settings = new ArrayList<>(entrys.size());
            for (DynamicObject entry : entrys) {
                // A row whose account member was deleted has no account and is not returned.
                if (entry.getDynamicObject("account") == null) {
                    continue;
                }
                TemplateAccountSetting setting = new TemplateAccountSetting();
                // "settingid" carries the id of the original setting, so the parent can match each
                // returned entry to the setting it came from.
                setting.setId(entry.getLong("settingid"));
                setting.setAccountMemId(entry.getDynamicObject("account").getLong("id"));
                // The id-form formula is returned, not the name form shown in the "formula"
                // column.
                setting.setFormula(entry.getString("formuladesc"));
                DynamicObject sonTemplate = entry.getDynamicObject("template");
                if (null != sonTemplate) {
                    setting.setChildTemplateId(sonTemplate.getLong("id"));
                }
                String ways = entry.getString("ways");
                // The stored "ways" string is mapped back to ReportInputType by its number, the
                // reverse of getNumber in batchCreateEntrys.
                ReportInputType reportInputType = ReportInputType.getByNumber(ways);
                setting.setInputType(reportInputType);
                settings.add(setting);
            }
            this.getView().returnDataToParent(JSON.toJSONString(settings));
            this.getView().close();
        }
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        if ("number".equals(fieldName)) {
            int rowIndex = event.getRowIndex();
            DynamicObject entryRow = this.getModel().getEntryRowEntity("entry", rowIndex);
            // This reads the account's primary key, so the clicked row must have an account.
            Object accountId = entryRow.getDynamicObject("account").getPkValue();
            BillShowParameter sp = new BillShowParameter();
            sp.setPkId(accountId);
            sp.setBillStatus(BillOperationStatus.VIEW);
            sp.setStatus(OperationStatus.VIEW);
            sp.setFormId("fpm_member_subject");
            sp.setCaption(ResManager.loadKDString("维度成员模板","TemplateAccountSettingEdit_0", "tmc-fpm-formplugin"));
            sp.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            css.setWidth("600");
            css.setHeight("446");
            sp.getOpenStyle().setInlineStyleCss(css);
            this.getView().showForm(sp);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changePrpName = e.getProperty().getName();
        IDataModel model = this.getModel();
        switch (changePrpName) {
            case "ways":
                int rowIndex = model.getEntryCurrentRowIndex("entry");
                DynamicObject entryRowEntity = model.getEntryRowEntity("entry", rowIndex);
                String ways = entryRowEntity.getString("ways");
                // Leaving the FORMULA input type clears both formula forms and locks the formula
                // field. Choosing FORMULA unlocks it so the editor can be used.
                if (!ReportInputType.FORMULA.getNumber().equals(ways)) {
                    model.setValue("formula", null, rowIndex);
                    model.setValue("formuladesc", null, rowIndex);
                    this.getView().setEnable(false, rowIndex, "formula");
                }else{
                    this.getView().setEnable(true, rowIndex, "formula");
                }
                // Only DETAIL_INPUT keeps a child template. Any other way clears the row's
                // template and locks the field.
                if (ReportInputType.DETAIL_INPUT.getNumber().equals(ways)) {
                    this.getView().setEnable(true, rowIndex, "template");
                } else {
                    model.setValue("template", null, rowIndex);
                    this.getView().setEnable(false, rowIndex, "template");
                }
                break;
            default:
                break;
        }
    }


    /**
     * Builds the filter for the child-template F7. A cheap query first gets templates that are not
     * main tables, are released, are enabled, and share the main template's system and template
     * use. The full records are then loaded and each candidate is tested in turn against the
     * layout, account, currency, dimension-type and period rules. The first failing rule skips the
     * candidate. The result is an "id in" filter over the candidates that pass.
     */
    private List<QFilter> createTemplateQFilter(int currRowIndex) {
        ReportTemplate reportTemplate = getReportTemplate();
        List<Long> reportPeriods = reportTemplate.getReportPeriods();
        List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
        List<Long> visibleDimIds = allTemplateDim.stream().filter(TemplateDim::isVisible).map(TemplateDim::getId).collect(Collectors.toList());
        DynamicObject[] dimensions = TmcDataServiceHelper.load(visibleDimIds.toArray(), EntityMetadataCache.getDataEntityType("fpm_dimension"));
        // These are the basedata types of the main template's visible dimensions. A candidate must
        // cover them in the dimension-type check further down.
        Set<String> mainTableDimTypes = Arrays.stream(dimensions).map(v -> v.getString("basedata")).collect(Collectors.toSet());


        // The flag values "0" and "1" are compared as strings, and template use is matched by its
        // number.
        List<QFilter> qFilters = Arrays.asList(
                new QFilter("ismaintable", "=", "0"), // 只能选择从表模板
                new QFilter("releasestatus", "=", "1"),// 模板选择只能是发布状态
                new QFilter("enable", "=", "1"), // 状态为启用
                new QFilter("model.id", "=", reportTemplate.getSystemId()), // 模板的台账系统必须与主表相同
                new QFilter("templateuses", "=", reportTemplate.getTemplateUse().getNumber()) // 拆分类型是同一种类型

        );
        // The account is read without a row index, so it is taken from the entry's current row,
        // which is the row whose F7 is opening.
        DynamicObject subject = (DynamicObject) this.getModel().getValue("account");
        // This first load fetches only ids. The second load below pulls the full records, with the
        // layout, subject, currency and period entries that the checks need.
        DynamicObject[] templates = TmcDataServiceHelper.load("fpm_template", "id",
                qFilters.toArray(new QFilter[qFilters.size()]));
        // When no template passes the base filters, the method returns the same "id = 0" filter it
        // falls back to at the end, rather than an empty list.
        if (templates.length == 0) {
            return Collections.singletonList(new QFilter("id", "=", 0));
        }
        // 查询模板明细中的维度/汇率/业务日期
        List<Object> ids = Arrays.stream(templates).map(item -> item.get("id")).collect(Collectors.toList());
        templates = TmcDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("fpm_template"));
        List<Long> templateIds = new ArrayList<>();
        for (DynamicObject template : templates) {
            // 模板是否合规
            boolean isLegal = false;
            // 主表布局维度应为模板布局设置中维度的子集
            DynamicObjectCollection dimSetEntry = template.getDynamicObjectCollection("layoutentry");
            // Collects the candidate's layout dimension ids, leaving out entries flagged
            // "dimhide".
            List<Long> subDimIdList = dimSetEntry.stream().filter(item -> !item.getBoolean("dimhide"))
                    .map(item -> item.getLong("layoutdim.id")).collect(Collectors.toList());
            TemplateLayout dimLayout = reportTemplate.getDimLayout();
            List<TemplateLayout.LayoutInfo> dimLayoutInfoList = dimLayout.getDimLayoutInfoList();
            List<Long> currDimIdList = dimLayoutInfoList.stream().filter(item -> item.isVisible())
                    .map(item -> item.getDimensionId()).collect(Collectors.toList());
            // Rule: every visible layout dimension of the main template must appear among the
            // candidate's non-hidden layout dimensions. The size check is a fast reject. Otherwise
            // any main id missing from the candidate disqualifies it.
            // Example: main {1,2}, candidate {1,3}: 2 is missing, so the candidate is skipped.
            if (subDimIdList.size() < currDimIdList.size() || !subDimIdList.containsAll(currDimIdList)) {
                continue;
            }
            // 模板对比科目的范围，主表需与从表一致
            List<String> subjectIds = null;
            // A FIXED template lists its accounts in "subjecttentry". Any other template type
            // takes them from the members of its subject dimension in "dimsettingentry".
            if (template.getString("templatetype").equals(TemplateTypeEnum.FIXED.getValue())) {
                DynamicObjectCollection subjectEntrys = template.getDynamicObjectCollection("subjecttentry");
                subjectIds = subjectEntrys.stream().map(v -> v.getDynamicObject("subject").getString("id")).collect(Collectors.toList());
            }else {
                dimSetEntry = template.getDynamicObjectCollection("dimsettingentry");

                // Picks the first setting entry that is a dimension and whose basedata is the
                // subject dimension. A candidate with no such entry is skipped.
                Optional<DynamicObject> first = dimSetEntry.stream()
                        .filter(item -> TemplateDimBDTypeEnum.DIM.getValue().equals(item.getString("dimbdtype"))
                                && DimsionEnums.SUBJECT.getNumber().equals(item.get("dimbd.basedata"))).findFirst();
                if (!first.isPresent()) {
                    continue;
                }
                DynamicObject subjectDimEntry = first.get();
                DynamicObjectCollection subjectMember = subjectDimEntry.getDynamicObjectCollection("plantemplatemember");
                subjectIds = subjectMember.stream().map(item -> item.getString("fbasedataid.id")).collect(Collectors.toList());
            }
            // Account ids are compared as strings. For example, the current account "101" must
            // appear in the candidate's list, such as ["100","101"], or the candidate is dropped.
            isLegal = subjectIds.contains(subject.getString("id"));
            if (!isLegal) {
                continue;
            }
            // 币别需要一致
            List<Long> currencyIds = reportTemplate.getCurrencyMemberIdList();
            DynamicObjectCollection currencys = template.getDynamicObjectCollection("currencymember");
            List<Long> currencyFromDBIds = currencys.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            // If the main template lists no currencies, this check passes. Otherwise the candidate
            // must contain all of them; for example, main {5} against candidate {5,6} passes, but
            // main {5,7} does not.
            isLegal = CollectionUtils.isEmpty(currencyIds) ? true : currencyFromDBIds.containsAll(currencyIds);

            if (!isLegal) {
                continue;
            }

            // 主表中的台账维度在从表布局中必须都存在
            DynamicObjectCollection layoutEntrys = template.getDynamicObjectCollection("layoutentry");
            // Collects the basedata types of the candidate's layout entries whose "dimhide" flag
            // is set. Every type in mainTableDimTypes must be among them.
            Set<String> sonTabledimTypes = layoutEntrys.stream().filter(v -> v.getBoolean("dimhide"))
                    .map(v -> v.getDynamicObject("layoutdim").getString("basedata")).collect(Collectors.toSet());
            isLegal = sonTabledimTypes.containsAll(mainTableDimTypes);
            if (!isLegal) {
                continue;
            }

            // 子模板维度中的期间至少包含父模板维度中的所有业务期间
            DynamicObjectCollection reporttypes = template.getDynamicObjectCollection("reporttype");
            List<Long> reporttypeFromDBIds = reporttypes.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            // Every report period of the main template must appear among the candidate's
            // "reporttype" ids. For example, periods {1,2} against candidate {1,2,3} pass.
            isLegal = reporttypeFromDBIds.containsAll(reportPeriods);
            if (!isLegal) {
                continue;
            }
            templateIds.add(template.getLong("id"));
        }
        // An empty result also falls back to the single "id = 0" filter.
        if (!CollectionUtils.isEmpty(templateIds)) {
            return Collections.singletonList(new QFilter("id", "in", templateIds.toArray()));
        }
        return Collections.singletonList(new QFilter("id", "=", 0));
    }

    /**
     * Rebuilds every row from the template's account settings. The rows are cleared first and then
     * created in one batch. Afterwards each row's ways, formula and template fields are locked or
     * unlocked, each row is linked to its parent account's row through "pid", and rows with child
     * rows get their "ways" locked.
     */
    private void batchCreateEntrys() {
        ReportTemplate reportTemplate = getReportTemplate();
        List<TemplateAccountSetting> accountSettings = reportTemplate.getAccountSettings();
        if (!EmptyUtil.isEmpty(accountSettings)) {
            // SUMMARY templates have no detailed way, so any DETAIL_INPUT setting is shown as
            // MANUAL_INPUT. The change only affects this parsed copy of the template.
            if (reportTemplate.getTemplateUse() == TemplateUseType.SUMMARY) {
                accountSettings.stream().filter(as -> as.getInputType() == ReportInputType.DETAIL_INPUT)
                        .forEach(as -> as.setInputType(ReportInputType.MANUAL_INPUT));
            }
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("account");
        vs.addField("ways");
        vs.addField("formula");
        vs.addField("formuladesc");
        vs.addField("template");
        vs.addField("settingid");
        // Existing rows are deleted before loading, so calling this again rebuilds the rows
        // instead of appending to them.
        model.deleteEntryData("entry");
        model.beginInit();
        // accountMemIds also serves below as the list of accounts a formula may still refer to.
        List<Long> accountMemIds = accountSettings.stream().map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toList());
        DynamicObject[] accountMems = TmcDataServiceHelper.load(accountMemIds.toArray(), EntityMetadataCache.getDataEntityType("fpm_member"));
        // The map is keyed by member id, and the merge function keeps the first record if an id is
        // loaded twice.
        HashMap<Long, DynamicObject> accountMemsMap = Arrays.stream(accountMems).collect(Collectors.toMap(v -> v.getLong("id"), v -> v,(o1,o2)->o1,HashMap::new));
        int len= accountSettings.size();
        for (int i = 0; i < len; i++) {
            TemplateAccountSetting templateAccountSetting = accountSettings.get(i);
            String inputType = templateAccountSetting.getInputType().getNumber();
            String formula = templateAccountSetting.getFormula();
            // 过滤不存在的科目，防止因删除或选择模板合规引起的科目问题
            formula = filterNotExistSubject(formula, accountMemIds);
            String formulaExpressDesc = EmptyUtil.isEmpty(formula) ? "" : initExpressDesc(getSubjectIdByFormula(formula), formula);
            // The values follow the addField order: account, ways, then the name form into
            // "formula", then the id form into "formuladesc", then the child template id and the
            // setting id.
            vs.addRow(templateAccountSetting.getAccountMemId(), inputType, formulaExpressDesc, formula,
                    templateAccountSetting.getChildTemplateId(), templateAccountSetting.getId());
        }
        model.batchCreateNewEntryRow("entry", vs);
        DynamicObjectCollection entrys = this.getModel().getDataEntity().getDynamicObjectCollection("entry");
        int rowIndex = 0;
        // rowIndex counts the rows in collection order, which the code treats as the grid row
        // index for setValue and setEnable.
        for (DynamicObject entry : entrys) {
            String ways = entry.getString("ways");
            if (!ReportInputType.FORMULA.getNumber().equals(ways)) {
                model.setValue("formula", null, rowIndex);
                this.getView().setEnable(false, rowIndex, "formula");
            } else{
                // 任何情况下都不允许直接编辑
                this.getView().setEnable(false, rowIndex, "ways");
                this.getView().setEnable(false, rowIndex, "formula");
            }
            if (ReportInputType.DETAIL_INPUT.getNumber().equals(ways)) {
                this.getView().setEnable(true, rowIndex, "template");
            } else {
                model.setValue("template", null, rowIndex);
                this.getView().setEnable(false, rowIndex, "template");
            }
            DynamicObject accountObj = entry.getDynamicObject("account");
            // Rows without an account, or whose member was not loaded, get no parent link.
            DynamicObject accountMemFromDB = accountObj == null ? null : accountMemsMap.get(accountObj.getPkValue());
            Object parentId = accountMemFromDB == null ? null : accountMemFromDB.get(String.join(".", "parent", "id"));
            if(parentId != null){
                // Finds the row whose account id, read as a string, equals the member's parent id
                // and stores that row's id in "pid". For example, member 11 with parent 10 gets
                // the id of the row holding account 10. If the parent account has no row, "pid"
                // stays unset and the row is treated as a top-level node.
                Optional<DynamicObject> first = entrys.stream()
                        .filter(item -> parentId.toString().equals(item.getString(String.join(".", "account", "id")))).findFirst();
                if (first.isPresent()) {
                    model.setValue("pid", first.get().get("id"), rowIndex);
                }
            }
            rowIndex++;
        }
        // Must run after every "pid" is set, because it reads "pid" to find which rows have
        // children.
        handleSubjectEntryTree();
    }

    /**
     * Removes every bracketed id that is not in accountIds, along with one operator next to it.
     * For example, with accounts {101,103}, "[101]+[102]-[103]" becomes "[101]-[103]": "-[102]" is
     * not in the text, so "+[102]" is the pattern that gets removed. A null or empty formula gives
     * "".
     */
    private String filterNotExistSubject(String formula,List<Long> accountIds) {
        String newFormula = formula;
        if(EmptyUtil.isEmpty(formula)){
            return "";
        }
        Set<String> subjectIds = getSubjectIdByFormula(formula);
        for (String subjectId : subjectIds) {
            if(!accountIds.contains(Long.valueOf(subjectId))){
                // The order matters. The operator-carrying patterns are tried before the bare
                // "[id]", so the expression does not keep a dangling operator.
                newFormula = newFormula.replace(String.format("-[%s]", subjectId), "");
                newFormula = newFormula.replace(String.format("+[%s]", subjectId), "");
                newFormula = newFormula.replace(String.format("[%s]+", subjectId), "");
                newFormula = newFormula.replace(String.format("[%s]-", subjectId), "");
                newFormula = newFormula.replace(String.format("[%s]", subjectId), "");
            }
        }
        return newFormula;
    }

    // 分隔公式，只取出科目编码
    private Set<String> getSubjectIdByFormula(String formula) {
        // Splits on "+" and "-" only, then keeps units that are exactly "[digits]" and strips the
        // brackets. For example, "[101]+2-[103]" gives {"101","103"}, because the plain number 2
        // is skipped. A unit with any other operator, such as "[101]*2", matches neither pattern
        // and is ignored.
        Set<String> subjectIds = new HashSet<>();
        // 数字正则
        String isDigitalRegex = "^[0-9]*$";
        // 科目编码正则
        String isDoubleBracketRegex = "^(\\[)[0-9]*(\\])$";
        // 公式运算符正则
        String regex = "\\+|\\-";
        String[] expressUnits = formula.split(regex);
        for (String expressUnit : expressUnits) {
            // 不能为数字
            boolean isDigit = expressUnit.matches(isDigitalRegex);
            if (!isDigit) {
                // 必须是科目编码
                boolean isDoubleBracket = expressUnit.matches(isDoubleBracketRegex);
                if (isDoubleBracket) {
                    subjectIds.add(Optional.ofNullable(expressUnit).map(o -> o.replaceAll("\\[|]", "")).orElseGet(() -> ""));
                }
            }
        }
        return subjectIds;
    }

    // 将汇总公式中的编码替换成名称
    private String initExpressDesc(Set<String> ids, String express) {
        DynamicObjectCollection datas = null;
        // Replaces each id found by the member query with that member's name, as plain text. For
        // example, "[101]+[103]" with names A and B becomes "[A]+[B]".
        if (!express.isEmpty()) {
            List<Long> collect = ids.stream().map(item -> Long.valueOf(item)).collect(Collectors.toList());
            datas = QueryServiceHelper.query("fpm_member", "id,name", new QFilter[]{new QFilter("id", "in", collect)});
            for (DynamicObject data : datas) {
                String id = data.getString("id");
                String name = data.getString("name");
                express = express.replace(id, name);
            }
        }
        return express;
    }

    private ReportTemplate getReportTemplate() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The template is stored under the ReportTemplate class name as the key. Each call parses
        // it again, so every caller gets its own new object.
        String reportTemplateStr = (String) customParams.get(ReportTemplate.class.getName());
        ReportTemplate reportTemplate = JSON.parseObject(reportTemplateStr, new TypeReference<ReportTemplate>() {
        });
        return reportTemplate;
    }


    // 收集所有上级节点的ID
    private Set<Long> getParentIds() {
        // Builds the set of row ids that some other row names as its "pid", meaning the rows that
        // have child rows. Values that EmptyUtil reports as empty are skipped.
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        Set<Long> parentIds = new HashSet<>(10);
        entrys.forEach(o -> {
            long pid = o.getLong("pid");
            if(EmptyUtil.isNoEmpty(pid)){
                parentIds.add(pid);
            }
        });
        return parentIds;
    }


    /**
     * Walks down from rootId and selects or deselects every row whose "pid" equals it. It then
     * recurses into any of those rows that are themselves parents, so the whole subtree follows
     * the clicked row.
     */
    private void recursiveCheckSubNode(Long rootId, DynamicObjectCollection entrys, Set<Long> parentIds, TreeEntryGrid entryGrid,boolean isCheck) {
        if (EmptyUtil.isEmpty(rootId)) {
            return;
        }
        for (int inx = 0; inx < entrys.size(); inx++) {
            DynamicObject entry = entrys.get(inx);
            long pid = entry.getLong("pid");
            if (rootId.compareTo(pid) == 0) {
                // The selection is read again on every match, because each selectRows call changes
                // it. Building on a stale copy would undo the rows changed earlier in the loop.
                List<Integer> rows = Arrays.stream(entryGrid.getSelectRows()).boxed().collect(Collectors.toList());
                if(isCheck){
                    rows.add(inx);
                }else {
                    rows.remove(Integer.valueOf(inx));
                }
                // Each call also moves the grid's focus to the row just changed.
                entryGrid.selectRows(rows.stream().mapToInt(Integer::valueOf).toArray(),inx);
                long id = entry.getLong("id");
                if (parentIds.contains(id)) {
                    recursiveCheckSubNode(id, entrys, parentIds, entryGrid,isCheck);
                }

            }
        }
    }

    private void expandAll() {
        TreeEntryGrid treeEntryGrid = this.getControl("entry");
        // Expanding refreshes the grid, so the formula and ways locks are applied again
        // afterwards.
        treeEntryGrid.setCollapse(false);
        this.getView().updateView("entry");
        this.getView().setVisible(false,"expandall", "expandalldes");
        this.getView().setVisible(true,"closeall", "closealldes");
        disableFormula();
        handleSubjectEntryTree();
    }

    // 禁用汇总公式字段
    private void disableFormula() {
        // Clears "formula" on every non-formula row and locks the field. On formula rows it locks
        // both "ways" and "formula". The id form in "formuladesc" is left as it is.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObjectCollection entrys = this.getModel().getDataEntity().getDynamicObjectCollection("entry");
        int rowIndex = 0;
        for (DynamicObject entry : entrys) {
            String ways = entry.getString("ways");
            if (!ReportInputType.FORMULA.getNumber().equals(ways)) {
                model.setValue("formula", null, rowIndex);
                this.getView().setEnable(false, rowIndex, "formula");
            } else{
                // 任何情况下都不允许直接编辑
                this.getView().setEnable(false, rowIndex, "ways");
                this.getView().setEnable(false, rowIndex, "formula");
            }
            rowIndex++;

        }
    }

    private void closeAll(boolean  needUpdateView) {
        // With needUpdateView false, as on first display, the collapse and refresh are skipped;
        // only the buttons are swapped and the locks are applied.
        TreeEntryGrid treeEntryGrid = this.getControl("entry");
        // 第一次不需要刷新结构
        if(needUpdateView){
            treeEntryGrid.setCollapse(true);
            this.getView().updateView("entry");
        }

        // Shows the expand pair and hides the collapse pair, the reverse of expandAll.
        this.getView().setVisible(true,"expandall", "expandalldes");
        this.getView().setVisible(false,"closeall", "closealldes");
        disableFormula();
        handleSubjectEntryTree();

    }
    /**
     * 有下级科目则禁用汇总方式字段
     */
    private void handleSubjectEntryTree() {
        // Compares raw "pid" and "id" values as objects, so both must be the same type for a
        // parent row to be recognized.
        DynamicObjectCollection entrys = this.getModel().getDataEntity().getDynamicObjectCollection("entry");
        int rowIndex = 0;
        Set<Object> parentIdSet = entrys.stream().map(item -> item.get("pid")).collect(Collectors.toSet());

        for (DynamicObject entry : entrys) {
            // Only locks "ways" and never unlocks it, so a row that loses its children stays
            // locked until the grid is rebuilt.
            if (parentIdSet.contains(entry.get("id"))) {
                this.getView().setEnable(false, rowIndex, "ways");
            }
            rowIndex++;
        }
    }
}
