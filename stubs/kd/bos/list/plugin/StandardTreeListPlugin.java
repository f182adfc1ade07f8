// Stand-in for the host platform: the standard plug-in of a list with a tree.
package kd.bos.list.plugin;

public class StandardTreeListPlugin extends AbstractTreeListPlugin {
}
