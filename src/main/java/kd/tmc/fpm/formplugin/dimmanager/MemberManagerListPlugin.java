package kd.tmc.fpm.formplugin.dimmanager;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.opservice.basesetting.SummaryConfigSyncService;
import kd.tmc.fpm.business.task.DimMemberImportTask;
import kd.tmc.fpm.business.task.ReportImportDataClickTask;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;
import kd.tmc.fpm.common.bean.TreeDataSelectedPluginParam;
import kd.tmc.fpm.common.enums.DimMemberFromEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.MemberSumEnum;
import kd.tmc.fpm.common.enums.TreeDataSelectedType;
import kd.tmc.fpm.common.enums.WaysEnum;
import kd.tmc.fpm.common.helper.FpmGlobalConfigHelper;
import kd.tmc.fpm.common.property.MemberManagerListProp;
import kd.tmc.fpm.common.result.TreeDataSelectedNode;
import kd.tmc.fpm.common.result.TreeDataSelectedReturnData;
import kd.tmc.fpm.common.utils.GlobalIdUtil;
import kd.tmc.fpm.formplugin.dimmanager.validate.AbstractDimFormOpValidator;
import kd.tmc.fpm.formplugin.dimmanager.validate.DimFormOperateValidateFactory;
import kd.tmc.fpm.formplugin.dimmanager.validate.DimFormOperateValidator;
import kd.tmc.fpm.formplugin.helper.CronGenerateHelper;
import kd.tmc.fpm.formplugin.helper.MemberManagerListHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 成员管理列表插件
 *
 */
public class MemberManagerListPlugin extends AbstractTreeListPlugin {

    /**
     * 自定义维度最大数量
     */
    public static final Integer  MAX_DIMENSION_CUSTOM_SIZE = 3;

    private DimManagerInfo dimInfo = null;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(MemberManagerListProp.ALLBTNKEYS);
        addItemClickListeners(
                new String[]{"btnnew", "btnedit", "btndel", "btn_disable", "btn_enable"});
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
        // Clearing both the field and the cache forces getDimManagerInfo to rebuild from the
        // system id alone after the search.
        dimInfo = null;
        getPageCache().remove("dimInfo");
        //只重构树
        reloadTree(args);
        dimInfo = getDimManagerInfo();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "tblrefresh":
                refreshTree();
                break;
            default: break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        // 获取当前体系维度信息
        dimInfo = getDimManagerInfo();

        if (dimInfo.getModel() == null || dimInfo.getModel().getId() == null) {
            // Every toolbar action below needs a system; without one nothing runs.
            getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DimensionManagerList_0", "tmc-fpm-formplugin", new Object[0]));
            return;
        }

        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_addmember":
                //获取成员上级节点，如果上级是维度，则传0
                setMemberId();
                // 设置维度
                setDimension();
                //新建成员界面展示
                this.addNewMember(itemKey);
                break;
            case "btn_delmember":
                //删除成员
                Object[] deleteItems = this.getSelectedIds(true);
                // getSelectedIds has already shown a tip when nothing is selected and returned
                // null.
                if (deleteItems != null) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("deldimconfirm", this);
                    this.getView().showConfirm(ResManager.loadKDString(
                            "本操作将会删除所选编报组织及其下级所有的组织成员信息，请再次确认是否均删除。",
                            "MemberManagerListPlugin_1",
                            "tmc-fpm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBacks);
                }
                break;
            case "btn_sysimport":
                //系统引入
                this.systemImport();
                break;
            case "btn_batchadd":
                this.batchAddDim();
                break;
            case "btn_disable":
                //禁用成员
                Object[] disItems = this.getSelectedIds(false);
                // Includes every descendant of the selection, so disabling a parent also disables
                // its whole subtree.
                List<Long> disIds = getAllChildNodeID(disItems);

                // 如果是科目或期间维度，提醒下级成员也会被禁用
                if (Arrays.asList("Subjects", "Period").contains(dimInfo.getDimension().getNumber())
                    && disItems != null && disIds.size() > disItems.length) {

                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("disabledimconfirm", this);
                    this.getView().showConfirm(String.format(ResManager.loadKDString(
                            "本操作将会禁用所选%1$s及其下级所有的%2$s成员信息，请再次确认是否均禁止。",
                            "DimensionMemberEdit_11",
                            "tmc-fpm-formplugin", new Object[0]),
                            dimInfo.getDimension().getName(), dimInfo.getDimension().getName()),
                            MessageBoxOptions.OKCancel, confirmCallBacks);
                } else {
                    enableOrDisable("disable");
                }
                break;
            case "btn_enable":
                //启用成员
                enableOrDisable("enable");
                break;
            default:break;
        }
        // 回写数据
        this.cacheDimManagerInfo();
    }

    @Override
    public void treeToolbarClick(EventObject e) {
        super.treeToolbarClick(e);
        // 获取当前体系维度信息
        dimInfo = getDimManagerInfo();

        if (dimInfo.getModel() == null || dimInfo.getModel().getId() == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DimensionManagerList_0", "tmc-fpm-formplugin", new Object[0]));
            return;
        }

        String toolItemKey = ((Control) e.getSource()).getKey();
        switch (toolItemKey) {
            // 新建维度
            case "btnnew":
                this.addNewDim();
                break;
            // 修改维度
            case "btnedit":
                this.editDim();
                break;
            // 删除维度
            case "btndel":
                //当前没有维度数据
                if (dimInfo.getDimension() == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择维度", "DimensionManagerList_30", "tmc-fpm-formplugin", new Object[0]));
                    return;
                }

                //选中的不是维度节点，不能删除维度
                if (checkDim()) {
                    getView().showTipNotification(ResManager.loadKDString(
                            "若需要删除维度成员信息，请通过选择具体的执行数据后，点击【删除】按钮进行操作",
                            "MemberManagerListPlugin_2",
                            "tmc-fpm-formplugin", new Object[0]));
                    return;
                }

                //普通弹窗
                getView().showConfirm(ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？",
                        "MemberManagerListPlugin_3",
                        "tmc-fbp-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("callBackId", this));
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Every branch requires Yes; Cancel or No leaves data untouched.
        if (callBackId.equals("deldimconfirm") && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.deleteMem();
        } else if (callBackId.equals("callBackId") && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.delDim();
        } else if (Objects.equals("syncsumconfig", callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            dimInfo = this.getDimManagerInfo();
            String systemId = dimInfo.getModel().getId();
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("systemId", systemId);
            //设置成员当前ID
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            // An unsaved model has no key, so an empty string is passed instead of null.
            operateOption.setVariableValue("currentId", EmptyUtil.isEmpty(pkValue) ? "" : pkValue.toString());
            SummaryConfigSyncService summaryConfigSyncService = new SummaryConfigSyncService();
            summaryConfigSyncService.setOperationResult(new OperationResult());
            summaryConfigSyncService.setOperationVariable(operateOption.getVariables());
            summaryConfigSyncService.process(null);
            CronGenerateHelper.showMessage(getView(), summaryConfigSyncService.getOperationResult());
        } else if (callBackId.equals("disabledimconfirm") && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            enableOrDisable("disable");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (operateKey.equals("dimmap") && args.getOperationResult().isSuccess()) {
            // 跳转到维度映射关系维护列表
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setFormId("bos_list");
            listShowParameter.setBillFormId("fpm_dimensionmember");
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(listShowParameter);
        } else if (Objects.equals(operateKey, "syncsumconfig")) {
            dimInfo = this.getDimManagerInfo();
            String systemId = dimInfo.getModel().getId();
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("systemId", systemId);
            SummaryConfigSyncService summaryConfigSyncService = new SummaryConfigSyncService();
            summaryConfigSyncService.setOperationResult(new OperationResult());
            summaryConfigSyncService.setOperationVariable(operateOption.getVariables());
            summaryConfigSyncService.process(null);
            CronGenerateHelper.showMessage(getView(), summaryConfigSyncService.getOperationResult());
        }
    }

    /**
     * 删除所选成员及其下级成员
     */
    private void deleteMem() {
        dimInfo = this.getDimManagerInfo();
        List<Long> deleteItems = getAllChildNodeID(getSelectedIds(true));
        //没有id不进行删除操作
        if (deleteItems.size() < 1) {
            return;
        }
        // Members are loaded only to feed the dimension-specific delete validators; any failure
        // aborts the whole delete.
        DynamicObject[] validator = BusinessDataServiceHelper.load(deleteItems.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("fpm_member"));
        List<AbstractDimFormOpValidator> delValidators = DimFormOperateValidateFactory.getDelValidators(dimInfo.getDimension().getNumber(), validator);
        Pair<Boolean, List<String>> validateResult = new DimFormOperateValidator(delValidators).excute();
        if (!validateResult.getLeft()) {
            List<String> errorInfos = validateResult.getRight();
            String errorInfo = String.join("\n", errorInfos.toArray(new String[0]));
            this.getView().showErrorNotification(errorInfo);
            return;
        }

        OperationResult execOperate = TmcOperateServiceHelper.execOperate("delete", this.getSelectDimName(), deleteItems.toArray(new Long[0]), OperateOption.create());
        if (execOperate.isSuccess()) {
            getView().showSuccessNotification(ResManager.loadKDString("删除成功",
                    "DimensionManagerList_35",
                    "tmc-fpm-formplugin", new Object[0]));
            // Dimension sync runs only when the global switch is on and only after a successful
            // delete.
            if (FpmGlobalConfigHelper.getBooleanConfigByKey("startmutilsync")) {
                OperationServiceHelper.executeOperate("syncdim_mdd", "fpm_dimension", new Object[]{Long.valueOf(dimInfo.getDimension().getId())}, OperateOption.create());
            }
            this.refreshMember();
        } else {
            // Only the first error is shown; later ones are dropped.
            this.getView().showErrorNotification(execOperate.getAllErrorInfo().get(0).getMessage());
        }
    }

    /**
     * 获取所有选中数据的id以及children的id
     * @param parentIDs 选中数据的id
     * @return 主键
     */
    private List<Long> getAllChildNodeID(Object[] parentIDs) {
        List<Long> childItems = new ArrayList<>();
        if (parentIDs != null) {
            dimInfo = getDimManagerInfo();
            // Loads every other member of this system and dimension once, so the recursive walk
            // below runs in memory instead of querying per level.
            DynamicObjectCollection col = QueryServiceHelper.query("fpm_member", String.join(",", "id", "parent"), new QFilter("bodysystem", "=", Long.valueOf(dimInfo.getModel().getId())).and("dimtype", "=", dimInfo.getDimension().getNumber()).and("id", "not in", parentIDs).toArray());
            for (Object parentID : parentIDs) {
                childItems.add(Long.valueOf(parentID.toString()));
                childItems.addAll(getChildNodeID(col, Long.valueOf(parentID.toString())));
            }
            //去重复
            childItems = childItems.stream().distinct().collect(Collectors.toList());
        }
        return childItems;
    }

    /**
     * 递归查询所选成员子节点主键
     * @param col   所有成员数据对象集合
     * @param parentID  上级成员主键
     * @return  主键
     */
    private List<Long> getChildNodeID(DynamicObjectCollection col, Long parentID) {
        List<Long> childItems = new ArrayList<>();
        for (DynamicObject dynamicObject : col) {
            // Skips a row whose parent is itself, which would otherwise recurse without end.
            if (parentID.compareTo(dynamicObject.getLong("parent")) == 0 && parentID.compareTo(dynamicObject.getLong("id")) != 0) {
                Long childId = dynamicObject.getLong("id");
                childItems.add(childId);
                childItems.addAll(getChildNodeID(col, childId));
            }
        }
        return childItems;
    }

    /**
     * 当前焦点节点是否不是维度节点（根节点的直接子节点），true 表示不是
     * @return boolean
     */
    private boolean checkDim() {
        TreeNode tRefreshTreeNode = getTreeModel().getRoot();
        TreeView treeview = (TreeView)this.getControl("treeview");
        if (treeview.getTreeState().getFocusNodeId() != null) {
            // The focused node is searched up to 99 levels deep; a dimension node's parent id
            // equals the root id.
            TreeNode tFocusDimNode = tRefreshTreeNode.getTreeNode(treeview.getTreeState().getFocusNodeId(),99);
            // Only a direct child of the root counts as a dimension node; deeper nodes are
            // members.
            if (tRefreshTreeNode.getId().equals(tFocusDimNode.getParentid())) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * 删除维度
     */
    private void delDim() {
        dimInfo = this.getDimManagerInfo();

        String dimensionNumber = dimInfo.getDimension().getNumber();
        DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(dimensionNumber);
        //不能删除默认维度
        if (dimEnums == DimsionEnums.ORG || dimEnums == DimsionEnums.PERIOD || dimEnums == DimsionEnums.CURRENCY) {
            getView().showErrorNotification(
                    String.format(ResManager.loadKDString("%s为固定维度，不可删除",
                            "DimensionManagerList_7",
                            "tmc-fpm-formplugin", new Object[0]), dimEnums.getName()));
            return;
        }
        //删除成员对应的值
        DynamicObject[] tMembers =  BusinessDataServiceHelper.load(dimEnums.getMetadata(),
                "id,bodysystem,enable,parent,isleaf", new QFilter[] {
                        new QFilter("bodysystem", "=", Long.valueOf(dimInfo.getModel().getId())),
                        new QFilter("dimension", "=", Long.valueOf(dimInfo.getDimension().getId())),
                        new QFilter("dimtype", "=", dimEnums.getNumber())});

        OperationResult result = null;

        // Member deletion and dimension deletion share one new transaction; rollback is cleared
        // only after both succeed.
        try (TXHandle h = TX.requiresNew("delete")) {
            try {
                result = TmcOperateServiceHelper.execOperate("delete", getSelectDimName(), tMembers,
                        OperateOption.create());
            } catch (Exception e) {
                // A failed member delete leaves result null, so the dimension delete below is
                // skipped.
                h.markRollback();
                getView().showErrorNotification(e.getMessage());
            }
            if (result != null && result.isSuccess()) {
                //删除维度
                try {
                    // Cleared first so a throw from the dimension delete leaves a null result and
                    // the tree is not refreshed below.
                    result = null;
                    long dimId = Long.parseLong(dimInfo.getDimension().getId());
                    result = TmcOperateServiceHelper.execOperate("delete",
                            "fpm_dimension", new Object[]{dimId}, OperateOption.create());
                    if (result != null && result.isSuccess()) {
                        // Clears the rollback mark only when both deletes succeeded.
                        h.setRollback(false);
                    }
                } catch (Exception e) {
                    h.markRollback();
                    getView().showErrorNotification(e.getMessage());
                }
            }
        }

        //树重构
        if (result != null && result.isSuccess()) {
            this.refreshTree();
        }
    }

    /**
     * 修改维度
     */
    private void editDim() {
        //当前没有维度数据
        if (dimInfo.getDimension() == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择维度", "DimensionManagerList_30", "tmc-fpm-formplugin", new Object[0]));
            return;
        }

        //选中的不是维度节点，不能修改维度
        if (checkDim()) {
            getView().showTipNotification(ResManager.loadKDString(
                    "若需要修改维度成员信息，请在右侧列表中点击相应的维度成员编码链接进行修改",
                    "MemberManagerListPlugin_4",
                    "tmc-fpm-formplugin", new Object[0]));
            return;
        }

        String id = dimInfo.getDimension().getId();
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("fpm_dimension");
        baseShowParameter.setPkId(id);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setCaption(ResManager.loadKDString("维度-修改", "DimensionManagerList_27", "tmc-fpm-formplugin", new Object[0]));
        baseShowParameter.setStatus(OperationStatus.EDIT);
        baseShowParameter.setBillStatus(BillOperationStatus.EDIT);
        baseShowParameter.setCustomParam("bodysystem", dimInfo.getModel().getId());
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "editdimclose"));
        this.getView().showForm(baseShowParameter);
    }
    /**
     * 禁启用
     */
    private void enableOrDisable(String operateKey) {
        dimInfo = this.getDimManagerInfo();
        List<Long> ableItems = getAllChildNodeID(getSelectedIds(false));
        //没有id不进行操作
        if (ableItems.size() < 1) {
            return;
        }
        DynamicObject[] validator = BusinessDataServiceHelper.load(ableItems.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("fpm_member"));
        boolean isEnable = "enable".equals(operateKey);
        List<AbstractDimFormOpValidator> enableValidators;
        if (isEnable) {
            enableValidators = DimFormOperateValidateFactory.getEnableValidators(dimInfo.getDimension().getNumber(), validator);
        } else {
            enableValidators = DimFormOperateValidateFactory.getDisableValidators(dimInfo.getDimension().getNumber(), validator);
        }

        DimFormOperateValidator tDimFormOperateValidator = new DimFormOperateValidator(enableValidators);
        Pair<Boolean, List<String>> validateResult = tDimFormOperateValidator.excute();
        // The failed ids are removed only when at least one item would remain; when every item
        // failed, the list is left whole and the check below reports the errors.
        if(ableItems.size()>tDimFormOperateValidator.getErrorIds().size()){
            ableItems = ListUtils.subtract(ableItems,tDimFormOperateValidator.getErrorIds());//去除校验未通过的成员
        }
        // Operation is aborted only when validation failed and no per-item failures were recorded,
        // when all remaining items failed, or when nothing is left; otherwise valid items proceed
        // and the failed ones are silently skipped.
        if (!validateResult.getLeft()&&(tDimFormOperateValidator.getErrorIds().size() < 1||ableItems.size()==tDimFormOperateValidator.getErrorIds().size()||ableItems.size()<1)) {
            List<String> errorInfos = validateResult.getRight();
            String errorInfo = String.join("\n", errorInfos.toArray(new String[0]));
            this.getView().showErrorNotification(errorInfo);
            return;
        }


        OperationResult execOperate = TmcOperateServiceHelper.execOperate(operateKey, getSelectDimName(), ableItems.toArray(new Long[0]), OperateOption.create());
        if (execOperate.isSuccess()) {
            String operateSuccessMsg;
            if (isEnable) {
                operateSuccessMsg = ResManager.loadKDString(
                        "启用成功",
                        "DimensionManagerList_36",
                        "tmc-fpm-formplugin", new Object[0]);
            } else {
                operateSuccessMsg = ResManager.loadKDString(
                        "禁用成功",
                        "DimensionManagerList_37",
                        "tmc-fpm-formplugin", new Object[0]);
            }
            getView().showSuccessNotification(String.format(operateSuccessMsg));
            this.refreshMember();
        } else {
            this.getView().showErrorNotification(execOperate.getAllErrorInfo().get(0).getMessage());
        }
    }


    /**
     * 新增维度
     */
    private void addNewDim() {
        // 过滤条件 新增的自定义维度
        QFilter qFilters = new QFilter("bodysystem", "=", Long.valueOf(dimInfo.getModel().getId()));
        // Excludes empty, blank and null links so only added custom dimensions are counted, not
        // the preset ones.
        qFilters.and(new QFilter("dimensionrel", "!=", ""));
        qFilters.and(new QFilter("dimensionrel", "!=", " "));
        qFilters.and(new QFilter("dimensionrel", "is not null", null));

        // 查询所有的新增的自定义维度
        boolean exists = TmcDataServiceHelper.load("fpm_dimension","basedata",new QFilter[]{qFilters}).length >= MAX_DIMENSION_CUSTOM_SIZE;
        if (!exists) {
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("fpm_dimension");
            showParameter.setCaption(ResManager.loadKDString("维度-新增", "DimensionManagerList_1", "tmc-fpm-formplugin", new Object[0]));
            showParameter.setCustomParam("bodysystem", dimInfo.getModel().getId());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.ADDNEW);
            CloseCallBack closeCallBack = new CloseCallBack(this, "addDimCloseBack");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("除了预置的编报主体、期间、币别维度之外，体系内最多可新增3个可选维度，故当前体系不允许再新增维度，请确认。", "DimensionManagerList_2", "tmc-fpm-formplugin", new Object[0]));
        }
    }

    /**
     * 系统引入
     */
    private void systemImport() {
        dimInfo = this.getDimManagerInfo();
        //没有选择维度，那么默认没选就是第一个（除了根节点）
        if (Objects.isNull(dimInfo.getDimension())) {
            TreeNode root = this.getTreeModel().getRoot();

            if (root == null) {
                return;
            }
            // With no dimension chosen, the first child of the root is used; a node id looks like
            // "prefix/number#suffix" and the part between "/" and "#" is the dimension number.
            String rootId = root.getChildren().get(0).getId();
            String dimensionId = getDimensionId(rootId.substring(rootId.indexOf("/") + 1, rootId.indexOf("#")));
            dimInfo.setDimension(dimensionId);
            this.cacheDimManagerInfo();
        }
        // 拼装 form showParam
        DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(dimInfo.getDimension().getNumber());

        // 弹出form参数
        TreeDataSelectedPluginParam pluginData = getTreeDataParam(dimEnums);

        // 判断系统引入方式
        FormShowParameter showParameter = new FormShowParameter();
        String memberFrom = dimInfo.getDimension().getMemberFrom();
        // With no member source set, the dimension's own import form is used; a custom dimension
        // sourced from base info uses the shared base-info import form instead.
        if (StringUtils.isEmpty(memberFrom)) {
            showParameter.setFormId(dimEnums.getImportMatedata());
        } else {
            // valueOf throws when the stored source is not a constant of the enum.
            if (DimMemberFromEnum.BASE_INFO == DimMemberFromEnum.valueOf(memberFrom)
                    && DimsionEnums.CUSTOM == dimEnums) {
                showParameter.setFormId("fpm_baseinfoimport");
                pluginData.setTitle(String.format(
                        ResManager.loadKDString("%s维度系统引入",
                                "DimensionManagerList_34",
                                "tmc-fpm-formplugin", new Object[0]), dimInfo.getDimension().getName()));
            } else {
                showParameter.setFormId(dimEnums.getImportMatedata());
            }
        }
        showParameter.setAppId("fpm");
        showParameter.setCustomParam(TreeDataSelectedPluginParam.class.getName(), JSON.toJSONString(pluginData));
        showParameter.setCustomParam("dimensionId", dimInfo.getDimension().getId());
        showParameter.setCustomParam("number", dimInfo.getDimension().getNumber());
        showParameter.setCustomParam("bodysystem", dimInfo.getModel().getId());
        showParameter.setCloseCallBack(new CloseCallBack(this, "refreshMemberCloseBack"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    private TreeDataSelectedPluginParam getTreeDataParam(DimsionEnums dimEnums) {
        // 弹出form参数
        TreeDataSelectedPluginParam pluginData = new TreeDataSelectedPluginParam();

        QFilter tQFilter = new QFilter("bodysystem", "=", Long.valueOf(dimInfo.getModel().getId()))
                .and(new QFilter("dimtype", "=", dimInfo.getDimension().getNumber()));
        //成员的源ID、启用状态属性
        DynamicObjectCollection tMembers = QueryServiceHelper.query("fpm_member","id,sourceid,enable", new QFilter[] {tQFilter});
        // Every source id is collected so already imported items can be marked, but only enabled
        // members appear as selected on the right tree.
        List<Object> sourceIds = new ArrayList<>(tMembers.size());
        List<Object> memIds = new ArrayList<>(tMembers.size());
        for(DynamicObject tMember : tMembers) {
            sourceIds.add(tMember.getLong("sourceid"));
            if(tMember.getBoolean("enable")) {
                memIds.add(tMember.getLong("id"));
            }
        }
        if(DimsionEnums.ORG.getNumber().equals(dimEnums.getNumber())) {
            //组织系统引入
            this.updateTreeDataParamByOrg(pluginData);
        } else if(DimsionEnums.COMPANY.getNumber().equals(dimEnums.getNumber())) {
            //公司系统引入
            this.updateTreeDataParamByCompany(pluginData);
        }  else if(DimsionEnums.CURRENCY.getNumber().equals(dimEnums.getNumber())) {
            //币别系统引入
            this.updateTreeDataParamByCurrency(pluginData);
        }  else if(DimsionEnums.SETLTMENT.getNumber().equals(dimEnums.getNumber())) {
            //结算方式系统引入
            this.updateTreeDataParamBySettlement(pluginData);
        } else if(DimsionEnums.SUBJECT.getNumber().equals(dimEnums.getNumber())) {
            //科目系统引入
            this.updateTreeDataParamBySubject(pluginData);
        }
        else if(DimsionEnums.CUSTOM.getNumber().equals(dimEnums.getNumber())){
            // 自定义字段
            this.updateTreeDataParamByCustom(pluginData);
        }

        pluginData.setRightTreeEntityName("fpm_member");
        pluginData.getRightTreeProp().setParentIdPropName("parent.id");
        pluginData.setRightPkList(memIds);
        pluginData.setRightSourcePkList(sourceIds);
        pluginData.setTitle(String.format(
                ResManager.loadKDString("%s成员",
                        "DimensionManagerList_3",
                        "tmc-fpm-formplugin", new Object[0]), dimEnums.getName()));

        return pluginData;
    }

    private void updateTreeDataParamBySubject(TreeDataSelectedPluginParam pluginData) {
        QFilter leftQFilter = new QFilter("enable", "=", "1")
                .and("status", "=", "C")
                .and("ctrlstrategy", "!=", "7");
        DynamicObject bodySysManager = QueryServiceHelper.queryOne("fpm_bodysysmanage",
                "id,number,org", new QFilter[]{new QFilter("id", "=", Long.valueOf(dimInfo.getModel().getId()))});
        if (Objects.nonNull(bodySysManager)) {
            Object org = bodySysManager.get("org");
            // A system without an organization filters with org id 0.
            Long orgId = org == null ? 0L : Long.parseLong(org.toString());
            leftQFilter.and(BaseDataServiceHelper.getBaseDataFilter("cas_fundflowitem", orgId));
        }
        pluginData.setLeftTreeEntityName("cas_fundflowitem");
        pluginData.getLeftTreeProp().setParentIdPropName("parent.id");
        pluginData.getLeftTreeProp().setIdPropName("id");
        pluginData.getLeftTreeProp().setNumberPropName("number");
        pluginData.getLeftTreeProp().setNamePropName("name");
        pluginData.setLeftTreeQFilterStr(leftQFilter.toSerializedString());
        pluginData.setTreeDataSelectedType(TreeDataSelectedType.SETPARENT);
        pluginData.setOriginalDataRemoveFlag(false);
    }

    private void updateTreeDataParamByCustom(TreeDataSelectedPluginParam pluginData) {
        QFilter leftQFilter = new QFilter("enable", "=", "1")
                .and("status", "=", "C");
        pluginData.setLeftTreeEntityName(dimInfo.getDimension().getRelBaseData());
        pluginData.getLeftTreeProp().setParentIdPropName("parent.id");
        pluginData.getLeftTreeProp().setIdPropName("id");
        pluginData.getLeftTreeProp().setNumberPropName("number");
        pluginData.getLeftTreeProp().setNamePropName("name");
        pluginData.setLeftTreeQFilterStr(leftQFilter.toSerializedString());
        pluginData.setTreeDataSelectedType(TreeDataSelectedType.SETPARENT);
        pluginData.setOriginalDataRemoveFlag(false);
    }

    private void updateTreeDataParamBySettlement(TreeDataSelectedPluginParam pluginData) {
        QFilter leftQFilter = new QFilter("enable", "=", "1");
        pluginData.setLeftTreeEntityName("bd_settlementtype");
        // Settlement types have no hierarchy, so the tree parent, long number, leaf and level
        // properties are cleared and the data is shown flat.
        pluginData.getLeftTreeProp().setParentIdPropName("");
        pluginData.getLeftTreeProp().setLongNumberPropName("");
        pluginData.getLeftTreeProp().setIsLeafPropName("");
        pluginData.getLeftTreeProp().setLevelPropName("");
        pluginData.getLeftTreeProp().setIdPropName("id");
        pluginData.getLeftTreeProp().setNumberPropName("number");
        pluginData.getLeftTreeProp().setNamePropName("name");
        pluginData.setLeftTreeQFilterStr(leftQFilter.toSerializedString());
        pluginData.setTreeDataSelectedType(TreeDataSelectedType.NOTREESTRU);
        pluginData.setOriginalDataRemoveFlag(false);
    }

    private void updateTreeDataParamByCurrency(TreeDataSelectedPluginParam pluginData) {
        QFilter leftQFilter = new QFilter("enable", "=", "1");
        pluginData.setLeftTreeEntityName("bd_currency");
        pluginData.getLeftTreeProp().setParentIdPropName("");
        pluginData.getLeftTreeProp().setLongNumberPropName("");
        pluginData.getLeftTreeProp().setIsLeafPropName("");
        pluginData.getLeftTreeProp().setLevelPropName("");
        pluginData.getLeftTreeProp().setIdPropName("id");
        pluginData.getLeftTreeProp().setNumberPropName("number");
        pluginData.getLeftTreeProp().setNamePropName("name");
        pluginData.setLeftTreeQFilterStr(leftQFilter.toSerializedString());
        pluginData.setTreeDataSelectedType(TreeDataSelectedType.NOTREESTRU);
        pluginData.setOriginalDataRemoveFlag(false);
    }

    private void updateTreeDataParamByCompany(TreeDataSelectedPluginParam pluginData) {
        // Companies are always taken from the organization structure whose view tree type and
        // number are both "08".
        String viewTreetype = "08";
        String viewNumber = "08";

        QFilter qFilter = new QFilter("org.enable", "=", "1");
        qFilter.and("view.treetype", "=", viewTreetype);
        qFilter.and("view.number", "=", viewNumber);
        QFilter leftQFilter = qFilter.and("isfreeze", "!=", "1");
        pluginData.setLeftTreeEntityName("bos_org_structure");
        pluginData.getLeftTreeProp().setParentIdPropName("parent.id");
        pluginData.getLeftTreeProp().setIdPropName("org.id");
        pluginData.getLeftTreeProp().setNumberPropName("org.number");
        pluginData.getLeftTreeProp().setNamePropName("org.name");
        pluginData.setLeftTreeQFilterStr(leftQFilter.toSerializedString());
        pluginData.setTreeDataSelectedType(TreeDataSelectedType.NOTREESTRU);
        pluginData.setOriginalDataRemoveFlag(false);
    }

    private void updateTreeDataParamByOrg(TreeDataSelectedPluginParam pluginData) {
        // Defaults to tree type "08" when the dimension has no linked business type number.
        String caporgtreetype = "08";
        // 获取所属树类型
        DynamicObject tBasedataBiz = BusinessDataServiceHelper.loadSingle("fpm_dimension",
                "basedatabiz", new QFilter[]{new QFilter("bodysystem", "=", Long.valueOf(dimInfo.getModel().getId()))
                .and(new QFilter("basedata", "=", dimInfo.getDimension().getNumber()))});
        if (tBasedataBiz != null && tBasedataBiz.getDynamicObject("basedatabiz") != null && tBasedataBiz.getDynamicObject("basedatabiz").getString("fnumber") != null) {
            caporgtreetype = tBasedataBiz.getDynamicObject("basedatabiz").getString("fnumber");
        }
        QFilter qFilter = new QFilter("org.enable", "=", "1");
        qFilter.and("view.treetype", "=", caporgtreetype);
        QFilter leftQFilter = qFilter.and("isfreeze", "!=", "1");
        pluginData.setLeftTreeEntityName("bos_org_structure");
        pluginData.getLeftTreeProp().setParentIdPropName("parent.id");
        pluginData.getLeftTreeProp().setIdPropName("org.id");
        pluginData.getLeftTreeProp().setNumberPropName("org.number");
        pluginData.getLeftTreeProp().setNamePropName("org.name");
        pluginData.setLeftTreeQFilterStr(leftQFilter.toSerializedString());
        pluginData.setTreeDataSelectedType(TreeDataSelectedType.SETPARENT);
        pluginData.setOriginalDataRemoveFlag(false);
    }

    /**
     * 获取 billlist 中选中的 主键 id
     * @param showMsg 是否显示msg
     * @return Object[] 所有选中id
     */
    private Object[] getSelectedIds(boolean showMsg) {
        BillList billList = (BillList) getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Returns null, not an empty array, when nothing is selected; callers check for null.
        if (selectedRows.size() <= 0) {
            if (showMsg)
                getView().showTipNotification(
                        ResManager.loadKDString(
                                "请选择要执行的数据。",
                                "MemberManagerListPlugin_5",
                                "tmc-fpm-formplugin", new Object[0]));
            return null;
        }
        return selectedRows.getPrimaryKeyValues();
    }

    /**
     * 批量新增期间，仅只符合期间维度
     */
    private void batchAddDim() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_period_batchadd");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("bodysystem", dimInfo.getModel().getId());
        showParameter.setCustomParam("dimensionId", dimInfo.getDimension().getId());
        showParameter.setStatus(OperationStatus.ADDNEW);
        CloseCallBack closeCallBack = new CloseCallBack(this, "batchaddperiod");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 新建成员
     */
    private void addNewMember(String key) {
        // 查看成员界面提供 form 参数
        BaseShowParameter showParameter = new BaseShowParameter();
        // With a member selected the new member is created under it, one level deeper; with none
        // it goes directly under the dimension.
        if (this.dimInfo.getMember() != null) {
            showParameter.setCustomParam("id", this.dimInfo.getMember().getId());
            showParameter.setCustomParam("level", String.valueOf(dimInfo.getMember().getLevel() + 1));
        }
        showParameter.setCustomParam("dimensionName", this.dimInfo.getDimension().getName());
        showParameter.setCustomParam("memberKey", this.dimInfo.getDimension().getMembermodel());
        showParameter.setCustomParam("bodysystem", this.dimInfo.getModel().getId());
        DimsionEnums dimsionByNumber = DimsionEnums.getDimsionByNumber(dimInfo.getDimension().getNumber());
        showParameter.setCustomParam("dimensionNumber", dimsionByNumber.getNumber());
        showParameter.setCustomParam("isSysDim", dimInfo.getDimension().isSysDimension() ? "1" : "0");
        showParameter.setCustomParam("dimensionId", dimInfo.getDimension().getId());
        showParameter.setCustomParam("addcontinue", "0");
        showParameter.setCaption(String.format(ResManager.loadKDString("%s成员",
                "DimensionManagerList_3",
                "tmc-fpm-formplugin", new Object[0]), dimInfo.getDimension().getName()));

        // 科目的特殊处理
        if (DimsionEnums.SUBJECT.getNumber().equals(dimInfo.getDimension().getNumber())) {
            showParameter.setFormId(DimsionEnums.SUBJECT.getMetadata());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.getOpenStyle().setTargetKey("_submaintab_");
            ITreeModel tm = getTreeModel();
            Object node = tm.getCurrentNodeId();
            DynamicObject treeNode = null;
            // The member id is the part after the last "#" in the tree node id.
            String nodeid = node.toString().substring(node.toString().lastIndexOf("#") + 1);
            // With the root focused no lookup is done and the cached subject id is not updated.
            if (!tm.getRoot().getId().equals(node)) {
                //查询选中节点信息
                QFilter tQFilter = new QFilter("bodysystem", "=", Long.valueOf(dimInfo.getModel().getId()))
                        .and(new QFilter("dimtype", "=", dimInfo.getDimension().getNumber()))
                        .and("id","=",Long.valueOf(nodeid));
                treeNode = QueryServiceHelper.queryOne("fpm_member","id,number,ways,name,enable",new QFilter[] {tQFilter});
                //选中明细填报或禁用的科目时不允许新增下级科目
                if(treeNode!=null){
                    String ways=treeNode.getString("ways");
                    // A subject with the detailed report method is treated as a leaf and cannot
                    // get children.
                    if(WaysEnum.DETAILED_REPORT.getValue().equals(ways)) {
                        // 显示错误提示
                        this.getView().showErrorNotification(String.format(
                                ResManager.loadKDString("%s科目填报方式为“明细填报”，故默认已是叶子节点科目，不可新增下级科目。",
                                        "SubjectMemberTreePlugin_02",
                                        "tmc-fpm-formplugin", new Object[0]), treeNode.getString("name")));
                        return;
                    }else if("0".equals(treeNode.getString("enable"))){
                        // 显示错误提示
                        this.getView().showErrorNotification(String.format(
                                ResManager.loadKDString("%s科目当前为禁用状态，暂不可新增下级科目。",
                                        "SubjectMemberTreePlugin_03",
                                        "tmc-fpm-formplugin", new Object[0]), treeNode.getString("name")));
                        return;
                    }
                }

                this.getView().getPageCache().put("cache_subjectmember_id", treeNode == null ? null : treeNode.getString("id"));

            }
        } else {
            showParameter.setFormId("fpm_member_default");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
        }
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCloseCallBack(new CloseCallBack(this, "refreshMemberCloseBack"));
        this.getView().showForm(showParameter);
    }

    /**
     * 保存 新增的 成员
     */
    private void refreshMemberNew(ClosedCallBackEvent evt) {
        Object tReturnData = evt.getReturnData();
        // 无返回数据结束
        if (Objects.isNull(tReturnData)) {
            return;
        }
        // 非系统引入的返回数据，直接刷新
        if (!(tReturnData instanceof TreeDataSelectedReturnData)) {
            this.refreshMember();
            this.syncSummaryConfigIfNeed();
            return;
        }
        TreeDataSelectedReturnData returnData = (TreeDataSelectedReturnData) tReturnData;
        // 当前所选体系信息
        dimInfo = this.getDimManagerInfo();
        String memberkey = this.dimInfo.getDimension().getNumber();
        DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(memberkey);
        String metadata = dimEnums.getMetadata();

        OperationResult execOperate = null;
        //如果是组织，做异步调度
        if(DimsionEnums.ORG == dimEnums) {
            memberAsyncImport(returnData);
            return;
        } else {
            List<DynamicObject> needSaveDynamicObjectLists = nodeToDynamicObjectList(returnData);
            // No new nodes means nothing to save and no summary sync prompt.
            if (CollectionUtils.isEmpty(needSaveDynamicObjectLists)) {
                return;
            }
            // 保存操作
            if (DimsionEnums.COMPANY.getNumber().equals(memberkey)) {
                // 公司的保存处理
                execOperate = OperationServiceHelper.executeOperate("savecompany", metadata, needSaveDynamicObjectLists.toArray(new DynamicObject[0]), OperateOption.create());
            } else if (DimsionEnums.SUBJECT.getNumber().equals(memberkey)) {
                // 科目的保存处理
                execOperate = OperationServiceHelper.executeOperate("savesubject", metadata, needSaveDynamicObjectLists.toArray(new DynamicObject[0]), OperateOption.create());
            }
            // A null result means neither the company nor the subject pre-save ran; the plain save
            // then runs for every dimension, and after a successful pre-save as well.
            if (execOperate == null || execOperate.isSuccess()) {
                execOperate = OperationServiceHelper.executeOperate("save", metadata, needSaveDynamicObjectLists.toArray(new DynamicObject[0]), OperateOption.create());
            }
            if (!execOperate.isSuccess()) {
                // 保存失败
                ValidateResultCollection tValidateResult = execOperate.getValidateResult();
                List<String> errorMsgs = new ArrayList<>();
                tValidateResult.getValidateErrors().forEach(validateError -> {
                    validateError.getAllErrorInfo().forEach(operateErrorInfo -> {
                        // A message of the form "field: text" is shown as "【field】text"; a message
                        // without a colon is shown unchanged.
                        String[] errMsg = operateErrorInfo.getMessage().split(":");
                        if (errMsg.length > 1) {
                            errorMsgs.add(String.format(ResManager.loadKDString("【%1$s】%2$s",
                                    "DimensionManagerList_28",
                                    "tmc-fpm-formplugin", new Object[0]), errMsg[0], errMsg[1].trim()));
                        } else {
                            errorMsgs.add(operateErrorInfo.getMessage());
                        }
                    });
                });
                if (errorMsgs.size() > 0) {
                   getView().showMessage(errorMsgs.stream().reduce((a, b) -> {
                        return a + "\n" + b;
                    }).orElse(""));
                }
            } else {
                // 提交操作
                for(Object pkId :execOperate.getSuccessPkIds()) {
                    OperationServiceHelper.executeOperate("submitop", metadata, new Object[]{pkId}, OperateOption.create());
                }

                if (FpmGlobalConfigHelper.getBooleanConfigByKey("startmutilsync")) {
                    OperationServiceHelper.executeOperate("syncdim_mdd", "fpm_dimension", new Object[]{Long.valueOf(dimInfo.getDimension().getId())}, OperateOption.create());
                }

                this.refreshMember();
            }
        }
        this.syncSummaryConfigIfNeed();
    }

    private List<DynamicObject> nodeToDynamicObjectList(TreeDataSelectedReturnData returnData) {
        // 需要保存的成员集合
        List<DynamicObject> newMemberList = new ArrayList<>(0);

        // 右树中新增的节点
        List<TreeDataSelectedNode> tRightNodeList = returnData.getRightNodeList().stream()
                .filter(TreeDataSelectedNode::isNew).collect(Collectors.toList());
        if (tRightNodeList.size() < 1) {
            return newMemberList;
        }

        // 当前维度
        dimInfo = this.getDimManagerInfo();
        String modelId = dimInfo.getModel().getId();
        // 维度类型
        String memberkey = dimInfo.getDimension().getNumber();
        DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(memberkey);
        String metadata = dimEnums.getMetadata();

        DynamicObject bodysystem = BusinessDataServiceHelper.loadSingle(Long.valueOf(modelId), "fpm_bodysysmanage");
        Map<String, DynamicObject> bosOrgMap = Collections.emptyMap();
        Map<String, DynamicObject> tFundFlowMap = Collections.emptyMap();
        DynamicObject bodySysManager = null;

        if (DimsionEnums.ORG.getNumber().equals(memberkey) || DimsionEnums.COMPANY.getNumber().equals(memberkey)) {
            DynamicObject[] bosOrgs = BusinessDataServiceHelper.load(tRightNodeList.stream().map(item ->
                    Long.valueOf(item.getId())).toArray(), EntityMetadataCache.getDataEntityType("bos_org"));

            bosOrgMap = Arrays.stream(bosOrgs).collect(Collectors.toMap(item -> item.getPkValue().toString(), Function.identity(), (key1, key2) -> key2));
        } else if (DimsionEnums.SUBJECT.getNumber().equals(memberkey)) {
            bodySysManager = QueryServiceHelper.queryOne("fpm_bodysysmanage",
                    "id,number,org", new QFilter[]{new QFilter("id", "=", Long.valueOf(modelId))});
            DynamicObjectCollection queryResult = QueryServiceHelper.query("cas_fundflowitem", "id,direction", new QFilter[]{
                    new QFilter("id", "in",
                            tRightNodeList.stream().map(item -> Long.valueOf(item.getId())).collect(Collectors.toList()))});
            tFundFlowMap = queryResult.stream()
                    .collect(Collectors.toMap(item -> item.getString("id"), Function.identity(), (key1, key2) -> key2));
        }

        String userId = RequestContext.get().getUserId();

        Date curTime = new Date();
        // One new id is generated per selected node, so the queue below holds exactly as many ids
        // as the loop polls; three new nodes give three ids, polled in order.
        long[] newIDArr = DB.genLongIds(EntityMetadataCache.getDataEntityType(metadata).getAlias(), tRightNodeList.size());
        Deque<Long> newIdQueue = Arrays.stream(newIDArr).boxed().collect(Collectors.toCollection(LinkedList::new));
        Map<Long, Long> realIdMap = new HashMap<>(newIdQueue.size());
        for (TreeDataSelectedNode tRightNode : tRightNodeList) {
            DynamicObject treeMem = BusinessDataServiceHelper.newDynamicObject(metadata);
            // 赋值默认属性
            Long realId = newIdQueue.poll();
            treeMem.set("id", realId);
            // Maps the source node id to its new member id so the second pass can relink parents
            // within the batch.
            realIdMap.put(Long.valueOf(tRightNode.getId()), realId);
            treeMem.set("number", tRightNode.getNumber());
            treeMem.set("name", tRightNode.getName());
            treeMem.set("fullname", tRightNode.getName());
            treeMem.set("status", BillStatusEnum.AUDIT.getValue());
            treeMem.set("creator", userId);
            treeMem.set("enable", "1");
            treeMem.set("modifier", userId);
            treeMem.set("masterid", Long.valueOf(tRightNode.getId()));
            treeMem.set("createtime", curTime);
            treeMem.set("modifytime", curTime);
            treeMem.set("bodysystem", bodysystem);
            treeMem.set("dimtype", memberkey);
            // Serial is taken from the nanosecond clock, so members created in one loop get
            // increasing values.
            treeMem.set("serial", System.nanoTime());

            // Only organization and subject keep the source hierarchy; other dimensions import as
            // flat, additive leaf members at level 1.
            if (DimsionEnums.ORG.getNumber().equals(memberkey) || DimsionEnums.SUBJECT.getNumber().equals(memberkey)) {
                // 组织 和 科目 的逻辑
                treeMem.set("level", tRightNode.getLevel());
                treeMem.set("isleaf", tRightNode.isLeaf());

                // At this point parent is the source parent id; the second pass replaces it when
                // that parent was created in the same batch.
                if (tRightNode.getParentId() != null && tRightNode.getParentId().length() > 0) {
                    DynamicObject parent = BusinessDataServiceHelper.newDynamicObject(metadata);
                    parent.set("id", Long.valueOf(tRightNode.getParentId()));
                    treeMem.set("parent", parent);
                    treeMem.set("sourceparentid", Long.valueOf(tRightNode.getParentId()));
                }

                if (DimsionEnums.ORG.getNumber().equals(memberkey)) {
                    // 所属组织
                    treeMem.set("caporg", bosOrgMap.get(tRightNode.getId()));
                }

            } else {
                treeMem.set("level", 1);
                treeMem.set("isleaf", Boolean.TRUE);
                // 汇总方式
                treeMem.set("sumtype", MemberSumEnum.PLUS.getCode());
            }

            // 通用逻辑
            // 源ID
            treeMem.set("sourceid", Long.valueOf(tRightNode.getId()));

            // 维度
            treeMem.set("dimension", Long.valueOf(dimInfo.getDimension().getId()));

            if (DimsionEnums.COMPANY.getNumber().equals(memberkey)) {
                // 关联组织
                treeMem.set("relcaporg",bosOrgMap.get(tRightNode.getId()));

            } else if (DimsionEnums.SUBJECT.getNumber().equals(memberkey)) {
                // 体系
                treeMem.set("bodysysmanage", bodysystem);

                if (Objects.nonNull(bodySysManager)) {
                    treeMem.set("org", bodySysManager.get("org"));
                }

                // 科目流向
                DynamicObject fundflowitem = tFundFlowMap.get(tRightNode.getId());
                if (fundflowitem != null) {
                    treeMem.set("flow", fundflowitem.getString("direction"));
                }

                // 科目填报方式
                if (tRightNode.isLeaf()) {
                    treeMem.set("ways", WaysEnum.MANUAL_INPUT.getValue());
                } else {
                    treeMem.set("ways", WaysEnum.SUMMARY_ITEM.getValue());
                }
            }
            newMemberList.add(treeMem);
        }

        List<DynamicObject> updateMemberList = new ArrayList<>(newMemberList.size());
        for (DynamicObject newMember : newMemberList) {
            // Members built from nodes picked in the same import get their parent repointed to the
            // new id generated for that parent; parents outside this batch keep the source parent
            // id set above.
            Long realId = realIdMap.get(newMember.getLong("parent.id"));
            if (realId != null) {
                DynamicObject parent = BusinessDataServiceHelper.newDynamicObject(metadata);
                parent.set("id", realId);
                newMember.set("parent", parent);
            }
            updateMemberList.add(newMember);
        }

        // 按级次排序
        updateMemberList = updateMemberList.stream().sorted(Comparator.comparingInt(v -> v.getInt("level")))
                .collect(Collectors.toList());
        return updateMemberList;
    }

    /**
     * 刷新成员
     */
    private void refreshMember(){
        //设置按钮可见状态
        setBtnVissible();
        //重构成员列表
        forceRefreshTree();
    }



    private void forceRefreshTree() {
        // 如果loadData前, 树为空, 那么查找节点会报空引用异常
        if (EmptyUtil.isEmpty(getTreeListView())) {
            return;
        }
        TreeNode tRefreshTreeNode = this.getTreeModel().getRoot();
        TreeView treeview = (TreeView) getControl("treeview");
        // 有焦点节点时刷新到其所属维度节点
        if (treeview.getTreeState().getFocusNodeId() != null) {
            String tFocusDimNode = treeview.getTreeState().getFocusNodeId();
            String[] tFocusDimNodes = tFocusDimNode.split("/");
            // Node ids have the form "root/dimension..."; the first two segments name the
            // dimension node, so the refresh targets that dimension rather than the focused
            // member.
            if (tFocusDimNodes.length > 1) {
                // Clearing cached children forces the children query to reload from the data
                // source.
                tRefreshTreeNode.setChildren(null);
                this.getTreeListView().getTreeView().queryTreeNodeChildren(tRefreshTreeNode.getParentid(), tRefreshTreeNode.getId());
                tRefreshTreeNode = tRefreshTreeNode.getTreeNode(tFocusDimNodes[0] + "/" + tFocusDimNodes[1], 99);
            }
        }
        tRefreshTreeNode.setChildren(null);
        this.getTreeListView().getTreeView().treeNodeClick(tRefreshTreeNode.getParentid(),tRefreshTreeNode.getId());
    }

    /**
     * 刷新树
     */
    private void refreshTree() {
        //如果loadData前, 树为空, 那么查找节点会报空引用异常
        if (EmptyUtil.isEmpty(this.getTreeListView())) {
            return;
        }
        // 获取 根节点
        TreeNode tRefreshTreeNode = this.getTreeModel().getRoot();

        // 根节点可以牵引出各级子节点
        tRefreshTreeNode.setChildren(null);
        this.getTreeListView().getTreeView().queryTreeNodeChildren(tRefreshTreeNode.getParentid(), tRefreshTreeNode.getId());
        // 如果有子节点打开 默认的就是第一个节点(非根)
        List<TreeNode> rootChildren = tRefreshTreeNode.getChildren();
        if (rootChildren != null && rootChildren.size() > 0) {
            tRefreshTreeNode = rootChildren.get(0);
        }
        this.getTreeListView().getTreeView().treeNodeClick(tRefreshTreeNode.getParentid(), tRefreshTreeNode.getId());
    }

    private void reloadTree(FilterContainerSearchClickArgs args) {
        //如果loadData前, 树为空, 那么查找节点会报空引用异常
        if (EmptyUtil.isEmpty(this.getTreeListView())) {
            return;
        }
        // 获取 根节点
        TreeNode tRefreshTreeNode = this.getTreeModel().getRoot();

        //科目成员搜索时直接选中根节点下的第一个节点
        if ("fpm_membersubject".equals(args.getEntryEntity())) {
            // A subject member search assumes the root has at least one child.
            TreeNode treeNode = tRefreshTreeNode.getChildren().get(0);
            this.getTreeListView().getTreeView().treeNodeCheck(treeNode.getParentid(), treeNode.getId(),true);
        } else {
            this.getTreeListView().getTreeView().focusNode(tRefreshTreeNode);
            if (EmptyUtil.isNoEmpty(this.getTreeListView())) {
                Map<String, Object> tFocusNode = this.getTreeListView().getTreeView().getTreeState().getFocusNode();
                if (tFocusNode != null) {
                    this.getTreeListView().getTreeView().treeNodeCheck(tFocusNode.get("parentid").toString(), tFocusNode.get("id").toString(), true);
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch(actionId){
            // 新增维度弹窗关闭触发
            case "addDimCloseBack":
                this.refreshTree();
                break;
            // 成员新增，系统引入的回调刷新
            case "refreshMemberCloseBack":
            case "refreshMemberCloseBackSysImport":
                this.refreshMemberNew(evt);
                break;
            // 批量新增期间成员保存
            case "batchaddperiod":
                // Nothing returned means the batch dialog was cancelled and the tree is not
                // refreshed.
                if (EmptyUtil.isEmpty(evt.getReturnData())) {
                    break;
                }
                Pair<Boolean, String> returnData = (Pair<Boolean, String>) evt.getReturnData();
                if (returnData.getLeft()) {
                    getView().showSuccessNotification(returnData.getRight());
                } else {
                    getView().showTipNotification(returnData.getRight());
                }
                // 更新树,刷新列表
                this.refreshMember();
                break;
            // No break after the edit-dimension refresh, so control falls through and also runs
            // the async-import close handler for this action.
            case "editdimclose":
                this.forceRefreshTree();
            case "memberAsyncImportCallBack":
                afterMemberAsyncImport(evt);
                break;
        }
    }

    /**
     * 树节点刷新时更新当前维度信息
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);

        TreeView treeview = (TreeView)this.getControl("treeview");
        TreeView.TreeState state = treeview.getTreeState();
        Map<String, Object> focusNode = state.getFocusNode();
        // Dimension info is rebuilt only when the refreshed node differs from the focused one.
        if (treeview.getTreeState().getFocusNode() != null && !e.getNodeId().toString().equals(focusNode.get("id").toString())) {
            dimInfo = this.getDimManagerInfo();
            String dimensionId = e.getNodeId().toString();
            // Refreshing the root keeps only the system and drops the dimension and member.
            if (!this.getTreeModel().getRoot().getId().equals(dimensionId)) {
                dimInfo.setDimension(getDimensionId(dimensionId.substring(dimensionId.indexOf("/") + 1, dimensionId.indexOf("#"))));
            } else {

                DimManagerInfo tDimManagerInfo = new DimManagerInfo();
                if (dimInfo.getModel() != null) {
                    tDimManagerInfo.setModel(dimInfo.getModel().getId());
                }
                dimInfo = tDimManagerInfo;
            }
            // 回写数据
            this.cacheDimManagerInfo();
        }
        // 处理按钮 可见状态
        setBtnVissible();
    }

    /**
     * 按照体系, 查找体系下的维度
     * @param nodeNumber 维度编码
     * @return 唯一维度
     */
    private String getDimensionId(String nodeNumber) {
        dimInfo = this.getDimManagerInfo();
        DynamicObject tDimension = queryDimension(dimInfo.getModel().getId(),nodeNumber);
        String tDimensionId;
        if (tDimension != null) {
            tDimensionId = tDimension.getString("id");
        } else {
            // An unknown dimension number yields an empty id instead of null.
            tDimensionId = "";
        }
        return tDimensionId;
    }

    /**
     * 按照体系, 查找体系下对应的维度
     * @param bodySystemId 体系主键
     * @param nodeNumber 维度编码
     * @return 体系下维度
     */
    private DynamicObject queryDimension(String bodySystemId, String nodeNumber) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("bodysystem.id", "=", Long.valueOf(bodySystemId)));
        filters.add(new QFilter("number", "=", nodeNumber));

        String field = "id,number,name";
        return QueryServiceHelper.queryOne("fpm_dimension", field, filters.toArray(new QFilter[0]));
    }

    /**
     * 根据当前维度过滤列表字段
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        dimInfo = this.getDimManagerInfo();
        TreeView treeview = (TreeView) this.getControl("treeview");
        if (treeview == null) {
            return;
        }

        // The list columns follow the focused node: a dimension node selects its dimension, the
        // root clears it.
        if (treeview.getTreeState().getFocusNode() != null) {
            String dimensionId = treeview.getTreeState().getFocusNode().get("id").toString();
            if (!this.getTreeModel().getRoot().getId().equals(dimensionId)) {
                dimInfo.setDimension(getDimensionId(dimensionId.substring(dimensionId.indexOf("/") + 1, dimensionId.indexOf("#"))));
            } else {
                DimManagerInfo tDimManagerInfo = new DimManagerInfo();
                if (dimInfo.getModel() != null) {
                    tDimManagerInfo.setModel(dimInfo.getModel().getId());
                }
                dimInfo = tDimManagerInfo;
            }
            // 回写数据
            this.cacheDimManagerInfo();
        }

        // 根据维度过滤列表字段
        if (dimInfo.getDimension() != null) {
            List<IListColumn> columns = args.getListColumns();
            List<IListColumn> showColumns = new ArrayList<>(10);

            DimensionInfo dimension = dimInfo.getDimension();
            String number = dimInfo.getDimension().getNumber();
            String memberFrom = dimension.getMemberFrom();
            Pair<String[], String[]> fieldByDimensionNumber;
            if (StringUtils.isEmpty(memberFrom)) {
                fieldByDimensionNumber = MemberManagerListHelper.getFieldByDimensionNumber(number);
            } else {
                if (DimMemberFromEnum.BASE_INFO == DimMemberFromEnum.valueOf(dimension.getMemberFrom())
                        && DimsionEnums.CUSTOM == DimsionEnums.getDimsionByNumber(number)) {
                    fieldByDimensionNumber = MemberManagerListHelper.getOtherBaseInfoFieldPair();
                } else {
                    fieldByDimensionNumber = MemberManagerListHelper.getFieldByDimensionNumber(number);
                }
            }

            // The right half of the pair lists the visible list fields; the left half lists the
            // visible buttons, used in setBtnVissible.
            List<String> properties = Arrays.asList(fieldByDimensionNumber.getRight());
            columns.forEach(item -> {
                if (properties.contains(item.getListFieldKey())) {
                    showColumns.add(item);
                }
            });
            args.setListColumns(showColumns);
        }

        //设置按钮可见状态
        this.setBtnVissible();
    }

    /**
     * 缓存 封装的体系成员维度信息
     */
    private void cacheDimManagerInfo(){
        // Stores the whole info object in the page cache, since plugin fields do not persist
        // between requests.
        this.getPageCache().put("dimInfo", SerializationUtils.serializeToBase64(this.dimInfo));
    }

    /**
     * 获取封装的体系成员维度信息
     * @return dimInfo
     */
    private DimManagerInfo getDimManagerInfo(){
        // 之前流转过的对象
        if (dimInfo != null) {
            return dimInfo;
        } else {
            // 未变动过, 从 PageCache 中提取
            String dimInfoCache = this.getPageCache().get("dimInfo");
            DimManagerInfo tDimManagerInfo;
            if (dimInfoCache != null) {
                tDimManagerInfo = (DimManagerInfo) SerializationUtils.deSerializeFromBase64(dimInfoCache);
            } else {
                tDimManagerInfo = new DimManagerInfo();
            }
            // 单独处理维度与体系
            String modelId = this.getPageCache().get("bodysystem");
            if (StringUtils.isNotBlank(modelId)) {
                tDimManagerInfo.setModel(modelId);
            }
            return tDimManagerInfo;
        }
    }

    /**
     * 获取选择的 成员 ID 并返回 selectParentId 和 SelectMemId
     * @return 当前选中节点的id及其id集合
     */
    private Pair<String, Long[]> getSelectMemberId(boolean isContainSon) {
        List<Long> selectMems = new ArrayList<>(0);
        BillList tBillList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection tSelectedRows = tBillList.getSelectedRows();
        // "0" means no row is selected, and the new member goes directly under the dimension.
        String selectParentId = "0";
        // 若是没有选中行，选择的上级节点为0
        if (tSelectedRows != null && tSelectedRows.size() > 0) {
            selectParentId = tSelectedRows.get(0).getPrimaryKeyValue().toString();
            long selectMemId = Long.parseLong(selectParentId);
            // 存储选中节点
            selectMems.add(selectMemId);
            return Pair.of(selectParentId, selectMems.toArray(new Long[]{}));
        }
        return Pair.of(selectParentId, selectMems.toArray(new Long[]{}));
    }

    /**
     * 设置当前选中的成员
     */
    private void setMemberId(){
        Long[] selectMemberIdArr;
        dimInfo = this.getDimManagerInfo();
        Pair<String, Long[]> selectMemberId = getSelectMemberId(false);
        selectMemberIdArr = selectMemberId.getRight();
        if (selectMemberIdArr.length > 0) {
            String parentId = selectMemberId.getLeft();
            if (!"0".equals(parentId)) {
                dimInfo.setMember(String.valueOf(selectMemberIdArr[0]));
            }
        }
    }

    /**
     * 设置成员界面按钮相关属性
     */
    private void setBtnVissible() {
        //成员，列表按钮全部隐藏
        getView().setVisible(false, MemberManagerListProp.ALLBTNKEYS);
        // Hides each button's separator too; separators are keyed "sep_" plus the button key.
        getView().setVisible(false, Arrays.stream(MemberManagerListProp.ALLBTNKEYS).map(v -> String.format("sep_%s", v)).toArray(String[]::new));

        if (Objects.nonNull(dimInfo) && Objects.nonNull(dimInfo.getDimension())) {
            DimensionInfo dimension = dimInfo.getDimension();
            DimsionEnums.getDimsionByNumber(dimension.getNumber());

            String number = dimInfo.getDimension().getNumber();
            String memberFrom = dimension.getMemberFrom();

            String[] showButtons;
            if (StringUtils.isEmpty(memberFrom)) {
                showButtons = MemberManagerListHelper.getFieldByDimensionNumber(dimension.getNumber()).getLeft();
            } else {
                if (DimMemberFromEnum.BASE_INFO == DimMemberFromEnum.valueOf(dimension.getMemberFrom())
                        && DimsionEnums.CUSTOM == DimsionEnums.getDimsionByNumber(number)) {
                    showButtons = MemberManagerListHelper.getOtherBaseInfoFieldPair().getLeft();
                } else {
                    showButtons = MemberManagerListHelper.getFieldByDimensionNumber(dimension.getNumber()).getLeft();
                }
            }

            getView().setVisible(true, showButtons);
            List<String> showSeq = Arrays.stream(showButtons).map(v -> String.format("sep_%s", v)).collect(Collectors.toList());
            // The first visible button takes no leading separator, so its separator stays hidden.
            showSeq.remove(0);
            getView().setVisible(true, showSeq.toArray(new String[]{}));
        }
    }

    /**
     * 显示bill详情参数
     * @param e event
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // Subject members open their own form; every other dimension uses the default member form
        // with the dimension name as caption.
        DynamicObject tFpmMember = TmcDataServiceHelper.loadSingle(e.getParameter().getPkId(), EntityMetadataCache.getDataEntityType("fpm_member"));
        DimsionEnums dimtype = DimsionEnums.getDimsionByNumber(tFpmMember.getString("dimtype"));
        e.getParameter().setCaption(String.format(ResManager.loadKDString("%s成员",
                "DimensionManagerList_3",
                "tmc-fpm-formplugin", new Object[0]), dimtype.getName()));

        // 科目的特殊处理
        if (DimsionEnums.SUBJECT.getNumber().equals(dimtype.getNumber())) {
            e.getParameter().setFormId(dimtype.getMetadata());
        }
        e.getParameter().setCloseCallBack(new CloseCallBack(this, "refreshMemberCloseBack"));
    }

    /**
     * 选择维度的实体名称
     * @return memberKey
     */
    private String getSelectDimName() {
        String dimensionNumber = dimInfo.getDimension().getNumber();
        DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(dimensionNumber);
        return dimEnums.getMetadata();
    }

    /**
     * 如果此体系下存在可用状态的汇总参数设置【fpm_summaryconfig】记录，
     * 则需要弹出以下弹窗询问用户：「当前体系下存在可用状态的汇总参数记录【{0}】，请确认本次新增编报主体新成员后，是否需要联动更新汇总参数中编报主体树信息？是/否」，
     * 当用户选择「是」时，执行同步汇总项参数的逻辑
     */
    private void syncSummaryConfigIfNeed() {
        // 校验当前维度是否为为编报主体
        dimInfo = this.getDimManagerInfo();
        if (EmptyUtil.isEmpty(dimInfo)) {
            //显然是校验出问题了，就不执行了
            return;
        }
        // 判断体系
        ModelInfo model = dimInfo.getModel();
        if (EmptyUtil.isEmpty(model)) {
            //显然是校验出问题了，就不执行了
            return;
        }
        String modelId = model.getId();
        if (EmptyUtil.isEmpty(modelId)) {
            //显然是校验出问题了，就不执行了
            return;
        }
        // 维度
        DimensionInfo dimension = dimInfo.getDimension();
        if (EmptyUtil.isEmpty(dimension)) {
            //显然是校验出问题了，就不执行了
            return;
        }
        // 维度编码校验
        if (!Objects.equals(dimension.getNumber(), DimsionEnums.ORG.getNumber())) {
            return;
        }
        Long systemId = Long.valueOf(modelId);
        // 检查汇总参数设置
        DynamicObject sumConfig = FpmDataServiceHelper.loadSingle("fpm_summaryconfig",
                new QFilter[]{new QFilter("bodysys", "=", systemId).and("enable", "=", "1")});
        // 如果存在
        if (EmptyUtil.isNoEmpty(sumConfig)) {
            // 询问是否需要同步汇总参数中的编报主体
            String message = String.format(ResManager.loadKDString(
                    "当前体系下存在可用状态的汇总参数记录【%1$s】，请确认本次新增编报主体新成员后，是否需要联动更新汇总参数中编报主体树信息？",
                    "MemberManagerListPlugin_6",
                    "tmc-fpm-formplugin", new Object[0]), sumConfig.getString("name"));
            // Only one enabled summary config is loaded and named, even when the system has
            // several.
            this.getView().showConfirm(message, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("syncsumconfig"));
            // 不继续处理
            return;
        }
    }

    /**
     * 维度成员异步引入方法
     * @param treeDataSelectedReturnData 补充数据
     */
    private void memberAsyncImport(TreeDataSelectedReturnData treeDataSelectedReturnData) {
        dimInfo = this.getDimManagerInfo();
        String memberKey = dimInfo.getDimension().getNumber();
        String modelId = dimInfo.getModel().getId();
        DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(memberKey);

        JobFormInfo asyncImportJob = this.getMemberAsyncImportJob(treeDataSelectedReturnData, Long.valueOf(dimInfo.getDimension().getId()), dimEnums, Long.valueOf(modelId));
        // 3、调用JobForm#dispatch方法
        JobForm.dispatch(asyncImportJob, this.getView());
    }

    /**
     * 获取任务
     * @param treeDataSelectedReturnData 补充数据
     * @param dimId 维度ID
     * @param dimsionEnums 维度枚举类
     * @param systemId 体系ID
     * @return 任务
     */
    private JobFormInfo getMemberAsyncImportJob(TreeDataSelectedReturnData treeDataSelectedReturnData, Long dimId, DimsionEnums dimsionEnums, Long systemId) {

        JobInfo jobInfo = new JobInfo();

        // 1、设置job的参数
        jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
        // 设置任务类型为REALTIME
        jobInfo.setJobType(JobType.REALTIME);

        // 设置使用的Task类
        jobInfo.setTaskClassname(DimMemberImportTask.class.getName());
        // 使用的Task名称
        jobInfo.setName(ResManager.loadKDString("系统引入调度任务",
                "MemberManagerListPlugin_7",
                "tmc-fpm-formplugin", new Object[0]));
        // 不允许用户停止
        jobInfo.setCanStop(false);
        // 设置当前登录的用户
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        // 设置当前组织
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        // 设置当前选择的语言
        jobInfo.setRunByLang(Lang.get());
        // 副标题
        jobInfo.setCaption(ResManager.loadKDString("执行系统引入调度任务",
                "MemberManagerListPlugin_8",
                "tmc-fpm-formplugin", new Object[0]));
        // 设置任务ID
        jobInfo.setId(GlobalIdUtil.genStringId());

        // 执行任务使用的参数
        Map<String, Object> params = new HashMap<>(8, 1);
        params.put("dimId", dimId);
        params.put("dimNumber", dimsionEnums.getNumber());
        params.put("treeDataSelectedReturnDataJson", JSON.toJSONString(treeDataSelectedReturnData));
        params.put("systemId", systemId);
        // The page id lets the task report back to this page.
        params.put("pageId", getView().getPageId());
        params.put("appId", getView().getFormShowParameter().getServiceAppId());

        jobInfo.setParams(params);

        // 2、基础属性
        JobFormInfo jobFormInfo = new JobFormInfo();
        jobFormInfo.setJobInfo(jobInfo);
        // 点击后是否支持将任务转为后台任务。 true：支持转为后台任务，false：不支持
        jobFormInfo.setCanBackground(true);
        // 点击停止时，任务是否可以中断。true：停止按钮可点，false：停止按钮置灰
        jobFormInfo.setCanStop(false);

        // 3、高级功能
        // 点击【后台】按钮的回调Task自定义类
        jobFormInfo.setClickClassName(ReportImportDataClickTask.class.getName());
        // 任务弹框关闭回调
        CloseCallBack closeCallBack = new CloseCallBack(this, "memberAsyncImportCallBack");
        jobFormInfo.setCloseCallBack(closeCallBack);

        return jobFormInfo;
    }

    /**
     * 维度成员执行结束后,事件
     * @param e 任务弹框关闭回调事件
     */
    private void afterMemberAsyncImport(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // 1、判断是否为一个Map
        if (!(returnData instanceof Map) && !(returnData instanceof Map)) return;
        // 2、转为map
        Map<String, Object> result = (Map<String, Object>)returnData;
        // 3、获取任务taskinfo
        Object taskInfoObj = result.get("taskinfo");
        // 4、判断是否为空
        if (EmptyUtil.isEmpty(taskInfoObj)) return;
        // 5、任务序列化
        String taskInfoStr = (String)taskInfoObj;
        if (EmptyUtil.isEmpty(taskInfoStr)) return;
        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        // 6、判断是否执行结束
        if (!taskInfo.isTaskEnd()) return;
        // 7、获取结束时的数据
        String data = taskInfo.getData();
        Map<String, Object> mapData = (Map<String, Object>)SerializationUtils.fromJsonString(data, Map.class);
        // 8、是否成功
        boolean success = (boolean)mapData.get("success");

        // 9、如果失败，提示任务执行失败
        if (!success) {
            // 获取错误消息内容，一般该内容是一个List类型
            List<String> errorMessages = (List<String>)mapData.get("errorMessages");
            if (CollectionUtils.isNotEmpty(errorMessages)) {
                getView().showMessage(errorMessages.stream().reduce((a, b) -> {
                    return a + "\n" + b;
                }).orElse(""));
            }
            return;
        }

        this.refreshMember();
        // 判断是否要弹出框
        this.syncSummaryConfigIfNeed();
    }

    private void setDimension() {
        // 未取到当前维度时，按树的焦点节点设置维度
        if (Objects.isNull(dimInfo.getDimension())) {
            TreeView treeview = (TreeView) this.getControl("treeview");
            // Requires a focused tree node; with no focus this throws.
            String dimensionId = treeview.getTreeState().getFocusNode().get("id").toString();
            dimInfo.setDimension(getDimensionId(dimensionId.substring(dimensionId.indexOf("/") + 1, dimensionId.indexOf("#"))));
        }
    }
}
