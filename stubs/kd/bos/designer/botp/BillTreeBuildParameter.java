// Stand-in for the host platform: what the field tree of a bill is built from.
package kd.bos.designer.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;

public class BillTreeBuildParameter {
    private final MainEntityType entityType;
    private final List<String> selectedEntity = new ArrayList<>();
    private boolean includePKField;

    public BillTreeBuildParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public List<String> getSelectedEntity() {
        return selectedEntity;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }
}
