// Replacement for the platform's base library (kd.tmc.fbp): a node of a tree list's tree read from
// its id. A child's id is its parent's id, "/", its type's name, "#" and the key of its row, so
// "root/Org#0/Org#301" is row 301 of type Org under the type node Org.
package kd.tmc.fbp.common.property;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class TmcTreeNodeProp {
    private final String nodeId;
    private final boolean root;
    private final List<TmcTreeNodeTypeProp> nodeTypes;

    public TmcTreeNodeProp(TreeNode node, TreeNode rootNode, List<TmcTreeNodeTypeProp> nodeTypes) {
        this.nodeId = node == null ? rootNode.getId() : node.getId();
        this.root = nodeId.equals(rootNode.getId());
        this.nodeTypes = nodeTypes;
    }

    public boolean isRoot() {
        return root;
    }

    public TmcTreeNodeTypeProp getNodeType() {
        return root ? TmcTreeNodeTypeProp.ROOT : typeOf(lastSegment(nodeId));
    }

    public Object getRefEntityPkValue() {
        return root ? null : refOf(lastSegment(nodeId));
    }

    /** The row key of the nearest node, this one or above it, of the given type. */
    public Object getParentRefEntityPkValue(TmcTreeNodeTypeProp nodeType) {
        String[] segments = nodeId.split("/");
        for (int i = segments.length - 1; i > 0; i--) {
            if (typeOf(segments[i]).equals(nodeType)) {
                return refOf(segments[i]);
            }
        }
        return null;
    }

    private TmcTreeNodeTypeProp typeOf(String segment) {
        String name = segment.substring(0, segment.indexOf('#'));
        for (TmcTreeNodeTypeProp type : nodeTypes) {
            if (type.getName().equals(name)) {
                return type;
            }
        }
        return new TmcTreeNodeTypeProp(name, TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
    }

    private static String refOf(String segment) {
        return segment.substring(segment.indexOf('#') + 1);
    }

    private static String lastSegment(String id) {
        return id.substring(id.lastIndexOf('/') + 1);
    }

    /** The id of a child node of the given type and row under the node with this id. */
    public static String childId(String parentId, TmcTreeNodeRefProp child) {
        return parentId + "/" + child.getNodeType().getName() + "#" + child.getRefEntityPkValue();
    }
}
