/*
 * Runs the list page for plan execution records: it narrows the list query, fills the filter
 * panel's model, report organization and currency choices, limits F7 lookups to authorized data,
 * and opens the source business bill from a hyperlink. The chosen model id is shared through the
 * currModelId field and the page cache key "currModelId". filterContainerSearchClick and
 * filterContainerBeforeF7Select read that value, and filterContainerInit and initFilterItem write
 * it. filterContainerInit stores its arguments in initArgs, so it must run before a search click,
 * which reuses them to rebuild the choices after the model changes.
 */
package kd.tmc.fpm.formplugin.planexecute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListCache;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.helper.ModelHelper;

/**
 * 资金计划执行列表插件
 *
 */
public class PlanExecuteList extends AbstractTmcBillBaseList {
    //缺省的模型
    Object currModelId = null;
    /**
     * Holds the filter container arguments from filterContainerInit so filterContainerSearchClick
     * can rebuild the choices; it stays null until init has run.
     */
    private FilterContainerInitArgs initArgs;

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // This list is changed in place, so rows removed or added here change the query the list
        // runs.
        List<QFilter> qFilters = e.getQFilters();

        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // The custom parameter may be absent, so the nonNull check keeps the unboxing from
        // throwing.
        Boolean isFormLinkSearchChild = (Boolean) formShowParameter.getCustomParam("param_from_link_search_child");
        if (Objects.nonNull(isFormLinkSearchChild) && isFormLinkSearchChild) {
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            // Collects the property names of the filters passed in by the opening view; any
            // current filter on a property outside this set is removed. For example, with passed
            // filters on "id" only, filters on "id" and "billstatus" leave just the "id" filter.
            Set<String> collect = listFilterParameter.getQFilters().stream().map(filter -> filter.getProperty()).collect(Collectors.toSet());
            Iterator<QFilter> iterator = qFilters.iterator();
            while (iterator.hasNext()) {
                QFilter next = iterator.next();
                if (!collect.contains(next.getProperty())) {
                    iterator.remove();
                }
            }
        } else {
            // Only an ordinary opening adds the deleteflag = 0 condition; a linked child view
            // shows exactly what the caller asked for.
            qFilters.add(new QFilter("deleteflag", "=", "0"));
        }
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        Boolean isFormLinkSearchChild = (Boolean) this.getView().getFormShowParameter().getCustomParam("param_from_link_search_child");
        if (Objects.nonNull(isFormLinkSearchChild) && isFormLinkSearchChild) {
            // In a linked child view, the filter panel and toolbar are hidden so the user cannot
            // widen the passed-in filter.
            this.getView().setVisible(Boolean.FALSE, new String[]{"filtercontainerap", "baritemap"});
        }
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Map<String, List<Object>>>> filterValue = args.getFilterValues();
        List<Map<String, List<Object>>> customFilterList = filterValue.get("customfilter");
        //获取当前选中的模型
        if (customFilterList != null) {
            for (Map<String, List<Object>> map : customFilterList) {
                // An empty FieldName or Value list gives an empty string instead of an index
                // error.
                String fieldName = map.get("FieldName").size() > 0 ? map.get("FieldName").get(0).toString() : "";
                String value = map.get("Value").size() > 0 ? map.get("Value").get(0).toString() : "";
                // When several model fields appear, the value of the last one processed wins.
                if (fieldName.startsWith("model") || fieldName.startsWith("bodysys") || fieldName.startsWith("bodysysmanage")) {
                    currModelId = value;
                    // The value is cached so later requests can read it back in
                    // filterContainerBeforeF7Select and initFilterItem.
                    super.getPageCache().put("currModelId", currModelId.toString());
                }
            }
        }
        // Rebuilding the choices with the new model keeps the organization and currency options in
        // line with it.
        initFilterItem(this.initArgs);
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String appId = this.getView().getFormShowParameter().getAppId();
        // 获取当前用户已获授权的预算组织集合
        List<Long> orgIds = ModelHelper.getAuthorizedOrgAndViewType(RequestContext.get().getCurrUserId(), appId, "fpm_executeplan", "47150e89000000ac");
        // 根据授权的预算组织集合查询对应的要素成员信息：fpm_member
        QFilter qFilter = new QFilter("sourceid", "in", orgIds);
        // Maps the authorized organization source ids to their fpm_member ids, with duplicates
        // removed. Only reportorg lookups use these ids.
        DynamicObjectCollection orgMemberColl = QueryServiceHelper.query("fpm_member", "id,bodysystem", new QFilter[]{qFilter});
        List<Object> orgIdList = orgMemberColl.stream().map(item -> item.getLong("id")).distinct().collect(Collectors.toList());
        // The cached value replaces the field, so the model last stored by a search or by init is
        // the one used.
        currModelId = this.getPageCache().get("currModelId");
        String fieldName = args.getFieldName();
        if (fieldName.startsWith("model") || fieldName.startsWith("bodysys") || fieldName.startsWith("bodysysmanage")) {
            // Model lookups are limited to the models authorized through the user's organizations.
            // The filter is added to the existing ones, not put in their place.
            Set<Long> collect = Arrays.stream(ModelHelper.getAuthModelDataByOrgAuth(appId, "fpm_executeplan")).map(e -> e.getLong("id")).collect(Collectors.toSet());
            QFilter authModel = new QFilter("id", "in", collect);
            args.getQfilters().addAll(Collections.singleton(authModel));
        }
        if (fieldName.startsWith("reportorg")) {
            List<QFilter> qFilterList = new ArrayList<>(2);
            qFilterList.add(new QFilter("id", "in", orgIdList));
            qFilterList.add(new QFilter("enable", "=", "1"));
            // Uses -1 as the model id when no model is chosen.
            if (currModelId == null || StringUtils.isEmpty(currModelId.toString())) {
                qFilterList.add(new QFilter("bodysystem", "=", -1));
            } else {
                qFilterList.add(new QFilter("bodysystem", "=", Long.valueOf(currModelId.toString())));
            }
            qFilterList.add(new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber()));
            // For report organization, the default lookup filters are cleared before the new ones
            // are added. Currency below adds its filters on top of the existing ones.
            args.getQfilters().clear();
            args.getQfilters().addAll(qFilterList);
        }
        //币种 过滤
        if (fieldName.startsWith("currency")) {
            List<QFilter> qFilterList = new ArrayList<>(2);
            qFilterList.add(new QFilter("enable", "=", "1"));
            if (currModelId == null || StringUtils.isEmpty(currModelId.toString())) {
                qFilterList.add(new QFilter("bodysystem", "=", -1));
            } else {
                qFilterList.add(new QFilter("bodysystem", "=", Long.valueOf(currModelId.toString())));
            }
            qFilterList.add(new QFilter("dimtype", "=", DimsionEnums.CURRENCY.getNumber()));
            args.getQfilters().addAll(qFilterList);
        }

    }

    /**
     * Stores the arguments, then builds the choices at most once for each filter scheme. The
     * "init" flag in the page cache records that they were built.
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        //保存界面参数，模型未选择时，界面需要改变
        this.initArgs = args;

        //初始化筛选业务字段信息
        String filterMode = getFilterMode();
        //如果筛选方案已经改变时重新初始化过滤条件数据
        if (!Objects.equals(this.getPageCache().get("filterMode"), filterMode)) {
            // A changed filter scheme drops the flag, so the choices are built again for the new
            // scheme.
            this.getPageCache().remove("init");
        }
        this.getPageCache().put("filterMode", filterMode);

        if (this.getPageCache().get("init") == null) {
            this.getPageCache().put("init", "true");
            initFilterItem(args);
        }
    }

    /**
     * 初始化过滤条件值
     *
     */
    private void initFilterItem(FilterContainerInitArgs args) {
        String appId = this.getView().getFormShowParameter().getAppId();
        // 获取当前用户已获授权的预算组织、授权的视图集合
        List<Object> orgIdList = ModelHelper.getAuthOrgAndViewTypeIdS(appId, "fpm_executeplan");
        //初始化组织数据
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();

            //模型设置
            if (fieldName.startsWith("bodysys")) {
                // The authorized models supply the combo items for the model column.
                DynamicObject[] authModelData = ModelHelper.getAuthModelDataByOrgAuth(appId, "fpm_executeplan");
                if (authModelData.length > 0) {
                    if (currModelId == null || StringUtils.isEmpty(currModelId.toString())) {
                        // When no model is chosen yet, the first authorized model becomes the
                        // default. For authorized models [A, B], model A is used.
                        currModelId = authModelData[0].get("id");
                    }
                    this.getPageCache().put("currModelId", currModelId.toString());
                    //选择基础资料初始化时，自动带出默认模型，非基础资料直接显示模型
                    if (Objects.equals(getView().getFormShowParameter().getCustomParam("viewtype"), "f7")) {
                        // This return leaves the whole method, so columns after this one keep
                        // their unchanged choices.
                        return;
                    }
                    commonFilterColumn.setDefaultValue(currModelId.toString());
                }
                // The model list is set even when there are no authorized models, which gives an
                // empty combo.
                commonFilterColumn.setComboItems(this.initModelItemsList(authModelData));
            }

            //报表组织设置
            if (fieldName.startsWith("reportorg")) {
                // Report organization and currency start with no default value.
                commonFilterColumn.setDefaultValue("");
                //报表组织
                List<QFilter> qFilterList = new ArrayList<>(2);
                qFilterList.add(new QFilter("enable", "=", "1"));
                qFilterList.add(new QFilter("id", "in", orgIdList));
                if (currModelId == null || StringUtils.isEmpty(currModelId.toString())) {
                    commonFilterColumn.setComboItems(new ArrayList<>());
                    // With no model, the method stops here and later columns are not processed.
                    return;
                }
                // Here the model is matched through "bodysystem.id", because these filters go to a
                // full load rather than an F7 query.
                qFilterList.add(new QFilter("bodysystem.id", "=", Long.valueOf(currModelId.toString())));
                qFilterList.add(new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber()));
                commonFilterColumn.setComboItems(this.initMemberItemsList(qFilterList.toArray(new QFilter[0])));
            }
            //币种
            if (fieldName.startsWith("currency")) {
                commonFilterColumn.setDefaultValue("");
                //币种
                List<QFilter> qFilterList = new ArrayList<>(2);
                qFilterList.add(new QFilter("enable", "=", "1"));
                if (currModelId == null || StringUtils.isEmpty(currModelId.toString())) {
                    commonFilterColumn.setComboItems(new ArrayList<>());
                    return;
                }
                qFilterList.add(new QFilter("bodysystem.id", "=", Long.valueOf(currModelId.toString())));
                qFilterList.add(new QFilter("dimtype", "=", DimsionEnums.CURRENCY.getNumber()));
                commonFilterColumn.setComboItems(this.initMemberItemsList(qFilterList.toArray(new QFilter[0])));
            }
        }

    }

    /**
     * Turns each model into a combo item, with its name as the caption and its id as a string
     * value. Null or empty input gives an empty list.
     */
    private List<ComboItem> initModelItemsList(DynamicObject[] authModelData) {
        List<ComboItem> items = new ArrayList<>(10);
        if (authModelData == null || authModelData.length <= 0) {
            return items;
        }
        for (DynamicObject model : authModelData) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(model.getString("name")));
            item.setValue(model.getString("id"));
            items.add(item);
        }
        return items;
    }

    /**
     * 初始化成员集合
     *
     * @param qFilterArr
     * @return java.util.List<kd.bos.form.field.ComboItem>
     */
    private List<ComboItem> initMemberItemsList(QFilter[] qFilterArr) {
        List<ComboItem> items = new ArrayList<>(10);
        // Loads only id and name from fpm_member for the given filters. A null or empty result
        // gives an empty list.
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_member", "id,name", qFilterArr);
        if (load == null || load.length <= 0) {
            return items;
        }
        for (DynamicObject dim : load) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(dim.getString("name")));
            item.setValue(dim.getString("id"));
            items.add(item);
        }
        return items;
    }

    /**
     * 获得过滤器标识
     *
     * @return 过滤方案标识字符串
     */
    protected String getFilterMode() {
        // Reads the current filter scheme from the list cache, using 0 when none is set. It is
        // returned as a string so it can be compared with the cached "filterMode" value.
        ListCache listCache = new ListCache(this.getPageCache());
        Integer filterMode = listCache.getFilterMode().orElse(0);
        return String.valueOf(filterMode);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        //先获取选中行的数据
        BillList billList = getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        // The primary key of the current row is cast to Long, the type the record load below
        // takes.
        Long templateId = (Long) currentSelectedRowInfo.getPrimaryKeyValue();

        //业务单据号跳转
        if (org.apache.commons.lang3.StringUtils.equals("bizbillcode", fieldName)) {
            // The execution record holds the business bill's entity type, as the billbizetype
            // primary key, and the bill number in bizbillcode.
            DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle(templateId, "fpm_executeplan");
            String billBizeType = (String) dynamicObject.getDynamicObject("billbizetype").getPkValue();
            String bizBillCode = dynamicObject.getString("bizbillcode");
            // The default hyperlink action is cancelled before the bill is looked up, so even when
            // the bill is missing only the tip appears.
            args.setCancel(true);
            //打开单据界面
            MainEntityType srcMainET = EntityMetadataCache.getDataEntityType(billBizeType);
            // Finds the source bill by its number in its own entity. A null result shows the
            // "business bill deleted" tip and nothing is opened.
            DynamicObject queryOne = QueryServiceHelper.queryOne(billBizeType, "id", new QFilter[]{new QFilter("billno",
                    "=", bizBillCode)});
            if (Objects.isNull(queryOne)) {
                this.getView().showTipNotification(ResManager.loadKDString("业务单据已删除", "PlanExecuteList_0"
                        , "tmc-fpm-formplugin", new Object[0]));
                return;
            }
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId(billBizeType);
            // Opens the bill in a new main tab, with the entity's display name as the caption.
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setCaption(srcMainET.getDisplayName().toString());
            billShowParameter.setPkId(queryOne.get("id"));
            this.getView().showForm(billShowParameter);
        }

    }
}
