// Stand-in for the host platform: the data of one open form. Values set through it fire
// propertyChanged on every plug-in of the form.
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.entity.EntityMetadataCache;

/**
 * Builds one form's data as a DynamicObject from the entity metadata's field defaults and default
 * entry rows, then reads and writes it by field key. Each key is resolved through entryOf to the
 * main entity, an entry, or a sub-entry held in the rows of a parent entry. A field with no row
 * given goes to the current row of its entry, kept per entry name; when none is set or it is past
 * the end, that row is 0, or -1 for an empty entry. Sub-entry reads and writes follow the parent
 * entry's current row, so the four-argument setValue moves that row first. A change notice reaches
 * the plug-ins only outside beginInit/endInit and initValue, and only when the old and new values
 * differ and are not both empty. createNewData and load replace the data and reset the current
 * rows and the changed flag.
 */
public class DataModel extends kd.bos.mvc.bill.BillModel implements IDataModel {
    private final FormView view;
    private final MainEntityType type;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean dataChanged;
    private int initDepth;

    public DataModel(FormView view, String entityId) {
        this.view = view;
        this.type = Metadata.freshEntityType(entityId);
        this.data = newData();
    }

    private DynamicObject newData() {
        DynamicObject obj = new DynamicObject(type);
        obj.set("id", 0L);
        for (Map.Entry<String, String> field : Metadata.map(Metadata.raw(type.getName()), "defaults").entrySet()) {
            if (!field.getKey().contains(".")) {
                obj.set(field.getKey(), ((DynamicProperty) type.getProperty(field.getKey())).convert(field.getValue()));
            }
        }
        // an entry the form or entity metadata gives default rows ("newRows", "defaultRows") starts with them
        Map<String, String> newRows = new java.util.LinkedHashMap<>(Metadata.map(Metadata.raw(type.getName()), "defaultRows"));
        newRows.putAll(Metadata.map(view.meta(), "newRows"));
        for (Map.Entry<String, String> entry : newRows.entrySet()) {
            for (int i = 0; i < Integer.parseInt(entry.getValue()); i++) {
                withDefaults(entry.getKey(), obj.getDynamicObjectCollection(entry.getKey()).addNew());
            }
        }
        return obj;
    }

    /** A new row of the entry takes the defaults its fields have in the metadata ("defaults": {"ENTRY.FIELD": VALUE}). */
    private DynamicObject withDefaults(String entryName, DynamicObject row) {
        for (Map.Entry<String, String> field : Metadata.map(Metadata.raw(type.getName()), "defaults").entrySet()) {
            if (field.getKey().startsWith(entryName + ".")) {
                row.set(field.getKey().substring(entryName.length() + 1), field.getValue());
            }
        }
        return row;
    }

    /** The entry that declares the field, or null for a field of the main entity. */
    public String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp && ((EntryProp) property).getItemType().getProperty(key) != null) {
                return property.getName();
            }
        }
        // a field of an entry inside an entry row (a sub-entry): it lives in the current row of its parent entry
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                for (IDataEntityProperty sub : ((EntryProp) property).getItemType().getProperties()) {
                    if (sub instanceof EntryProp && ((EntryProp) sub).getItemType().getProperty(key) != null) {
                        return sub.getName();
                    }
                }
            }
        }
        return null;
    }

    /** The entry whose rows hold the sub-entry, or null when the entry is not a sub-entry. */
    private EntryProp parentOfSubEntry(String subEntry) {
        if (type.getProperty(subEntry) != null) {
            return null;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp && ((EntryProp) property).getItemType().getProperty(subEntry) instanceof EntryProp) {
                return (EntryProp) property;
            }
        }
        return null;
    }

    /** Sets the value of a sub-entry row of the given parent row, which becomes the current parent row. */
    public void setValue(String key, Object value, int row, int parentRow) {
        EntryProp parent = parentOfSubEntry(entryOf(key));
        if (parent != null) {
            setEntryCurrentRowIndex(parent.getName(), parentRow);
        }
        setValue(key, value, row);
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        DynamicObject owner = data;
        if (entry != null) {
            DynamicObjectCollection rows = getEntryEntity(entry);
            if (row < 0 || row >= rows.size()) {
                return;
            }
            owner = rows.get(row);
        }
        Object old = owner.get(key);
        Object now;
        if (getProperty(key) instanceof kd.bos.entity.property.MulBasedataProp && old instanceof DynamicObjectCollection) {
            // a multi-basedata field keeps its collection: the host refills it with the new values
            DynamicObjectCollection held = (DynamicObjectCollection) old;
            DynamicObjectCollection before = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(held.getDynamicObjectType(), null);
            before.addAll(held);
            old = before;
            owner.set(key, value);
            java.util.List<DynamicObject> picked = new java.util.ArrayList<>(owner.getDynamicObjectCollection(key));
            held.clear();
            held.addAll(picked);
            owner.set(key, held);
            now = held;
        } else {
            IDataEntityProperty field = getProperty(key);
            if (field instanceof BasedataProp && !(field instanceof kd.bos.entity.property.ItemClassProp) && value != null
                    && !(value instanceof DynamicObject) && Store.load(((BasedataProp) field).getBaseEntityId(), value) == null) {
                value = null; // the host leaves a basedata field empty when its entity holds no row of the id
            }
            owner.set(key, value);
            now = owner.get(key);
        }
        dataChanged = true;
        // an empty text and no text are the same value: setting one over the other changes nothing
        boolean bothEmpty = (old == null || "".equals(old)) && (now == null || "".equals(now));
        if (initDepth == 0 && !bothEmpty && !(old == null ? now == null : Values.same(old, now) && !(old instanceof Boolean ^ now instanceof Boolean))) {
            IDataEntityProperty property = getProperty(key);
            if (property == null) {
                property = new DynamicProperty(key, Object.class);
            }
            PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[]{new ChangeData(owner, entry == null ? 0 : row, old, now)});
            for (IFormPlugin plugin : view.plugins()) {
                plugin.propertyChanged(args);
            }
        }
    }

    @Override
    public void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    @Override
    public void setItemValueByID(String key, Object id, int row) {
        setValue(key, id, row);
    }

    @Override
    public void setItemValueByNumber(String key, String number) {
        setItemValueByNumber(key, number, entryOf(key) == null ? -1 : getEntryCurrentRowIndex(entryOf(key)));
    }

    @Override
    public void setItemValueByNumber(String key, String number, int row) {
        IDataEntityProperty property = getProperty(key);
        Object value = number;
        if (property instanceof BasedataProp) {
            value = null;
            for (DynamicObject candidate : Store.query(((BasedataProp) property).getBaseEntityId(),
                    java.util.Collections.singletonList(new QFilter("number", "=", number)))) {
                value = candidate;
            }
        }
        setValue(key, value, row);
    }

    @Override
    public void initValue(String key, Object value, int row) {
        initDepth++;
        try {
            setValue(key, value, row);
        } finally {
            initDepth--;
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        EntryProp parent = parentOfSubEntry(entryName);
        if (parent != null) {
            DynamicObject parentRow = getEntryRowEntity(parent.getName(), getEntryCurrentRowIndex(parent.getName()));
            return parentRow == null ? new DynamicObjectCollection() : parentRow.getDynamicObjectCollection(entryName);
        }
        return data.getDynamicObjectCollection(entryName);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryName, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryName) {
        int size = getEntryRowCount(entryName);
        Integer row = currentRows.get(entryName);
        if (row == null || row >= size) {
            return size == 0 ? -1 : 0;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryName, int row) {
        currentRows.put(entryName, row);
    }

    @Override
    public int getEntryRowCount(String entryName) {
        return getEntryEntity(entryName).size();
    }

    @Override
    public int createNewEntryRow(String entryName) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        // a new row gets its id at once, as the host's rows do
        withDefaults(entryName, rows.addNew()).set("id", Store.newId());
        dataChanged = true;
        currentRows.put(entryName, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int createNewEntryRow(String entryName, DynamicObject row) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        rows.add(row);
        dataChanged = true;
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryName, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryName);
        }
        return rows;
    }

    @Override
    public int insertEntryRow(String entryName, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        if ("TreeEntryGrid".equals(Metadata.map(view.meta(), "controls").get(entryName)) && row >= 0 && row < rows.size()) {
            // a tree entry: the new row is a child of the row given, placed after that row's subtree
            DynamicObject parent = rows.get(row);
            int at = row + 1;
            while (at < rows.size() && descends(rows.get(at), parent)) {
                at++;
            }
            DynamicObject child = new DynamicObject(rows.getDynamicObjectType());
            rows.add(at, child);
            treeParents.put(child, parent);
            dataChanged = true;
            return at;
        }
        rows.add(Math.max(0, Math.min(row, rows.size())), new DynamicObject(rows.getDynamicObjectType()));
        dataChanged = true;
        return row;
    }

    private final Map<DynamicObject, DynamicObject> treeParents = new java.util.IdentityHashMap<>();

    private boolean descends(DynamicObject row, DynamicObject ancestor) {
        for (DynamicObject up = treeParents.get(row); up != null; up = treeParents.get(up)) {
            if (up == ancestor) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void deleteEntryRow(String entryName, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
            dataChanged = true;
        }
    }

    @Override
    public void deleteEntryRows(String entryName, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryName, sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entryName) {
        getEntryEntity(entryName).clear();
        dataChanged = true;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        String entry = entryOf(key);
        EntryProp parent = entry == null ? null : parentOfSubEntry(entry);
        if (parent != null) {
            return ((EntryProp) parent.getItemType().getProperty(entry)).getItemType().getProperty(key);
        }
        return entry == null ? type.getProperty(key) : type.getEntryType(entry).getProperty(key);
    }

    @Override
    public Object getId() {
        return data.getPkValue();
    }

    @Override
    public Object getPKValue() {
        return data.getPkValue();
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public boolean isDataLoaded() {
        return true;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public void createNewData() {
        data = newData();
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public void load(Object pk) {
        DynamicObject loaded = Store.load(type.getName(), pk);
        data = loaded == null ? newData() : loaded;
        currentRows.clear();
        dataChanged = false;
    }

    /** Puts the given object in place of the form's data (the host's part when it reloads or saves). */
    public void setData(DynamicObject data) {
        this.data = data;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public void updateCache() {
    }
}
