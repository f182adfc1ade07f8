/*
 * Narrows a tree list of dimension members to the dimension type and body system passed as custom
 * params "dimtype" and "modelId". The same filter is applied to the tree nodes at initialize and
 * to the list rows in setFilter.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 维度模板界面插件
 */
public class MemberTempleteList extends StandardTreeListPlugin {

    @Override
    public void initialize() {
        super.initialize();
        ITreeListView treeListView = getTreeListView();
        if (treeListView != null) {
            ITreeModel treeModel = treeListView.getTreeModel();
            treeModel.getTreeFilter().add(getTreeFilter());
        }
    }

    public void setFilter(SetFilterEvent e) {
        e.getQFilters().add(getTreeFilter());
    }

    /**
     * Either param alone gives a single condition, and both together are joined with and; with
     * neither, the result is null.
     */
    private QFilter getTreeFilter(){
        QFilter qFilter = null;
        FormShowParameter fsp = getView().getFormShowParameter();
        Object dimType = fsp.getCustomParam("dimtype");
        Object modelId = fsp.getCustomParam("modelId");
        //维度包含参数维度时，直接按照参数的维度类型过滤树节点
        if (null != dimType) {
            qFilter = new QFilter("dimtype", "=", dimType);
        }

        if (null != modelId) {
            QFilter modelFilter = new QFilter("bodysystem", "=", modelId);
            if (qFilter == null) {
                qFilter = modelFilter;
            } else {
                qFilter = qFilter.and(modelFilter);
            }

        }
        return qFilter;
    }
}
