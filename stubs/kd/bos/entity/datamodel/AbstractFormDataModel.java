// Stand-in for the host platform: the base of form data models.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {


    /** Adds one entry row a row of the setter, with its fields' values, without change events. */
    public void batchCreateNewEntryRow(String entryName, TableValueSetter setter) {
        beginInit();
        try {
            for (int row = 0; row < setter.getCount(); row++) {
                int index = createNewEntryRow(entryName);
                for (int field = 0; field < setter.getFields().size(); field++) {
                    setValue(setter.getFields().get(field), setter.getValue(row, field), index);
                }
            }
        } finally {
            endInit();
        }
    }
}
