/*
 * Shows only subject-type dimension members as a tree list. It also limits model and body-system
 * pickers in the filter panel to the models the current user is authorized for, using the same
 * hooks as the general member list.
 */
package kd.tmc.fpm.formplugin.dimmanager;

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
 * 管理数据-维度成员（科目）
 */
public class MemberManagerSubjectListPlugin extends AbstractTreeListPlugin{

    @Override
    public void createTreeListView(CreateTreeListViewEvent e) {
        ListView tListView = (ListView)e.getSource();
        ListShowParameter showParameter = (ListShowParameter)tListView.getFormShowParameter();
        // The filter is set before super builds the view, so the tree is created with only subject
        // members.
        QFilter filter = new QFilter("dimtype", "=",DimsionEnums.SUBJECT.getNumber());
        showParameter.getListFilterParameter().setFilter(filter);
        super.createTreeListView(e);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        if(fieldName.startsWith("model") || fieldName.startsWith("bodysys") || fieldName.startsWith("bodysysmanage")) {
            List<Long> authModelId = ModelHelper.getAuthModelId();
            // The restriction is added after super's filters and applies to any field whose name
            // starts with model or bodysys.
            args.getQfilters().add(new QFilter("id", "in", authModelId));
        }
    }

}
