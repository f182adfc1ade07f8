/*
 * Fills the list filter's combo boxes and restricts F7 lookups to one current model (body system),
 * for models, dimensions, report organizations and currencies. The shared state is currModelId. It
 * is set by a subclass before initFilterItem, taken from a model column's value on search, or
 * reloaded from the page cache key "currModelId" before an F7 lookup, and initFilterItem writes it
 * back to that key. filterContainerInit builds the items only once per filter mode, using the
 * "init" flag in the page cache. A search click rebuilds them with the saved init arguments.
 * filterDimItemsList is a hook that lets subclasses narrow the dimension list.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListCache;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.dync.AbstractTmcDyncListPlugin;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.helper.ModelHelper;

public class FpmBaseFilterPlugin extends AbstractTmcDyncListPlugin {
    /**
     * Saved by filterContainerInit so that filterSearchClickEvent can rebuild the items with the
     * same container arguments.
     */
    private FilterContainerInitArgs initArgs;
    /**
     * Holds either a String (from a param, search value or cache) or a Long (from getAuthModelId),
     * which is why later code checks instanceof or parses toString().
     */
    protected Object currModelId = null;

    protected void fillPageData(){
    }

    protected String getEntityName(){
        return null;
    }

    public void filterContainerInit(FilterContainerInitEvent event) {
        FilterContainerInitArgs args = new FilterContainerInitArgs(event);
        initArgs = args;
        String filterMode = getFilterMode();
        // A change of filter mode clears the "init" flag, so the items are rebuilt for the new
        // mode; otherwise only the first container init builds them.
        if (!Objects.equals(getPageCache().get("filterMode"), filterMode)) {
            getPageCache().remove("init");
        }
        getPageCache().put("filterMode", filterMode);
        if (getPageCache().get("init") == null) {
            getPageCache().put("init", "true");
            initFilterItem(args);
        }
    }

    /**
     * 初始化过滤条件中的选择框
     */
    protected void initFilterItem(FilterContainerInitArgs args) {
        // An empty id becomes "-1" so that the Long parses below get a number instead of an empty
        // string.
        if(currModelId != null && StringUtils.isEmpty(currModelId.toString())){
            currModelId = "-1";
        }
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        boolean lookUp = listShowParameter.isLookUp();
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // Model-like columns fall back to the first authorized model when no current model is
            // set.
            if (fieldName.startsWith("model") || fieldName.startsWith("bodysys") || fieldName.startsWith("bodysysmanage") || fieldName.startsWith("systemid")) {
                if(currModelId == null){
                    //用户所属模型
                    List<Long> authModelId = ModelHelper.getAuthModelId();
                    if(authModelId.size() > 0){
                        currModelId = authModelId.get(0);
                    }
                }
                if(currModelId != null){
                    // Cached so that filterContainerBeforeF7Select and later requests can reuse
                    // the selected model.
                    getPageCache().put("currModelId", currModelId.toString());
                    // In an f7 view this returns from the whole method, so neither this column's
                    // combo items nor any later columns are set.
                    if(Objects.equals(getView().getFormShowParameter().getCustomParam("viewtype"), "f7")){
                        return;
                    }
                    // In lookup mode no default value is forced onto the model column.
                    if(!lookUp){
                        commonFilterColumn.setDefaultValue(currModelId.toString());
                    }
                }
                // The model combo always lists every authorized model, whether or not a current
                // model was found.
                commonFilterColumn.setComboItems(this.initModelItemsList());
            }
            // Dimension columns list only enabled dimensions of the current model; with no model
            // the list is emptied and the return ends processing of the remaining columns.
            if (fieldName.startsWith("dimension")) {
                //支持任意维度
                commonFilterColumn.setDefaultValue("");
                List<QFilter> qFilterList = new ArrayList<>(2);
                qFilterList.add(new QFilter("enable", "=", "1"));
                if(currModelId == null){
                    commonFilterColumn.setComboItems(new ArrayList<>());
                    return;
                }
                // A String id is parsed, for example "101" becomes 101L; a Long from the
                // authorized list is passed as is.
                qFilterList.add(new QFilter("bodysystem.id", "=", currModelId instanceof String ? Long.valueOf((String)currModelId) : currModelId));
                commonFilterColumn.setComboItems(this.initDimItemsList(qFilterList.toArray(new QFilter[0])));
            }
            // Report organization columns list only the enabled members of the current model whose
            // dimension type is ORG.
            if (fieldName.startsWith("reportorg") || fieldName.startsWith("orgid")) {
                //只能是报告主体
                commonFilterColumn.setDefaultValue("");
                List<QFilter> qFilterList = new ArrayList<>(2);
                qFilterList.add(new QFilter("enable", "=", "1"));
                if(currModelId == null){
                    commonFilterColumn.setComboItems(new ArrayList<>());
                    return;
                }
                qFilterList.add(new QFilter("bodysystem.id", "=", Long.valueOf(currModelId.toString())));
                qFilterList.add(new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber()));
                commonFilterColumn.setComboItems(this.initMemberItemsList(qFilterList.toArray(new QFilter[0])));
            }
            // Currency columns are built like the organization columns, but with dimension type
            // CURRENCY.
            if (fieldName.startsWith("currency")) {
                //只能是币种
                commonFilterColumn.setDefaultValue("");
                List<QFilter> qFilterList = new ArrayList<>(2);
                qFilterList.add(new QFilter("enable", "=", "1"));
                if(currModelId == null){
                    commonFilterColumn.setComboItems(new ArrayList<>());
                    return;
                }
                qFilterList.add(new QFilter("bodysystem.id", "=", Long.valueOf(currModelId.toString())));
                qFilterList.add(new QFilter("dimtype", "=", DimsionEnums.CURRENCY.getNumber()));
                commonFilterColumn.setComboItems(this.initMemberItemsList(qFilterList.toArray(new QFilter[0])));
            }
        }

    }

    public void filterSearchClickEvent(SearchClickEvent event) {
        Map<String, List<Map<String, List<Object>>>> filterValue = event.getFilterValues();
        // Each custom filter entry holds FieldName and Value lists; only their first elements are
        // read, and "" is used when a list is empty.
        List<Map<String, List<Object>>> customFilterList = filterValue.getOrDefault("customfilter", Collections.emptyList());
        for (Map<String, List<Object>> map : customFilterList) {
            String fieldName = map.get("FieldName").size() > 0 ? map.get("FieldName").get(0).toString() : "";
            String value = map.get("Value").size() > 0 ? map.get("Value").get(0).toString() : "";
            if (fieldName.startsWith("model") || fieldName.startsWith("bodysys") || fieldName.startsWith("bodysysmanage") || fieldName.startsWith("systemid")) {
                // The value of the last model-like column wins and becomes the current model for
                // the rebuild below.
                currModelId = value;
                getPageCache().put("currModelId", currModelId.toString());
            }
        }
        // Rebuilds every column directly, without the "init" flag, so the dependent combos follow
        // the newly searched model.
        this.initFilterItem(initArgs);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args){
        super.filterContainerBeforeF7Select(args);
        // Reloaded from the page cache, which holds the last model set by initFilterItem or a
        // search; a missing or empty value becomes "-1".
        currModelId = getPageCache().get("currModelId");
        if(currModelId == null || StringUtils.isEmpty(currModelId.toString())){
            currModelId = "-1";
        }
        String fieldName = args.getFieldName();
        if (fieldName.startsWith("model") || fieldName.startsWith("bodysys") || fieldName.startsWith("bodysysmanage") || fieldName.startsWith("systemid")) {
            //过滤当前用户可见的体系
            List<Long> authBodySysIds = ModelHelper.getAuthModelId();
            // Model lookups show only the systems the user is authorized for.
            args.getQfilters().addAll(Collections.singleton(new QFilter("id", "in", authBodySysIds)));
        }
        if (fieldName.startsWith("dimension")) {
            //过滤允许使用的维度
            List<QFilter> qFilterList = new ArrayList<>(2);
            qFilterList.add(new QFilter("enable", "=", "1"));
            //筛选后的体系
            qFilterList.add(new QFilter("bodysystem.id", "=", currModelId instanceof String ? Long.valueOf((String)currModelId) : currModelId));
            args.getQfilters().addAll(qFilterList);
        }
        if (fieldName.startsWith("reportorg") || fieldName.startsWith("orgid")) {
            //过滤允许的成员
            List<QFilter> qFilterList = new ArrayList<>(2);
            qFilterList.add(new QFilter("enable", "=", "1"));
            qFilterList.add(new QFilter("bodysystem", "=", Long.valueOf(currModelId.toString())));
            qFilterList.add(new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber()));
            // Organization lookups drop any existing filters first, so only these three conditions
            // apply; currency lookups below add to the existing filters instead.
            args.getQfilters().clear();
            args.getQfilters().addAll(qFilterList);
        }
        if (fieldName.startsWith("currency")) {
            //过滤允许的成员
            List<QFilter> qFilterList = new ArrayList<>(2);
            qFilterList.add(new QFilter("enable", "=", "1"));
            qFilterList.add(new QFilter("bodysystem", "=", Long.valueOf(currModelId.toString())));
            qFilterList.add(new QFilter("dimtype", "=", DimsionEnums.CURRENCY.getNumber()));
            args.getQfilters().addAll(qFilterList);
        }
    }

    protected List<ComboItem> initModelItemsList() {
        List<ComboItem> items = new ArrayList<>(10);
        // Each authorized model becomes an item with its name as caption and its id string as
        // value; with no models the list is empty.
        DynamicObject[] authModelData = ModelHelper.getAuthModelData("id,name,number");
        if(EmptyUtil.isNoEmpty(authModelData)){
            Arrays.stream(authModelData).forEach(model -> {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(model.getString("name")));
                item.setValue(model.getString("id"));
                items.add(item);
            });
        }
        return items;
    }

    /**
     * Same mapping as the method above, but over an array the caller supplies; a null or empty
     * array gives an empty list.
     */
    protected List<ComboItem> initModelItemsList(DynamicObject[] authModelData) {
        List<ComboItem> items = new ArrayList<>(10);
        if(authModelData != null && authModelData.length > 0){
            Arrays.stream(authModelData).forEach(model -> {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(model.getString("name")));
                item.setValue(model.getString("id"));
                items.add(item);
            });
        }
        return items;
    }

    private List<ComboItem> initDimItemsList(QFilter[] qFilterArr) {
        List<ComboItem> items = new ArrayList<>(10);
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_dimension", "id,name,basedata", qFilterArr);
        if (load != null && load.length > 0) {
            // Loaded dimensions go through the filterDimItemsList hook before they are turned into
            // items.
            List<DynamicObject> finalDataList = filterDimItemsList(Arrays.asList(load));
            finalDataList.forEach(dim -> {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(dim.getString("name")));
                item.setValue(dim.getString("id"));
                items.add(item);
            });
        }
        return items;
    }

    protected List<ComboItem> initMemberItemsList(QFilter[] qFilterArr) {
        List<ComboItem> items = new ArrayList<>(10);
        // Loads fpm_member rows that match the given filters and maps each to a name/id item.
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_member", "id,name", qFilterArr);
        if (load != null && load.length > 0) {
            Arrays.stream(load).forEach(dim -> {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(dim.getString("name")));
                item.setValue(dim.getString("id"));
                items.add(item);
            });
        }
        return items;
    }

    /**
     * By default returns the list unchanged.
     */
    protected List<DynamicObject> filterDimItemsList(List<DynamicObject> dbDataList){
        return dbDataList;
    }

    protected String getFilterMode() {
        ListCache listCache = new ListCache(getPageCache());
        // Reads the list's filter mode through a ListCache over the page cache; with none set it
        // returns -1, and the value is turned into a string so it can be compared with the cached
        // "filterMode".
        Integer filterMode = (Integer)listCache.getFilterMode().orElse(-1);
        return String.valueOf(filterMode);
    }
}
