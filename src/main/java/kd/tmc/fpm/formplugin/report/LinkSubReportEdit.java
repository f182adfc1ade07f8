/*
 * Opens linked child pages as tabs inside this form and closes the form once every tab it opened
 * has been closed. After data binding, it loads the records listed in the ENTITY_IDS parameter.
 * The LinkSearchSubParam implementation named by the caller then decides whether they open as one
 * filtered list tab or as one form tab per record. The page id of each opened tab is stored under
 * a key in the page cache entry pageids, and the same key is the action id of that tab's close
 * callback, so closedCallBack can remove the entry and tell when no tab remains.
 */
package kd.tmc.fpm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.factory.LinkSearchSubParamFactory;
import kd.tmc.fpm.common.param.LinkSearchSubParam;

/**
 * 联查体体单表折叠tab页签提供页面(生成联查页签)
 */
public class LinkSubReportEdit extends AbstractFormPlugin implements TreeNodeClickListener {
    private static final Log LOGGER = LogFactory.getLog(LinkSubReportEdit.class);

    /**
     * 存储打开页面的标识，及各个子页面对应的PageID
     */
    private Map<String/*标识*/, String /*PageId*/> childPageIds = new HashMap<>();

    /**
     * 页面参数封装
     * 联查页面请通过{@link LinkSubReportEdit#getLinkSearchSubParam()}方法获取封装参数
     */
    private LinkSearchSubParam linkSearchSubParam;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //打开子页面
        showAllList();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 当Tab被关闭时
        // 处理关闭tab对应的事件
        // 如果一个Tab都没有了，关闭自身页面
        String entityNumber = closedCallBackEvent.getActionId();
        // The action id is the key the tab was registered under (the list entity number or an
        // entityName_pk key), so it also serves as the lookup key into the cached page ids;
        // callbacks whose key is not cached are ignored.
        String pageId = this.getPageId(entityNumber);
        if (StringUtils.isNotBlank(pageId)) {
            this.closePage(entityNumber);
        }
    }

    /**
     * 批量打开子页面（列表、form界面）
     */
    private void showAllList() {
        //清空缓存页面标识
        this.childPageIds.clear();
        // The map is cleared first so the cache written at the end holds only the tabs opened in
        // this run, replacing any earlier pageids entry.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //联查实体编码
        String searchEntity = (String) formShowParameter.getCustomParam("SEARCH_ENTITY_NAME");
        // getListParam throws unless ENTITY_IDS is a JSONArray; its elements are passed as primary
        // keys to the load below.
        List<?> ids = this.getListParam("ENTITY_IDS");
        LOGGER.info("查询实体编码：{}，实体id集合：{}", searchEntity, ids);
        DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(searchEntity));
        List<DynamicObject> dynamicObjectList = Arrays.asList(load);
        LinkSearchSubParam linkSearchSubParam = this.getLinkSearchSubParam();
        // The parameter object picks the display mode from the record count; in list mode one list
        // tab is opened and no per-record form tabs are created.
        if (linkSearchSubParam.showFormList(dynamicObjectList.size())) {
            LOGGER.info("打开列表。。。");
            this.showListForm(dynamicObjectList);
            //缓存pageIds
            this.putPageIds(this.childPageIds);
            return;
        }
        //直接打开form界面
        this.showFrom(dynamicObjectList);
        this.putPageIds(this.childPageIds);
    }

    /**
     * 打开列表形式
     *
     * @param dynamicObjectList 查询出来的数据
     */
    private void showListForm(List<DynamicObject> dynamicObjectList) {
        //查询实体
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("LIST_ENTITY_NAME");
        //创建打开参数
        ListShowParameter listShowParameter = this.createListFormShowParameter(entityNumber, dynamicObjectList);
        // The key stored here is the list entity number, which matches the action id of the close
        // callback built in createListFormShowParameter.
        if (Objects.nonNull(listShowParameter)) {
            this.getView().showForm(listShowParameter);
            //缓存PageId
            this.childPageIds.put(entityNumber, listShowParameter.getPageId());
        }
    }

    /**
     * 创建打开列表的打开参数
     *
     * @param dynamicObjectList 查询出来的数据
     * @param entityNumber      打开关联实体名称
     */
    private ListShowParameter createListFormShowParameter(String entityNumber, List<DynamicObject> dynamicObjectList) {
        LinkSearchSubParam linkSearchSubParam = this.getLinkSearchSubParam();
        String caption = linkSearchSubParam.getListFormCaption();
        ListShowParameter listShowParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // The bill form id names the entity whose records the list shows, while the form id names
        // the list form used to render it, defaulting to bos_list.
        listShowParameter.setBillFormId(entityNumber);
        listShowParameter.setFormId(this.getFormId());
        listShowParameter.setCustomParam("param_from_link_search_child",
                this.getView().getFormShowParameter().getCustomParam("param_from_link_search_child"));
        listShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        // Restricts the list to exactly the loaded records by primary key; for example, loaded ids
        // 101 and 102 give the filter id in (101, 102).
        listFilterParameter.setFilter(
                new QFilter("id", "in", dynamicObjectList.stream()
                        .map(DataEntityBase::getPkValue).toArray()));
        listShowParameter.setListFilterParameter(listFilterParameter);
        // Together with NewTabPage, this opens the list into the control keyed tabap on this form.
        listShowParameter.getOpenStyle().setTargetKey("tabap");
        listShowParameter.setShowTitle(false);
        listShowParameter.setHasRight(true);
        // The caption from the parameter object wins, and the entity's display name is looked up
        // only when that caption is empty.
        listShowParameter.setCaption(this.getCaptionOrDefault(caption, () ->
                EntityMetadataCache.getDataEntityType(entityNumber).getDisplayName().toString()));
        //正常的回调事件
        CloseCallBack closeCallBack = new CloseCallBack(this, entityNumber);
        listShowParameter.setCloseCallBack(closeCallBack);
        return listShowParameter;
    }

    private String getFormId() {
        // A missing or empty LIST_FORM_ID falls back to bos_list.
        String formId = (String) this.getView().getFormShowParameter().getCustomParam("LIST_FORM_ID");
        if (EmptyUtil.isEmpty(formId)) {
            return "bos_list";
        }
        return formId;
    }

    /**
     * Opens one form tab per loaded record and skips records whose key is already recorded in the
     * page cache.
     */
    private void showFrom(List<DynamicObject> dynamicObjectList) {
        LinkSearchSubParam linkSearchSubParam = this.getLinkSearchSubParam();
        String showFormEntityName = (String) this.getView().getFormShowParameter().getCustomParam("FORM_ENTITY_NAME");
        StringBuilder stringBuilder = new StringBuilder();
        for (DynamicObject dynamicObject : dynamicObjectList) {
            // The builder is reused across iterations, so it is emptied before each key is built;
            // without this, each key would carry the text of earlier records.
            stringBuilder.delete(0, stringBuilder.length());
            // The cache key joins the record's entity name and primary key, for example entity
            // fpm_report with pk 123 gives fpm_report_123; the same key becomes the close
            // callback's action id.
            String entityNumber = dynamicObject.getDataEntityType().getName();
            //缓存标识，后续关闭使用
            String cacheKey = stringBuilder.append(entityNumber)
                    .append('_').append(dynamicObject.getPkValue()).toString();
            String formCaption = linkSearchSubParam.getFormCaption(dynamicObject);
            // The lookup reads the page cache written by an earlier putPageIds, so a record
            // recorded there from a previous run is not opened again.
            String pageId = this.getPageId(cacheKey);
            //页面已打开则跳过
            if (StringUtils.isNotBlank(pageId)) {
                continue;
            }
            FormShowParameter showParameter = this.createFormShowParameter(showFormEntityName, entityNumber, cacheKey, dynamicObject, formCaption);
            if (Objects.nonNull(showParameter)) {
                this.getView().showForm(showParameter);
                //缓存PageId
                this.childPageIds.put(cacheKey, showParameter.getPageId());
            }
        }
    }

    /**
     * Reads the bill model from the field linkSearchSubParam directly, so that field must already
     * be set; showFrom sets it by calling getLinkSearchSubParam before this method runs.
     */
    private FormShowParameter createFormShowParameter(String showFormEntityName, String entityNumber, String cacheKey, DynamicObject dynamicObject, String formCaption) {
        FormShowParameter showParameter = new FormShowParameter();
        // In BILL mode a BillShowParameter carries the record's primary key so the bill opens on
        // that record; in other modes the plain form gets the key only through the report_id
        // custom parameter.
        if (linkSearchSubParam.showBillModel() == LinkSearchSubParam.BillModel.BILL) {
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(dynamicObject.getPkValue());
            showParameter = billShowParameter;
        }
        showParameter.setAppId("fpm");
        // Child tabs open in VIEW status.
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        showParameter.setFormId(showFormEntityName);
        showParameter.setCustomParam("report_id", dynamicObject.getPkValue());
        showParameter.setCustomParam("param_from_link_search_child",
                this.getView().getFormShowParameter().getCustomParam("param_from_link_search_child"));
        showParameter.setCaption(this.getCaptionOrDefault(formCaption, () ->
                EntityMetadataCache.getDataEntityType(entityNumber).getDisplayName().toString()));
        showParameter.getOpenStyle().setTargetKey("tabap");
        //正常的回调事件
        CloseCallBack closeCallBack = new CloseCallBack(this, cacheKey);
        // The callback action id is the record's cache key, matching the entry showFrom puts into
        // childPageIds.
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setHasRight(true);
        // The parameter object's hook runs last, so it can override any setting made above.
        linkSearchSubParam.customFormShowParameter(showParameter);
        return showParameter;
    }


    private String getCaptionOrDefault(String formCaption, Supplier<String> defualtCaption) {
        // The supplier defers the metadata lookup, so it runs only when no caption was supplied.
        if (EmptyUtil.isEmpty(formCaption)) {
            return defualtCaption.get();
        }
        return formCaption;
    }

    /**
     * Returns null when the key is absent or nothing has been cached yet.
     */
    private String getPageId(String cacheKey) {
        Map<String, String> pageIds = this.getPageIds();
        return pageIds.get(cacheKey);
    }

    /**
     * 关闭标识页面
     */
    private void closePage(String cacheKey) {
        // getPageIds returns a newly built map, so any change has to be written back with
        // putPageIds to persist.
        Map<String, String> pageIds = this.getPageIds();
        //移除Tab标签信息
        if (pageIds.containsKey(cacheKey)) {
            pageIds.remove(cacheKey);
        }
        //如果tab全部关闭，关闭当前页面
        if (pageIds.isEmpty()) {
            // When no entry remains, the host form itself is closed; otherwise the reduced map is
            // written back to the page cache.
            this.getView().close();
        } else {
            this.putPageIds(pageIds);
        }
    }

    private void putPageIds(Map<String, String> childPageIds) {
        // The map is stored as a JSON string, which getPageIds parses back into a map.
        this.getPageCache().put("pageids", SerializationUtils.toJsonString(childPageIds));
    }

    private Map<String, String> getPageIds() {
        String cacheValue = this.getPageCache().get("pageids");
        // A missing or blank entry yields a new empty map, so callers never receive null.
        return StringUtils.isBlank(cacheValue) ? new HashMap<>() : SerializationUtils.fromJsonString(cacheValue, Map.class);
    }

    /**
     * Creates the parameter object lazily from the class name in LINK_SEARCH_SUB_PARAM and keeps
     * it in the field for later calls on this plugin instance.
     */
    private LinkSearchSubParam getLinkSearchSubParam() {
        if (Objects.isNull(this.linkSearchSubParam)) {
            String className = (String) this.getView().getFormShowParameter().getCustomParam("LINK_SEARCH_SUB_PARAM");
            this.linkSearchSubParam = LinkSearchSubParamFactory.getLinkSearchSubReportParam(className);
        }
        // If the factory returns null, a KDBizException stops the page.
        if (Objects.isNull(this.linkSearchSubParam)) {
            String errorMessage = ResManager.loadKDString("获取联查子表参数对象为空，请检查传入的联查子表参数实现类参数",
                    "LinkSubReportEdit_0", "tmc-fpm-formplugin");
            throw new KDBizException(errorMessage);
        }
        return this.linkSearchSubParam;
    }

    private List<?> getListParam(String key) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam(key);
        // Anything other than a JSONArray, including a missing parameter, raises a KDBizException.
        if (!JSONArray.class.isInstance(customParam)) {
            String errorMessage = ResManager.loadKDString("传入参数不是JSONArray实例，请检查传入参数",
                    "LinkSubReportEdit_1", "tmc-fpm-formplugin");
            throw new KDBizException(errorMessage);
        }
        JSONArray jsonArray = (JSONArray) customParam;
        List<Map> list = new ArrayList<>(jsonArray.size());
        for (int i = 0; i < jsonArray.size(); i++) {
            Object o = jsonArray.get(i);
            // As soon as an element is not a JSONObject the raw array is returned unchanged, so
            // [101, 102] comes back as is, a mixed array also comes back raw, and an array made
            // only of objects becomes a list of plain maps.
            if (!(o instanceof JSONObject)) {
                return jsonArray;
            }
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            Map map = (Map) jsonObject.toJavaObject(Map.class);
            list.add(map);
        }
        return list;
    }
}
