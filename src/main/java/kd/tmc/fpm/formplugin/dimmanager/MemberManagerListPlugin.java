/*
 * Runs a tree-plus-list page for managing the dimensions of a selected system and the members of
 * each dimension. In the tree, dimensions sit directly under a root node, and the bill list shows
 * the members of the focused dimension. A DimManagerInfo is held in the dimInfo field and mirrored
 * as Base64 in the page cache under "dimInfo"; it carries the current system, dimension and member
 * from one event to the next, and handlers reload it through getDimManagerInfo and store it
 * through cacheDimManagerInfo. Button clicks open forms or confirm dialogs, and their answers come
 * back through confirmCallBack and closedCallBack, which pass the data work to
 * DimMemberOperateHelper and then refresh the tree. Tree refresh and list column events work out
 * the current dimension from the focused node id and choose which columns and buttons are shown.
 */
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

    /**
     * Working copy of the current system, dimension and member for this plugin instance; it starts
     * as null, so getDimManagerInfo falls back to the page cache until a handler assigns it.
     */
    private DimManagerInfo dimInfo = null;

    /**
     * Registers the member buttons from MemberManagerListProp together with the dimension tree
     * toolbar and enable/disable keys, so that itemClick and treeToolbarClick receive them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(MemberManagerListProp.ALLBTNKEYS);
        // The tree toolbar keys btnnew, btnedit and btndel are registered here so that
        // treeToolbarClick sees them; btn_disable and btn_enable reach itemClick.
        addItemClickListeners(
                new String[]{"btnnew", "btnedit", "btndel", "btn_disable", "btn_enable"});
    }

    /**
     * After a filter search, throws away the current dimension state, reloads the tree for the new
     * filter, and then rebuilds the state.
     */
    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
        // Clearing both the field and the cached copy makes the later getDimManagerInfo start from
        // a new DimManagerInfo, keeping only the system id stored under "bodysystem".
        dimInfo = null;
        getPageCache().remove("dimInfo");
        //只重构树
        reloadTree(args);
        // The rebuilt state is kept in the field only and is not written back to the page cache
        // here.
        dimInfo = getDimManagerInfo();
    }

    /**
     * Refresh runs in the before-click phase so the tree is rebuilt from its root, reopening its
     * first dimension, before any later click handling.
     */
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

    /**
     * Dispatches the member list buttons. Every action needs a system to be chosen first. After
     * the switch, the possibly changed dimInfo is written back to the page cache; the early return
     * for a missing system skips that write.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        // 获取当前体系维度信息
        dimInfo = getDimManagerInfo();

        // A system is needed because every form and query below filters by
        // dimInfo.getModel().getId().
        if (dimInfo.getModel() == null || dimInfo.getModel().getId() == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DimensionManagerList_0", "tmc-fpm-formplugin", new Object[0]));
            return;
        }

        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // Sets the parent member from the first selected row and fills in the dimension from
            // the focused tree node if it is missing, then opens the new-member form.
            case "btn_addmember":
                //获取成员上级节点，如果上级是维度，则传0
                setMemberId();
                // 设置维度
                setDimension();
                //新建成员界面展示
                this.addNewMember(itemKey);
                break;
            // Deletion is asked about only when rows are selected; getSelectedIds(true) has
            // already shown a tip when nothing is selected. The actual delete runs in
            // confirmCallBack under "deldimconfirm".
            case "btn_delmember":
                //删除成员
                Object[] deleteItems = this.getSelectedIds(true);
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
            // Disabling collects the selected ids and all of their descendants, so it can tell
            // whether any child members would be affected.
            case "btn_disable":
                //禁用成员
                Object[] disItems = this.getSelectedIds(false);
                // disIds holds the selected members plus all of their descendants; a count above
                // the selection size means at least one selected member has children.
                List<Long> disIds = getAllChildNodeID(disItems);

                // 如果是科目或期间维度，提醒下级成员也会被禁用
                if (Arrays.asList("Subjects", "Period").contains(dimInfo.getDimension().getNumber())
                    && disItems != null && disIds.size() > disItems.length) {

                    // The confirm dialog is shown only for the Subjects and Period dimensions, and
                    // only when descendants exist. For example, 2 selected members with 5 ids in
                    // total ask first; selecting 2 leaves with 2 ids in total disables at once.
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
            // Enabling never asks for confirmation, whatever the dimension.
            case "btn_enable":
                //启用成员
                enableOrDisable("enable");
                break;
            default:break;
        }
        // 回写数据
        this.cacheDimManagerInfo();
    }

    /**
     * Handles the dimension toolbar on the tree side (new, edit, delete dimension), again only
     * once a system is chosen.
     */
    @Override
    public void treeToolbarClick(EventObject e) {
        super.treeToolbarClick(e);
        // 获取当前体系维度信息
        dimInfo = getDimManagerInfo();

        if (dimInfo.getModel() == null || dimInfo.getModel().getId() == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DimensionManagerList_0", "tmc-fpm-formplugin", new Object[0]));
            return;
        }

        // The toolbar item is told apart by the key of the control that raised the event, not by
        // an item key.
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
                    // Deleting needs a current dimension. checkDim then rejects a focused node
                    // that is a member rather than a direct child of the root.
                    getView().showTipNotification(ResManager.loadKDString("请先选择维度", "DimensionManagerList_30", "tmc-fpm-formplugin", new Object[0]));
                    return;
                }

                //选中的不是维度节点，不能删除维度
                if (checkDim()) {
                    // When a member node is focused, the user is sent to the list's delete button
                    // instead, so this button only ever removes whole dimensions.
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
                // The dimension delete runs only after the user answers Yes, through the
                // "callBackId" branch of confirmCallBack.
                break;
        }
    }

    /**
     * Routes each confirm dialog back to its action by callback id; every branch acts only on a
     * Yes answer, and No or cancel does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // "deldimconfirm" comes from btn_delmember and deletes the selected members and their
        // subordinates.
        if (callBackId.equals("deldimconfirm") && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.deleteMem();
        } else if (callBackId.equals("callBackId") && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.delDim();
        } else if (Objects.equals("syncsumconfig", callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // "syncsumconfig" passes the page's data entity primary key along with the current
            // state to the summary config sync.
            DimMemberOperateHelper.syncSummaryConfig(getView(), this.getDimManagerInfo(), this.getModel().getDataEntity().getPkValue());
        } else if (callBackId.equals("disabledimconfirm") && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // "disabledimconfirm" comes from the Subjects/Period disable check in itemClick and
            // runs the same disable that the no-children case runs directly.
            enableOrDisable("disable");
        }
    }

    /**
     * Reacts to two form operations: a successful "dimmap" opens the dimension mapping list, and
     * "syncsumconfig" runs the summary config sync directly in this request.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (operateKey.equals("dimmap") && args.getOperationResult().isSuccess()) {
            // 跳转到维度映射关系维护列表
            ListShowParameter listShowParameter = new ListShowParameter();
            // The generic bos_list form is opened over the fpm_dimensionmember bill, in a new main
            // tab rather than a modal.
            listShowParameter.setFormId("bos_list");
            listShowParameter.setBillFormId("fpm_dimensionmember");
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(listShowParameter);
        } else if (Objects.equals(operateKey, "syncsumconfig")) {
            dimInfo = this.getDimManagerInfo();
            // The sync service learns its target only through the "systemId" operation variable,
            // so a system must already be held in dimInfo.
            String systemId = dimInfo.getModel().getId();
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("systemId", systemId);
            // The service is built and driven by hand: it gets a fresh OperationResult and the
            // variables, and process is called with no data entities, so its result covers only
            // this sync.
            SummaryConfigSyncService summaryConfigSyncService = new SummaryConfigSyncService();
            summaryConfigSyncService.setOperationResult(new OperationResult());
            summaryConfigSyncService.setOperationVariable(operateOption.getVariables());
            summaryConfigSyncService.process(null);
            // Messages gathered in the service's OperationResult are shown to the user afterwards.
            CronGenerateHelper.showMessage(getView(), summaryConfigSyncService.getOperationResult());
        }
    }

    /**
     * 删除所选成员及其下级成员
     */
    private void deleteMem() {
        // Reads the current state and passes the selected row ids, with no tip on an empty
        // selection, to the shared helper; refreshMember is the callback that redraws the buttons
        // and the tree afterwards.
        dimInfo = this.getDimManagerInfo();
        DimMemberOperateHelper.deleteMem(getView(), dimInfo, getSelectedIds(true), this::refreshMember);
    }

    /**
     * Expands the given member ids into themselves plus all of their descendants within the
     * current dimension, through the shared helper.
     */
    private List<Long> getAllChildNodeID(Object[] parentIDs) {
        return DimMemberOperateHelper.getAllChildNodeID(getDimManagerInfo(), parentIDs);
    }

    /**
     * 删除维度
     */
    private void delDim() {
        // Removes the current dimension through the helper and then rebuilds the whole tree, since
        // a top-level node disappears.
        dimInfo = this.getDimManagerInfo();
        DimMemberOperateHelper.delDim(getView(), dimInfo, this::refreshTree);
    }

    /**
     * 禁启用
     */
    private void enableOrDisable(String operateKey) {
        // Applies "enable" or "disable" to the selected rows, with no tip when nothing is
        // selected, and then refreshes the buttons and the tree around the focused dimension.
        dimInfo = this.getDimManagerInfo();
        DimMemberOperateHelper.enableOrDisable(getView(), dimInfo, operateKey, getSelectedIds(false), this::refreshMember);
    }

    /**
     * 当前焦点节点是否不是维度节点（根节点的直接子节点），true 表示不是
     * @return boolean
     */
    private boolean checkDim() {
        // Returns true only when a node has focus and its parent is not the root, meaning a member
        // node is selected. With no focused node it returns false, so the caller treats the state
        // as a dimension selection.
        TreeNode tRefreshTreeNode = getTreeModel().getRoot();
        TreeView treeview = (TreeView)this.getControl("treeview");
        if (treeview.getTreeState().getFocusNodeId() != null) {
            TreeNode tFocusDimNode = tRefreshTreeNode.getTreeNode(treeview.getTreeState().getFocusNodeId(),99);
            // A node whose parent id equals the root id is a dimension node, which is the only
            // case the dimension edit and delete buttons accept.
            if (tRefreshTreeNode.getId().equals(tFocusDimNode.getParentid())) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * 修改维度
     */
    private void editDim() {
        //当前没有维度数据
        if (dimInfo.getDimension() == null) {
            // Editing needs a resolved dimension; otherwise there is no primary key to open.
            getView().showTipNotification(ResManager.loadKDString("请先选择维度", "DimensionManagerList_30", "tmc-fpm-formplugin", new Object[0]));
            return;
        }

        //选中的不是维度节点，不能修改维度
        if (checkDim()) {
            // Member nodes are edited from the list through the code link, so this path rejects
            // them.
            getView().showTipNotification(ResManager.loadKDString(
                    "若需要修改维度成员信息，请在右侧列表中点击相应的维度成员编码链接进行修改",
                    "MemberManagerListPlugin_4",
                    "tmc-fpm-formplugin", new Object[0]));
            return;
        }

        // Opens the fpm_dimension record of the current dimension in edit mode as a modal. The
        // system id is passed as "bodysystem", and "editdimclose" is handled in closedCallBack.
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
     * 新增维度
     */
    private void addNewDim() {
        // 过滤条件 新增的自定义维度
        QFilter qFilters = new QFilter("bodysystem", "=", Long.valueOf(dimInfo.getModel().getId()));
        // Custom dimensions are recognised by a filled-in dimensionrel. The empty string, the
        // single space and null are all excluded, so only rows with a real value are counted.
        qFilters.and(new QFilter("dimensionrel", "!=", ""));
        qFilters.and(new QFilter("dimensionrel", "!=", " "));
        qFilters.and(new QFilter("dimensionrel", "is not null", null));

        // 查询所有的新增的自定义维度
        boolean limitReached = TmcDataServiceHelper.load("fpm_dimension","basedata",new QFilter[]{qFilters}).length >= MAX_DIMENSION_CUSTOM_SIZE;
        // New dimensions are allowed while fewer than MAX_DIMENSION_CUSTOM_SIZE custom ones exist
        // in the system. For example, 2 existing allow a third, and 3 existing block any more.
        if (!limitReached) {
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
            // The tip text names the limit of 3 in words and does not read
            // MAX_DIMENSION_CUSTOM_SIZE, so changing the constant leaves this message as it is.
            this.getView().showTipNotification(ResManager.loadKDString("除了预置的编报主体、期间、币别维度之外，体系内最多可新增3个可选维度，故当前体系不允许再新增维度，请确认。", "DimensionManagerList_2", "tmc-fpm-formplugin", new Object[0]));
        }
    }

    /**
     * 系统引入
     */
    private void systemImport() {
        // Opens the system import form for the current dimension. When no dimension is chosen yet,
        // it falls back to the first child of the root.
        dimInfo = this.getDimManagerInfo();
        //没有选择维度，那么默认没选就是第一个（除了根节点）
        if (Objects.isNull(dimInfo.getDimension())) {
            // Without a root there is nothing to fall back on, so the import quietly does nothing.
            TreeNode root = this.getTreeModel().getRoot();

            if (root == null) {
                return;
            }
            // Assumes the root has at least one child; the child's node id carries the dimension
            // number between the first "/" and the first "#".
            String rootId = root.getChildren().get(0).getId();
            // For example, a node id "r/Period#7" yields the number "Period", which is then
            // resolved to a dimension id within the current system.
            String dimensionId = getDimensionId(rootId.substring(rootId.indexOf("/") + 1, rootId.indexOf("#")));
            // The resolved dimension is cached straight away, so the import form's close callback
            // sees the same dimension.
            dimInfo.setDimension(dimensionId);
            this.cacheDimManagerInfo();
        }
        // 拼装 form showParam
        DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(dimInfo.getDimension().getNumber());

        // 弹出form参数
        TreeDataSelectedPluginParam pluginData = DimMemberOperateHelper.getTreeDataParam(dimInfo, dimEnums);

        // 判断系统引入方式
        FormShowParameter showParameter = new FormShowParameter();
        // The import form is chosen from the dimension's member source. An empty source uses the
        // dimension type's own import form. A custom dimension whose source is BASE_INFO uses
        // fpm_baseinfoimport with a title naming the dimension. Any other source goes back to the
        // type's form.
        String memberFrom = dimInfo.getDimension().getMemberFrom();
        if (StringUtils.isEmpty(memberFrom)) {
            showParameter.setFormId(dimEnums.getImportMatedata());
        } else {
            // DimMemberFromEnum.valueOf throws IllegalArgumentException for a source string that
            // matches no constant.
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
        // The tree selection parameters travel as JSON under the parameter class's full name, next
        // to the dimension id, dimension number and system id.
        showParameter.setCustomParam(TreeDataSelectedPluginParam.class.getName(), JSON.toJSONString(pluginData));
        showParameter.setCustomParam("dimensionId", dimInfo.getDimension().getId());
        showParameter.setCustomParam("number", dimInfo.getDimension().getNumber());
        showParameter.setCustomParam("bodysystem", dimInfo.getModel().getId());
        // "refreshMemberCloseBack" is handled in closedCallBack by the shared member refresh, the
        // same as a new member.
        showParameter.setCloseCallBack(new CloseCallBack(this, "refreshMemberCloseBack"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 获取 billlist 中选中的 主键 id
     * @param showMsg 是否显示msg
     * @return Object[] 所有选中id
     */
    private Object[] getSelectedIds(boolean showMsg) {
        // Reads the primary keys of the selected rows in the bill list. It returns null, not an
        // empty array, when nothing is selected, and shows a tip then only when showMsg is true.
        BillList billList = (BillList) getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() <= 0) {
            if (showMsg)
                getView().showTipNotification(
                        ResManager.loadKDString(
                                "请选择要执行的数据。",
                                "MemberManagerListPlugin_5",
                                "tmc-fpm-formplugin", new Object[0]));
            return null;
        }
        // The keys come back in selection order as Objects; callers that need Long ids convert
        // them through the helper.
        return selectedRows.getPrimaryKeyValues();
    }

    /**
     * 批量新增期间，仅只符合期间维度
     */
    private void batchAddDim() {
        // Opens the period batch form in add mode as a modal. It reads dimInfo directly, so it
        // relies on itemClick having loaded it and checked the system.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_period_batchadd");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // No check is made here that the current dimension is a period dimension, and
        // getDimension() must not be null.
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
        // When a parent member is known, its id and a level one deeper are passed. For example, a
        // parent at level 2 gives "level" "3"; with no parent both parameters are left out.
        if (this.dimInfo.getMember() != null) {
            showParameter.setCustomParam("id", this.dimInfo.getMember().getId());
            showParameter.setCustomParam("level", String.valueOf(dimInfo.getMember().getLevel() + 1));
        }
        showParameter.setCustomParam("dimensionName", this.dimInfo.getDimension().getName());
        // The dimension's member model key is passed as "memberKey", and isSysDim is passed as "1"
        // or "0" so the member form can branch on it.
        showParameter.setCustomParam("memberKey", this.dimInfo.getDimension().getMembermodel());
        showParameter.setCustomParam("bodysystem", this.dimInfo.getModel().getId());
        DimsionEnums dimsionByNumber = DimsionEnums.getDimsionByNumber(dimInfo.getDimension().getNumber());
        showParameter.setCustomParam("dimensionNumber", dimsionByNumber.getNumber());
        showParameter.setCustomParam("isSysDim", dimInfo.getDimension().isSysDimension() ? "1" : "0");
        showParameter.setCustomParam("dimensionId", dimInfo.getDimension().getId());
        // "addcontinue" starts at "0" for each newly opened member form.
        showParameter.setCustomParam("addcontinue", "0");
        showParameter.setCaption(String.format(ResManager.loadKDString("%s成员",
                "DimensionManagerList_3",
                "tmc-fpm-formplugin", new Object[0]), dimInfo.getDimension().getName()));

        // 科目的特殊处理
        if (DimsionEnums.SUBJECT.getNumber().equals(dimInfo.getDimension().getNumber())) {
            // Subject members open their own subject form as a main tab inside "_submaintab_"; all
            // other dimensions use the generic modal member form.
            showParameter.setFormId(DimsionEnums.SUBJECT.getMetadata());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.getOpenStyle().setTargetKey("_submaintab_");
            // The parent subject comes from the current tree node rather than from the list
            // selection used for other dimensions.
            ITreeModel tm = getTreeModel();
            Object node = tm.getCurrentNodeId();
            DynamicObject treeNode = null;
            // The member id is the text after the last "#" of the node id. For example,
            // "r/Subjects#42" gives 42; Long.valueOf throws if that text is not numeric.
            String nodeid = node.toString().substring(node.toString().lastIndexOf("#") + 1);
            // With the root focused there is no parent subject, so no checks run and no id is
            // cached.
            if (!tm.getRoot().getId().equals(node)) {
                //查询选中节点信息
                QFilter tQFilter = new QFilter("bodysystem", "=", Long.valueOf(dimInfo.getModel().getId()))
                        .and(new QFilter("dimtype", "=", dimInfo.getDimension().getNumber()))
                        .and("id","=",Long.valueOf(nodeid));
                // The selected subject is looked up within the current system and dimension type;
                // it can be null when the node is a dimension node rather than a member.
                treeNode = QueryServiceHelper.queryOne("fpm_member","id,number,ways,name,enable",new QFilter[] {tQFilter});
                //选中明细填报或禁用的科目时不允许新增下级科目
                if(treeNode!=null){
                    // A detail-reporting subject is treated as a leaf, and a subject whose enable
                    // field is "0" is treated as disabled. Both refuse child subjects, and the
                    // early return means no form opens.
                    String ways=treeNode.getString("ways");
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

                // The parent subject id is put in the page cache under "cache_subjectmember_id",
                // or null when the node matched no member.
                this.getView().getPageCache().put("cache_subjectmember_id", treeNode == null ? null : treeNode.getString("id"));

            }
        } else {
            showParameter.setFormId("fpm_member_default");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
        }
        showParameter.setStatus(OperationStatus.ADDNEW);
        // Every new-member form reports back through "refreshMemberCloseBack", so closing it
        // reruns the shared member refresh.
        showParameter.setCloseCallBack(new CloseCallBack(this, "refreshMemberCloseBack"));
        this.getView().showForm(showParameter);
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



    /**
     * Reloads the children of the dimension that owns the focused node and clicks that dimension,
     * so the list shows its members again. With no focus it reloads and clicks the root.
     */
    private void forceRefreshTree() {
        // 如果loadData前, 树为空, 那么查找节点会报空引用异常
        if (EmptyUtil.isEmpty(getTreeListView())) {
            return;
        }
        // Starts from the root and, when a node has focus, narrows down to its dimension node.
        TreeNode tRefreshTreeNode = this.getTreeModel().getRoot();
        TreeView treeview = (TreeView) getControl("treeview");
        // 有焦点节点时刷新到其所属维度节点
        if (treeview.getTreeState().getFocusNodeId() != null) {
            // A focused id such as "a/b/c" is split on "/"; its first two parts "a/b" name the
            // dimension node that owns it.
            String tFocusDimNode = treeview.getTreeState().getFocusNodeId();
            String[] tFocusDimNodes = tFocusDimNode.split("/");
            if (tFocusDimNodes.length > 1) {
                // The root's cached children are cleared and queried again first, so the dimension
                // node can be found in freshly loaded data.
                tRefreshTreeNode.setChildren(null);
                this.getTreeListView().getTreeView().queryTreeNodeChildren(tRefreshTreeNode.getParentid(), tRefreshTreeNode.getId());
                tRefreshTreeNode = tRefreshTreeNode.getTreeNode(tFocusDimNodes[0] + "/" + tFocusDimNodes[1], 99);
            }
        }
        // Clearing the chosen node's children before the click makes the tree load them again
        // instead of reusing stale ones.
        tRefreshTreeNode.setChildren(null);
        this.getTreeListView().getTreeView().treeNodeClick(tRefreshTreeNode.getParentid(),tRefreshTreeNode.getId());
    }

    /**
     * 刷新树
     */
    private void refreshTree() {
        //如果loadData前, 树为空, 那么查找节点会报空引用异常
        if (EmptyUtil.isEmpty(this.getTreeListView())) {
            // Without a tree list view there is no tree to reload, so the refresh is skipped.
            return;
        }
        // 获取 根节点
        TreeNode tRefreshTreeNode = this.getTreeModel().getRoot();

        // 根节点可以牵引出各级子节点
        tRefreshTreeNode.setChildren(null);
        // Dropping the root's children and asking for them again rebuilds the dimension level from
        // the data source.
        this.getTreeListView().getTreeView().queryTreeNodeChildren(tRefreshTreeNode.getParentid(), tRefreshTreeNode.getId());
        // 如果有子节点打开 默认的就是第一个节点(非根)
        List<TreeNode> rootChildren = tRefreshTreeNode.getChildren();
        // The first dimension is opened by default. When the root has no children, the root itself
        // is clicked.
        if (rootChildren != null && rootChildren.size() > 0) {
            tRefreshTreeNode = rootChildren.get(0);
        }
        this.getTreeListView().getTreeView().treeNodeClick(tRefreshTreeNode.getParentid(), tRefreshTreeNode.getId());
    }

    /**
     * After a search, selects a tree node again so the list is redrawn for the new filter.
     */
    private void reloadTree(FilterContainerSearchClickArgs args) {
        //如果loadData前, 树为空, 那么查找节点会报空引用异常
        if (EmptyUtil.isEmpty(this.getTreeListView())) {
            return;
        }
        // 获取 根节点
        TreeNode tRefreshTreeNode = this.getTreeModel().getRoot();

        //科目成员搜索时直接选中根节点下的第一个节点
        if ("fpm_membersubject".equals(args.getEntryEntity())) {
            // For the subject member entity, the first child of the root is checked directly; this
            // assumes the root has at least one child.
            TreeNode treeNode = tRefreshTreeNode.getChildren().get(0);
            this.getTreeListView().getTreeView().treeNodeCheck(treeNode.getParentid(), treeNode.getId(),true);
        } else {
            // For other entities the root gets the focus, and then whatever node the tree reports
            // as focused is checked.
            this.getTreeListView().getTreeView().focusNode(tRefreshTreeNode);
            if (EmptyUtil.isNoEmpty(this.getTreeListView())) {
                Map<String, Object> tFocusNode = this.getTreeListView().getTreeView().getTreeState().getFocusNode();
                if (tFocusNode != null) {
                    // The node is re-checked by the parent and node ids taken from the focused
                    // node's map.
                    this.getTreeListView().getTreeView().treeNodeCheck(tFocusNode.get("parentid").toString(), tFocusNode.get("id").toString(), true);
                }
            }
        }
    }

    /**
     * Routes the close callbacks of the forms opened on this page to the matching refresh.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch(actionId){
            // 新增维度弹窗关闭触发
            case "addDimCloseBack":
                // A newly added dimension changes the root's children, so the whole tree is
                // rebuilt.
                this.refreshTree();
                break;
            // 成员新增，系统引入的回调刷新
            case "refreshMemberCloseBack":
            // Both the new-member close and the system import close use the helper's member
            // refresh, which receives the close event.
            case "refreshMemberCloseBackSysImport":
                DimMemberOperateHelper.refreshMemberNew(getView(), this, this.getDimManagerInfo(), evt, this::refreshMember);
                break;
            // 批量新增期间成员保存
            case "batchaddperiod":
                // An empty return means the batch period form was closed without saving, and
                // nothing is refreshed.
                if (EmptyUtil.isEmpty(evt.getReturnData())) {
                    break;
                }
                // The batch form returns a Pair whose left side tells success, shown as a success
                // message, or otherwise a tip, and whose right side is the message text.
                Pair<Boolean, String> returnData = (Pair<Boolean, String>) evt.getReturnData();
                if (returnData.getLeft()) {
                    getView().showSuccessNotification(returnData.getRight());
                } else {
                    getView().showTipNotification(returnData.getRight());
                }
                // 更新树,刷新列表
                this.refreshMember();
                break;
            // Closing the dimension edit form reloads the focused dimension's nodes.
            case "editdimclose":
                this.forceRefreshTree();
            case "memberAsyncImportCallBack":
                // The asynchronous member import result is handed to the helper together with the
                // current state, and refreshMember is its completion callback.
                DimMemberOperateHelper.afterMemberAsyncImport(getView(), this.getDimManagerInfo(), evt, this::refreshMember);
                break;
        }
    }

    /**
     * 树节点刷新时更新当前维度信息
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);

        // When a node other than the focused one is refreshed, the current dimension is taken from
        // that node's id. Root refreshes reset the state to the system alone. The buttons are
        // always redrawn.
        TreeView treeview = (TreeView)this.getControl("treeview");
        TreeView.TreeState state = treeview.getTreeState();
        Map<String, Object> focusNode = state.getFocusNode();
        // Needs a focused node; refreshing the node that already has focus leaves the state as it
        // is.
        if (treeview.getTreeState().getFocusNode() != null && !e.getNodeId().toString().equals(focusNode.get("id").toString())) {
            dimInfo = this.getDimManagerInfo();
            String dimensionId = e.getNodeId().toString();
            if (!this.getTreeModel().getRoot().getId().equals(dimensionId)) {
                // Same id parsing as in systemImport: the text between the first "/" and the first
                // "#" is the dimension number.
                dimInfo.setDimension(getDimensionId(dimensionId.substring(dimensionId.indexOf("/") + 1, dimensionId.indexOf("#"))));
            } else {

                // On the root, member and dimension are dropped by building a new DimManagerInfo
                // that carries only the system id.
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
        // Looks up the dimension with this number in the current system. It returns its id, or an
        // empty string when none matches, which callers store as is.
        dimInfo = this.getDimManagerInfo();
        DynamicObject tDimension = queryDimension(dimInfo.getModel().getId(),nodeNumber);
        String tDimensionId;
        if (tDimension != null) {
            tDimensionId = tDimension.getString("id");
        } else {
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
        // Long.valueOf throws NumberFormatException if the stored system id is not numeric.
        filters.add(new QFilter("bodysystem.id", "=", Long.valueOf(bodySystemId)));
        filters.add(new QFilter("number", "=", nodeNumber));

        String field = "id,number,name";
        // queryOne returns only one row, so a number is expected to be unique within a system.
        return QueryServiceHelper.queryOne("fpm_dimension", field, filters.toArray(new QFilter[0]));
    }

    /**
     * 根据当前维度过滤列表字段
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Before the list columns are built, resolves the dimension from the focused node in the
        // same way as refreshNode. It keeps only the columns listed for that dimension and then
        // redraws the buttons.
        super.beforeCreateListColumns(args);
        dimInfo = this.getDimManagerInfo();
        TreeView treeview = (TreeView) this.getControl("treeview");
        // With no tree control nothing can be resolved, so the columns stay as they are and the
        // buttons are not redrawn.
        if (treeview == null) {
            return;
        }

        if (treeview.getTreeState().getFocusNode() != null) {
            String dimensionId = treeview.getTreeState().getFocusNode().get("id").toString();
            if (!this.getTreeModel().getRoot().getId().equals(dimensionId)) {
                dimInfo.setDimension(getDimensionId(dimensionId.substring(dimensionId.indexOf("/") + 1, dimensionId.indexOf("#"))));
            } else {
                // A focused root leaves no dimension, so the column filter below is skipped and
                // every column is shown.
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
            // The column set is chosen like the import form in systemImport. An empty member
            // source, or any source other than BASE_INFO on a custom dimension, uses the dimension
            // number's field pair; the BASE_INFO custom case uses the base-info pair.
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

            // The right side of the pair lists the field keys that may appear as list columns; the
            // left side lists the buttons used by setBtnVissible.
            List<String> properties = Arrays.asList(fieldByDimensionNumber.getRight());
            // Columns keep their original order; any column whose key is not listed is dropped.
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
        // Stores the current field value as Base64 under "dimInfo"; getDimManagerInfo reads the
        // same key back when the field is null.
        this.getPageCache().put("dimInfo", SerializationUtils.serializeToBase64(this.dimInfo));
    }

    /**
     * 获取封装的体系成员维度信息
     * @return dimInfo
     */
    private DimManagerInfo getDimManagerInfo(){
        // 之前流转过的对象
        if (dimInfo != null) {
            // Returns the field when a handler has already set it during this instance; that value
            // is not checked against the cache.
            return dimInfo;
        } else {
            // 未变动过, 从 PageCache 中提取
            String dimInfoCache = this.getPageCache().get("dimInfo");
            DimManagerInfo tDimManagerInfo;
            // With no cached value a blank DimManagerInfo is used, with no system, dimension or
            // member.
            if (dimInfoCache != null) {
                // The decoded object is not assigned to the field here; callers do that
                // themselves.
                tDimManagerInfo = (DimManagerInfo) SerializationUtils.deSerializeFromBase64(dimInfoCache);
            } else {
                tDimManagerInfo = new DimManagerInfo();
            }
            // 单独处理维度与体系
            String modelId = this.getPageCache().get("bodysystem");
            // A non-blank "bodysystem" page cache value replaces the cached system, which keeps
            // the system in step with that page cache entry.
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
        // Reads the first selected list row as the parent member. The left side is its id as text,
        // or "0" when nothing is selected; the right side holds that id as a Long, or is empty.
        List<Long> selectMems = new ArrayList<>(0);
        BillList tBillList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection tSelectedRows = tBillList.getSelectedRows();
        String selectParentId = "0";
        // 若是没有选中行，选择的上级节点为0
        if (tSelectedRows != null && tSelectedRows.size() > 0) {
            // Only the first selected row is used, even when several are selected; Long.parseLong
            // throws if the key is not numeric.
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
        // Puts the first selected row into dimInfo as the parent member for a new member. With no
        // selection, dimInfo's member is not changed.
        Long[] selectMemberIdArr;
        dimInfo = this.getDimManagerInfo();
        Pair<String, Long[]> selectMemberId = getSelectMemberId(false);
        selectMemberIdArr = selectMemberId.getRight();
        if (selectMemberIdArr.length > 0) {
            String parentId = selectMemberId.getLeft();
            // The "0" check rejects the placeholder used for no selection, so a real member id is
            // always stored as text.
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
        // First hides every member button and its "sep_" separator, so only the current
        // dimension's set ends up visible.
        getView().setVisible(false, Arrays.stream(MemberManagerListProp.ALLBTNKEYS).map(v -> String.format("sep_%s", v)).toArray(String[]::new));

        // With no dimension, such as when the root is focused, every button stays hidden.
        if (Objects.nonNull(dimInfo) && Objects.nonNull(dimInfo.getDimension())) {
            DimensionInfo dimension = dimInfo.getDimension();
            DimsionEnums.getDimsionByNumber(dimension.getNumber());

            String number = dimInfo.getDimension().getNumber();
            String memberFrom = dimension.getMemberFrom();

            String[] showButtons;
            // Buttons are chosen by the same source and type rule as the list columns, using the
            // left side of the pair.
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
            // Each visible button also gets its "sep_" separator, except the first; dropping the
            // first keeps the group from starting with a separator.
            List<String> showSeq = Arrays.stream(showButtons).map(v -> String.format("sep_%s", v)).collect(Collectors.toList());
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
        // Before a member opens from the list, loads it by primary key. The caption names the
        // member's dimension type, and subjects are switched to their own form.
        super.beforeShowBill(e);
        // The member is loaded in full through the fpm_member metadata just to read its dimtype.
        DynamicObject tFpmMember = TmcDataServiceHelper.loadSingle(e.getParameter().getPkId(), EntityMetadataCache.getDataEntityType("fpm_member"));
        DimsionEnums dimtype = DimsionEnums.getDimsionByNumber(tFpmMember.getString("dimtype"));
        e.getParameter().setCaption(String.format(ResManager.loadKDString("%s成员",
                "DimensionManagerList_3",
                "tmc-fpm-formplugin", new Object[0]), dimtype.getName()));

        // 科目的特殊处理
        if (DimsionEnums.SUBJECT.getNumber().equals(dimtype.getNumber())) {
            e.getParameter().setFormId(dimtype.getMetadata());
        }
        // Closing the opened member form runs the same member refresh as creating a new member.
        e.getParameter().setCloseCallBack(new CloseCallBack(this, "refreshMemberCloseBack"));
    }

    /**
     * Fills in the current dimension from the focused tree node only when none is held; an
     * existing dimension is kept.
     */
    private void setDimension() {
        // 未取到当前维度时，按树的焦点节点设置维度
        if (Objects.isNull(dimInfo.getDimension())) {
            TreeView treeview = (TreeView) this.getControl("treeview");
            // Assumes a node has focus, and takes the dimension number from between its first "/"
            // and first "#".
            String dimensionId = treeview.getTreeState().getFocusNode().get("id").toString();
            dimInfo.setDimension(getDimensionId(dimensionId.substring(dimensionId.indexOf("/") + 1, dimensionId.indexOf("#"))));
        }
    }
}
