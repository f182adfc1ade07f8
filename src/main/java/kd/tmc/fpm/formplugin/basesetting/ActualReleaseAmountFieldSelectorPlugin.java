/*
 * Lets the user pick one amount field of a business entity, or of one of its entries, and hands
 * the choice back to the caller. When the form opens, it reads the custom parameters "entryName"
 * and "businessEntityType" and lists every field that the expression helper reports and that is
 * also an amount property of that entity. Pressing btnok returns the first selected row's code and
 * name to the parent as a map, then closes the view.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.tmc.fbp.common.helper.ExpressionFromHelper;

/**
 * 已发布金额取值字段选择器
 */
public class ActualReleaseAmountFieldSelectorPlugin extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Without this registration the click handler below would never see btnok.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        this.initActualReleaseAmountFields();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "btnok": // 确定 点击事件
                this.returnDataToParent();
                break;
            default:
                break;
        }
    }

    // 返回数据给父页面
    private void returnDataToParent() {
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        // The grid's selected row indexes are used to read the matching rows from the model's
        // entry collection.
        int[] selectRows = entryGrid.getSelectRows();

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

        // With no row selected, a tip is shown and the dialog stays open.
        if (selectRows.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条操作", "ActualReleaseAmountFieldSelectorPlugin_0", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        Map<String, String> map = new HashMap<>(4);
        // Only the first selected row is returned, even when several are selected; the parent
        // reads it under the keys "key" and "name".
        DynamicObject dynamicObject = entryEntity.get(selectRows[0]);
        map.put("key", dynamicObject.getString("fieldcode"));
        map.put("name", dynamicObject.getString("fieldname"));
        this.getView().returnDataToParent(map);
        this.getView().invokeOperation("close");
    }

    /**
     * <p>初始化已发布金额取数字段</p>
     */
    private void initActualReleaseAmountFields() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entryName = ((String) formShowParameter.getCustomParam("entryName"));
        String businessBillNumber = ((String) formShowParameter.getCustomParam("businessEntityType"));
        // The entity is resolved by the bill number; entryName then picks the bill itself or one
        // of its entries. If no such entity exists, the grid is left untouched.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(businessBillNumber);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        EntityType entityType = allEntities.get(entryName);
        if (Objects.isNull(entityType)) {
            return;
        }
        // Entry fields are written as "entry.field"; for example, entryName "detail" and field
        // "amount" give the code "detail.amount". When entryName equals the bill number, the bare
        // field name is used.
        boolean isEntry = StringUtils.isNotBlank(entryName) && !StringUtils.equals(entryName, businessBillNumber);
        DataEntityPropertyCollection properties = entityType.getProperties();
        Map<String, IDataEntityProperty> entityPropertyMap = properties.stream().collect(Collectors.toMap(IMetadata::getName, Function.identity()));

        // The candidate columns come from the helper for the whole bill. Only those that also
        // exist in the chosen entity's properties and are AmountProp get a row.
        Map<String, LocaleString> fieldColumn = ExpressionFromHelper.getFieldColumn(dataEntityType.getName(), false, true);

        StringBuilder sb = new StringBuilder();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        entryEntity.clear();
        for (Map.Entry<String, LocaleString> entry : fieldColumn.entrySet()) {
            String field = entry.getKey();
            IDataEntityProperty iDataEntityProperty = entityPropertyMap.get(field);
            if (Objects.isNull(iDataEntityProperty)) {
                continue;
            }
            boolean isAmountFiled = iDataEntityProperty instanceof AmountProp;
            if (!isAmountFiled) {
                continue;
            }
            DynamicObject dynamicObject = entryEntity.addNew();
            LocaleString displayName = entry.getValue();
            // One builder is shared with getFullDisplayName, so it is cleared before each use to
            // keep earlier text out of the next code.
            sb.delete(0, sb.length());
            dynamicObject.set("fieldcode", isEntry ? sb.append(entryName).append(".").append(field).toString() : field);
            dynamicObject.set("fieldname", isEntry ? this.getFullDisplayName(displayName, entityType.getDisplayName(), sb) : displayName);
        }
    }

    /**
     * Prefixes the field's display name with the entry's display name in each language the entry
     * defines. For example, entry "Details" and field "Amount" give "Details.Amount", and a
     * language missing from the field name gives "Details.". Languages that only the field name
     * has are kept unprefixed.
     */
    private LocaleString getFullDisplayName(LocaleString simpleDisplayName, LocaleString entryDisplayName, StringBuilder sb) {
        sb.delete(0, sb.length());
        LocaleString displayName = LocaleString.fromMap(simpleDisplayName);
        for (Map.Entry<String, String> localStringEntry : entryDisplayName.entrySet()) {
            String languageType = localStringEntry.getKey();
            String displayNameSimple = displayName.get(languageType);

            displayNameSimple = Objects.isNull(displayNameSimple) ? "" : displayNameSimple;

            displayName.put(languageType, sb.append(localStringEntry.getValue()).append(".").append(displayNameSimple).toString());
            sb.delete(0, sb.length());
        }
        return displayName;
    }
}
