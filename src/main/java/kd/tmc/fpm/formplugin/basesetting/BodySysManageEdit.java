/*
 * Drives the edit form of a body-system record whose entry grid "applyrereportentry" lists report
 * types with a status and a summary-report flag. Setup hooks install selector filters, default the
 * manager fields on new data, lock the org on saved records and fill a yes/no text column from the
 * summary flag. Choosing an accounting org copies its base currency and exchange-rate table onto
 * the record. Grid operations pass through beforeDoOperation, where validators read the grid
 * selection and cancel on failure, then through afterDoOperation, which writes the new status or
 * flag to the selected rows. Enabling keeps one enabled row per orgreportcycle value.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fpm.common.enums.BodySysManagerTypeEnum;
import kd.tmc.fpm.common.enums.OrgControlEnum;
import kd.tmc.fpm.common.helper.ModelHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * description: 体系管理编辑页插件
 *
 */
public class BodySysManageEdit extends AbstractBasePlugIn {
    private static final Log logger = LogFactory.getLog(BodySysManageEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Both selector filters are attached as listeners here, so their filters are rebuilt each
        // time the selector opens rather than once at load.
        this.initOrgF7();
        this.initReportF7();

        // Clears the model's changed flag after setup so the form does not start out marked as
        // modified.
        getView().getModel().setDataChanged(false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 当前操作人
        String userId = RequestContext.get().getUserId();
        // 管理人
        this.getModel().setValue("creatormanage", userId);

        // The manager type defaults to creator, and the manager gets the same user id as
        // creatormanage.
        this.getModel().setValue("managertype", BodySysManagerTypeEnum.CREATER.getValue());
        this.getModel().setValue("manager", userId);
        // The orgcontrol combo items are built only in this new-data hook.
        this.initCombo();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //修改 设置主体不可编辑
        Object value = this.getModel().getValue("id"); // 修改
        // A new, unsaved record has id 0, so any other value locks the org field; a null or
        // non-Long id also fails this equals and takes the locking branch.
        if (!Long.valueOf(0).equals(value)) {
            //不是新增状态
            this.getView().setEnable(false, "org");
        }

        // issumreporttext is a display column derived from the issumreport boolean, e.g. a row
        // with issumreport true shows "是" and one with false shows "否".
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("applyrereportentry");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject data = entryEntity.get(i);
            if (data.getBoolean("issumreport")) {
                // Written without marking data changed, so merely opening the form does not flag
                // the record as modified.
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "issumreporttext",
                        ResManager.loadKDString("是", "BodySysManageEdit_2", "tmc-fpm-formplugin", new Object[0]), i);
            } else {
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "issumreporttext",
                        ResManager.loadKDString("否", "BodySysManageEdit_3", "tmc-fpm-formplugin", new Object[0]), i);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 属性名称
        String key = e.getProperty().getName();
        // Only the first change in the set is read; for the single-valued org field that is the
        // new selection.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        // When the org is cleared (null) nothing happens and currency and ratetype keep their
        // current values.
        if ("org".equals(key) && newValue != null) {
            // 主体
            Object orgId = ((DynamicObject) newValue).getPkValue();
            // The full bos_org record is loaded to read fisaccounting; for a non-accounting org
            // the currency and rate type are left untouched.
            if (BusinessDataServiceHelper.loadSingle(orgId, "bos_org").getBoolean("fisaccounting")) {
                // 选中的主体有会计主体，则按会计体系生成选择本位币和汇率类型
                DynamicObject accountingSysBase = BusinessDataServiceHelper.loadSingle("bd_accountingsys_base", "id,basecurrrency,exratetable", new QFilter[]{new QFilter("baseacctorg", "=", orgId)});
                if (accountingSysBase != null) {
                    // Primary keys, not the objects, are written to currency and ratetype.
                    this.getModel().setValue("currency", accountingSysBase.getDynamicObject("basecurrrency").getPkValue());   // 本位币
                    this.getModel().setValue("ratetype", accountingSysBase.getDynamicObject("exratetable").getPkValue());     // 汇率类型
                } else {
                    // No accounting system for an accounting org clears both fields instead of
                    // leaving values from a previously chosen org.
                    this.getModel().setValue("currency", null);   // 本位币
                    this.getModel().setValue("ratetype", null);     // 汇率类型
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast to AbstractOperate to read the operate key; keys not listed below
        // pass through without any check.
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();

        // Each validator signals failure only through args.setCancel, which stops the operation
        // before afterDoOperation applies changes.
        if ("rereporttypedelete".equals(key)) {
            //删除
            this.reReportTypeDeleteValidator(args);
        } else if ("rereporttypeenable".equals(key)) {
            //启用
            this.reReportTypeEnableValidator(args);
        } else if ("rereporttypedisable".equals(key)) {
            // 禁用
            this.reReportTypeDisableValidator(args);
        } else if ("issumreportopen".equals(key)) {
            // 汇总上报开
            this.reReportTypeOpenValidator(args);
        } else if ("issumreportclose".equals(key)) {
            //汇总上报关
            this.reReportTypeCloseValidator(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Row removal runs through the grid's deleteentry operation only when the result is
        // successful, so it follows the template-reference check.
        if ("rereporttypedelete".equals(operateKey)) {
            if (args.getOperationResult().isSuccess()) {
                getView().invokeOperation("deleteentry");
            }
        } else if ("rereporttypedisable".equals(operateKey)) {
            // 将选中行置为禁用
            setItemStatus("disable");
            getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "BodySysManageEdit_5", "tmc-fpm-formplugin", new Object[0]));
        } else if ("rereporttypeenable".equals(operateKey)) {
            //启用操作
            this.setReReportTypeEnable();
        } else if ("issumreportopen".equals(operateKey)) {
            // 开启汇总上报
            this.setIsSum(Boolean.TRUE);
            getView().showSuccessNotification(ResManager.loadKDString("开启汇总上报成功。", "BodySysManageEdit_6", "tmc-fpm-formplugin", new Object[0]));
        } else if ("issumreportclose".equals(operateKey)) {
            //取消汇总上报
            this.setIsSum(Boolean.FALSE);
            getView().showSuccessNotification(ResManager.loadKDString("取消汇总上报成功。", "BodySysManageEdit_7", "tmc-fpm-formplugin", new Object[0]));
        }

    }

    /**
     * 编报类型删除校验
     *
     * @param args
     */
    private void reReportTypeDeleteValidator(BeforeDoOperationEventArgs args) {
        // The no-selection tip is already shown by getEntrySelectedRows, so here the operation is
        // only cancelled.
        Pair<Boolean, Map<Integer, DynamicObject>> entrySelectedRows = this.getEntrySelectedRows("applyrereportentry");
        if (!entrySelectedRows.getLeft()) {
            args.setCancel(true);
            return;
        }
        Map<Integer, DynamicObject> right = entrySelectedRows.getRight();
        List<DynamicObject> selectedList = new ArrayList<>(right.values());
        Object bodysystem = this.getModel().getDataEntity().getPkValue();
        boolean validatorResult = Boolean.FALSE;
        for (DynamicObject selected : selectedList) {
            DynamicObject rerporttype = selected.getDynamicObject("rerporttype");  // 编报类型
            // Rows with no report type have nothing to be referenced by and are skipped.
            if (rerporttype == null) {
                continue;
            }
            // Matches plan templates of this record whose multi-valued reporttype field contains
            // the row's report type.
            QFilter tQFilter = new QFilter("model", "=", bodysystem);
            tQFilter.and("reporttype.fbasedataid", "=", rerporttype.getPkValue());
            validatorResult = TmcDataServiceHelper.exists("fpm_template", new QFilter[]{tQFilter});
            // The first referenced report type cancels the operation and shows its number and
            // name; later selected rows are not checked.
            if (validatorResult) {
                args.setCancel(true);
                getView().showErrorNotification(String.format(ResManager.loadKDString("针对【%1$s】%2$s，体系中已存在资金计划模板引用，暂不可进行删除操作!", "BodySysManageEdit_9", "tmc-fpm-formplugin", new Object[0]),
                        rerporttype.getString("number"),
                        rerporttype.getString("name")));
                return;
            }
        }
    }

    /**
     * 【启用】校验
     *
     * @param args
     */
    private void reReportTypeEnableValidator(BeforeDoOperationEventArgs args) {
        // 构造数据
        Pair<Boolean, Map<Integer, DynamicObject>> entrySelectedRows = this.getEntrySelectedRows("applyrereportentry");
        Boolean success = entrySelectedRows.getLeft();
        if (!success) {
            args.setCancel(true);
        }
        Map<Integer, DynamicObject> right = entrySelectedRows.getRight();
        // 需要启用的数据
        List<DynamicObject> selectedList = new ArrayList<>(right.values());
        // 需要禁用和启用的数据
        Pair<List<DynamicObject>, List<DynamicObject>> listListPair = this.buildEnableAndDisableData(selectedList);

        // 需要禁用的数据
        List<DynamicObject> needDisable = listListPair.getLeft();
        // 需要启用的数据
        List<DynamicObject> needEnable = listListPair.getRight();

        // 验证是否允许进行禁用操作
        Pair<Boolean, String> booleanStringPair = Pair.of(Boolean.TRUE, null);
        // 校验需要禁用的数据
        if (needDisable.size() > 0) {
            // The disable check receives this record's primary key together with the rows to be
            // disabled.
            booleanStringPair = ModelHelper.reReportTypeDisableValidator(this.getModel().getDataEntity().getPkValue(), needDisable);
        }
        if (!booleanStringPair.getLeft()) {
            args.setCancel(true);
            getView().showTipNotification(booleanStringPair.getRight());
            return;
        }

        // The enable check always runs, on the one row kept per orgreportcycle group.
        booleanStringPair = ModelHelper.reReportTypeEnableValidator(needEnable);
        if (!booleanStringPair.getLeft()) {
            getView().showTipNotification(booleanStringPair.getRight());
            args.setCancel(true);
            return;
        }
    }

    /**
     * 【禁用】校验
     *
     * @param args
     */
    private void reReportTypeDisableValidator(BeforeDoOperationEventArgs args) {
        // 构造数据
        Pair<Boolean, Map<Integer, DynamicObject>> entrySelectedRows = this.getEntrySelectedRows("applyrereportentry");
        Boolean success = entrySelectedRows.getLeft();
        if (!success) {
            args.setCancel(true);
        }
        // 需要禁用的数据
        Map<Integer, DynamicObject> right = entrySelectedRows.getRight();
        List<DynamicObject> selectedList = new ArrayList<>(right.values());
        // All selected rows go to the disable check along with this record's primary key; on
        // failure the tip text comes from the pair's right side.
        Pair<Boolean, String> booleanStringPair = ModelHelper.reReportTypeDisableValidator(this.getModel().getDataEntity().getPkValue(), selectedList);
        if (!booleanStringPair.getLeft()) {
            args.setCancel(true);
            getView().showTipNotification(booleanStringPair.getRight());
            return;
        }
    }

    /**
     * 【汇总上报关】校验
     *
     * @param args
     */
    private void reReportTypeCloseValidator(BeforeDoOperationEventArgs args) {
        // 构造数据
        Pair<Boolean, Map<Integer, DynamicObject>> entrySelectedRows = this.getEntrySelectedRows("applyrereportentry");
        Boolean success = entrySelectedRows.getLeft();
        if (!success) {
            args.setCancel(true);
        }
        // 选中的数据
        Map<Integer, DynamicObject> right = entrySelectedRows.getRight();
        List<DynamicObject> selectedList = new ArrayList<>(right.values());

        // Only rows whose status is enable are passed on for the summary-report check. In this
        // method a failed check on selected enabled rows cancels the operation.
        List<DynamicObject> enableList = selectedList.stream().filter(i -> "enable".equals(i.get("rereporttypestatus"))).collect(Collectors.toList());
        // When no selected row is enabled the check is skipped and the operation is not cancelled
        // here.
        if (!enableList.isEmpty() && !ModelHelper.reReportTypeCloseValidator(enableList)) {
            args.setCancel(true);
            return;
        }
    }

    /**
     * 【汇总上报开】校验
     *
     * @param args
     */
    private void reReportTypeOpenValidator(BeforeDoOperationEventArgs args) {
        // 构造数据
        Pair<Boolean, Map<Integer, DynamicObject>> entrySelectedRows = this.getEntrySelectedRows("applyrereportentry");
        Boolean success = entrySelectedRows.getLeft();
        if (!success) {
            args.setCancel(true);
        }
        // 选中的数据
        Map<Integer, DynamicObject> right = entrySelectedRows.getRight();
        List<DynamicObject> selectedList = new ArrayList<>(right.values());

        // Only enabled rows are checked. A failed check on selected enabled rows cancels the
        // operation.
        List<DynamicObject> enableList = selectedList.stream().filter(i -> "enable".equals(i.get("rereporttypestatus"))).collect(Collectors.toList());
        // As with closing, a selection with no enabled rows skips the check entirely.
        if (!enableList.isEmpty() && !ModelHelper.reReportTypeOpenValidator(enableList)) {
            args.setCancel(true);
            return;
        }
    }

    /**
     * 构建需要禁用和启用的数据
     *
     * @param selectedList
     * @return key->left 需要禁用的数据
     * value->right 需要启用的数据
     */
    private Pair<List<DynamicObject>, List<DynamicObject>> buildEnableAndDisableData(List<DynamicObject> selectedList) {
        // Groups selected rows that have a report type by the report type's orgreportcycle string;
        // rows without a report type are ignored.
        Map<String, List<DynamicObject>> groupOrgReportInfo = selectedList.stream().filter(i -> i.get("rerporttype") != null).collect
                (Collectors.groupingBy(i -> i.getString("rerporttype.orgreportcycle")));
        DynamicObjectCollection allReportColl = getModel().getEntryEntity("applyrereportentry");
        // Unselected rows with a report type are grouped the same way, so each group's other rows
        // can be found by cycle key.
        Map<String, List<DynamicObject>> otherUnSelectData = 
                allReportColl.stream().filter(i -> i.get("rerporttype") != null && !selectedList.contains(i)).collect(Collectors.groupingBy(i -> i.getString("rerporttype" +
                        ".orgreportcycle")));
        Iterator<Map.Entry<String, List<DynamicObject>>> iterator = groupOrgReportInfo.entrySet().iterator();
        // 需要禁用的数据
        List<DynamicObject> needDisable = new ArrayList<>(10);
        // 需要启用的数据
        List<DynamicObject> needEnable = new ArrayList<>(10);
        while (iterator.hasNext()) {
            Map.Entry<String, List<DynamicObject>> next = iterator.next();
            List<DynamicObject> value = next.getValue();
            // Within a group only the first row in list order is enabled; every further selected
            // row of that cycle goes to the disable list.
            if (value.size() > 1) {
                // 多个要禁用的数据
                needDisable.addAll(value.subList(1, value.size()));
            }
            // 需要启用的数据
            needEnable.add(value.get(0));
            // 其他需要禁用的数据
            List<DynamicObject> dynamicObjects = otherUnSelectData.get(next.getKey());
            // Unselected rows sharing the cycle are disabled too. Example: selected A and B with
            // cycle M, unselected C with cycle M and D with cycle Q gives enable [A] and disable
            // [B, C]; D is untouched.
            if (dynamicObjects != null && dynamicObjects.size() > 0) {
                needDisable.addAll(dynamicObjects);
            }
        }
        return Pair.of(needDisable, needEnable);
    }

    /**
     * 设置编报类型启用
     */
    private void setReReportTypeEnable() {
        // Reads the selection again after the operation, so the statuses written match the split
        // the validator checked.
        Pair<Boolean, Map<Integer, DynamicObject>> entrySelectedRows = this.getEntrySelectedRows("applyrereportentry");
        Map<Integer, DynamicObject> selectedMap = entrySelectedRows.getRight();
        // 需要启用的数据
        List<DynamicObject> selectedList = new ArrayList<>(selectedMap.values());
        //  构建需要禁用和启用的数据
        Pair<List<DynamicObject>, List<DynamicObject>> listListPair = this.buildEnableAndDisableData(selectedList);
        // 需要禁用的数据
        List<DynamicObject> needDisable = listListPair.getLeft();
        // 需要启用的数据
        List<DynamicObject> needEnable = listListPair.getRight();
        // 获取所有的数据
        DynamicObjectCollection allDataColl = getModel().getEntryEntity("applyrereportentry");

        // Walks every grid row by index so setValue can target the row; rows in neither list keep
        // their current status.
        for (int i = 0; i < allDataColl.size(); i++) {
            if (needDisable.size() > 0 && needDisable.contains(allDataColl.get(i))) {
                getModel().setValue("rereporttypestatus", "disable", i);
            } else if (needEnable.size() > 0 && needEnable.contains(allDataColl.get(i))) {
                getModel().setValue("rereporttypestatus", "enable", i);
            }
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "BodySysManageEdit_4", "tmc-fpm-formplugin", new Object[0]));
    }

    /**
     * 禁用 启用
     *
     * @param status
     */
    private void setItemStatus(String status) {
        EntryGrid control = this.getView().getControl("applyrereportentry");
        // getSelectRows gives grid row indices, which are passed straight to setValue as the entry
        // row index.
        int[] selectRows = control.getSelectRows();
        for (int selectRow : selectRows) {
            getModel().setValue("rereporttypestatus", status, selectRow);
        }
    }

    /**
     * 设置选中行的汇总上报
     */
    private void setIsSum(Boolean isSum) {
        EntryGrid control = this.getView().getControl("applyrereportentry");
        int[] selectRows = control.getSelectRows();
        // Writes the Boolean flag to each selected row; issumreporttext is not refreshed here,
        // only in afterBindData.
        for (int selectRow : selectRows) {
            getModel().setValue("issumreport", isSum, selectRow);
        }
    }

    /**
     * 获取单据体选中得DynamicObject并封装为map key 为下标 value为 数据行
     *
     * @return
     */
    private Pair<Boolean, Map<Integer, DynamicObject>> getEntrySelectedRows(String entryName) {
        EntryGrid control = this.getView().getControl(entryName);
        int[] selectRows = control.getSelectRows();
        Map<Integer, DynamicObject> selectedMap = new HashMap<>(10);
        // An empty selection shows the tip here and returns FALSE with an empty map, so callers
        // only need to cancel.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "BodySysManageEdit_0", "tmc-fpm-formplugin", new Object[0]));
            return Pair.of(Boolean.FALSE, selectedMap);
        }

        for (int selectRow : selectRows) {
            // Keys are grid row indices and values are the row entities read from the model at
            // those indices.
            selectedMap.put(selectRow, getModel().getEntryRowEntity(entryName, selectRow));
        }
        return Pair.of(Boolean.TRUE, selectedMap);
    }

    /**
     * 体系主体初始化,过滤有权限的体系主体
     */
    protected void initOrgF7() {
        BasedataEdit orgBE = this.getControl("org");
        orgBE.addBeforeF7SelectListener((beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The authorized org ids are fetched per selector opening for the current user, app
            // "fpm" and form "fpm_bodysysmanage", with the last argument passed to the helper as
            // it stands.
            List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()), "fpm", "fpm_bodysysmanage", "47150e89000000ac");
            // setFilter replaces the list filter with this id-in clause, so only the authorized
            // orgs are listed.
            QFilter idQFilter = new QFilter("id", "in", orgIds);
            showParameter.getListFilterParameter().setFilter(idQFilter);
        }));
    }

    /**
     * 过滤编报类型
     */
    protected void initReportF7() {
        BasedataEdit reportBE = this.getControl("rerporttype");
        reportBE.addBeforeF7SelectListener((beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.setCaption(ResManager.loadKDString("请选择编报类型", "BodySysManageEdit_8", "tmc-fpm-formplugin", new Object[0]));
            // Only report types whose enable field is "1" are offered.
            QFilter qFilter = new QFilter("enable", "=", "1");
            // Report types already on any grid row are collected so the same report type cannot be
            // picked for a second row.
            DynamicObjectCollection reReportTypeColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("applyrereportentry");
            List<Object> idList = reReportTypeColl.stream().filter(item -> item.getDynamicObject("rerporttype") != null).map(item -> item.getDynamicObject("rerporttype").getPkValue()).collect(Collectors.toList());
            // The not-in clause is added only when at least one row already has a report type.
            if (!CollectionUtils.isEmpty(idList)) {
                qFilter.and(new QFilter("id", "not in", idList));
            }
            showParameter.getListFilterParameter().setFilter(qFilter);
        }));
    }

    /**
     * 初始化下拉框
     */
    private void initCombo() {
        ComboEdit orgControl = this.getView().getControl("orgcontrol");
        // One combo item per OrgControlEnum constant in declaration order, with the caption from
        // its name and the stored value from its code.
        List<ComboItem> orgControlItemList = Arrays.stream(OrgControlEnum.values()).map(item -> new ComboItem(new LocaleString(item.getName()), item.getCode())).collect(Collectors.toList());
        orgControl.setComboItems(orgControlItemList);
    }
}
