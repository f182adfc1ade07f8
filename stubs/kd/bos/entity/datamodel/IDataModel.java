// Stand-in for the host platform: a form's data; values set through it reach every plug-in's propertyChanged.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    /** A field of a sub-entry: the row of the sub-entry inside the given row of its parent entry. */
    void setValue(String key, Object value, int row, int parentRow);

    void setItemValueByID(String key, Object id);

    void setItemValueByID(String key, Object id, int row);

    void setItemValueByNumber(String key, String number);

    void setItemValueByNumber(String key, String number, int row);

    void initValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    DynamicObjectCollection getEntryEntity(String entryName);

    DynamicObject getEntryRowEntity(String entryName, int row);

    int getEntryCurrentRowIndex(String entryName);

    void setEntryCurrentRowIndex(String entryName, int row);

    int getEntryRowCount(String entryName);

    int createNewEntryRow(String entryName);

    int createNewEntryRow(String entryName, DynamicObject row);

    int[] batchCreateNewEntryRow(String entryName, int count);

    int insertEntryRow(String entryName, int row);

    void deleteEntryRow(String entryName, int row);

    void deleteEntryRows(String entryName, int[] rows);

    void deleteEntryData(String entryName);

    IDataEntityProperty getProperty(String key);

    Object getId();

    Object getPKValue();

    boolean getDataChanged();

    boolean isDataLoaded();

    void setDataChanged(boolean changed);

    void createNewData();

    void load(Object pk);

    void beginInit();

    void endInit();

    void updateCache();
}
