/*
 * Drives the report-process list: it screens list operations before they run, reacts to their
 * results afterwards, and opens dialogs whose close callbacks finish the work. Urging (tblurge)
 * runs in two passes. beforeDoOperation cancels the first attempt and calls showMessageInform,
 * which either sends a notice at once or opens a modal form; tblurge is then re-invoked with the
 * page-cache key isSelect set, so the second pass gets through. Deleting starts as
 * beforedeletereport, which is always cancelled in favour of a Yes/No confirm, and a Yes invokes
 * deletereport. A successful repulse opens an opinion form, and its close callback unaudits the
 * selected bill, then marks it and its sub-reports as sent back.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;

public class ReportPlanManageList extends AbstractListPlugin {

    /**
     * Template scene set on the urge message sent from showMessageInform.
     */
    private static final String FPM_REPORT_PROCESS_INFORM = "fpm_report_process_inform";

    /**
     * Page-cache key whose presence lets the next tblurge operation pass beforeDoOperation; it
     * holds "true" after a direct send, or the data returned from the inform form.
     */
    private static final String ISSELECT = "isSelect";
    private static final String TBLURGE = "tblurge";
    /**
     * billstatus value whose records are left out when collecting message recipients.
     */
    private static final String STEATIC = "C";
    /**
     * Serves both as the operation key and as the close-callback id of the opinion form, so
     * closedCallBack can tell its return apart from the urge form's.
     */
    private static final String REPULSE = "repulse";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        switch (operateKey) {
            case REPULSE:
                if (opResult.isSuccess()) {
                    showRepulseOpinion();
                }
                break;
            case "deletereport":
                afterDeleteReport(opResult);
                break;
            case "trackdownchange":
                if (opResult.isSuccess()){
                    // beforeDoOperation cancels trackdownchange when more than one row is
                    // selected, so only the first successful id is used; its bill number is looked
                    // up by the id's string form.
                    Object id = opResult.getSuccessPkIds().get(0);
                    showListOrOpenChild(id,opResult.getBillNos().get(id.toString()));
                }
                break;
            case "execbiasrecord":
                if (opResult.isSuccess()){
                    Map<Object,String> billNos = opResult.getBillNos();
                    // Each value of the bill-number map is parsed as a long and opened as the
                    // primary key of a bias-analysis bill, one tab per entry; a non-numeric value
                    // throws NumberFormatException.
                    for(String pkId:billNos.values()){
                        showExecBiasAnalysForm(Long.parseLong(pkId));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        // Read before the switch: a missing isSelect on tblurge marks the first pass, so the
        // notice is prepared and the operation stopped. Any other operation, or the second tblurge
        // pass, clears the key, so the next urge starts over.
        String select = this.getPageCache().get(ISSELECT);
        if (TBLURGE.equals(operateKey) && null == select) {
            this.showMessageInform();
            args.setCancel(true);
        } else {
            this.getPageCache().remove(ISSELECT);
        }
        switch (operateKey) {
            case "beforedeletereport":
                beforeDeleteReport(args);
                break;
            case "trackdownchange":
                // The three single-record checks below cancel only when more than one row is
                // selected; zero selected rows are let through here.
                if (this.getSelectedRows().size()>1){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行联查。", "ReportPlanList_1", "tmc-fpm-formplugin" ));
                    args.setCancel(true);
                }
                break;
                case "execbiasanalys":
                    if (this.getSelectedRows().size()>1){
                        this.getView().showTipNotification(ResManager.loadKDString("仅支持选择一笔记录发起执行偏差分析。", "ReportPlanList_4", "tmc-fpm-formplugin" ));
                        args.setCancel(true);
                    }
                    break;
                case "repulse":
                    if (this.getSelectedRows().size()>1) {
                        this.getView().showTipNotification(ResManager.loadKDString("请勾选一条记录进行操作。", "ReportPlanList_21", "tmc-fpm-formplugin"));
                        args.setCancel(true);
                    }
                    break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes on the delete confirm continues; it invokes the real deletereport operation,
        // whose result afterDoOperation handles.
        if ("beforedeletereport".equals(messageBoxClosedEvent.getCallBackId()) && Objects.equals(messageBoxClosedEvent.getResult(), MessageBoxResult.Yes)) {
            this.getView().invokeOperation("deletereport");
        }
    }

    /**
     * Builds the urge notice from the selected process bills; the period name and deadline come
     * from the first loaded bill only.
     */
    private void showMessageInform(){
        Object[] selectTemplate = this.getSelectTemplate();
        if (selectTemplate == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选一条记录进行催报。", "ReportPlanManageList_1", "fi-cas-formplugin"));
            return;
        }
        DynamicObject[] dynamicObject = BusinessDataServiceHelper.load(selectTemplate, EntityMetadataCache.getDataEntityType("fpm_report_process"));
        String repoName = dynamicObject[0].getString("reportperiod.name");
        Date date = dynamicObject[0].getDate("declaredeadline");
        // Kept as a set, so a user who is both processor and informant, or who appears on several
        // bills, is messaged once.
        Set<Long> uerId = new HashSet(16);
        Boolean isMessage = false;
        for (DynamicObject dy : dynamicObject) {
            // isMessage becomes true when any selected bill has neither a current processor nor an
            // informant; then nothing is sent here and the modal inform form opens instead.
            if (!isMessage && null == dy.get("currprocessor") && null == dy.get("informant")) {
                isMessage = true;
            }
            if (!STEATIC.equals(dy.getString("billstatus"))) {
                uerId.add(dy.getLong("currprocessor.id"));
                uerId.add(dy.getLong("informant.id"));
            }
        }
        // Drops any 0 id, so it is never passed as a recipient.
        uerId.removeIf(e -> e.equals(0L));
        if (!isMessage) {
            MessageInfo message = new MessageInfo();
            message.setTitle(String.format(ResManager.loadKDString("请尽快填写并报送%1$s的计划编制表，当前单据截止时间为 %2$s。", "ReportPlanManageList_0", "tmc-fpm-formplugin"),repoName,date));
            message.setUserIds(new ArrayList(uerId));
            message.setType("message");
            message.setTplScene(ReportPlanManageList.FPM_REPORT_PROCESS_INFORM);
            message.setEntityNumber("fpm_report_process");
            message.setNotifyType(MessageCenterServiceHelper.getChannelsOfMsgType("message"));
            MessageCenterServiceHelper.sendMessage(message);
            // Marks the urge as handled and re-invokes tblurge, so beforeDoOperation lets the
            // second pass run.
            this.getPageCache().put(ISSELECT, Boolean.TRUE.toString());
            this.getView().invokeOperation(TBLURGE);
        } else {
            FormShowParameter param = new FormShowParameter();
            param.setFormId("fpm_messageinform");
            // The modal form is rooted at the parent page when one exists, otherwise at this list
            // page; showRepulseOpinion uses the same rule.
            String pageId = null == this.getView().getParentView() ? this.getView().getPageId() : this.getView().getParentView().getPageId();
            param.setRootPageId(pageId);
            param.setStatus(OperationStatus.EDIT);
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCustomParam("reportperiod", repoName);
            param.setCustomParam("declaredeadline", date);
            // Closing the form returns through closedCallBack under the tblurge id.
            param.setCloseCallBack(new CloseCallBack(this, TBLURGE));
            this.getView().showForm(param);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A null return leaves the urge cancelled and shows nothing.
        if (TBLURGE.equals(actionId) && null != returnData) {
            this.getPageCache().put(ISSELECT, closedCallBackEvent.getReturnData().toString());
            this.getView().invokeOperation(TBLURGE);
            this.getView().showSuccessNotification(ResManager.loadKDString("消息发送成功。", "ReportPlanManageList_3", "tmc-fpm-formplugin"));
        }else if (REPULSE.equals(actionId) && null != returnData&&StringUtils.isNotEmpty(returnData.toString())){
            DynamicObject[] load = TmcDataServiceHelper.load(getSelectTemplate(), EntityMetadataCache.getDataEntityType("fpm_report_process"));
            // Unaudit runs first, and a failure stops everything after showing the first error or
            // validation message, so no comments or status are written.
            OperationResult unaudit = TmcOperateServiceHelper.execOperateWithoutThrow("unaudit", "fpm_report_process", load, OperateOption.create());
            if (!unaudit.isSuccess()){
                this.getView().showErrorNotification(((IOperateInfo) unaudit.getAllErrorOrValidateInfo().get(0)).toString());
                return;
            }
            ReportRepository reportRepository = new ReportRepository();
            // Only the first loaded bill is used; beforeDoOperation allows repulse on at most one
            // selected row.
            Long id = load[0].getLong("id");
            // The bill's own id is added to its sub-report ids, so the opinion and the BEBACK
            // status are written to the main bill and every sub-report in one save.
            List<Long> list = reportRepository.querySubReportId(id);
            list.add(id);
            DynamicObject[] dy = TmcDataServiceHelper.load(list.toArray(), EntityMetadataCache.getDataEntityType("fpm_report_process"));
            Arrays.stream(dy).forEach(e->{
                e.set("returncomments",closedCallBackEvent.getReturnData());
                e.set("planstatus",ReportPlanStatusEnum.BEBACK.getValue());
            });
            SaveServiceHelper.save(dy);
            IListView view = (IListView) this.getView();
            // Refresh shows the new status in the list.
            view.refresh();
            this.getView().showSuccessNotification(ResManager.loadKDString("打回成功。", "ReportPlanManageList_6", "tmc-fpm-formplugin"));

        }
    }

    /**
     * Returns the primary keys of the rows selected in the billlistap list, or null when none is
     * selected; callers treat null as nothing to act on.
     */
    private Object[] getSelectTemplate() {
        BillList billList = (BillList)this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows.size() <= 0) {
            return null;
        }else {
           return rows.getPrimaryKeyValues();
        }
    }


    private void showRepulseOpinion( ) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("fpm_repulseopinion");
        String pageId = null == this.getView().getParentView() ? this.getView().getPageId() : this.getView().getParentView().getPageId();
        param.setRootPageId(pageId);
        param.setStatus(OperationStatus.EDIT);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCaption(ResManager.loadKDString("请录入打回意见","ReportPlanManageList_5","tmc-cdm-formplugin"));
        param.setCloseCallBack(new CloseCallBack(this, REPULSE));
        this.getView().showForm(param);
    }

    /**
     * Always cancels the triggering operation; deletion happens only through confirmCallBack after
     * a Yes, and the callback id here must match the one checked there.
     */
    private void beforeDeleteReport(BeforeDoOperationEventArgs args) {
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("beforedeletereport", this);
        this.getView().showConfirm(ResManager.loadKDString("本次操作将会联动删除同一编报主体下的主子表关联单据，请确认是否执行删除。", "ReportPlanManageList_7", "tmc-fpm-formplugin"), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
        args.setCancel(true);
    }

    private void afterDeleteReport(OperationResult operationResult) {
        // Nothing is refreshed when the result is missing or no bill was deleted.
        if (Objects.isNull(operationResult) || CollectionUtils.isEmpty(operationResult.getSuccessPkIds())) {
            return;
        }
        IListView view = (IListView) this.getView();
        // Selection is cleared before the refresh, so deleted rows are not left selected.
        view.clearSelection();
        view.refresh();
    }

    /**
     * Opens the bias-analysis bill for the given primary key in edit mode, in a new main tab.
     */
    private void showExecBiasAnalysForm(Object pkId){
        BillShowParameter parameter = new BillShowParameter();
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setFormId("fpm_execbiasanalys");
        parameter.setPkId(pkId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }


    private void showListOrOpenChild(Object reportId,String billNo) {
        // Finds adjustment records by a substring match: originalreportids is matched with like
        // %id%, so a record is found when its text contains the report id anywhere.
        DynamicObject[] changeRecordArr = TmcDataServiceHelper.load("fpm_reportplan_adjust",
                "id,billno,adjustreason,creator,createtime",
                new QFilter[] {new QFilter("originalreportids", "like", "%"+reportId+"%")});
        // With no match, only a tip is shown and no form opens.
        if (Objects.isNull(changeRecordArr) || changeRecordArr.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("无关联单据。","ReportPlanList_3","tmc-fbp-formplugin"));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        // The app id defaults to fpm and is replaced by the current form's app id when that is
        // set; it is also passed as checkRightAppId. Under fpm the link form opens as a new tab,
        // under any other app as a modal; for example, an empty current app id gives fpm and a new
        // tab.
        String appId = "fpm";
        FormShowParameter currentFormParameter = this.getView().getFormShowParameter();
        if (Objects.nonNull(currentFormParameter) && !kd.bos.dataentity.utils.StringUtils.isEmpty(currentFormParameter.getAppId())) {
            appId = currentFormParameter.getAppId();
        }
        showParameter.setAppId(appId);
        showParameter.getCustomParams().put("checkRightAppId", appId);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase("fpm", appId) ? ShowType.MainNewTabPage : ShowType.Modal);
        showParameter.setFormId("fpm_linksubreport");
        showParameter.setCustomParam("FORM_ENTITY_NAME", "fpm_reportplan_adjust");
        showParameter.setCustomParam("SEARCH_ENTITY_NAME", "fpm_reportplan_adjust");
        // The link form receives the primary keys of all matched adjustment records.
        showParameter.setCustomParam("ENTITY_IDS", Arrays.stream(changeRecordArr).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
        showParameter.setCustomParam("LIST_ENTITY_NAME", "fpm_reportplan_adjust");
        showParameter.setCustomParam("LINK_SEARCH_SUB_PARAM", LinkSearchSubTypeEnum.LINK_SEARCH_REPORT_CHANGE.getType().getName());
        String caption = ResManager.loadKDString("单据(%s)下查调整单","ReportPlanList_2","tmc-fpm-formplugin",new Object[] { billNo });
        showParameter.setCaption(caption);
        this.getView().showForm(showParameter);
    }


}
