// Stand-in for the host platform: the host's list view class (the stand-in's kd.bos.host.FormView is one).
package kd.bos.mvc.list;

import kd.bos.list.IListView;

public abstract class ListView implements IListView {
}
