/*
 * Supplies the rows for the template assignment report. It turns the optional node argument and
 * the filter panel values into QFilters. It then queries released main-table templates from
 * fpm_template, returning each assigned organization as org and the template id as templatenumber,
 * with the highest id first.
 */
package kd.tmc.fpm.formplugin.template.rpt;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.helper.ModelHelper;

/**
 * @Description 模板分配报表查询插件
 */
public class TemplateAssignDataListRpt extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam queryParam, Object arg) throws Throwable {
        // A null or empty arg becomes an empty string, so no node condition is added.
        List<QFilter> qFilters = transQueryParam(queryParam, EmptyUtil.isEmpty(arg) ? "" : arg.toString());

        // 排序默认id
        DataSet templateSet = QueryServiceHelper.queryDataSet("templateQuery", "fpm_template", getSelectFields(),
                qFilters.toArray(new QFilter[qFilters.size()]), "id desc");

        return templateSet;
    }

    private String getSelectFields(){
        // 选中字段
        String selectFields = "user.fbasedataid as org,id as templatenumber";
        return selectFields;
    }

    /**
     * 将页面过滤框数据转换为QFilter
     * @param queryParam
     * @return
     */
    @SuppressWarnings("unchecked")
    private List<QFilter> transQueryParam(ReportQueryParam queryParam, String arg){
        List<QFilter> qfilters = new ArrayList<>();

        // arg has the shape <type>-<id> that TemplateAssignTreeRpt uses for node ids, and id 0 is
        // its root node, which adds no filter. For example, "type_template-123" keeps template 123
        // only, while "type_org-456" keeps templates assigned to organization 456.
        if (!EmptyUtil.isEmpty(arg)) {
            String[] args = arg.split("-");
            if (!(args[1].equals("0"))) {
                if (args[0].equals("type_template")) {
                    qfilters.add(new QFilter("id", QCP.equals, Long.valueOf(args[1])));
                } else {
                    qfilters.add(new QFilter("user.fbasedataid", QCP.in, Long.valueOf(args[1])));
                }
            }
        }
        FilterInfo filter = queryParam.getFilter();
        FilterItemInfo companyFilterItem = filter.getFilterItem("company");
        //过滤框组织过滤条件
        Object companyValue = companyFilterItem.getValue();
        // With no company chosen there is no organization restriction here; otherwise the selected
        // rows are reduced to their primary keys.
        if (null != companyValue) {
            DynamicObjectCollection companys = (DynamicObjectCollection) companyValue;
            List<Object> companyIds = companys.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            qfilters.add(new QFilter("user.fbasedataid", QCP.in, companyIds));
        }
        //是否启用过滤
        FilterItemInfo enableFilterItem = filter.getFilterItem("enable");
        String enable = (String) enableFilterItem.getValue();
        // An enable value of "-1" means no restriction; any other value must match the template's
        // enable field exactly.
        if(!enable.equals("-1")){
            qfilters.add(new QFilter("enable",QCP.equals,enable));
        }

        //模板必须主表，部分分配过滤条件
        qfilters.add(new QFilter("ismaintable", QCP.equals, "1"));
        qfilters.add(new QFilter("releasestatus", QCP.equals, "1"));
        // Rows whose user.fbasedataid is 0 are dropped. These three fixed conditions are the same
        // ones TemplateAssignTreeRpt applies to its template nodes.
        qfilters.add(new QFilter("user.fbasedataid", QCP.not_equals, 0));

        //体系
        FilterItemInfo filterItem = filter.getFilterItem("system");
        DynamicObject system = (null == filterItem.getValue()) ? null : (DynamicObject) filterItem.getValue();
        // A chosen system narrows the query to its model; without one, only the model ids from
        // ModelHelper.getAuthModelId are allowed.
        if (null != system) {
            qfilters.add(new QFilter("model", "=", system.getLong("id")));
        } else {
            List<Long> authModelIdList = ModelHelper.getAuthModelId();
            qfilters.add(new QFilter("model", "in", authModelIdList));
        }

        return qfilters;
    }
}
