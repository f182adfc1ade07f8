/*
 * Shows the detail plan fields of one body system as entryentity rows and guards edits to them.
 * Creating the form, choosing a body system and a successful save each rebuild the rows from the
 * enabled fpm_detailplanfields records of that system, ordered by sort. propertyChanged checks
 * changes to visibility, data type and base data type with
 * DetailPlanFieldsHelper.showChangeValidator. When a field that is in use may not change, it
 * writes the old value back. The isTriggerChange flag is turned off around the plugin's own writes
 * so those writes do not run the checks again.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.DetailDimTypeEnum;
import kd.tmc.fpm.common.enums.DetailPlanFieldDataTypeEnum;
import kd.tmc.fpm.common.helper.DetailPlanFieldsHelper;
import kd.tmc.fpm.common.helper.ModelHelper;

public class DetailPlanFieldsEdit extends AbstractFormPlugin {

    /**
     * While this is false, propertyChanged returns before any checks; it is cleared around bulk
     * loads and value restores and set back to true right after each one.
     */
    private boolean isTriggerChange = true;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The body system list filter must be in place before the user can open the list, so it is
        // attached during listener registration.
        this.initModelF7();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 1. 设置默认体系
        DynamicObject authModelData = ModelHelper.getAuthDefaultModelData();
        if (authModelData != null) {
            // When no default body system is found, the field stays empty and loadData leaves the
            // table empty.
            this.getModel().setValue("bodysys", authModelData);
        }
        // 2. load entryData
        this.loadData();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 获取当前改变字段的字段名 和 修改前的值、修改后的值
        String name = e.getProperty().getName();
        // Only the first entry of the change set is examined.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();

        if (!isTriggerChange) {
            // 表示此次onChange事件发生时，isTriggerChange处于关闭状态，不进行后续的逻辑
            return;
        }

        // 平台体系改变 -> 重新对字段进行赋值
        if ("bodysys".equals(name)) {
            this.loadData();
        }
        // 是否显示
        else if ("isshow".equals(name)) {
            Object bdObj = this.getModel().getValue("bodysys");

            // 若坏境中存在体系，则进行后续的校验
            if (bdObj != null && Boolean.FALSE.equals(newValue)) {
                // Only hiding is checked, against the selected body system and this row's field
                // record; setting a field visible skips the check.
                Boolean validator = DetailPlanFieldsHelper.showChangeValidator(((DynamicObject) bdObj).getPkValue(), ((DynamicObject) this.getModel().getValue("fieldbd", changeData.getRowIndex())).getPkValue());
                if (!validator) {
                    // 不准通过，设置回真
                    this.getModel().setValue("isshow", true, changeData.getRowIndex());
                    // 给出提示信息
                    this.getView().showTipNotification(ResManager.loadKDString("此字段已被模板引用并已被选中不可设置为不可见。", "DetailPlanFieldsEdit_0", "tmc-fpm-formplugin",
                            new Object[0]));
                    // Returning here also skips the counterparty sync below, so the partner row
                    // keeps its value.
                    return;
                }
            }
            // 若此次修改涉及到了交易对手类型、交易对手名称，则当它们同时存在时一起修改
            String value = (String) this.getModel().getValue("detaildimtype", changeData.getRowIndex());
            // Counterparty type and counterparty name are kept in step: toggling isshow on one of
            // them copies the new value to the first row of the other type, so hiding the type row
            // also hides the name row.
            if (DetailDimTypeEnum.CONNTERPARTY_TYPE.getValue().equals(value) || DetailDimTypeEnum.COUNTERPARTY_NAME.getValue().equals(value)) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                // 取另一个交易对手字段
                String targetName = DetailDimTypeEnum.CONNTERPARTY_TYPE.getValue().equals(value) ? DetailDimTypeEnum.COUNTERPARTY_NAME.getValue() : DetailDimTypeEnum.CONNTERPARTY_TYPE.getValue();
                for (int i = 0; i < entryEntity.size(); i++) {
                    if (entryEntity.get(i) != null && entryEntity.get(i).get("detaildimtype") != null && entryEntity.get(i).get("detaildimtype").equals(targetName)) {
                        this.getModel().setValue("isshow", newValue, i);
                        // Only the first matching row is updated.
                        return;
                    }
                }
            }
        }
        // 数据类型修改
        else if ("datatype".equals(name)) {
            // 旧值为空或新值为多选基础资料时，仅校验多选基础资料类型
            if (EmptyUtil.isEmpty(oldValue) || DetailPlanFieldDataTypeEnum.MUTIBASEDATA.getValue().equals(newValue)) {
                // 快速失败 -> fastFail
                fastFailIfMultiBaseData(newValue, oldValue);
                // An empty old value, or a change to multi-select base data, is fully handled by
                // fastFailIfMultiBaseData, so the type rules below are skipped.
                return;
            }
            // BASEDATA，DATE、AMOUNT
            List<String> referTypeCodeList = Arrays.asList(DetailPlanFieldDataTypeEnum.BASEDATA.getValue(), DetailPlanFieldDataTypeEnum.DATE.getValue(), DetailPlanFieldDataTypeEnum.AMOUNT.getValue());
            // TEXT ENUM
            List<String> textTypeCodeList = Arrays.asList(DetailPlanFieldDataTypeEnum.TEXT.getValue(), DetailPlanFieldDataTypeEnum.ENUM.getValue());

            // 获取体系
            Object bdObj = this.getModel().getValue("bodysys");
            // 校验
            Boolean validator = DetailPlanFieldsHelper.showChangeValidator(((DynamicObject) bdObj).getPkValue(), ((DynamicObject) this.getModel().getValue("fieldbd")).getPkValue());
            // For a BASEDATA, DATE or AMOUNT old value, a failed check blocks every change. A
            // passing check clears basedatatype unless the new type is BASEDATA, so DATE to TEXT
            // clears it.
            if (referTypeCodeList.contains(oldValue.toString())) {
                if (!validator) {
                    this.updateDataTypeWithoutPropertyChanged(oldValue);
                    this.getView().showTipNotification(ResManager.loadKDString("此字段已被模板关联使用，不允许修改数据类型，请确认。", "DetailPlanFieldsEdit_2", "tmc-fpm-formplugin", new Object[0]));
                } else {
                    // 非基础资料时，需要将基础资料置空
                    if (!DetailPlanFieldDataTypeEnum.BASEDATA.getValue().equals(newValue)) {
                        this.getModel().setValue("basedatatype", null);
                    }
                }
            } else if (textTypeCodeList.contains(oldValue.toString())) {
                // 转换时，新类型不是 文本、枚举之一 的值 & 判据无法通过
                if (!textTypeCodeList.contains(newValue.toString()) && !validator) {
                    // From TEXT or ENUM, a change to the other of those two is always allowed, and
                    // a change to any other type is allowed only when the check passes; ENUM to
                    // TEXT with a failing check still goes through and clears option because the
                    // new type is not ENUM.
                    this.updateDataTypeWithoutPropertyChanged(oldValue);
                    this.getView().showTipNotification(ResManager.loadKDString("此字段已被模板关联使用，不允许将“文本/枚举选择”的数据类型修改为其他类型，请确认。", "DetailPlanFieldsEdit_3", "tmc-fpm-formplugin", new Object[0]));
                } else {
                    // 数据类型修改为枚举时，才需要保留选项
                    if (!DetailPlanFieldDataTypeEnum.ENUM.getValue().equals(newValue)) {
                        this.getModel().setValue("option", null);
                    }
                }
            }
            // 多选基础资料类型快速失败
            this.fastFailIfMultiBaseData(newValue, oldValue);
        }
        // 基础资料类型
        else if ("basedatatype".equals(name)) {
            Object bdObj = this.getModel().getValue("bodysys");
            // 校验
            Boolean validator = DetailPlanFieldsHelper.showChangeValidator(((DynamicObject) bdObj).getPkValue(), ((DynamicObject) this.getModel().getValue("fieldbd")).getPkValue());
            // A field in use keeps its base data type; the old value is written back with the flag
            // off so that this branch does not run again for its own restore.
            if (!validator) {
                // 还原旧值
                this.isTriggerChange = false;
                this.getModel().setValue("basedatatype", oldValue);
                this.isTriggerChange = true;
                // 给出提示
                this.getView().showTipNotification(ResManager.loadKDString("此字段已被模板关联使用，不允许修改基础资料类型，请确认。", "DetailPlanFieldsEdit_4", "tmc-fpm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * @description 回写数据类型的旧值，且不触发属性变更逻辑
     */
    private void updateDataTypeWithoutPropertyChanged(Object oldValue) {
        // With the flag off, propertyChanged ignores the restore; otherwise the restored value
        // would be validated as a fresh change.
        this.isTriggerChange = false;
        this.getModel().setValue("datatype", oldValue);
        this.isTriggerChange = true;
    }

    private void fastFailIfMultiBaseData(Object newValue, Object oldValue) {
        // 多选基础资料立即快速失败
        if (DetailPlanFieldDataTypeEnum.MUTIBASEDATA.getValue().equals(newValue)) {
            // The previous type is restored when there was one; otherwise the data type is
            // cleared.
            if (EmptyUtil.isNoEmpty(oldValue)) {
                this.updateDataTypeWithoutPropertyChanged(oldValue);
            } else {
                this.getModel().setValue("datatype", null);
            }
            this.getView().showTipNotification(ResManager.loadKDString("自定义字段暂不支持多列表基础资料类型", "DetailPlanFieldsEdit_1", "tmc-fpm-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 点击保存后，调用一遍loadData()，使得用户在页面看到的是持久化后的字段状态
        if ("saveop".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.loadData();
        }
    }

    /**
     * @description 加载数据，将平台预置字段展示出来
     */
    private void loadData() {
        // 关闭开关，避免loadData时触发propertyChanged事件
        this.isTriggerChange = false;
        Object modelObj = this.getModel().getValue("bodysys");
        // Rows are cleared even when no body system is set, so an empty selection leaves an empty
        // table.
        this.getModel().deleteEntryData("entryentity");

        if (modelObj != null) {
            // 查出预置字段，并根据sort，依次存入entryData中
            DynamicObjectCollection dataColl = QueryServiceHelper.query("fpm_detailplanfields", "id", new QFilter[]{new QFilter("bodysys.id", "=", ((DynamicObject) modelObj).getPkValue()), new QFilter("enable", "=", "1")});
            // Only the ids of the enabled fields of the selected body system were queried; an
            // empty result leaves the table empty.
            if (dataColl.size() != 0) {
                List<Object> idList = dataColl.stream().map(e -> e.get("id")).collect(Collectors.toList());
                // The full records are loaded by id and then sorted ascending by sort, so a record
                // with sort 1 is placed before one with sort 5.
                DynamicObject[] dataArr = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_detailplanfields"));
                // 设置sort
                List<DynamicObject> sortedDataList = Stream.of(dataArr).sorted(Comparator.comparing(e -> e.getInt("sort"))).collect(Collectors.toList());
                // 写入entryData中
                for (DynamicObject data : sortedDataList) {
                    // Each record fills one new row; fieldbd holds the record id that the
                    // visibility and type checks read back.
                    int newEntryRow = this.getModel().createNewEntryRow("entryentity");
                    this.getModel().setValue("fieldbd", data.get("id"), newEntryRow);
                    this.getModel().setValue("fieldname", data.get("fieldname"), newEntryRow);
                    this.getModel().setValue("fieldshowname", data.get("name"), newEntryRow);
                    this.getModel().setValue("syssetpre", data.get("syssetpre"), newEntryRow);
                    this.getModel().setValue("datatype", data.get("datatype"), newEntryRow);
                    this.getModel().setValue("option", data.get("option"), newEntryRow);
                    this.getModel().setValue("isshow", data.get("isshow"), newEntryRow);
                    this.getModel().setValue("ismustinput", data.get("ismustinput"), newEntryRow);
                    this.getModel().setValue("detaildimtype", data.get("detaildimtype"), newEntryRow);
                    this.getModel().setValue("basedatatype", data.get("basedatatype"), newEntryRow);
                }
            }
        }
        // 将开关打开
        this.isTriggerChange = true;
    }

    protected void initModelF7() {
        BasedataEdit modelBE = (BasedataEdit) this.getControl("bodysys");
        // Each time the list opens, its filter is set to ModelHelper's authorization filter, so
        // only authorized body systems can be chosen.
        modelBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter authQFilter = ModelHelper.getAuthQFilter();
            showParameter.getListFilterParameter().setFilter(authQFilter);
        });
    }
}
