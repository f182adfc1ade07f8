// Replacement for the platform's base library: builds the field tree of an entity for expression
// editors: one node per entity (head, then entries when asked) with its fields below.
package kd.tmc.fbp.common.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;

public class EntityTreeUtil {
    /**
     * Field nodes keyed by the name an expression uses ("field" on the head, "entry.field" in an
     * entry); multi-basedata fields cannot be compared in a condition and are listed as non-fields.
     */
    public static EntityFieldTreeResult getEntityFieldNodes(EntityFieldTreeOption option) {
        EntityFieldTreeResult result = new EntityFieldTreeResult();
        MainEntityType type = option.getEntityType();
        for (EntityType entity : type.getAllEntities().values()) {
            boolean head = entity == type;
            if (!head && !option.isReadEntryEntity()) {
                continue;
            }
            TreeNode entityNode = new TreeNode(type.getName(), entity.getName(), entity.getDisplayName().toString());
            result.getNodes().add(entityNode);
            for (IDataEntityProperty field : entity.getFields().values()) {
                String key = head ? field.getName() : entity.getName() + "." + field.getName();
                result.getNodes().add(new TreeNode(entity.getName(), key, field.getDisplayName().toString(), true));
                if (option.getExprType() == ExpressionType.Condition && field instanceof MulBasedataProp) {
                    result.getNonFields().add(key);
                }
            }
        }
        return result;
    }

    /** The nodes hung under their parents, below one root for the bill. */
    public static TreeNode buildBillTree(java.util.List<TreeNode> nodes) {
        TreeNode root = new TreeNode("", "root", "");
        java.util.Map<String, TreeNode> byId = new java.util.LinkedHashMap<>();
        for (TreeNode node : nodes) {
            byId.put(node.getId(), node);
        }
        for (TreeNode node : nodes) {
            TreeNode parent = byId.get(node.getParentid());
            (parent == null || parent == node ? root : parent).addChild(node);
        }
        return root;
    }
}
