/*
 * Edit-form plugin that maps dimension members to business base data records. Each row of the
 * entry grid gets a chosen record, and the dialog opened for a row writes that record's id, number
 * and name back into it. Changing the business base data, the assistant base data or the dimension
 * asks for confirmation first, because confirming wipes every row's mapping. The page cache holds
 * the previous and new primary keys between propertyChanged and confirmCallBack, so Yes/No can
 * restore or commit the change. F7 pickers are filtered so members, models and dimensions follow
 * the model and dimension already chosen.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.BizBDRangeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.helper.ModelHelper;

/**
 * Plugin for a base-data edit page whose header holds a model, a dimension and up to two base data
 * selectors, and whose "entryentity" grid holds the per-row mappings.
 */
public class DimensionMemberEdit extends AbstractBasePlugIn {
    /**
     * Page-cache key for the pk string of the value a field held before the change that is waiting
     * on a confirm box. It is shared by bizbasedata, assistbizbasedata and dimension, so only one
     * pending confirmation can be tracked at a time.
     */
    private static final String CACHE_KEY_F7_OLD_VALUE = "CACHE_KEY_F7_OLD_VALUE";
    /**
     * Page-cache key for the pk string of the newly chosen base data. It also carries the "break"
     * marker that makes propertyChanged skip one event.
     */
    private static final String CACHE_KEY_F7_NEW_VALUE = "CACHE_KEY_F7_NEW_VALUE";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Clicking either detail field opens the list dialog built in buildBaseDataDialog, and the
        // click key also becomes the close-callback action id.
        addClickListeners("bizbasedatadetail", "assistbasedatadetail");

        // 维度成员过滤
        initDimMemberF7();
        // 体系过滤
        initModelF7();
        // 维度过滤
        initDimF7();
        // 业务基础资料过滤
        initBaseDataF7();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Only a form opened from a parent view is preset; with no parent view, or no KEY_MODEL_ID
        // in its cache, the model field stays empty.
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            Object modelIds = parentView.getPageCache().get("KEY_MODEL_ID");
            if (Objects.isNull(modelIds)) {
                return;
            }
            String modelId = modelIds.toString();
            // The cached id may be a list rendered as text; for "[101, 102]" the brackets are
            // stripped, the text is split on commas and "101" is used.
            if (modelId.indexOf('[') != -1) {
                String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
                modelId = modelIdArr[0].trim();
            }
            // The model is set from its id string, so the field's property-change handling runs as
            // for any user edit.
            this.getModel().setValue("bodysysmanage", modelId);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("bizbasedatadetail".equals(key) || "assistbasedatadetail".equals(key)) {
            buildBaseDataDialog(key);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first ChangeData is read. With an empty change set, newValue, oldValue and
        // changeData stay null, so each branch treats the edit as a clear. Setting
        // useassistbasedata to true makes the three assistant fields mandatory, and any other
        // value makes them optional again.
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = null;
        Object oldValue = null;
        ChangeData changeData = null;
        if (changeSet != null && changeSet.length > 0) {
            changeData = changeSet[0];
            newValue = changeData.getNewValue();
            oldValue = changeData.getOldValue();
        }

        if ("bizbasedata".equals(name) || "assistbizbasedata".equals(name)) {
            // "break" is present only while this class resets the field itself, so the event that
            // reset may raise is swallowed once and the marker is dropped.
            if ("break".equals(this.getPageCache().get(CACHE_KEY_F7_NEW_VALUE))) {
                this.getPageCache().remove(CACHE_KEY_F7_NEW_VALUE);
                return;
            }
            // Starts as true and becomes false only when the new selection equals the record
            // already in the other base data field, checked in both directions below.
            Boolean isPass = true;
            // 判断业务基础资料和辅助基础资料字段值是否相同
            if ("bizbasedata".equals(name)) {
                // 需判断辅助基础资料的值
                Object assBizData = this.getModel().getValue("assistbizbasedata");
                // Object equality is used here, so a match needs the two fields to compare equal
                // as DynamicObject values, not just by pk.
                if ((assBizData != null) && (newValue != null) && (newValue.equals(assBizData))) {
                    isPass = false;
                }
            }
            if ("assistbizbasedata".equals(name)) {
                // 需判断业务基础资料的值
                Object bizData = this.getModel().getValue("bizbasedata");
                if ((bizData != null) && (newValue != null) && (newValue.equals(bizData))) {
                    isPass = false;
                }
            }

            // A duplicate on a field that had no earlier value is undone at once. A duplicate
            // replacing an existing value falls through to the confirm box, and confirmCallBack
            // checks it again by pk.
            if (!isPass && oldValue == null) {
                this.getView().showTipNotification(ResManager.loadKDString("\u4e1a\u52a1\u57fa\u7840\u8d44\u6599\u548c\u8f85\u52a9\u57fa\u7840\u8d44\u6599\u4e0d\u80fd\u76f8\u540c", "DimensionMemberEdit_8", "tmc-fpm-formplugin", new Object[0]));
                // The marker is set before the reset and removed right after it, so it covers only
                // that one synchronous call.
                this.getPageCache().put(CACHE_KEY_F7_NEW_VALUE, "break");
                // An empty string is written to clear the field that was just picked.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), name, "");
                this.getPageCache().remove(CACHE_KEY_F7_NEW_VALUE);

                return;
            }

            // The value is cast to DynamicObject, so both fields must be base data fields, and
            // their pk is stored as text for the pk comparison in confirmCallBack.
            if (newValue != null) {
                this.getPageCache().put(CACHE_KEY_F7_NEW_VALUE, ((DynamicObject) newValue).getPkValue().toString());
            } else {
                this.getPageCache().put(CACHE_KEY_F7_NEW_VALUE, null);
            }

            // A first-time pick (no old value) needs no confirmation because there are no mappings
            // built on it yet. Replacing a value stores the old pk so that answering No can put it
            // back.
            if (oldValue != null) {
                this.getPageCache().put(CACHE_KEY_F7_OLD_VALUE, ((DynamicObject) oldValue).getPkValue().toString());
                // The callback id is the field name, and confirmCallBack uses it to tell the three
                // confirm boxes apart.
                this.getView().showConfirm("",
                                ResManager.loadKDString("\u91cd\u65b0\u9009\u62e9\u4e1a\u52a1\u57fa\u7840\u8d44\u6599\u4f1a\u6e05\u9664\u5f53\u524d\u7684\u6240\u6709\u7ef4\u5ea6\u6210\u5458\u6620\u5c04\u5173\u7cfb\uff0c\u662f\u5426\u7ee7\u7eed?", "DimensionMemberEdit_6",
                                        "tmc-fpm-formplugin", new Object[0])
                                , MessageBoxOptions.YesNo, ConfirmTypes.Default,
                                new ConfirmCallBackListener(name, this));
            } else {
                this.getPageCache().put(CACHE_KEY_F7_OLD_VALUE, null);

            }
        } else if ("dimension".equals(name)) {
            // Changing the dimension follows the same rule: a first choice is accepted silently,
            // and a replacement asks before the mappings are cleared.
            if (oldValue != null) {
                this.getPageCache().put(CACHE_KEY_F7_OLD_VALUE, ((DynamicObject) oldValue).getPkValue().toString());
                this.getView().showConfirm("",
                                ResManager.loadKDString("\u91cd\u65b0\u9009\u62e9\u7ef4\u5ea6\u4fe1\u606f\u4f1a\u6e05\u9664\u5f53\u524d\u7684\u6240\u6709\u7ef4\u5ea6\u6210\u5458\u6620\u5c04\u5173\u7cfb\uff0c\u662f\u5426\u7ee7\u7eed?", "DimensionMemberEdit_7",
                                        "tmc-fpm-formplugin", new Object[0])
                                , MessageBoxOptions.YesNo, ConfirmTypes.Default,
                                new ConfirmCallBackListener(name, this));
            }
        } else if ("useassistbasedata".equals(name)) {
            //判断是否使用辅助基础资料
            if (Boolean.TRUE.equals(newValue)) {
                //控制字段必录
                ((FieldEdit) this.getView().getControl("assistbizbasedata")).setMustInput(true);
                ((FieldEdit) this.getView().getControl("assistbasedatadetail")).setMustInput(true);
                ((FieldEdit) this.getView().getControl("assistbasedatadetailcode")).setMustInput(true);
            } else {
                //控制字段非必录
                ((FieldEdit) this.getView().getControl("assistbizbasedata")).setMustInput(false);
                ((FieldEdit) this.getView().getControl("assistbasedatadetail")).setMustInput(false);
                ((FieldEdit) this.getView().getControl("assistbasedatadetailcode")).setMustInput(false);
            }

        }

        // Runs after the branches above for every property. Clearing a row's detail name also
        // clears that row's detail code.
        switch (name) {
            case "bizbasedatadetail":
                clearBaseDataDetailCodeIfNeed("bizbasedatadetailcode", changeData, newValue);
                break;
            case "assistbasedatadetail":
                clearBaseDataDetailCodeIfNeed("assistbasedatadetailcode", changeData, newValue);
                break;
            default:
                break;
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Each branch either commits the pending change by clearing the grid or restores the pk
        // saved in CACHE_KEY_F7_OLD_VALUE.
        super.confirmCallBack(messageBoxClosedEvent);

        // The callback id is the name of the field that raised the confirm box in propertyChanged.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // For business base data, answering Yes is still refused if the assistant field already
        // holds the same record.
        if ("bizbasedata".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                Object assBizData = this.getModel().getValue("assistbizbasedata");
                String newValuePk = this.getPageCache().get(CACHE_KEY_F7_NEW_VALUE);
                // The comparison uses pk text on both sides: for example, assistant pk 55 and a
                // cached new pk "55" match, so the old value is put back.
                if ((assBizData != null) && String.valueOf(((DynamicObject) assBizData).getPkValue()).equals(newValuePk)) {
                    // The old pk string is written back without raising another propertyChanged,
                    // so no second confirm box appears. If there was no old pk, this writes null.
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), callBackId, this.getPageCache().get(CACHE_KEY_F7_OLD_VALUE));
                    this.getView().showTipNotification(ResManager.loadKDString("\u4e1a\u52a1\u57fa\u7840\u8d44\u6599\u548c\u8f85\u52a9\u57fa\u7840\u8d44\u6599\u4e0d\u80fd\u76f8\u540c", "DimensionMemberEdit_8", "tmc-fpm-formplugin", new Object[0]));
                } else {
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                    // The grid is cleared before updateView so that the refreshed grid shows the
                    // emptied mappings.
                    clearEntryData(entryEntity);
                    this.getView().updateView("entryentity");
                }
            } else {
                // Answering No restores the previous business base data by its cached pk.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "bizbasedata", this.getPageCache().get(CACHE_KEY_F7_OLD_VALUE));
            }
        } else if ("assistbizbasedata".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                Object bizData = this.getModel().getValue("bizbasedata");
                String newValuePk = this.getPageCache().get(CACHE_KEY_F7_NEW_VALUE);
                // Mirror of the business base data check: the new assistant value may not equal
                // the current business base data.
                if ((bizData != null) && String.valueOf(((DynamicObject) bizData).getPkValue()).equals(newValuePk)) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), callBackId, this.getPageCache().get(CACHE_KEY_F7_OLD_VALUE));
                    this.getView().showTipNotification(ResManager.loadKDString("\u4e1a\u52a1\u57fa\u7840\u8d44\u6599\u548c\u8f85\u52a9\u57fa\u7840\u8d44\u6599\u4e0d\u80fd\u76f8\u540c", "DimensionMemberEdit_8", "tmc-fpm-formplugin", new Object[0]));
                } else {
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                    clearEntryData(entryEntity);
                    this.getView().updateView("entryentity");
                }
            } else {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "assistbizbasedata", this.getPageCache().get(CACHE_KEY_F7_OLD_VALUE));
            }
        } else if ("dimension".equals(callBackId)) {
            // The dimension has no duplicate rule, so Yes always clears the mappings.
            if (MessageBoxResult.Yes.equals(result)) {
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                clearEntryData(entryEntity);
                this.getView().updateView("entryentity");
            } else {
                // Answering No puts the previous dimension back.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "dimension", this.getPageCache().get(CACHE_KEY_F7_OLD_VALUE));
            }
        }
    }

    /**
     * Row count stays the same; each row keeps its other fields but loses its business and
     * assistant detail, code, id, range and dimension member.
     */
    private void clearEntryData(DynamicObjectCollection entryEntity) {
        for (DynamicObject dynamicObject : entryEntity) {
            dynamicObject.set("bizbasedatadetail", null);
            dynamicObject.set("bizbasedatadetailcode", null);
            dynamicObject.set("bizbasedatadetailid", null);
            dynamicObject.set("bizbdrange", null);

            dynamicObject.set("assistbasedatadetail", null);
            dynamicObject.set("assistbasedatadetailcode", null);
            dynamicObject.set("bizbasedatadetail", null);

            dynamicObject.set("assistbasedatadetailid", null);

            dynamicObject.set("dimmember", null);
        }

    }

    /**
     * Opens a single-select modal list of the entity named by the chosen base data record's
     * number. The selection comes back to closedCallBack under the same key.
     */
    private void buildBaseDataDialog(String key) {
        // 业务基础资料标识
        String formId = "";
        CloseCallBack closeCallBack = null;

        if ("bizbasedatadetail".equals(key)) {
            Object bizBaseData = this.getModel().getValue("bizbasedata");
            if (bizBaseData == null) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u57fa\u672c\u4fe1\u606f-\u4e1a\u52a1\u57fa\u7840\u8d44\u6599\u3002", "DimensionMemberEdit_0",
                        "tmc-fpm-formplugin", new Object[0]));
                return;
            }
            // The selected record's "number" is used as the form id of the entity whose records
            // are listed.
            formId = ((DynamicObject) bizBaseData).getString("number");
            closeCallBack = new CloseCallBack(this, "bizbasedatadetail");
        } else if ("assistbasedatadetail".equals(key)) {
            Object bizBaseData = this.getModel().getValue("assistbizbasedata");
            if (bizBaseData == null) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u57fa\u672c\u4fe1\u606f-\u8f85\u52a9\u4e1a\u52a1\u57fa\u7840\u8d44\u6599\u3002", "DimensionMemberEdit_1",
                        "tmc-fpm-formplugin", new Object[0]));
                return;
            }
            formId = ((DynamicObject) bizBaseData).getString("number");
            closeCallBack = new CloseCallBack(this, "assistbasedatadetail");
        } else {
            // 不做处理
            return;
        }

        // setBillFormId names the entity; setFormId below switches to that entity's F7 list
        // layout.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(formId);
        // A null config means the entity has no list form, so no dialog is opened.
        FormConfig formConfig = FormMetadataCache.getListFormConfig(formId);
        if (formConfig == null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5217\u8868\u4e0d\u5b58\u5728\uff0c\u8bf7\u901a\u77e5\u7ba1\u7406\u5458\u8bbe\u7f6e\u5f53\u524d\u57fa\u7840\u8d44\u6599\u7684\u5217\u8868",
                    "DimensionMemberEdit_2", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        String f7ListFormId = formConfig.getF7ListFormId();
        showParameter.setFormId(f7ListFormId);
        // Lookup mode with single select means fillBaseDataInfo receives at most one row and reads
        // only the first.
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.setShowApproved(false);
        showParameter.setShowTitle(false);
        // The close callback created above sends the action id "bizbasedatadetail" or
        // "assistbasedatadetail" to closedCallBack.
        showParameter.setCloseCallBack(closeCallBack);
        // 设置为增加
        showParameter.setStatus(OperationStatus.ADDNEW);
        // Modal dialog with a fixed 900 by 550 inline size.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setHeight("550");
        css.setWidth("900");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        // 只显示可用的数据
        QFilter baseQFilter = new QFilter("enable", "=", "1");

        // Lists only records whose enable field equals "1".
        showParameter.getListFilterParameter().setFilter(baseQFilter);
        this.getView().showForm(showParameter);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The action id decides which pair of row fields, business or assistant, is filled from
        // the returned selection.
        String actionId = e.getActionId();
        if ("bizbasedatadetail".equals(actionId) || "assistbasedatadetail".equals(actionId)) {
            this.fillBaseDataInfo(e, actionId);
        }
    }

    /**
     * 填充基础资料信息
     */
    private void fillBaseDataInfo(ClosedCallBackEvent e, String action) {
        // Returns without changes when the dialog closes with no selection.
        ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection) e.getReturnData();
        if (selectedRowCollection != null && selectedRowCollection.size() != 0) {
            ListSelectedRow returnData = selectedRowCollection.get(0);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            EntryGrid entryGrid = this.getControl("entryentity");
            // The first selected grid row receives the data, so a grid row must be selected when
            // the dialog closes.
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObject dynamicObject = entryEntity.get(selectRows[0]);

            // The key is parsed from text, or cast when it is already a Long. "123" becomes 123L;
            // a key of another type, or text that is not a number, ends in the tip and no row
            // change.
            Long primaryKeyValue = 0L;
            try {
                if (returnData.getPrimaryKeyValue() instanceof String) {
                    primaryKeyValue = Long.parseLong(returnData.getPrimaryKeyValue().toString());
                } else {
                    primaryKeyValue = (Long) returnData.getPrimaryKeyValue();
                }
            } catch (Exception ex) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u6570\u636e\u7684\u7684ID\u4e0d\u662f\u6574\u5f62", "DimensionMemberEdit_3",
                        "tmc-fpm-formplugin", new Object[0]));
                return;
            }

            // The entity form id is read again from the header field so that the returned pk can
            // be loaded from the same entity the dialog listed.
            String formId = "";
            if ("bizbasedatadetail".equals(action)) {
                Object bizBaseData = this.getModel().getValue("bizbasedata");
                formId = ((DynamicObject) bizBaseData).getString("number");
            } else if ("assistbasedatadetail".equals(action)) {
                Object bizBaseData = this.getModel().getValue("assistbizbasedata");
                formId = ((DynamicObject) bizBaseData).getString("number");
            }
            // If no record is found for the pk, the row is not changed, but the grid is still
            // refreshed.
            DynamicObject bdObj = TmcDataServiceHelper.loadSingle(primaryKeyValue, formId);
            if (bdObj != null) {
                // The three target fields default to the business set and are switched to the
                // assistant set for the assistant action.
                String bdDetailKey = "bizbasedatadetail";
                String bdCodeKey = "bizbasedatadetailcode";
                String bdCodeId = "bizbasedatadetailid";
                if ("assistbasedatadetail".equals(action)) {
                    bdDetailKey = "assistbasedatadetail";
                    bdCodeKey = "assistbasedatadetailcode";
                    bdCodeId = "assistbasedatadetailid";
                }
                // The id is stored before the number and name. If reading either of those fails,
                // the row keeps the new id with the earlier number or name.
                dynamicObject.set(bdCodeId, primaryKeyValue);

                // If reading "number" throws, the user gets a tip and the name is not read.
                try {
                    Object number = bdObj.get("number");
                    dynamicObject.set(bdCodeKey, number);
                } catch (Exception exception) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u6570\u636e\u6ca1\u6709\u7f16\u7801\u5b57\u6bb5\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u6dfb\u52a0",
                            "DimensionMemberEdit_4", "tmc-fpm-formplugin", new Object[0]));
                    return;
                }
                try {
                    Object name = bdObj.get("name");
                    dynamicObject.set(bdDetailKey, name);
                } catch (Exception exception) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u6570\u636e\u6ca1\u6709\u540d\u79f0\u5b57\u6bb5\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u6dfb\u52a0",
                            "DimensionMemberEdit_5", "tmc-fpm-formplugin", new Object[0]));
                    return;
                }
                // 确定拿到的成员是一个单个对象的模式还是树状模式
                // 业务成员范围-如果是业务基础资料字段，则多补充这一个字段
                if ("bizbasedatadetail".equals(action)) {
                    // Receives the name of the parent property that isLevelData finds, and isLeaf
                    // then reads it.
                    List<String> filed = new ArrayList<>(10);
                    boolean levelData = this.isLevelData(formId, filed);
                    // 是否是叶子
                    boolean isLeaf;
                    // An entity without a parent field is flat, so every record counts as a leaf.
                    if (!levelData) {
                        isLeaf = true;
                    } else {
                        isLeaf = this.isLeaf(bdObj, formId, filed);
                    }
                    // Leaf records get ONLYSELF; records that have children get SUBLEVEL. The
                    // assistant action never sets bizbdrange.
                    if (isLeaf) {
                        // 成员属于最明细/末级数据
                        dynamicObject.set("bizbdrange", BizBDRangeEnum.ONLYSELF.getValue());

                    } else {
                        // 成员属于非最明细数据
                        dynamicObject.set("bizbdrange", BizBDRangeEnum.SUBLEVEL.getValue());

                    }
                }
            }
            // Refreshes the grid so the row's new values are shown.
            this.getView().updateView("entryentity");
        }
    }

    /**
     * Builds an empty object of the form to inspect its type. The type counts as hierarchical when
     * "parent" or "parentid" exists with a non-empty alias. When it does, the name of the field to
     * query is appended to filed, with "parent" taking precedence over "parentid".
     */
    public boolean isLevelData(String form, List<String> filed) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(form);
        IDataEntityProperty parent = (IDataEntityProperty) dynamicObject.getDynamicObjectType().getProperties().get("parent");
        IDataEntityProperty parentId = (IDataEntityProperty) dynamicObject.getDynamicObjectType().getProperties().get("parentid");
        // Both properties missing or without an alias means no tree; filed is left untouched in
        // that case.
        if ((parent == null || parent.getAlias().isEmpty()) && (parentId == null || parentId.getAlias().isEmpty())) {
            return false;
        } else {
            if (parent != null) {
                filed.add("parent");
            } else if (parentId != null) {
                filed.add("parentid");
            }
            return true;
        }
    }

    /**
     * A record is a leaf when no other record of the form names it as its parent. For id 100 with
     * one child whose parent is 100, the query returns one row, so the result is false.
     */
    private boolean isLeaf(DynamicObject dataObj, String formId, List<String> filed) {
        String value = filed.get(0);
        List<QFilter> qfBuilder = new ArrayList<>();
        // The two organization structure forms link parents through the org id, so their records
        // are matched by org.id instead of their own id.
        if (!formId.equals("bos_org_structure") && !formId.equals("bos_adminorg_structure")) {
            qfBuilder.add(new QFilter(value, "=", dataObj.getLong("id")));
        } else {
            qfBuilder.add(new QFilter(value, "=", dataObj.getLong("org.id")));
        }

        // Selects the constant "1" only to count matching children; no field values are needed.
        DynamicObjectCollection query = QueryServiceHelper.query(formId, "1", qfBuilder.toArray(new QFilter[0]));
        return query.size() <= 0;
    }

    /**
     * 初始化维度成员F7,过滤
     */
    protected void initDimMemberF7() {
        // dim and bodySys are read when the F7 opens, so the lambda sees the current values.
        IDataModel model = this.getView().getModel();
        // The member picker refuses to open until both model and dimension are set, checked in
        // that order.
        BasedataEdit dimMember = this.getControl("dimmember");
        dimMember.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            Object dim = model.getValue("dimension");
            Object bodySys = model.getValue("bodysysmanage");
            if (bodySys == null) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u57fa\u672c\u4fe1\u606f-\u4f53\u7cfb\u3002", "DimensionMemberEdit_9",
                        "tmc-fpm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            if (dim == null) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u57fa\u672c\u4fe1\u606f-\u7ef4\u5ea6\u3002", "DimensionMemberEdit_10",
                        "tmc-fpm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // The dimension id is sent both as a custom parameter and inside the list filter.
            Long dimId = ((DynamicObject) dim).getLong("id");

            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 给参数传递维度
            showParameter.setCustomParam("dimension", dimId);
            showParameter.setCustomParam("modelId", ((DynamicObject) bodySys).getPkValue());
            // Only members that belong to the chosen model and dimension are listed.
            QFilter qFilter = new QFilter("bodysystem", "=", ((DynamicObject) bodySys).getPkValue()).and("dimension", "=", dimId);
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * 体系过滤，只能看到操作权限的体系
     */
    protected void initModelF7() {
        // The model picker lists only the models that ModelHelper's authorization filter allows.
        BasedataEdit modelBE = this.getControl("bodysysmanage");
        modelBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Replaces any existing list filter with the authorization filter.
            QFilter authQFilter = ModelHelper.getAuthQFilter();
            showParameter.getListFilterParameter().setFilter(authQFilter);
        });
    }

    /**
     * 初始化维度F7,过滤掉期间（时间）和度量（金额）
     */
    protected void initDimF7() {
        // The model is read inside the listener, so the dimension list always follows the model
        // chosen at the moment the picker opens.
        IDataModel model = this.getView().getModel();
        BasedataEdit dim = this.getControl("dimension");
        dim.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            Object bodySys = model.getValue("bodysysmanage");
            if (bodySys == null) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u57fa\u672c\u4fe1\u606f-\u4f53\u7cfb\u3002", "DimensionMemberEdit_9",
                        "tmc-fpm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            // The period and metric dimensions are excluded from the list by their basedata
            // numbers.
            List<String> hideDimList = new ArrayList<>(8);

            hideDimList.add(DimsionEnums.PERIOD.getNumber());
            hideDimList.add(DimsionEnums.METRIC.getNumber());

            // Dimensions must belong to the chosen model and must not be one of the excluded ones.
            QFilter qFilter = new QFilter("bodysystem", "=", ((DynamicObject) bodySys).getPkValue());
            qFilter.and(new QFilter("basedata", "not in", hideDimList));

            // This class's closedCallBack handles only the two detail action ids, so the
            // "dimension" callback reaches only the superclass.
            showParameter.setCloseCallBack(new CloseCallBack(this, "dimension"));

            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * 业务基础资料更多函数逻辑控制
     */
    protected void initBaseDataF7() {
        // Registers picker listeners for both base data fields; each listener only fetches the
        // show parameter.
        BasedataEdit bdBE = this.getControl("bizbasedata");
        bdBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        });
        BasedataEdit assBdBE = this.getControl("assistbizbasedata");
        assBdBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        });
    }

    /**
     * 清除基础资料明细编码字段
     *
     * @param propertyName 字段名称
     * @param changeData   字段变更数据
     * @param newValue     新字段值
     */
    private void clearBaseDataDetailCodeIfNeed(String propertyName, ChangeData changeData, Object newValue) {
        // Acts only when a change record exists and the new value is empty, and clears the code in
        // the same row that changed.
        if (Objects.nonNull(changeData) && EmptyUtil.isEmpty(newValue)) {
            this.getModel().setValue(propertyName, null, changeData.getRowIndex());
        }
    }
}
