// Stand-in for the host platform: asked for a tree node's children when it is expanded lazily.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent event);
}
