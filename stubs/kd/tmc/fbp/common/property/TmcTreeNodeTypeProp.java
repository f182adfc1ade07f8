// Replacement for the platform's base library (kd.tmc.fbp): a type of node of a tree list's tree
// (the root, or a kind of node under a parent type). Types are equal by name.
package kd.tmc.fbp.common.property;

import java.io.Serializable;
import java.util.Objects;

public class TmcTreeNodeTypeProp implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final TmcTreeNodeTypeProp ROOT = new TmcTreeNodeTypeProp("root", null, LeafMode.NON_LEAF);

    /** Whether nodes of the type can have children: never, always, or as the plug-in finds. */
    public enum LeafMode {
        LEAF, NON_LEAF, AUTO
    }

    private final String name;
    private final TmcTreeNodeTypeProp parent;
    private final LeafMode leafMode;

    public TmcTreeNodeTypeProp(String name, TmcTreeNodeTypeProp parent, LeafMode leafMode) {
        this.name = name;
        this.parent = parent;
        this.leafMode = leafMode;
    }

    public String getName() {
        return name;
    }

    public TmcTreeNodeTypeProp getParent() {
        return parent;
    }

    public LeafMode getLeafMode() {
        return leafMode;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TmcTreeNodeTypeProp && Objects.equals(name, ((TmcTreeNodeTypeProp) other).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
