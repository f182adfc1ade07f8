// Stand-in for the host platform: builds the field tree of a bill (main entity, then its selected
// entries, each with its declared fields) from the entity's metadata.
package kd.bos.designer.botp;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class EntityParseHelper {
    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        MainEntityType type = parameter.getEntityType();
        TreeNode root = new TreeNode("", type.getName(), type.getDisplayName().toString());
        for (String entity : parameter.getSelectedEntity()) {
            EntityType entityType = entity.equals(type.getName()) ? type : type.getEntryType(entity);
            if (entityType == null) {
                continue;
            }
            TreeNode entityNode = entity.equals(type.getName()) ? root : new TreeNode(root.getId(), entity, entity);
            for (IDataEntityProperty property : entityType.getProperties()) {
                if (property instanceof EntryProp || "seq".equals(property.getName())
                        || ("id".equals(property.getName()) && !parameter.isIncludePKField())) {
                    continue;
                }
                String id = entityNode == root ? property.getName() : entity + "." + property.getName();
                entityNode.addChild(new TreeNode(entityNode.getId(), id, property.getDisplayName().toString()));
            }
            if (entityNode != root) {
                root.addChild(entityNode);
            }
        }
        return root;
    }
}
