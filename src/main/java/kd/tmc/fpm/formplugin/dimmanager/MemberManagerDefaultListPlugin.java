/*
 * Shows dimension members as a tree list with subject and metric members left out. It also limits
 * model and body-system pickers in the list's filter panel to the models the current user is
 * authorized for.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.helper.ModelHelper;

/**
 * 管理数据-维度成员
 */
public class MemberManagerDefaultListPlugin extends AbstractTreeListPlugin{

    @Override
    public void createTreeListView(CreateTreeListViewEvent e) {
        ListView tListView = (ListView)e.getSource();
        ListShowParameter showParameter = (ListShowParameter)tListView.getFormShowParameter();
        List<String> notdimtype = new ArrayList<>();
        notdimtype.add(DimsionEnums.SUBJECT.getNumber());
        notdimtype.add(DimsionEnums.METRIC.getNumber());
        QFilter filter = new QFilter("dimtype", "not in",notdimtype);
        // The filter goes on the show parameter before super builds the view, so the view is
        // created already narrowed.
        showParameter.getListFilterParameter().setFilter(filter);
        super.createTreeListView(e);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        if(fieldName.startsWith("model") || fieldName.startsWith("bodysys") || fieldName.startsWith("bodysysmanage")) {
            List<Long> authModelId = ModelHelper.getAuthModelId();
            // This runs after super, so the id restriction is added to whatever filters super
            // placed; any field whose name starts with model or bodysys gets it.
            args.getQfilters().add(new QFilter("id", "in", authModelId));
        }
    }

}
