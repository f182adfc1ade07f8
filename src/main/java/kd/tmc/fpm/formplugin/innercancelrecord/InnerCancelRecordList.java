/*
 * Restricts an inner cancel record list and fills its filter panel's model and organization
 * choices from members the current user is authorized for. setFilter edits the list query in
 * place: for a linked child list it keeps only conditions on properties the caller passed,
 * otherwise it adds a plan-status condition, and it blanks the list while the page cache's
 * "tipFlag" is "true". filterContainerInit keeps its args and builds the combo items once per
 * filter mode. filterContainerSearchClick records the chosen model and the date-range check
 * result, then rebuilds the combos with those kept args. filterContainerBeforeF7Select reads the
 * model back from the "currModelId" cache key to narrow F7 lookups.
 */
package kd.tmc.fpm.formplugin.innercancelrecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListCache;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.formplugin.dync.AbstractTmcDyncListPlugin;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.helper.ModelHelper;

public class InnerCancelRecordList extends AbstractTmcDyncListPlugin {

    private static Log logger = LogFactory.getLog(InnerCancelRecordList.class);

    /**
     * Kept from filterContainerInit so that a search click can rebuild the combo items; nothing
     * else assigns it.
     */
    private FilterContainerInitArgs initArgs;

    /**
     * Selected model id, taken from the first authorized model, from a search value, or from the
     * page cache before an F7 select. Null or an empty string means no model is chosen.
     */
    Object currModelId = null;

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The list is the event's own, so additions and removals here change the query the list
        // runs.
        List<QFilter> qFilters = e.getQFilters();
        ListShowParameter formShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        // Set by the opener when this list is shown as a linked child; an absent or false value
        // takes the else branch.
        Boolean isFormLinkSearchChild = (Boolean)formShowParameter.getCustomParam("param_from_link_search_child");
        if (Objects.nonNull(isFormLinkSearchChild) && isFormLinkSearchChild){
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            // Properties named by the caller's list filter parameter. Every incoming filter on any
            // other property is removed: with caller filters only on "id", a filter on "reportorg"
            // is dropped.
            Set<String> collect = (Set)listFilterParameter.getQFilters().stream().map((filter)->{
                return filter.getProperty();
            }).collect(Collectors.toSet());
            // Removing through the iterator lets filters be dropped while walking the list without
            // a concurrent modification error.
            Iterator iterator = qFilters.iterator();

            while(iterator.hasNext()) {
                QFilter next = (QFilter) iterator.next();
                if (!collect.contains(next.getProperty())) {
                    iterator.remove();
                }
            }
        } else {
           // 过滤掉编制方案为已停用的记录
           QFilter qFilter = new QFilter("sumplanrecordid.planstatus", QCP.equals, ReportStatus.ENABLE.getVal());
           qFilters.add(qFilter);
        }
        // 申报开始日期范围校验未通过时，添加恒不成立的条件，使列表无数据
        if ("true".equals(this.getPageCache().get("tipFlag"))) {
            // filterContainerSearchClick resets the flag to "false" at the start of every search,
            // so the empty list lasts only until a search passes the date check.
            qFilters.add(new QFilter("1", "!=", 1));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Boolean isFormLinkSearchChild = (Boolean)this.getView().getFormShowParameter().getCustomParam("param_from_link_search_child");
        if (Objects.nonNull(isFormLinkSearchChild) && isFormLinkSearchChild) {
            // In linked child mode the filter panel, the submit and audit buttons and the toolbar
            // item are hidden and the left split panel is collapsed, leaving only the rows the
            // caller's filters select.
            this.getView().setVisible(Boolean.FALSE, new String[]{"filtercontainerap", "submit", "audit", "baritemap"});
            SplitContainer splitContainer = (SplitContainer)this.getControl("splitcontainerap");
            splitContainer.hidePanel(SplitDirection.left, true);
        }

    }

    protected void fillPageData() {

    }

    protected String getEntityName() {
        return null;
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        this.initArgs = args;
        String filterMode = this.getFilterMode();
        // A different filter mode from the last init clears the "init" mark so the combos are
        // rebuilt for the new mode; otherwise they are built once per page.
        if (!Objects.equals(this.getPageCache().get("filterMode"), filterMode)) {
            this.getPageCache().remove("init");
        }

        this.getPageCache().put("filterMode", filterMode);
        if (this.getPageCache().get("init") == null) {
            getPageCache().put("init", "true");
            this.initFilterItem(args);
        }
    }

    protected String getFilterMode() {
        ListCache listCache = new ListCache(this.getPageCache());
        // The list cache's filter mode, or 0 when none is stored, turned to text so it can be
        // compared with the cached string.
        Integer filterMode = (Integer)listCache.getFilterMode().orElse(0);
        return String.valueOf(filterMode);
    }

    /**
     * Queries ORG-type members whose source is an authorized org and whose body system is enabled.
     * Model columns get the distinct body systems of those members, and organization columns get
     * the members that belong to the current model.
     */
    private void initFilterItem(FilterContainerInitArgs args) {
        String appId = getView().getFormShowParameter().getAppId();
        // Org ids the current user is authorized for in this app for "fpm_report"; they become the
        // sourceid values of the member query.
        List<Long> orgIds = ModelHelper.getAuthorizedOrgAndViewType(RequestContext.get().getCurrUserId(), appId, "fpm_report",
                "47150e89000000ac");
        QFilter qFilter = new QFilter("sourceid", QCP.in, orgIds);
        qFilter.and("bodysystem.enable", QCP.equals, "1");
        qFilter.and("dimtype", QCP.equals, DimsionEnums.ORG.getNumber());
        DynamicObjectCollection orgMemberColl = QueryServiceHelper.query("fpm_member", "id,bodysystem",
                new QFilter[] { qFilter });

        // Distinct member ids; they limit the organization combo to authorized members.
        List<Object> orgIdList = (List)orgMemberColl.stream().map((item) -> {
            return item.getLong("id");
        }).distinct().collect(Collectors.toList());
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // Fields are matched by prefix, so any name beginning with these strings counts as the
            // model column.
            if (fieldName.startsWith("bodysys") || fieldName.startsWith("systemid")) {
                List<Object> bodySystemIdList = (List)orgMemberColl.stream().map((item) -> {
                    return item.getLong("bodysystem");
                }).distinct().collect(Collectors.toList());
                DynamicObject[] authModelData = TmcDataServiceHelper.load(
                        bodySystemIdList.toArray(),
                        MetadataServiceHelper.getDataEntityType("fpm_bodysysmanage"));
                if (authModelData.length > 0) {
                    // A model already chosen by a search is kept. Only when none is set does the
                    // first loaded model become the default: with loaded models [A, B] and
                    // currModelId null, A is chosen.
                    if (currModelId == null || StringUtils.isEmpty(currModelId.toString())) {
                        currModelId = authModelData[0].get("id");
                    }
                    this.getPageCache().put("currModelId", currModelId.toString());
                    // For an F7 view the method returns right after caching the model, so this
                    // column gets no default and no combo items, and later columns are not
                    // visited.
                    if (Objects.equals(this.getView().getFormShowParameter().getCustomParam("viewtype"), "f7")) {
                        return;
                    }

                    commonFilterColumn.setDefaultValue(currModelId.toString());
                }
                // Also runs when no model loaded, which sets an empty combo list.
                commonFilterColumn.setComboItems(this.initModelItemsList(authModelData));
            }
            // The organization column uses whatever currModelId holds at this point, so its
            // options depend on whether the model column was visited earlier in this loop or in an
            // earlier event.
            if (fieldName.startsWith("reportorg") || fieldName.startsWith("orgid")) {
                commonFilterColumn.setDefaultValue("");
                List<QFilter> qFilterList = new ArrayList<>(2);
                qFilterList.add(new QFilter("enable", QCP.equals, "1"));
                qFilterList.add(new QFilter("id", QCP.in, orgIdList));
                // With a model, members are narrowed to that body system and the ORG dim type.
                // With none, the combo is emptied and the method returns, which skips any
                // remaining columns.
                if (currModelId != null && !StringUtils.isEmpty(currModelId.toString())) {
                    qFilterList.add(new QFilter("bodysystem.id", QCP.equals, Long.valueOf(currModelId.toString())));
                    qFilterList.add(new QFilter("dimtype", QCP.equals, DimsionEnums.ORG.getNumber()));
                    commonFilterColumn.setComboItems(this.initMemberItemsList(qFilterList.toArray(new QFilter[0])));
                } else {
                    commonFilterColumn.setComboItems(new ArrayList<>());
                    return;
                }
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Reset first so that a search without a rejected date range clears an earlier blank list.
        this.getPageCache().put("tipFlag", "false");
        Map<String, List<Map<String, List<Object>>>> filterValue = (Map)args.getFilterValues();
        List<Map<String, List<Object>>> customFilterList = (List)filterValue.get("customfilter");
        if (customFilterList != null) {
            Iterator iterator = customFilterList.iterator();

            while(iterator.hasNext()) {
                Map<String, List<Object>> map = (Map)iterator.next();
                // The first entry of the FieldName and Value lists, or "" when a list is empty.
                String fieldName = map.get("FieldName").size() > 0 ? map.get("FieldName").get(0).toString() : "";
                String value = map.get("Value").size() > 0 ? map.get("Value").get(0).toString() : "";
                // A model column's value replaces currModelId and is cached, so later F7 selects
                // and the combo rebuild below use it.
                if (fieldName.startsWith("model") || fieldName.startsWith("bodysys") || fieldName.startsWith("bodysysmanage") || fieldName.startsWith("systemid")) {
                    this.currModelId = value;
                    this.getPageCache().put("currModelId", currModelId.toString());
                }

                if (fieldName.startsWith("declarestartdate")) {
                    this.getPageCache().put("tipFlag", "false");
                    // Only a range with both ends is checked. Both ends are parsed as yyyy-MM-dd,
                    // and when DateUtils.getDiffDays gives more than 365 a tip is shown. tipFlag
                    // is then set to "true" so setFilter blanks the list, and the method returns
                    // before the combos are rebuilt.
                    if (((List)map.get("Value")).size() > 1) {
                        Object startDateStr = ((List)map.get("Value")).get(0);
                        Object endDateStr = ((List)map.get("Value")).get(1);
                        Date startDate = DateUtils.stringToDate((String)startDateStr,"yyyy-MM-dd");
                        Date endDate = DateUtils.stringToDate((String)endDateStr,"yyyy-MM-dd");
                        int diffDays = DateUtils.getDiffDays(startDate, endDate);
                        if (diffDays > 365) {
                            this.getView().showTipNotification(ResManager.loadKDString("申报开始日期自定义时间不能超过365天。", "ReportPlanList_0", "tmc-fbp-formplugin",
                                    new Object[0]));
                            this.getPageCache().put("tipFlag", "true");
                            return;
                        }
                    }
                }
            }
        }
        // Rebuilds the combos with the kept init args so the organization choices follow the newly
        // chosen model.
        this.initFilterItem(this.initArgs);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String appId = getView().getFormShowParameter().getAppId();
        List<Long> orgIds = ModelHelper.getAuthorizedOrgAndViewType(RequestContext.get().getCurrUserId(), appId, "fpm_report",
                "47150e89000000ac");
        QFilter qFilter = new QFilter("sourceid", QCP.in, orgIds);
        qFilter.and("bodysystem.enable", QCP.equals, "1");
        qFilter.and("dimtype", QCP.equals, DimsionEnums.ORG.getNumber());
        DynamicObjectCollection orgMemberColl = QueryServiceHelper.query("fpm_member", "id,bodysystem",
                new QFilter[] { qFilter });

        List<Object> orgIdList = (List)orgMemberColl.stream().map((item) -> {
            return item.getLong("id");
        }).distinct().collect(Collectors.toList());
        // The model is read from the page cache, where init and search clicks store it, rather
        // than from this field.
        this.currModelId = this.getPageCache().get("currModelId");
        String fieldName = args.getFieldName();
        if (fieldName.startsWith("model") || fieldName.startsWith("bodysys") || fieldName.startsWith("bodysysmanage") || fieldName.startsWith("systemid")) {
            List<Object> bodySystemIdList = (List)orgMemberColl.stream().map((item) -> {
                return item.getLong("bodysystem");
            }).distinct().collect(Collectors.toList());
            // The model lookup is limited to the body systems of authorized members.
            args.getQfilters().addAll(Collections.singleton(new QFilter("id", QCP.in, bodySystemIdList)));
        }

        if (fieldName.startsWith("reportorg") || fieldName.startsWith("orgid")) {
            List<QFilter> qFilterList = new ArrayList<>(2);
            qFilterList.add(new QFilter("id", QCP.in, orgIdList));
            qFilterList.add(new QFilter("enable", QCP.equals, "1"));
            if (currModelId != null && !StringUtils.isEmpty(currModelId.toString())) {
                qFilterList.add(new QFilter("bodysystem", QCP.equals, Long.valueOf(currModelId.toString())));
            } else {
                qFilterList.add(new QFilter("bodysystem", QCP.equals, -1));
            }

            qFilterList.add(new QFilter("dimtype", QCP.equals, DimsionEnums.ORG.getNumber()));
            // Existing F7 conditions are cleared so only the authorized, enabled, model-bound ORG
            // members are offered.
            args.getQfilters().clear();
            args.getQfilters().addAll(qFilterList);
        }

    }

    /**
     * Maps each model to a combo item captioned by its name and valued by its id; null or empty
     * input gives an empty list.
     */
    private List<ComboItem> initModelItemsList(DynamicObject[] authModelData) {
        List<ComboItem> items = new ArrayList<>(10);
        if (authModelData != null && authModelData.length > 0) {
            DynamicObject[] models = authModelData;
            int length = authModelData.length;

            for(int i = 0; i < length; ++i) {
                DynamicObject model = models[i];
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(model.getString("name")));
                item.setValue(model.getString("id"));
                items.add(item);
            }
        }

        return items;
    }

    /**
     * Loads members matching the given filters (id and name only) and maps each to a combo item in
     * the same way; no match gives an empty list.
     */
    private List<ComboItem> initMemberItemsList(QFilter[] qFilterArr) {
        List<ComboItem> items = new ArrayList<>(10);
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_member",  "id,name",qFilterArr);
        if (load != null && load.length > 0) {
            DynamicObject[] dims = load;
            int length = load.length;

            for (int i = 0; i < length; ++i) {
                DynamicObject dim = dims[i];
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(dim.getString("name")));
                item.setValue(dim.getString("id"));
                items.add(item);
            }
        }
        return items;
    }

}
