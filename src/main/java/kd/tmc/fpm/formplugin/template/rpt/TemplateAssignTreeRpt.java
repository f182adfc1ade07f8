/*
 * Builds the tree for the template assignment report from the type and system filters. Each node
 * id is the type, a hyphen and a record id. Everything hangs below a root labelled 全部 whose id
 * ends in 0. For type_org the tree holds enabled organization members of the system, nested by
 * parent; for any other type it lists released main-table templates flat under the root. Without a
 * system, both branches fall back to the models the user is authorized for.
 */
package kd.tmc.fpm.formplugin.template.rpt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.helper.ModelHelper;

public class TemplateAssignTreeRpt extends AbstractReportTreeDataPlugin {

    @Override
    public List<TreeNode> query(ReportQueryParam queryParam, String arg) throws Throwable {

        FilterInfo filter = queryParam.getFilter();
        String type = filter.getString("type");
        DynamicObject system = filter.getDynamicObject("system");


        // 获取授权体系
        List<Long> authModelIdList = ModelHelper.getAuthModelId();


        List<TreeNode> rootNodeList = new ArrayList<>(16);
        // 根节点id为0
        TreeNode rootNode = new TreeNode("", String.format("%s%s%s", type, "-", "0"), ResManager.loadKDString("全部", "TemplateAssignTreeRpt_0", "bos-org-formplugin", new Object[0]));
        rootNode.setIsOpened(true);
        rootNodeList.add(rootNode);

        if(type.equals("type_org")){
            //获取组织树
            List<QFilter> qfilters = new ArrayList<>(3);
            qfilters.add(new QFilter("dimtype", QCP.equals, DimsionEnums.ORG.getNumber()));
            qfilters.add(new QFilter("enable",QCP.equals,"1"));
            if (null != system) {
                qfilters.add(new QFilter("bodysystem",QCP.equals,system.getPkValue()));
            }else{
                qfilters.add(new QFilter("bodysystem",QCP.in,authModelIdList));
            }
            DynamicObject[] members = TmcDataServiceHelper.load("fpm_member", String.join(",",
                    "parent", "id", "name"), qfilters.toArray(new QFilter[qfilters.size()]));

            for (DynamicObject member : members){
                DynamicObject parent = member.getDynamicObject("parent");
                // Members without a parent go under the root. For example, member 789 with parent
                // 456 becomes node type_org-789 under type_org-456.
                String parentId = String.format("%s%s%s", type, "-", (parent == null) ? "0" : parent.getString("id"));
                TreeNode treeNode = new TreeNode(parentId, String.format("%s%s%s", type, "-", member.getString("id")), member.getString("name"));
                treeNode.setExpend(true);
                rootNodeList.add(treeNode);

            }

        }else {

            //获取体系下所有主表模板
            List<QFilter> qFilterList = new ArrayList<>(4);
            qFilterList.add(new QFilter("ismaintable", QCP.equals, "1"));
            qFilterList.add(new QFilter("releasestatus", QCP.equals, "1"));
            // These conditions match the fixed filters in TemplateAssignDataListRpt, so the tree
            // offers the same templates the list queries.
            qFilterList.add(new QFilter("user.fbasedataid", QCP.not_equals, 0));
            if (null != system) {
                qFilterList.add(new QFilter("model", QCP.equals, system.getPkValue()));
            }else{
                qFilterList.add(new QFilter("model", QCP.in, authModelIdList));
            }
            DynamicObject[] templates = TmcDataServiceHelper.load("fpm_template", String.join(",",
                    "id", "name", "number", "reporttype"), qFilterList.toArray(new QFilter[0]));


            // An empty result leaves only the root node.
            if (templates.length > 0) {
                for (DynamicObject template : templates) {
                    String parentId = String.format("%s%s%s", type, "-", "0");
                    // The label joins number and name with two spaces; for example, T01 and Plan
                    // give "T01  Plan".
                    TreeNode treeNode = new TreeNode(parentId, String.format("%s%s%s", type, "-", template.getString("id")), String.format("%s  %s", template.getString("number"),template.getString("name")));
                    rootNodeList.add(treeNode);

                }

            }

        }
        return rootNodeList;
    }
}
