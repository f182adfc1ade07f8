/*
 * Edits a report preparation record that pairs a body system (bodysysmanage) with a report type
 * (orgreporttype), a conversion rate table and two stop-reporting times. When a body system is
 * chosen, or passed in on creation, the plugin loads that system, fills orgreporttype with the
 * first enabled report type in its applyrereportentry rows and fills convexratetable from its
 * ratetype. The F7 pickers are narrowed to authorized systems and to the chosen system's enabled
 * report types. A toolbar save that would duplicate an enabled record is cancelled and turned into
 * a confirm dialog; confirmCallBack then disables the record and runs the save operation directly.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TimeEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.common.helper.ModelHelper;

import org.apache.commons.lang3.StringUtils;

public class ReportPreparationEdit extends AbstractBasePlugIn implements HyperLinkClickListener {

    /**
     * Callback id that links the confirm dialog raised in beforeItemClick to the branch in
     * confirmCallBack.
     */
    public static final String CONFIRM_SAVE_CALLBACK = "confirm_save_callback";

    @Override
    public void registerListener(EventObject evt){
        super.registerListener(evt);
        // Clicks on hyperlink cells in the entryentity grid reach hyperLinkClick, which acts only
        // on the viewdetail field.
        EntryGrid entryEntity = this.getView().getControl("entryentity");
        entryEntity.addHyperClickListener(this);

        // The filter listeners are registered here; the report type filter reads the body system
        // value current when the picker is opened.
        initControlEvi();
    }

    /**
     * 初始化控件
     */
    protected void initControlEvi(){
        // The authorized model ids are read once, when the listeners are registered, and the
        // lambda below captures that list, so each opening of the system picker reuses it.
        List<Long> sysIdList = ModelHelper.getAuthModelId();
        BasedataEdit sysManageEdit = this.getControl( "bodysysmanage");
        sysManageEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            QFilter filter = new QFilter("id","in",sysIdList);
            showParameter.getListFilterParameter().setFilter(filter);
        });

        BasedataEdit linkParentEdit = this.getControl( "orgreporttype");
        linkParentEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject sysObj = (DynamicObject)getModel().getValue("bodysysmanage");
            // With no system selected, the report type picker opens without this filter.
            if(sysObj==null){
                return;
            }
            Object sysId = sysObj.getPkValue();
            // The system is reloaded by its primary key to read its applyrereportentry rows.
            DynamicObject bodySysManage = BusinessDataServiceHelper.loadSingle(sysId, "fpm_bodysysmanage");
            DynamicObjectCollection dynamicObjectCollection = bodySysManage.getDynamicObjectCollection("applyrereportentry");
            List<Long> orgreporttypeIds = new ArrayList<>(dynamicObjectCollection.size());
            for(DynamicObject dyObj :dynamicObjectCollection){
                DynamicObject dynamicObject = dyObj.getDynamicObject("rerporttype");
                // A row counts only if its report type is set and its enable value is "1"; if no
                // row qualifies, the filter gets an empty id list.
                if (dynamicObject != null && "1".equals(dynamicObject.getString("enable"))) {
                    Long rerporttypeId = dynamicObject.getLong("id");
                    orgreporttypeIds.add(rerporttypeId);
                }
            }
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            QFilter filter = new QFilter("id","in",orgreporttypeIds);
            showParameter.getListFilterParameter().setFilter(filter);
        });

    }


    /**
     * Sets up the form after data binding: copies start with no rows, existing rows get their link
     * label, linked opens lock the two key fields and the sub-definition flag makes the controlled
     * fields required.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // The iscopy parameter may be absent; Objects.equals treats null as not a copy.
        Boolean isCopy = (Boolean) getView().getFormShowParameter().getCustomParam("iscopy");
        if (OperationStatus.ADDNEW.equals(status) && Objects.equals(Boolean.TRUE,isCopy)) {
            // 复制的时候清空分录行
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            entryEntity.clear();
            this.getView().setVisible(false,"advconap");
        } else {
            int entryRowCount = getModel().getEntryRowCount("entryentity");
            for (int i = 0; i < entryRowCount; i++) {
                // Each row's viewdetail cell gets the localized link text that hyperLinkClick
                // reacts to.
                getModel().setValue("viewdetail", ResManager.loadKDString("查看", "ReportPreparationEdit_1", "tmc-fpm-formplugin", new Object[0]),i);
                // Resetting the changed flag keeps this label filling from marking the record as
                // modified.
                getModel().setDataChanged(false);
            }
        }

        String customParam = (String) getView().getFormShowParameter().getCustomParam("link");
        // An opener passing link "1" fixes the system and report type so they cannot be edited.
        if ("1".equals(customParam)) {
            this.getView().setEnable(Boolean.FALSE, "bodysysmanage","orgreporttype");
        }

        boolean isOpen = (boolean)this.getModel().getValue("isaccreportsubdefine");
        ComboEdit comb = this.getControl("reportsublevel");
        TimeEdit timeEdit = this.getControl("contrlevelstopreptime");
        // Only turns the requirement on; propertyChanged turns it off again when the flag is
        // cleared.
        if (isOpen){
            comb.setMustInput(true);
            timeEdit.setMustInput(true);
        }
    }

    /**
     * Opens a read-only list of the plan report bills whose ids are stored in
     * planreportbillids_tag.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = evt.getFieldName();
        if (StringUtils.equals("viewdetail", key)) {
            String idStr = (String)getModel().getValue("planreportbillids_tag");
            String[] planReportBillIdsStr = idStr.split(";");
            // Ids are separated by ";" and empty pieces become 0, so "101;;205" yields [101, 0,
            // 205].
            List<Long> reportPlanIds = Stream.of(planReportBillIdsStr).map((stringId) -> {
                return StringUtils.isEmpty(stringId)?0L:Long.parseLong(stringId);
            }).collect(Collectors.toList());
            ListShowParameter createShowListForm = ShowFormHelper.createShowListForm("fpm_report_process", false, 2);
            // The list is filtered to the parsed ids, shown in view mode with its OK button
            // hidden.
            createShowListForm.getListFilterParameter().setFilter(new QFilter("id", "in", reportPlanIds));
            createShowListForm.setCustomParam("viewtype", "f7");
            createShowListForm.setCaption(ResManager.loadKDString("资金计划单据列表", "ReportPreparationEdit_2", "tmc-fpm-formplugin", new Object[0]));
            createShowListForm.setCustomParam("pageType", "view");
            createShowListForm.setCustomParam("okBtnVisible", false);
            getView().showForm(createShowListForm);
        }
    }

    /**
     * Fills defaults for a new record, including the system-derived values when the opener passes
     * a body system id.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String sysId = (String) this.getView().getFormShowParameter().getCustomParam("bodysysmanage");
        OperationStatus status = getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            this.getView().setVisible(false,"advconap");
        }

        //编报准备默认停报时间
        this.getModel().setValue("defaultstopreptime",86399);
        // These defaults put the controlled-level time below the default time, which
        // propertyChanged requires while isaccreportsubdefine is on.
        this.getModel().setValue("contrlevelstopreptime",54000);
        // The bodysysmanage parameter arrives as a string id; with none, the system, report type
        // and rate table stay empty.
        if (StringUtils.isNotEmpty(sysId)) {
            this.getModel().setValue("bodysysmanage", Long.valueOf(sysId));
            DynamicObject bodySysManage = BusinessDataServiceHelper.loadSingle(Long.valueOf(sysId), "fpm_bodysysmanage");
            DynamicObjectCollection dynamicObjectCollection = bodySysManage.getDynamicObjectCollection("applyrereportentry");
            for(DynamicObject dyObj :dynamicObjectCollection){
                DynamicObject reportType = dyObj.getDynamicObject("rerporttype");
                if (reportType != null && "1".equals(reportType.getString("enable"))) {
                    Long reportTypeId = reportType.getLong("id");
                    this.getModel().setValue("orgreporttype", reportTypeId);
                    // Only the first enabled report type in row order is used.
                    break;
                }
            }

            DynamicObject dynamicObject = bodySysManage.getDynamicObject("ratetype");
            if (dynamicObject != null) {
                this.getModel().setValue("convexratetable", dynamicObject.getLong("id"));
            }

        }
    }

    /**
     * Intercepts the save button to warn when another enabled record already exists for the same
     * system and report type.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (StringUtils.equals(itemKey, "bar_save")) {
            DynamicObject bodySysManage = (DynamicObject) getModel().getValue("bodysysmanage");
            DynamicObject orgReportType = (DynamicObject) getModel().getValue("orgreporttype");

            // The duplicate check runs only when both bodysysmanage and orgreporttype are set; an
            // empty one is left to the normal required-field validation.
            if (bodySysManage == null || orgReportType == null) {
                return;
            }
            QFilter sysFilter = new QFilter("bodysysmanage", "=", bodySysManage.getPkValue());
            QFilter reportTypeFilter = new QFilter("orgreporttype", "=", orgReportType.getPkValue());
            QFilter enabledFilter = new QFilter("enable", "=", "1");
            // The current record's id feeds notSelfFilter so that re-saving an existing record
            // does not match itself.
            long pkValue =(Long) getModel().getDataEntity().getPkValue();
            QFilter notSelfFilter = new QFilter("id","!=" ,pkValue);
            // A match needs the same system, the same report type, enable "1" and a different id.
            DynamicObject[] load = BusinessDataServiceHelper.load("fpm_reportpreparation", "id,bodysysmanage,orgreporttype,number", new QFilter[]{sysFilter, reportTypeFilter, enabledFilter,notSelfFilter});
            if (load!= null && load.length>0) {
                // The message names the report type and number of the first match only.
                this.getView().showConfirm( String.format(ResManager.loadKDString("新增保存记录状态将更新为“禁用”，原因为本体系已存在可用状态下的%1$s所对应的编报准备记录%2$s，请确认是否继续保存？",
                        "ReportPreparationEdit_0",
                        "tmc-fpm-formplugin",
                        new Object[0]), load[0].getString("orgreporttype.name"),load[0].getString("number")), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_SAVE_CALLBACK, this));
                // The toolbar save is cancelled; it resumes only if the user confirms in
                // confirmCallBack.
                evt.setCancel(true);
            }
        }
    }

    /**
     * Keeps required flags, the two stop times and the system-derived fields consistent as values
     * change.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        switch (propName){
            case "isaccreportsubdefine":{
                // The first change set entry carries the new flag value used to switch both
                // fields' requirement together.
                Boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
                ComboEdit comb = this.getControl("reportsublevel");
                TimeEdit timeEdit = this.getControl("contrlevelstopreptime");
                if (!newValue){
                    comb.setMustInput(false);
                    timeEdit.setMustInput(false);
                }else {
                    comb.setMustInput(true);
                    timeEdit.setMustInput(true);
                }
                break;
            }
            case "defaultstopreptime":{
                boolean isAccReportSubDefine =(boolean) this.getModel().getValue("isaccreportsubdefine");
                int defaultStopTime =(int) this.getModel().getValue("defaultstopreptime");
                int controlledStopTime =(int) this.getModel().getValue("contrlevelstopreptime");
                // When the default time is lowered below the controlled time, it is raised back to
                // that time; with controlled 54000 and default set to 50000, default becomes 54000
                // and a tip appears.
                if (isAccReportSubDefine && defaultStopTime < controlledStopTime){
                    this.getModel().setValue("defaultstopreptime",controlledStopTime);
                    this.getView().showTipNotification(ResManager.loadKDString("受控层级停报时间应小于等于默认停报时间", "ReportPreparationEdit_3", "tmc-fpm-formplugin", new Object[0]));
                }

                break;
            }
            case "contrlevelstopreptime":{
                boolean isaccreportsubdefine =(boolean) this.getModel().getValue("isaccreportsubdefine");
                int defaultStopTime =(int)this.getModel().getValue("defaultstopreptime");
                int controlledStopTime =(int) this.getModel().getValue("contrlevelstopreptime");
                if (isaccreportsubdefine && defaultStopTime < controlledStopTime){
                    // A controlled time above the default is lowered to the default; afterwards
                    // the two are equal, so the check no longer fires.
                    this.getModel().setValue("contrlevelstopreptime",defaultStopTime);
                    this.getView().showTipNotification(ResManager.loadKDString("受控层级停报时间应小于等于默认停报时间", "ReportPreparationEdit_3", "tmc-fpm-formplugin", new Object[0]));
                }
                break;
            }
            case "bodysysmanage":{
                DynamicObject sysManage =(DynamicObject) this.getModel().getValue("bodysysmanage");
                Long sysId =null;
                if (sysManage != null){
                    sysId =sysManage.getLong("id");
                }else {
                    // Clearing the system also clears the report type, since its choices depend on
                    // the system.
                    this.getModel().setValue("orgreporttype",0);
                }

                if (sysId != null){
                    DynamicObject bodySysManage = BusinessDataServiceHelper.loadSingle(sysId, "fpm_bodysysmanage");
                    DynamicObject dynamicObject = bodySysManage.getDynamicObject("ratetype");
                    if (dynamicObject != null) {
                        this.getModel().setValue("convexratetable", dynamicObject.getLong("id"));
                    }

                    DynamicObject sysManage1 = BusinessDataServiceHelper.loadSingle(sysManage.getPkValue(), "fpm_bodysysmanage");
                    DynamicObjectCollection dynamicObjectCollection = sysManage1.getDynamicObjectCollection("applyrereportentry");
                    // The report type is cleared before the search so that it ends up empty, not
                    // stale, when the new system has no enabled report type.
                    this.getModel().setValue("orgreporttype",0);
                    for(DynamicObject dyObj :dynamicObjectCollection){
                        DynamicObject reportType = dyObj.getDynamicObject("rerporttype");
                        if (reportType != null && "1".equals(reportType.getString("enable"))) {
                            Long rerporttypeId = reportType.getLong("id");
                            this.getModel().setValue("orgreporttype", rerporttypeId);
                            break;
                        }
                    }
                }else {
                    // With no system both derived fields are reset to empty.
                    this.getModel().setValue("convexratetable",0);
                    this.getModel().setValue("orgreporttype",0);
                }
                break;
            }
        }
    }

    /**
     * Runs only for the duplicate-save dialog and only on Yes: the record is set to disabled
     * (enable "0") and saved through the operation rather than the toolbar button.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals(CONFIRM_SAVE_CALLBACK, messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            getModel().setValue("enable", "0");
            this.getView().invokeOperation("save");
        }
    }
}
