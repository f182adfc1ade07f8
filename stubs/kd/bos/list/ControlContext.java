// Stand-in for the host platform: the context a list control shares with its filter panel.
package kd.bos.list;

public class ControlContext {
    private String entryEntity;

    public String getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }
}
