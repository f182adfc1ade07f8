/*
 * Carries out member operations for the dimension and member pages. Each method receives the view,
 * the selected system and dimension, and a callback that refreshes the page. Delete and
 * enable/disable widen the selection to every descendant, run the dimension's validators, then
 * execute the operation on the dimension's entity. System import builds the dialog parameters from
 * the dimension type. When the dialog closes, new members are either saved directly or, for the
 * org dimension, handed to a scheduled job whose close is handled by afterMemberAsyncImport. After
 * org members change, the user may be asked whether to sync the active summary configuration.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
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
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.opservice.basesetting.SummaryConfigSyncService;
import kd.tmc.fpm.business.task.DimMemberImportTask;
import kd.tmc.fpm.business.task.ReportImportDataClickTask;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;
import kd.tmc.fpm.common.bean.TreeDataSelectedPluginParam;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.MemberSumEnum;
import kd.tmc.fpm.common.enums.TreeDataSelectedType;
import kd.tmc.fpm.common.enums.WaysEnum;
import kd.tmc.fpm.common.helper.FpmGlobalConfigHelper;
import kd.tmc.fpm.common.result.TreeDataSelectedNode;
import kd.tmc.fpm.common.result.TreeDataSelectedReturnData;
import kd.tmc.fpm.common.utils.GlobalIdUtil;
import kd.tmc.fpm.formplugin.dimmanager.validate.AbstractDimFormOpValidator;
import kd.tmc.fpm.formplugin.dimmanager.validate.DimFormOperateValidateFactory;
import kd.tmc.fpm.formplugin.dimmanager.validate.DimFormOperateValidator;
import kd.tmc.fpm.formplugin.helper.CronGenerateHelper;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 维度管理与成员管理共用的成员操作：删除、禁启用、删除维度、系统引入
 */
public class DimMemberOperateHelper {

    /**
     * 删除所选成员及其下级成员
     */
    static void deleteMem(IFormView view, DimManagerInfo dimInfo, Object[] selectedIds, Runnable refreshMember) {
        // The result holds the selected ids plus all descendants, with no repeats. A null or empty
        // selection gives an empty list, so nothing is loaded, validated or deleted.
        List<Long> deleteItems = getAllChildNodeID(dimInfo, selectedIds);
        //没有id不进行删除操作
        if (deleteItems.size() < 1) {
            return;
        }
        // Members are loaded in full because the validators check each record. Which validators
        // run depends on the dimension number.
        DynamicObject[] validator = BusinessDataServiceHelper.load(deleteItems.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("fpm_member"));
        List<AbstractDimFormOpValidator> delValidators = DimFormOperateValidateFactory.getDelValidators(dimInfo.getDimension().getNumber(), validator);
        Pair<Boolean, List<String>> validateResult = new DimFormOperateValidator(delValidators).excute();
        // A single failed check cancels the whole delete, and all messages are shown together, one
        // per line.
        if (!validateResult.getLeft()) {
            List<String> errorInfos = validateResult.getRight();
            String errorInfo = String.join("\n", errorInfos.toArray(new String[0]));
            view.showErrorNotification(errorInfo);
            return;
        }

        // The delete runs on the entity that getSelectDimName derives from the dimension type.
        OperationResult execOperate = TmcOperateServiceHelper.execOperate("delete", getSelectDimName(dimInfo), deleteItems.toArray(new Long[0]), OperateOption.create());
        if (execOperate.isSuccess()) {
            view.showSuccessNotification(ResManager.loadKDString("删除成功",
                    "DimensionManagerList_35",
                    "tmc-fpm-formplugin", new Object[0]));
            // When the startmutilsync global switch is on, the dimension's syncdim_mdd operation
            // runs after a successful delete. Its result is not examined.
            if (FpmGlobalConfigHelper.getBooleanConfigByKey("startmutilsync")) {
                OperationServiceHelper.executeOperate("syncdim_mdd", "fpm_dimension", new Object[]{Long.valueOf(dimInfo.getDimension().getId())}, OperateOption.create());
            }
            refreshMember.run();
        } else {
            // get(0) requires at least one error info on a failed result, and only that first
            // message is shown.
            view.showErrorNotification(execOperate.getAllErrorInfo().get(0).getMessage());
        }
    }

    /**
     * 获取所有选中数据的id以及children的id
     * @param parentIDs 选中数据的id
     * @return 主键
     */
    static List<Long> getAllChildNodeID(DimManagerInfo dimInfo, Object[] parentIDs) {
        List<Long> childItems = new ArrayList<>();
        if (parentIDs != null) {
            // One query fetches id and parent for every member of this system and dimension type
            // except the selected ones, and getChildNodeID walks those rows in memory. Because
            // selected ids are left out, a selected member that lies under another selected member
            // is reached only from its own entry, not again through its ancestor.
            DynamicObjectCollection col = QueryServiceHelper.query("fpm_member", String.join(",", "id", "parent"), new QFilter("bodysystem", "=", Long.valueOf(dimInfo.getModel().getId())).and("dimtype", "=", dimInfo.getDimension().getNumber()).and("id", "not in", parentIDs).toArray());
            // Example: selecting A and its child B, where C is under B and A has no other
            // children. A is added and its walk finds nothing, because B is excluded. Then B is
            // added and its walk finds C. The result is [A, B, C].
            for (Object parentID : parentIDs) {
                // Selected ids arrive as Objects and are parsed from their text. A value that is
                // not a decimal long throws NumberFormatException.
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
    static List<Long> getChildNodeID(DynamicObjectCollection col, Long parentID) {
        List<Long> childItems = new ArrayList<>();
        for (DynamicObject dynamicObject : col) {
            // Each call scans all rows, so the walk is depth-first and costs the number of rows
            // times the number of members visited. A row whose parent is itself is skipped, so a
            // self-parented row does not recurse.
            if (parentID.compareTo(dynamicObject.getLong("parent")) == 0 && parentID.compareTo(dynamicObject.getLong("id")) != 0) {
                Long childId = dynamicObject.getLong("id");
                childItems.add(childId);
                childItems.addAll(getChildNodeID(col, childId));
            }
        }
        return childItems;
    }

    /**
     * 删除维度
     */
    static void delDim(IFormView view, DimManagerInfo dimInfo, Runnable refreshTree) {
        String dimensionNumber = dimInfo.getDimension().getNumber();
        // The enum decides which dimensions are fixed and which member entity is loaded and
        // deleted.
        DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(dimensionNumber);
        //不能删除默认维度
        if (dimEnums == DimsionEnums.ORG || dimEnums == DimsionEnums.PERIOD || dimEnums == DimsionEnums.CURRENCY) {
            view.showErrorNotification(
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

        // result starts as null and is reset before the dimension delete. After the block it is
        // non-null and successful only when both the member delete and the dimension delete
        // succeeded, and only then is the tree refreshed.
        OperationResult result = null;

        // Both deletes run under the handle opened here: member records first, then the dimension
        // record. An exception in either step, or a failed dimension delete, marks the handle for
        // rollback. Only a successful dimension delete clears the rollback flag.
        try (TXHandle h = TX.requiresNew("delete")) {
            try {
                result = TmcOperateServiceHelper.execOperate("delete", getSelectDimName(dimInfo), tMembers,
                        OperateOption.create());
            } catch (Exception e) {
                h.markRollback();
                view.showErrorNotification(e.getMessage());
            }
            // When the member delete returns a failed result without throwing, the dimension
            // delete is skipped, no message is shown, and the tree is not refreshed.
            if (result != null && result.isSuccess()) {
                //删除维度
                try {
                    result = null;
                    // The dimension id is held as text and parsed here. A non-numeric id throws,
                    // and the catch below marks the handle for rollback.
                    long dimId = Long.parseLong(dimInfo.getDimension().getId());
                    result = TmcOperateServiceHelper.execOperate("delete",
                            "fpm_dimension", new Object[]{dimId}, OperateOption.create());
                    if (result != null && result.isSuccess()) {
                        h.setRollback(false);
                    } else {
                        h.markRollback();
                        if (result != null && !result.getAllErrorInfo().isEmpty()) {
                            view.showErrorNotification(result.getAllErrorInfo().get(0).getMessage());
                        }
                    }
                } catch (Exception e) {
                    h.markRollback();
                    view.showErrorNotification(e.getMessage());
                }
            }
        }

        //树重构
        if (result != null && result.isSuccess()) {
            refreshTree.run();
        }
    }

    /**
     * 禁启用
     */
    static void enableOrDisable(IFormView view, DimManagerInfo dimInfo, String operateKey, Object[] selectedIds, Runnable refreshMember) {
        // Enabling or disabling cascades to every descendant, which is collected the same way as
        // for deleteMem.
        List<Long> ableItems = getAllChildNodeID(dimInfo, selectedIds);
        //没有id不进行操作
        if (ableItems.size() < 1) {
            return;
        }
        DynamicObject[] validator = BusinessDataServiceHelper.load(ableItems.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("fpm_member"));
        // Any key other than enable gets the disable validators, but the operation executed is
        // still operateKey itself.
        boolean isEnable = "enable".equals(operateKey);
        List<AbstractDimFormOpValidator> enableValidators;
        if (isEnable) {
            enableValidators = DimFormOperateValidateFactory.getEnableValidators(dimInfo.getDimension().getNumber(), validator);
        } else {
            enableValidators = DimFormOperateValidateFactory.getDisableValidators(dimInfo.getDimension().getNumber(), validator);
        }

        DimFormOperateValidator tDimFormOperateValidator = new DimFormOperateValidator(enableValidators);
        Pair<Boolean, List<String>> validateResult = tDimFormOperateValidator.excute();
        // Members that the validators rejected are removed, unless the list of rejected ids is at
        // least as long as the selection, in which case the list is left as it is.
        if(ableItems.size()>tDimFormOperateValidator.getErrorIds().size()){
            ableItems = ListUtils.subtract(ableItems,tDimFormOperateValidator.getErrorIds());//去除校验未通过的成员
        }
        // The operation is abandoned and all messages shown when validation failed and either no
        // ids were reported, every remaining id is rejected, or nothing is left. Otherwise the
        // passing members go ahead. Example: with five members of which two fail, three ids
        // remain, containsAll is false, and the three are processed without showing the two
        // messages.
        if (!validateResult.getLeft()&&(tDimFormOperateValidator.getErrorIds().size() < 1||tDimFormOperateValidator.getErrorIds().containsAll(ableItems)||ableItems.size()<1)) {
            List<String> errorInfos = validateResult.getRight();
            String errorInfo = String.join("\n", errorInfos.toArray(new String[0]));
            view.showErrorNotification(errorInfo);
            return;
        }


        // ableItems may now be the list produced by ListUtils.subtract, holding only the ids that
        // passed.
        OperationResult execOperate = TmcOperateServiceHelper.execOperate(operateKey, getSelectDimName(dimInfo), ableItems.toArray(new Long[0]), OperateOption.create());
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
            view.showSuccessNotification(String.format(operateSuccessMsg));
            refreshMember.run();
        } else {
            view.showErrorNotification(execOperate.getAllErrorInfo().get(0).getMessage());
        }
    }

    /**
     * Builds the parameters for the system-import tree dialog. The left tree is the source base
     * data, chosen by dimension type. The right tree is this system's fpm_member rows of this
     * dimension. Dimension types not matched below get no left-tree settings.
     */
    static TreeDataSelectedPluginParam getTreeDataParam(DimManagerInfo dimInfo, DimsionEnums dimEnums) {
        // 弹出form参数
        TreeDataSelectedPluginParam pluginData = new TreeDataSelectedPluginParam();

        QFilter tQFilter = new QFilter("bodysystem", "=", Long.valueOf(dimInfo.getModel().getId()))
                .and(new QFilter("dimtype", "=", dimInfo.getDimension().getNumber()));
        //成员的源ID、启用状态属性
        DynamicObjectCollection tMembers = QueryServiceHelper.query("fpm_member","id,sourceid,enable", new QFilter[] {tQFilter});
        List<Object> sourceIds = new ArrayList<>(tMembers.size());
        List<Object> memIds = new ArrayList<>(tMembers.size());
        // Every member's source id goes into the right source list, enabled or not, while the
        // right key list receives only enabled members' ids.
        for(DynamicObject tMember : tMembers) {
            sourceIds.add(tMember.getLong("sourceid"));
            if(tMember.getBoolean("enable")) {
                memIds.add(tMember.getLong("id"));
            }
        }
        // Types are compared by number, and the branch is chosen by the enum passed in, not by the
        // dimension held in dimInfo.
        if(DimsionEnums.ORG.getNumber().equals(dimEnums.getNumber())) {
            //组织系统引入
            updateTreeDataParamByOrg(dimInfo, pluginData);
        } else if(DimsionEnums.COMPANY.getNumber().equals(dimEnums.getNumber())) {
            //公司系统引入
            updateTreeDataParamByCompany(dimInfo, pluginData);
        }  else if(DimsionEnums.CURRENCY.getNumber().equals(dimEnums.getNumber())) {
            //币别系统引入
            updateTreeDataParamByCurrency(dimInfo, pluginData);
        }  else if(DimsionEnums.SETLTMENT.getNumber().equals(dimEnums.getNumber())) {
            //结算方式系统引入
            updateTreeDataParamBySettlement(dimInfo, pluginData);
        } else if(DimsionEnums.SUBJECT.getNumber().equals(dimEnums.getNumber())) {
            //科目系统引入
            updateTreeDataParamBySubject(dimInfo, pluginData);
        }
        else if(DimsionEnums.CUSTOM.getNumber().equals(dimEnums.getNumber())){
            // 自定义字段
            updateTreeDataParamByCustom(dimInfo, pluginData);
        }

        // These right-tree settings are applied after the type-specific ones, for every dimension
        // type.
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

    /**
     * Left tree: fund-flow items that are enabled, have status C and a ctrlstrategy other than 7,
     * narrowed by BaseDataServiceHelper's base-data filter for the system's org. The parent
     * property is kept and the selection type is SETPARENT.
     */
    static void updateTreeDataParamBySubject(DimManagerInfo dimInfo, TreeDataSelectedPluginParam pluginData) {
        QFilter leftQFilter = new QFilter("enable", "=", "1")
                .and("status", "=", "C")
                .and("ctrlstrategy", "!=", "7");
        DynamicObject bodySysManager = QueryServiceHelper.queryOne("fpm_bodysysmanage",
                "id,number,org", new QFilter[]{new QFilter("id", "=", Long.valueOf(dimInfo.getModel().getId()))});
        if (Objects.nonNull(bodySysManager)) {
            Object org = bodySysManager.get("org");
            // A system with no org passes 0 as the org id to the base-data filter.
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

    /**
     * The left-tree entity is the dimension's related base data, filtered to enabled records with
     * status C and selected with SETPARENT.
     */
    static void updateTreeDataParamByCustom(DimManagerInfo dimInfo, TreeDataSelectedPluginParam pluginData) {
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

    /**
     * Settlement types are loaded flat: the parent, long-number, leaf and level property names are
     * blanked, and the selection type is NOTREESTRU.
     */
    static void updateTreeDataParamBySettlement(DimManagerInfo dimInfo, TreeDataSelectedPluginParam pluginData) {
        QFilter leftQFilter = new QFilter("enable", "=", "1");
        pluginData.setLeftTreeEntityName("bd_settlementtype");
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

    /**
     * Uses the same flat setup as settlement types, over bd_currency.
     */
    static void updateTreeDataParamByCurrency(DimManagerInfo dimInfo, TreeDataSelectedPluginParam pluginData) {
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

    /**
     * Left tree: the org structure filtered by the fixed view tree type and view number, with
     * frozen entries left out. Id, number and name come from the org reference. The selection is
     * flat (NOTREESTRU) even though a parent property is set.
     */
    static void updateTreeDataParamByCompany(DimManagerInfo dimInfo, TreeDataSelectedPluginParam pluginData) {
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

    /**
     * Works like the company tree, but only the view tree type is filtered. That type comes from
     * the dimension's basedatabiz number when one is set and from the default otherwise. The
     * selection keeps the parent link (SETPARENT).
     */
    static void updateTreeDataParamByOrg(DimManagerInfo dimInfo, TreeDataSelectedPluginParam pluginData) {
        String caporgtreetype = "08";
        // 获取所属树类型
        DynamicObject tBasedataBiz = BusinessDataServiceHelper.loadSingle("fpm_dimension",
                "basedatabiz", new QFilter[]{new QFilter("bodysystem", "=", Long.valueOf(dimInfo.getModel().getId()))
                .and(new QFilter("basedata", "=", dimInfo.getDimension().getNumber()))});
        // The lookup finds the fpm_dimension record whose system matches and whose basedata equals
        // this dimension's number. A missing record, reference or number keeps the default type.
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
     * 保存 新增的 成员
     */
    static void refreshMemberNew(IFormView view, IFormPlugin plugin, DimManagerInfo dimInfo, ClosedCallBackEvent evt, Runnable refreshMember) {
        Object tReturnData = evt.getReturnData();
        // 无返回数据结束
        if (Objects.isNull(tReturnData)) {
            return;
        }
        // 非系统引入的返回数据，直接刷新
        if (!(tReturnData instanceof TreeDataSelectedReturnData)) {
            refreshMember.run();
            syncSummaryConfigIfNeed(view, dimInfo);
            return;
        }
        // From here on the return data is the tree dialog's result, which holds the full right
        // tree with the new nodes flagged.
        TreeDataSelectedReturnData returnData = (TreeDataSelectedReturnData) tReturnData;
        // 当前所选体系信息
        String memberkey = dimInfo.getDimension().getNumber();
        DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(memberkey);
        String metadata = dimEnums.getMetadata();

        OperationResult execOperate = null;
        //如果是组织，做异步调度
        if(DimsionEnums.ORG == dimEnums) {
            // Org members are not saved here. The selection goes to a scheduled job, and
            // afterMemberAsyncImport refreshes the page and may prompt when the job dialog closes.
            memberAsyncImport(view, plugin, dimInfo, returnData);
            return;
        } else {
            List<DynamicObject> needSaveDynamicObjectLists = nodeToDynamicObjectList(dimInfo, returnData);
            // When no node is new there is nothing to save, and the method returns without
            // refreshing or prompting.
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
            // Company and subject members first run their own save operation, and the plain save
            // follows only if that one succeeded. Other types go straight to the plain save.
            // execOperate is therefore non-null after this step.
            if (execOperate == null || execOperate.isSuccess()) {
                execOperate = OperationServiceHelper.executeOperate("save", metadata, needSaveDynamicObjectLists.toArray(new DynamicObject[0]), OperateOption.create());
            }
            if (!execOperate.isSuccess()) {
                // 保存失败
                ValidateResultCollection tValidateResult = execOperate.getValidateResult();
                List<String> errorMsgs = new ArrayList<>();
                tValidateResult.getValidateErrors().forEach(validateError -> {
                    validateError.getAllErrorInfo().forEach(operateErrorInfo -> {
                        // Messages of the form prefix:text are shown with the prefix in brackets.
                        // Example: "A01:number exists" becomes 【A01】number exists.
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
                   view.showMessage(errorMsgs.stream().reduce((a, b) -> {
                        return a + "\n" + b;
                    }).orElse(""));
                }
            } else {
                // 提交操作
                for(Object pkId :execOperate.getSuccessPkIds()) {
                    // Each saved key is submitted in its own call, and the submit results are not
                    // examined.
                    OperationServiceHelper.executeOperate("submitop", metadata, new Object[]{pkId}, OperateOption.create());
                }

                if (FpmGlobalConfigHelper.getBooleanConfigByKey("startmutilsync")) {
                    OperationServiceHelper.executeOperate("syncdim_mdd", "fpm_dimension", new Object[]{Long.valueOf(dimInfo.getDimension().getId())}, OperateOption.create());
                }

                refreshMember.run();
            }
        }
        syncSummaryConfigIfNeed(view, dimInfo);
    }

    /**
     * Turns the new right-tree nodes into unsaved member objects of the dimension's entity. Each
     * gets a fresh id, the copied number and name, links to its source record, and type-specific
     * fields. Parents are then relinked to fresh ids where possible, and the list is sorted by
     * level.
     */
    static List<DynamicObject> nodeToDynamicObjectList(DimManagerInfo dimInfo, TreeDataSelectedReturnData returnData) {
        // 需要保存的成员集合
        List<DynamicObject> newMemberList = new ArrayList<>(0);

        // 右树中新增的节点
        List<TreeDataSelectedNode> tRightNodeList = returnData.getRightNodeList().stream()
                .filter(TreeDataSelectedNode::isNew).collect(Collectors.toList());
        if (tRightNodeList.size() < 1) {
            return newMemberList;
        }

        // 当前维度
        String modelId = dimInfo.getModel().getId();
        // 维度类型
        String memberkey = dimInfo.getDimension().getNumber();
        DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(memberkey);
        String metadata = dimEnums.getMetadata();

        DynamicObject bodysystem = BusinessDataServiceHelper.loadSingle(Long.valueOf(modelId), "fpm_bodysysmanage");
        Map<String, DynamicObject> bosOrgMap = Collections.emptyMap();
        Map<String, DynamicObject> tFundFlowMap = Collections.emptyMap();
        DynamicObject bodySysManager = null;

        // Org and company members need the source bos_org records, keyed by id text. Subject
        // members need the fund-flow direction and the system's org.
        if (DimsionEnums.ORG.getNumber().equals(memberkey) || DimsionEnums.COMPANY.getNumber().equals(memberkey)) {
            DynamicObject[] bosOrgs = BusinessDataServiceHelper.load(tRightNodeList.stream().map(item ->
                    Long.valueOf(item.getId())).toArray(), EntityMetadataCache.getDataEntityType("bos_org"));

            // When two records share a key the later one wins, so the merge does not throw.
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
        // Ids are drawn in one batch, one per new node, using the entity's alias, and are handed
        // out in node order.
        long[] newIDArr = DB.genLongIds(EntityMetadataCache.getDataEntityType(metadata).getAlias(), tRightNodeList.size());
        Deque<Long> newIdQueue = Arrays.stream(newIDArr).boxed().collect(Collectors.toCollection(LinkedList::new));
        // Maps each source id to its new member id, so that parents imported in the same batch can
        // be relinked in the second loop.
        Map<Long, Long> realIdMap = new HashMap<>(newIdQueue.size());
        for (TreeDataSelectedNode tRightNode : tRightNodeList) {
            DynamicObject treeMem = BusinessDataServiceHelper.newDynamicObject(metadata);
            // 赋值默认属性
            Long realId = newIdQueue.poll();
            treeMem.set("id", realId);
            realIdMap.put(Long.valueOf(tRightNode.getId()), realId);
            treeMem.set("number", tRightNode.getNumber());
            treeMem.set("name", tRightNode.getName());
            treeMem.set("fullname", tRightNode.getName());
            treeMem.set("status", BillStatusEnum.AUDIT.getValue());
            treeMem.set("creator", userId);
            treeMem.set("enable", "1");
            treeMem.set("modifier", userId);
            // masterid and sourceid both keep the source record's id.
            treeMem.set("masterid", Long.valueOf(tRightNode.getId()));
            treeMem.set("createtime", curTime);
            treeMem.set("modifytime", curTime);
            treeMem.set("bodysystem", bodysystem);
            treeMem.set("dimtype", memberkey);
            treeMem.set("serial", System.nanoTime());

            if (DimsionEnums.ORG.getNumber().equals(memberkey) || DimsionEnums.SUBJECT.getNumber().equals(memberkey)) {
                // 组织 和 科目 的逻辑
                treeMem.set("level", tRightNode.getLevel());
                treeMem.set("isleaf", tRightNode.isLeaf());

                // The parent is set to the source parent id for now. The second loop replaces it
                // with the new id when that parent is imported in the same batch; otherwise the
                // source id stays.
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
                // Flat dimensions get level 1, are marked as leaves, and use plus summing.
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
            // Example: source A (id 10) and its child B (parent 10) are both new. A gets new id
            // 501 and realIdMap holds 10→501, so B's parent becomes 501. A member whose parent is
            // not in this batch finds no entry and is left unchanged.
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
     * 如果此体系下存在可用状态的汇总参数设置【fpm_summaryconfig】记录，
     * 则需要弹出以下弹窗询问用户：「当前体系下存在可用状态的汇总参数记录【{0}】，请确认本次新增编报主体新成员后，是否需要联动更新汇总参数中编报主体树信息？是/否」，
     * 当用户选择「是」时，执行同步汇总项参数的逻辑
     */
    static void syncSummaryConfigIfNeed(IFormView view, DimManagerInfo dimInfo) {
        // 校验当前维度是否为为编报主体
        if (EmptyUtil.isEmpty(dimInfo)) {
            //显然是校验出问题了，就不执行了
            return;
        }
        // 判断体系
        ModelInfo model = dimInfo.getModel();
        // Each empty check ends the method quietly, with no prompt.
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
            // Only the org dimension can trigger the prompt.
            return;
        }
        // modelId must be a decimal long. Any one enabled summary config of this system is loaded,
        // and its name goes into the message.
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
            // The answer arrives through the plugin's confirm callback under the id syncsumconfig.
            // Nothing is synced in this method.
            view.showConfirm(message, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("syncsumconfig"));
            // 不继续处理
            return;
        }
    }

    /**
     * 维度成员异步引入方法
     * @param treeDataSelectedReturnData 补充数据
     */
    static void memberAsyncImport(IFormView view, IFormPlugin plugin, DimManagerInfo dimInfo, TreeDataSelectedReturnData treeDataSelectedReturnData) {
        // Builds the job form and dispatches it on this view. The result is handled only when the
        // job dialog closes.
        String memberKey = dimInfo.getDimension().getNumber();
        String modelId = dimInfo.getModel().getId();
        DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(memberKey);

        JobFormInfo asyncImportJob = getMemberAsyncImportJob(view, plugin, treeDataSelectedReturnData, Long.valueOf(dimInfo.getDimension().getId()), dimEnums, Long.valueOf(modelId));
        // 3、调用JobForm#dispatch方法
        JobForm.dispatch(asyncImportJob, view);
    }

    /**
     * 获取任务
     * @param treeDataSelectedReturnData 补充数据
     * @param dimId 维度ID
     * @param dimsionEnums 维度枚举类
     * @param systemId 体系ID
     * @return 任务
     */
    static JobFormInfo getMemberAsyncImportJob(IFormView view, IFormPlugin plugin, TreeDataSelectedReturnData treeDataSelectedReturnData, Long dimId, DimsionEnums dimsionEnums, Long systemId) {

        // The job runs DimMemberImportTask in real time, as the current user, org and language.
        // Its id comes from GlobalIdUtil.
        JobInfo jobInfo = new JobInfo();

        // 1、设置job的参数
        jobInfo.setAppId(view.getFormShowParameter().getServiceAppId());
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
        // The task receives the dimension, system, page and app ids, plus the whole selection as
        // fastjson text. The selection must therefore be serializable by fastjson.
        params.put("dimId", dimId);
        params.put("dimNumber", dimsionEnums.getNumber());
        params.put("treeDataSelectedReturnDataJson", JSON.toJSONString(treeDataSelectedReturnData));
        params.put("systemId", systemId);
        params.put("pageId", view.getPageId());
        params.put("appId", view.getFormShowParameter().getServiceAppId());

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
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "memberAsyncImportCallBack");
        // The key memberAsyncImportCallBack identifies this close in the plugin's closed-callback
        // handler.
        jobFormInfo.setCloseCallBack(closeCallBack);

        return jobFormInfo;
    }

    /**
     * 维度成员执行结束后,事件
     * @param e 任务弹框关闭回调事件
     */
    static void afterMemberAsyncImport(IFormView view, DimManagerInfo dimInfo, ClosedCallBackEvent e, Runnable refreshMember) {
        // A return value that is not a map, or that lacks a non-empty taskinfo text, is ignored.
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
        // taskinfo holds a JSON TaskInfo. Nothing happens until the task reports that it has
        // ended.
        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        // 6、判断是否执行结束
        if (!taskInfo.isTaskEnd()) return;
        // 7、获取结束时的数据
        String data = taskInfo.getData();
        // The task data is read as a JSON map, which must hold a boolean success. On failure,
        // errorMessages lists the texts to show.
        Map<String, Object> mapData = (Map<String, Object>)SerializationUtils.fromJsonString(data, Map.class);
        // 8、是否成功
        boolean success = (boolean)mapData.get("success");

        // 9、如果失败，提示任务执行失败
        if (!success) {
            // 获取错误消息内容，一般该内容是一个List类型
            List<String> errorMessages = (List<String>)mapData.get("errorMessages");
            if (CollectionUtils.isNotEmpty(errorMessages)) {
                view.showMessage(errorMessages.stream().reduce((a, b) -> {
                    return a + "\n" + b;
                }).orElse(""));
            }
            return;
        }

        // Only a successful import refreshes the member list and may lead to the summary-config
        // prompt.
        refreshMember.run();
        // 判断是否要弹出框
        syncSummaryConfigIfNeed(view, dimInfo);
    }

    /**
     * 同步汇总参数中的编报主体
     */
    static void syncSummaryConfig(IFormView view, DimManagerInfo dimInfo, Object pkValue) {
        // Calls SummaryConfigSyncService directly, with a fresh result and with the system id and
        // current key as operation variables. process receives null, so the service works from
        // these variables alone. Its result is then shown on the view.
        String systemId = dimInfo.getModel().getId();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("systemId", systemId);
        //设置成员当前ID
        // An unsaved model has no key, so an empty string is passed instead of null.
        operateOption.setVariableValue("currentId", EmptyUtil.isEmpty(pkValue) ? "" : pkValue.toString());
        SummaryConfigSyncService summaryConfigSyncService = new SummaryConfigSyncService();
        summaryConfigSyncService.setOperationResult(new OperationResult());
        summaryConfigSyncService.setOperationVariable(operateOption.getVariables());
        summaryConfigSyncService.process(null);
        CronGenerateHelper.showMessage(view, summaryConfigSyncService.getOperationResult());
    }

    /**
     * 选择维度的实体名称
     * @return memberKey
     */
    static String getSelectDimName(DimManagerInfo dimInfo) {
        // Maps the dimension number to its entity through DimsionEnums. Delete and enable/disable
        // in this class run on this entity.
        String dimensionNumber = dimInfo.getDimension().getNumber();
        DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(dimensionNumber);
        return dimEnums.getMetadata();
    }
}
