// Stand-in for the host platform: the target bills of a conversion, by entity.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class ExtendedDataEntitySet {
    private final List<ExtendedDataEntity> entities = new ArrayList<>();

    public void add(ExtendedDataEntity entity) {
        entities.add(entity);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> out = new ArrayList<>();
        for (ExtendedDataEntity entity : entities) {
            if (entityKey.equals(entity.getDataEntity().getDataEntityType().getName())) {
                out.add(entity);
            }
        }
        return out.toArray(new ExtendedDataEntity[0]);
    }
}
