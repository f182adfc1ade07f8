/*
 * Drives a report-template edit form that shows a spreadsheet preview of the template. The plugin
 * is the view half of a pair: a controller, created lazily and handed this plugin, creates,
 * copies, loads, saves, releases and refreshes templates. It then calls back into the update and
 * message methods here to fill the header fields, the layout and page-dimension entries, and the
 * spreadsheet. User actions run the other way: toolbar operations and modal child pages rebuild a
 * template object from the current form data with TemplateVOConverter and pass it to the
 * controller. The page cache keeps the row and column counts of the last rendered sheet so the
 * next render can clear that area first.
 */
package kd.tmc.fpm.formplugin.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.mvc.controller.ITemplateManageController;
import kd.tmc.fpm.business.mvc.controller.impl.TemplateManageController;
import kd.tmc.fpm.business.mvc.converter.TemplateVOConverter;
import kd.tmc.fpm.business.mvc.converter.utils.TypeEnumUtil;
import kd.tmc.fpm.business.mvc.view.ITemplateManageView;
import kd.tmc.fpm.business.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.enums.DimensionMemberScopeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.RowColType;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;
import kd.tmc.fpm.common.enums.TreeDataSelectedCascadeType;
import kd.tmc.fpm.common.enums.TreeDataSelectedType;
import kd.tmc.fpm.common.result.TreeDataSelectedReturnData;
import kd.tmc.fpm.formplugin.domain.TemplateBaseInfoReturnData;
import kd.tmc.fpm.formplugin.helper.DimMemberHelper;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.CellArea;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;
import kd.tmc.fpm.spread.widget.style.AreasStyle;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract base for template edit forms; subclasses can extend the protected hooks
 * afterInitTemplate, beforeShowDimLayoutPage, showDimLayoutPage and the member-tree F7 methods
 * without touching the controller wiring.
 */
public abstract class TemplateManageBasePlugin extends AbstractSpreadPlugin implements ITemplateManageView {

    /**
     * Set only by getOrCreateController on first use and then reused, so every controller call
     * made from this plugin goes to the same instance.
     */
    private ITemplateManageController controller;

    /**
     * Key of the spreadsheet control that the inherited spread plugin sends its commands to.
     */
    @Override
    protected String getSpreadKey() {
        return "reportdata";
    }

    /**
     * Besides the click and toolbar listeners, this installs the before-F7 filters for the preview
     * report type and default display member pickers, so they are active before the user can open
     * either list.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("pagedimmembertext");
        addItemClickListeners("toolbar");
        initViewReportTypeF7();
        initDefaultDisplayMemberF7();
    }

    /**
     * Branches on the form status. ADDNEW builds a new or copied template, while EDIT and VIEW
     * load the template whose id is in the templateId parameter. Any other status skips both.
     * Either way the first report type is then chosen for preview, the subclass hook runs, and the
     * toolbar and context menu are built last.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter sp = getView().getFormShowParameter();
        OperationStatus status = sp.getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            createNewTemplate();
        } else if (OperationStatus.EDIT.equals(status) || OperationStatus.VIEW.equals(status)) {
            // The templateId custom parameter must hold a Long, or this cast fails.
            Long templateId = (Long) sp.getCustomParam("templateId");
            this.loadTemplate(templateId);
            // The disabled-report-type check applies only to templates already marked as released.
            if(getModel().getDataEntity(true).getBoolean("releasestatus")){
                DynamicObject model = getModel().getDataEntity(true).getDynamicObject("model");
                DynamicObjectCollection modelReportTypeColl = model.getDynamicObjectCollection("applyrereportentry");
                DynamicObjectCollection reportTypeList = getModel().getDataEntity(true).getDynamicObjectCollection("reporttype");
                // Ids of the report types selected on the template, read from the multi-select
                // field's fbasedataid rows.
                List<Long> reportPeriods = reportTypeList.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
                // Keeps the system's report-type rows that the template uses and whose status is
                // not "enable". For example, if the template uses types 1 and 2 and the system has
                // type 2 disabled, one row remains and the error below names the system.
                List<DynamicObject> unEnableList = modelReportTypeColl.stream()
                        .filter(item -> reportPeriods.contains(item.getLong("rerporttype.id")) && !"enable".equals(item.get("rereporttypestatus")))
                        .collect(Collectors.toList());
                if(!CollectionUtils.isEmpty(unEnableList)){
                    getView().showErrorNotification(String.format(ResManager.loadKDString("模板已发布且引用的编报类型已在体系%s中禁用，如需继续使用此模板请复制此模板后在模板基本信息中进行调整。",
                                    "TemplateManageBasePlugin_1", "tmc-fpm-formplugin", new Object[0]),
                            model.get("name")));
                }
            }
        }
        // Defaults the preview report type to the first selected report type; when none is
        // selected the preview field is left unchanged.
        DynamicObjectCollection doc = getView().getModel().getDataEntity(true).getDynamicObjectCollection("reporttype");
        if(null != doc && doc.size() > 0){
            getView().getModel().setValue("viewreporttype", doc.get(0).get("fbasedataid.id"));
        }
        // Runs after the template data is on the form but before the parent handler and the
        // toolbar setup.
        afterInitTemplate();
        super.afterCreateNewData(e);
        // 初始化工具条&右键
        new InitialToolbarAndRightKeyItemGenerator()
                .generatorChain(getSpreadCommandInvoker())
                .execCommand();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so a batch change reaching this handler
        // acts on its first row's new value alone.
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        // Clearing the member text by hand also clears the member ids behind it, so the text and
        // the selection cannot drift apart.
        if ("pagedimmembertext".equals(fieldKey)) {
            if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
                getModel().setValue("pagedimmember", null);
            }
        } else if("viewreporttype".equals(fieldKey)){
            // Rebuilds the template from the whole form, entries included, and asks the controller
            // to redraw the preview for the newly chosen report type id, or for null when the
            // field was cleared.
            ReportTemplate reportTemplate = TemplateVOConverter.convertManageDataToTemplate(getModel().getDataEntity(true));
            DynamicObject periodType = (DynamicObject) newValue;
            getOrCreateController().refreshReport(reportTemplate, periodType != null ? Long.valueOf(periodType.getPkValue().toString()) : null);
        } else if("pagedimmember".equals(fieldKey)){
            // Keeps the default display member inside the selected members: with no members left
            // it is cleared. With members 10 and 11 selected, a default of 12 is cleared while a
            // default of 10 is kept.
            DynamicObjectCollection dimMemberCollection = (DynamicObjectCollection)newValue;
            if(CollectionUtils.isEmpty(dimMemberCollection)){
                getModel().setValue("defaultdisplaymember", null);
                return;
            }
            List<Long> ids = dimMemberCollection.stream().map(o -> o.getDynamicObject("fbasedataid"))
                    .map(o -> o.getLong("id")).collect(Collectors.toList());
            DynamicObject defaultDisplayMember = (DynamicObject)getModel().getValue("defaultdisplaymember");
            // Compares by the default member's primary key cast to Long, so the key type must
            // match the ids collected above.
            if(defaultDisplayMember != null && !ids.contains((Long)defaultDisplayMember.getPkValue())){
                getModel().setValue("defaultdisplaymember", null);
            }
        }
    }

    /**
     * 更新页面维度
     */
    @Override
    public void updatePageDim(List<TemplateLayout.LayoutInfo> layoutInfoList, List<TemplateDim> dimList) {
        // Removing the old rows first means repeated calls replace the entry instead of appending
        // to it.
        this.getModel().deleteEntryData("pagedimentry");
        for (TemplateLayout.LayoutInfo layoutInfo : layoutInfoList) {
            if (!layoutInfo.isVisible()) {
                continue;
            }
            int newEntryRow = this.getModel().createNewEntryRow("pagedimentry");
            this.getModel().setValue("pagedim", layoutInfo.getDimensionId(), newEntryRow);
            // 赋值页面维度成员，页面维度成员同时存在名称
            if(dimList != null && dimList.size() > 0){
                // Only the first TemplateDim whose dimension id equals the layout's is used; later
                // duplicates are ignored.
                Optional<TemplateDim> first = dimList.stream().filter(e -> e.getDimensionId().equals(layoutInfo.getDimensionId())).findFirst();
                if (first.isPresent()) {
                    TemplateDim templateDim = first.get();
                    List<Long> memberScope = templateDim.getMemberScope();
                    if (memberScope != null) {
                        this.getModel().setValue("pagedimmember", memberScope.toArray(), newEntryRow);
                        // Reads the collection back after setting the ids, so the names come from
                        // the base data the platform resolved for them.
                        DynamicObjectCollection value = (DynamicObjectCollection) this.getModel().getValue("pagedimmember", newEntryRow);
                        List<String> collect = value.stream().map(e -> e.getString("fbasedataid.name")).collect(Collectors.toList());
                        this.getModel().setValue("pagedimmembertext", String.join(",", collect), newEntryRow);
                    }
                    if (templateDim.getDefaultDisplayMember() != null) {
                        this.getModel().setValue("defaultdisplaymember", templateDim.getDefaultDisplayMember(), newEntryRow);
                    }
                }
            }

            // For planning templates, organization and period page dimensions get the localized
            // "confirm when reporting" text, replacing any member names written above on the same
            // row.
            String templateUse = (String) this.getModel().getValue("templateuses");
            DynamicObject dimObj = (DynamicObject) this.getModel().getValue("pagedim", newEntryRow);
            if (Objects.equals(templateUse, TemplateUsesEnum.PLANING.getValue())
                    && (DimsionEnums.ORG.getNumber().equals(dimObj.get("basedata")) ||
                    DimsionEnums.PERIOD.getNumber().equals(dimObj.get("basedata")))) {
                this.getModel().setValue("pagedimmembertext", ResManager.loadKDString("编报时确认", "DimLayoutPlugin_0", "tmc-fpm-formplugin", new Object[0]), newEntryRow);
            }
        }
        // Entry changes are pushed to the client only once, after all rows are built.
        this.getView().updateView("pagedimentry");
    }

    @Override
    public void updateDimLayout(List<TemplateLayout.LayoutInfo> layoutInfoList, ReportTemplate template) {
        this.getModel().deleteEntryData("layoutentry");
        for (TemplateLayout.LayoutInfo layoutInfo : layoutInfoList) {
            int newEntryRow = this.getModel().createNewEntryRow("layoutentry");
            this.getModel().setValue("layoutdim", layoutInfo.getDimensionId(), newEntryRow);
            // Maps the layout's location to RowColType by constant name, so both enums must share
            // constant names; an unmatched name makes valueOf throw IllegalArgumentException.
            this.getModel().setValue("dimtype", RowColType.valueOf(layoutInfo.getDimLocation().name()).getValue(), newEntryRow);
            this.getModel().setValue("dimlevel", layoutInfo.getLevel(), newEntryRow);
            this.getModel().setValue("isopen", layoutInfo.isExpand(), newEntryRow);
            this.getModel().setValue("iscontaintotal", layoutInfo.isIncludeSum(), newEntryRow);
            // Expanded members are written only when present, leaving the field empty on a new row
            // otherwise.
            if (layoutInfo.getExpandMembers() != null) {
                this.getModel().setValue("expandmember", layoutInfo.getExpandMembers().toArray(), newEntryRow);
            }
            this.getModel().setValue("dimhide", !layoutInfo.isVisible(), newEntryRow);
            this.getModel().setValue("dimhide", !layoutInfo.isVisible(), newEntryRow);
            // The member scope is stored as its number, or the default that TypeEnumUtil supplies.
            this.getModel().setValue("memberscope", TypeEnumUtil.getNumberOrDefault(layoutInfo.getScopeType()), newEntryRow);
            this.getModel().setValue("filterdim", layoutInfo.isFilterDim(), newEntryRow);
        }
        this.getView().updateView("layoutentry");
    }

    @Override
    public void updateReport(Book book) {
        if (null == book) {
            getView().showTipNotification(ResManager.loadKDString("当前没有定制模板数据，无法进行预览。", "TemplateManageBasePlugin_0",
                    "tmc-fpm-formplugin", new Object[0]));
            return;
        }

        Sheet sheet = book.getSheet();
        List<Cell> cells = sheet.getCellList();
        // 清除panel的数据
        String rowStr = getView().getPageCache().get("book_pagecache_row");
        String colStr = getView().getPageCache().get("book_pagecache_col");
        if (null != rowStr && null != colStr) {
            int maxRowCnt = Integer.parseInt(rowStr);
            int maxColCnt = Integer.parseInt(colStr);
            List<Integer> rows = new ArrayList<>(maxRowCnt);
            List<Integer> cols = new ArrayList<>(maxColCnt);
            for (int i = 0; i < maxRowCnt; i++) {
                rows.add(i);
            }
            for (int i = 0; i < maxColCnt; i++) {
                cols.add(i);
            }
            getSpreadCommandInvoker().deleteRowCol(rows, cols);
        }
        // 记录sheet的行列数
        Integer maxRow = sheet.getRows().size();
        Integer maxCol = sheet.getCols().size();
        getView().getPageCache().put("book_pagecache_row", maxRow.toString());
        getView().getPageCache().put("book_pagecache_col", maxCol.toString());
        // 增加摸板的行列数
        getSpreadCommandInvoker()
                .appendRowCols(sheet.getRows().size(), sheet.getCols().size());
        // 填充数据
        getSpreadCommandInvoker()
                .updateCellValue2(sheet.getCellList());
        // 处理单元格合并
        List<Cell> spanCells = cells.stream().filter(Objects::nonNull)
                .filter(o -> o.getColSpan() != 0 || o.getRowSpan() != 0).collect(Collectors.toList());
        List<CellArea> spanCellAreas = spanCells.stream().filter(Objects::nonNull)
                .map(o -> new CellArea(
                        ExcelUtils.converCoord(o.getCol(), o.getRow(), o.getRowSpan() - 1, o.getColSpan() - 1)))
                .collect(Collectors.toList());
        // 批量设置合并单元格
        getSpreadCommandInvoker().setSpan(spanCellAreas);
        // 处理填充背景样式
        List<Cell> lst = book.getSheet().getCellList()
                .stream()
                .filter(Objects::nonNull)
                .filter(o -> Objects.nonNull(o.getStyleInfo()))
                .collect(Collectors.toList());
        // Each styled cell becomes one AreasStyle covering the same area computed for merging, so
        // a merged cell's style spans its whole block.
        List<AreasStyle> areasStyles = lst.stream().filter(Objects::nonNull)
                .map(o -> {
                    AreasStyle as = new AreasStyle();
                    CellArea ca = new CellArea(ExcelUtils.converCoord(o.getCol(), o.getRow(), o.getRowSpan() - 1, o.getColSpan() - 1));
                    as.setRange(Collections.singletonList(ca));
                    as.setStyle(o.getStyleInfo());
                    return as;
                })
                .collect(Collectors.toList());
        // 设置填充背景样式
        getSpreadCommandInvoker().setCellStyle(areasStyles);
        getSpreadCommandInvoker().setColsAutoFit(sheet.getCols()); //设置自适应列宽
        getSpreadCommandInvoker().setRowsAutoFit(sheet.getRows()); //设置自适应行高
        // 全表锁定
        getSpreadCommandInvoker().lockSheets(Collections.singletonList("Sheet1"));
    }

    /**
     * 更新基本信息
     */
    @Override
    public void updateBaseInfo(ReportTemplate template) {
        this.getModel().setValue("id", template.getId());
        this.getModel().setValue("model", template.getSystemId());
        this.getModel().setValue("number", template.getNumber());
        this.getModel().setValue("name", template.getMultiLanguageName());
        this.getModel().setValue("templatetype", TemplateTypeEnum.valueOf(template.getTemplateType().name()).getValue());
        this.getModel().setValue("ismaintable", template.isMainTable());
        this.getModel().setValue("startcell", template.getStartLocation());
        this.getModel().setValue("maxnum", template.getMaxLineCount());
        this.getModel().setValue("amountunit", AmountUnitEnum.valueOf(template.getAmountUnit().name()).getValue());
        this.getModel().setValue("enable", template.isEnable());
        this.getModel().setValue("isincludesum", template.isDetailIncludeSum());
        this.getModel().setValue("comment", template.getDescription());
        this.getModel().setValue("creator", template.getCreatorId());
        this.getModel().setValue("releasestatus", template.isRelease());
        this.getModel().setValue("effectivedate", template.getEffectiveDate());
        this.getModel().setValue("templateuses", TypeEnumUtil.getNumberOrDefault(template.getTemplateUse()));
        List<ReportTemplate> statAnalysisTemplateList = template.getStatAnalysisTemplateList();
        // An empty or null list clears the statistics-analysis templates, so a stale selection
        // does not survive a reload.
        if (EmptyUtil.isNoEmpty(statAnalysisTemplateList)) {
            this.getModel().setValue("statanalysistemplate",
                    statAnalysisTemplateList.stream().map(ReportTemplate::getId).toArray());
        } else {
            this.getModel().setValue("statanalysistemplate", null);
        }
        // 如果是新增状态，赋予当前用户为创建人
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getModel().setValue("creator", RequestContext.get().getUserId());
        }
        List<TemplateReportType> reportTypeList = template.getReportTypeList();
        // The entry is cleared even when the new list is empty, but the reporttype multi-select is
        // only set when the list has items.
        this.getModel().deleteEntryData("reporttypeentry");
        if (!CollectionUtils.isEmpty(reportTypeList)) {
            for (TemplateReportType templateReportType : reportTypeList) {
                int newEntryRow = this.getModel().createNewEntryRow("reporttypeentry");
                this.getModel().setValue("e_reporttype", templateReportType.getReportTypeId(), newEntryRow);
                if(!CollectionUtils.isEmpty(templateReportType.getReferencePosTypeS())){
                    // Reference position numbers are joined with commas, for example "A,B"; when
                    // there are none the field stays empty on the new row.
                    this.getModel().setValue("refrencepos", String.join(",",templateReportType.getReferencePosTypeS().stream().map(item -> item.getNumber()).collect(Collectors.toList())), newEntryRow);
                }
                this.getModel().setValue("newreferencepos", templateReportType.getReferencePosIds().toArray(new Long[0]), newEntryRow);
                // 设置辅助字段
                this.getModel().setValue("auxiliaryfield", templateReportType.getAuxiliaryFieldIds().toArray(new Long[0]), newEntryRow);
                this.getModel().setValue("consultseat", TypeEnumUtil.getNumberOrDefault(templateReportType.getConsultSeatType()), newEntryRow);
                this.getModel().setValue("e_refrenceorg", templateReportType.getReferenceReportTypeId(), newEntryRow);
                this.getModel().setValue("periodnum", templateReportType.getPeriodNum(), newEntryRow);
            }
            // Same ids as the entry rows, in the same order, so the first entry row also becomes
            // the default preview type.
            List<Long> collect = reportTypeList.stream().map(TemplateReportType::getReportTypeId).collect(Collectors.toList());
            this.getModel().setValue("reporttype", collect.toArray());
        }
        TemplateSmartGetValSetType smartGetValSetType = template.getSmartGetValSetType();
        // Smart get-value setting and users are only written when present, so an absent value
        // leaves whatever the form already held.
        if(smartGetValSetType != null){
            this.getModel().setValue("smartgetvalset", smartGetValSetType.getNumber());
        }
        List<Long> userIdList = template.getUserIdList();
        if(!CollectionUtils.isEmpty(userIdList)){
            this.getModel().setValue("user", userIdList.toArray());
        }
    }

    @Override
    public void showErrMessage(List<String> errMessageList) {
        if (!CollectionUtils.isEmpty(errMessageList)) {
            if (errMessageList.size() > 1) {
                this.getView().showMessage(ResManager.loadKDString("有多条错误消息需要确认", "TemplateManageBasePlugin_2",
                        "tmc-fpm-formplugin", new Object[0]), errMessageList
                        .stream().reduce((a, b) -> a + '\n' + b).orElseGet(() -> ""), MessageTypes.Default);
            } else if (errMessageList.size() == 1) {
                this.getView().showErrorNotification(errMessageList.get(0));
            }
        }
    }

    @Override
    public void showSuccessMessage(String successMsg) {
        // A null message shows nothing.
        if (successMsg != null) {
            this.getView().showSuccessNotification(successMsg);
        }
    }

    @Override
    public IPageCache getCache() {
        return getView().getPageCache();
    }

    /**
     * 每个操作的后操作事件。
     *
     * @param afterDoOperationEventArgs the args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("baseinfoop".equals(operateKey)) {
            showTemplateBaseInfoPage();
        } else if ("dimlayoutop".equals(operateKey)) {
            // Builds the layout model from the data entity obtained without the full-load flag,
            // unlike the other branches.
            this.showDimLayoutPage(TemplateVOConverter.convertToDimLayoutModel(getModel().getDataEntity()));
        } else if ("saveandview".equals(operateKey)) {
            ReportTemplate template = TemplateVOConverter.convertManageDataToTemplate(getModel().getDataEntity(true));
            getOrCreateController().saveTemplate(template);
        } else if ("releaseop".equals(operateKey)) {
            ReportTemplate template = TemplateVOConverter.convertManageDataToTemplate(getModel().getDataEntity(true));
            getOrCreateController().releaseTemplate(template);
        } else if("cancelrelease".equals(operateKey)){
            // An id of 0 means the template has no stored record, so there is nothing to withdraw
            // and only a tip is shown.
            long templateId = getModel().getDataEntity(true).getLong("id");
            if(templateId == 0){
                getView().showTipNotification(ResManager.loadKDString("未发布的模板不能撤销发布。", "TemplateManageBasePlugin_3",
                        "tmc-fpm-formplugin", new Object[0]));
            }else{
                //撤消发布
                DynamicObject dbData = TmcDataServiceHelper.loadSingle(templateId,
                        MetadataServiceHelper.getDataEntityType("fpm_template"));
                // Withdrawal runs as the fpm_template cancelrelease operation on the freshly
                // loaded stored record. The form's releasestatus changes only when that operation
                // reports success.
                OperationResult cancelrelease = TmcOperateServiceHelper.execOperate("cancelrelease", "fpm_template", new DynamicObject[]{dbData}, OperateOption.create());
                if(cancelrelease.isSuccess()){
                    getModel().setValue("releasestatus", "0");
                }
            }
        }
    }

    /**
     * 关闭子页面回调方法
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Each action id here is the one set on the CloseCallBack or member picker that opened the
        // child page, so the returned data type is known per branch.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("baseinfoop".equals(actionId)) {
            // A null return means the page closed without confirming, and the form stays
            // unchanged.
            if (closedCallBackEvent.getReturnData() != null) {
                TemplateBaseInfoReturnData returnData = (TemplateBaseInfoReturnData) closedCallBackEvent.getReturnData();
                TemplateBaseInfo baseInfo = returnData.getTemplateBaseInfo();
                // The controller gets the current form state together with the edited base info,
                // so unsaved changes on this form are kept.
                ReportTemplate reportTemplate = TemplateVOConverter.convertManageDataToTemplate(getModel().getDataEntity(true));
                getOrCreateController().updateBaseInfo(reportTemplate, baseInfo);
            }
        } else if ("dimlayoutop".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            TemplateLayout returnData = (TemplateLayout) closedCallBackEvent.getReturnData();
            ReportTemplate reportTemplate = TemplateVOConverter.convertManageDataToTemplate(getModel().getDataEntity(true));
            getOrCreateController().updateDimLayout(reportTemplate, returnData);
        } else if ("pagedimmembertext".equals(actionId)) {
            // The return value may be null here; fillMemberInfo ignores null, so a cancelled
            // picker keeps the current selection.
            TreeDataSelectedReturnData returnData = (TreeDataSelectedReturnData) closedCallBackEvent.getReturnData();
            this.fillMemberInfo(returnData);
        }
    }

    private void showTemplateBaseInfoPage() {
        // Opens the base-info page modally in edit mode. The current base info goes under the
        // TemplateBaseInfo class name key and this class name under "source", and closing it comes
        // back as "baseinfoop".
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_templatebaseinfo");
        showParameter.setAppId("fpm");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCustomParam("source", TemplateManageBasePlugin.class.getName());
        showParameter.setCustomParam(TemplateBaseInfo.class.getName(),
                TemplateVOConverter.convertToBaseInfoModel(getModel().getDataEntity(true)));
        showParameter.setCloseCallBack(new CloseCallBack(this, "baseinfoop"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    protected void showDimLayoutPage(TemplateLayout layout) {
        // The layout goes over as a JSON string together with the primary key of the form's model,
        // which must already be set. The hook runs last so subclasses can add or change parameters
        // just before the page opens.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_dimlayout");
        showParameter.setAppId("fpm");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCustomParam(TemplateLayout.class.getName(), JSON.toJSONString(layout));
        showParameter.setCustomParam("modelId", ((DynamicObject)getModel().getValue("model")).getPkValue());
        showParameter.setCloseCallBack(new CloseCallBack(this, "dimlayoutop"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        beforeShowDimLayoutPage(showParameter);
        getView().showForm(showParameter);
    }

    protected void beforeShowDimLayoutPage(FormShowParameter showParameter) {
        // Passes the template use and the main-table flag so the layout page can vary by both;
        // overrides that drop these keys leave the page without them.
        showParameter.getCustomParams().put("templateUses", getModel().getValue("templateuses"));
        //区分当前模板是否为主表
        showParameter.getCustomParams().put("maintable", getModel().getValue("ismaintable"));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // This toolbar item rebuilds the template from the same form parameters as on open, so it
        // copies again when a templateId was given.
        if ("btnnewtest".equals(itemKey)) {
            this.createNewTemplate();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("pagedimmembertext".equals(key)) {
            DynamicObject dimObj = (DynamicObject) this.getModel().getValue("pagedim");
            Object templateType = this.getModel().getValue("templatetype");
            DynamicObjectCollection memberColl = (DynamicObjectCollection) this.getModel().getValue("pagedimmember");
            // Pre-selection uses the member ids already on the row, so reopening the picker shows
            // the earlier choice.
            List<Object> selectedIdList = memberColl.stream().map(i -> i.get("fbasedataid.id")).collect(Collectors.toList());
            DimsionEnums dimEnum = DimsionEnums.getDimsionByNumber(dimObj.getString("basedata"));
            TreeDataSelectedCascadeType treeDataSelectedCascadeType = null;
            TreeDataSelectedType treeDataSelectedType = TreeDataSelectedType.NOTREESTRU;
            if (DimsionEnums.SUBJECT == dimEnum && TemplateTypeEnum.FIXED.getValue().equals(templateType)) {
                treeDataSelectedCascadeType = TreeDataSelectedCascadeType.HALFCASCADE_TOPARENT;
                treeDataSelectedType = TreeDataSelectedType.DEFAULT;
            }
            // The control key is passed as the property key, which is also the action id
            // closedCallBack handles for member text.
            this.showMemberTreeCustomF7(dimEnum, key, selectedIdList, treeDataSelectedCascadeType, treeDataSelectedType,
                    (Long) dimObj.getPkValue());
        }
    }

    public void refreshReport(ReportTemplate reportTemplate, Long reportTypeId) {
        // Public entry for redrawing the preview with a given template and report type, through
        // the same shared controller.
        this.getOrCreateController().refreshReport(reportTemplate, reportTypeId);
    }

    protected void createNewTemplate() {
        // A templateId parameter means copy, and the copy path returns before base info is read.
        // Otherwise the base-info JSON parameter is required and its absence throws
        // IllegalArgumentException.
        ITemplateManageController contr = this.getOrCreateController();
        FormShowParameter sp = getView().getFormShowParameter();

        //复制操作
        Object templateIdObj = sp.getCustomParam("templateId");
        if (templateIdObj != null) {
            contr.copyTemplate((Long)templateIdObj);
            return;
        }

        //新增操作
        JSONObject baseInfoJson = (JSONObject) sp.getCustomParam(TemplateBaseInfo.class.getName());
        if (baseInfoJson == null) {
            throw new IllegalArgumentException();
        }

        // 解析参数
        TemplateBaseInfo baseInfo = JSONObject.parseObject(JSON.toJSONString(baseInfoJson), TemplateBaseInfo.class);

        contr.newTemplate(baseInfo);
    }

    protected void loadTemplate(Long templateId) {
        // The controller loads the template and fills the form through this plugin's update
        // methods.
        this.getOrCreateController().loadTemplate(templateId);
    }

    protected ITemplateManageController getOrCreateController() {
        // The controller is created with this plugin as its view, which is how its results reach
        // the update methods.
        if (this.controller == null) {
            this.controller = new TemplateManageController(this);
        }

        return this.controller;
    }

    private void fillMemberInfo(TreeDataSelectedReturnData returnData) {
        // Turns the picker's right-tree ids from strings into Longs, which throws
        // NumberFormatException on a non-numeric id. It stores them as the page members, then
        // rewrites the text from the resolved names, for example "Alpha,Beta".
        if (returnData != null) {
            List<Long> selectedPkList = returnData.getRightTreeIdSet().stream().map(e -> Long.valueOf(e)).collect(Collectors.toList());
            this.getModel().setValue("pagedimmember", selectedPkList.toArray());
            DynamicObjectCollection memberColl = (DynamicObjectCollection) this.getModel().getValue("pagedimmember");
            List<String> selectedNameList = memberColl.stream().map(i -> i.getString("fbasedataid.name")).collect(Collectors.toList());
            this.getModel().setValue("pagedimmembertext", String.join(",", selectedNameList));
            this.getView().updateView("pagedimentry");
        }
    }

    /**
     * 初始化默认显示成员F7 <br>
     * 根据维度以及维度成员过滤
     */
    private void initDefaultDisplayMemberF7(){
        BasedataEdit basedataEdit = this.getControl("defaultdisplaymember");
        IDataModel model = this.getModel();
        // The model object is read here when the listener is registered, and the filter below uses
        // this captured value.
        DynamicObject modelValue = (DynamicObject)model.getValue("model");
        basedataEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The row is the entry's current row when the picker opens, so the filter follows
            // whichever page dimension the user is on.
            int entryCurrentRowIndex = model.getEntryCurrentRowIndex("pagedimentry");
            DynamicObjectCollection entryEntity = model.getEntryEntity("pagedimentry");
            DynamicObject dynamicObject = entryEntity.get(entryCurrentRowIndex);
            DynamicObject dimension = dynamicObject.getDynamicObject("pagedim");
            String dimType = dimension.getString("basedata");
            String dimName = dimension.getString("name");
            List<Long> idList = dynamicObject.getDynamicObjectCollection("pagedimmember")
                    .stream().map(o -> o.getDynamicObject("fbasedataid"))
                    .map(o -> o.getLong("id")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(idList)){
                getView().showTipNotification(String.format(ResManager.loadKDString("请先选择【%s】维度的维度成员。",
                        "TemplateManageBasePlugin_6", "tmc-fpm-formplugin", new Object[0]), dimName));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // The filter keeps members of this system whose id is among the row's selected members
            // and whose dimension type matches the row's dimension.
            QFilter filter = new QFilter("bodysystem", "=", modelValue.getPkValue());
            filter.and(new QFilter("id", "in", idList));
            filter.and(new QFilter("dimtype", "=", dimType));
            showParameter.getListFilterParameter();
            showParameter.setCaption(ResManager.loadKDString("默认显示成员", "TemplateManageBasePlugin_7", "tmc-fpm-formplugin", new Object[0]));
            showParameter.getListFilterParameter().setFilter(filter);
        });
    }

    protected void initViewReportTypeF7() {
            // Limits the preview report-type list to the types in the report-type entry at the
            // moment the picker opens; an empty entry gives an empty id list.
            BasedataEdit viewReportType = this.getControl("viewreporttype");
            viewReportType.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                DynamicObjectCollection reportType = (DynamicObjectCollection) this.getModel().getDataEntity(true).get("reporttypeentry");
                List<Long> idList = reportType.stream().map(o -> o.getDynamicObject("e_reporttype")).map(o -> o.getLong("id")).collect(Collectors.toList());

                showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", idList));
        });
    }

    protected void showMemberTreeCustomF7(DimsionEnums dimEnum, String prop, List<Object> selectedIdList,
                                          TreeDataSelectedCascadeType treeDataSelectedCascadeType,
                                          TreeDataSelectedType treeDataSelectedType) {
        this.showMemberTreeCustomF7(dimEnum, prop, selectedIdList, treeDataSelectedCascadeType, treeDataSelectedType, 0L);
    }

    protected void showMemberTreeCustomF7(DimsionEnums dimEnum, String prop, List<Object> selectedIdList,
                                          TreeDataSelectedCascadeType treeDataSelectedCascadeType,
                                          TreeDataSelectedType treeDataSelectedType, Long dimensionId) {
        // Summary templates get their own handling for the organization dimension first; when that
        // returns true the generic member tree is not opened.
        Object modelId = ((DynamicObject) this.getModel().getValue("model")).getPkValue();
        // 根据当前业务模板使用场景和编辑框值判断是否显示维度
        if(showOrgMemberByDimLocation(dimEnum, prop, selectedIdList, treeDataSelectedCascadeType, treeDataSelectedType)){
            return;
        }
        DimMemberHelper.buildMemberTreeCustomF7(dimEnum, Long.valueOf(modelId.toString()), this, prop, selectedIdList,
                treeDataSelectedCascadeType, treeDataSelectedType, dimensionId);
    }

    protected boolean showOrgMemberByDimLocation(DimsionEnums dimEnum, String prop, List<Object> selectedIdList,
                                     TreeDataSelectedCascadeType treeDataSelectedCascadeType,
                                     TreeDataSelectedType treeDataSelectedType){
        String templateUse = (String)getModel().getValue("templateuses");
        // 当前使用场景为汇总模板
        if (Objects.equals(templateUse, TemplateUsesEnum.SUMMARY.getValue())
        // 当前标签为组织维度
                && dimEnum == DimsionEnums.ORG) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("layoutentry");
            // 获取组织维度的布局信息
            DynamicObject dy = entryEntity.stream().filter(dynamicObject -> Objects.equals(dynamicObject.getDynamicObject("layoutdim").getString("number")
                    , dimEnum.getNumber())).findFirst().get();
            // 获取模板上下文数据
            Long modelId = (Long) ((DynamicObject) getModel().getValue("model")).getPkValue();
            String memberScope = dy.getString("memberscope");
            if (Objects.equals(memberScope, DimensionMemberScopeEnum.FIXED_MEMBER.getValue())) {
                DimMemberHelper.buildMemberTreeCustomF7(DimMemberHelper.memberTreeCustomParamBuilder()
                        .filterDisable(true)
                        .modelId(modelId)
                        .dimensionId((Long) dy.getDynamicObject("layoutdim").getPkValue())
                        .plugin(this)
                        .dimensionEnum(dimEnum)
                        .key(prop)
                        .treeDataSelectedCascadeType(treeDataSelectedCascadeType)
                        .treeDataSelectedType(treeDataSelectedType)
                        .selectedIds(selectedIdList)
                        .build());
            }
            return true;
        }
        return false;
    }

    /**
     * Empty hook, run once per afterCreateNewData after the template is loaded and the preview
     * report type chosen.
     */
    protected void afterInitTemplate() {
    }

    private void checkErrorSelect(List<DimMember> dimMembers, Map<Object, DynamicObject> accountSettingMap, List<DimMember> errorDim) {
        // Walks the member tree depth-first and collects a member when it is non-leaf, has no
        // children and its subject setting's report way is not detail input. A collected member is
        // not descended into. The map must hold a setting for every visited id, or getString fails
        // on null. For example, a parent with no children and a non-detail report way is added.
        if (CollectionUtils.isEmpty(dimMembers)) {
            return;
        }
        for (DimMember dimMember : dimMembers) {
            boolean errorSelect = !dimMember.isLeaf() && CollectionUtils.isEmpty(dimMember.getChildren());
            DynamicObject subjectSetting = accountSettingMap.get(dimMember.getId());
            ReportInputType reportInputType = ReportInputType.getByNumber(subjectSetting.getString("reportways"));
            if (errorSelect && ReportInputType.DETAIL_INPUT != reportInputType) {
                errorDim.add(dimMember);
                continue;
            }
            checkErrorSelect(dimMember.getChildren(), accountSettingMap, errorDim);
        }
    }

}
