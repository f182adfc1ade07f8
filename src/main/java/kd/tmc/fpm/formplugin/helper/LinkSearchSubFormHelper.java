/*
 * Shared support for the fpm_linksubreport link-search container. createLinkSearchFormShow turns a
 * LinkSearchFormParam, usually made by its builder, into the parameters that open the container.
 * showForm runs inside a child view of that container and opens one record as a new tab inside the
 * parent, reading the container's custom parameters back and recording the tab's page id in the
 * parent's page cache. removeListFilterContainerFilters and hideControl adjust lists and forms
 * only when they were opened with the param_from_link_search_child flag. The custom parameter keys
 * that createLinkSearchFormShow writes are the strings showForm reads, so both sides must change
 * together.
 */
package kd.tmc.fpm.formplugin.helper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.factory.LinkSearchSubParamFactory;
import kd.tmc.fpm.common.param.LinkSearchSubParam;
import kd.tmc.fpm.formplugin.report.LinkSubReportEdit;

public class LinkSearchSubFormHelper {

    /**
     * 表单传递的参数 operationStatus
     */
    public static final String OPERATION_STATUS = "OperationStatus";

    /**
     * Opens parameterDy's record as a tab in the parent container; formView must be a child whose
     * parent view is fpm_linksubreport, otherwise the call returns without doing anything.
     */
    public static void showForm(IFormView formView, DynamicObject parameterDy, String showFormId, Map<String, Object> formParams) {
        IFormView parentView = formView.getParentView();
        if (Objects.isNull(parentView)) {
            return;
        }
        FormShowParameter parentShowParameter = parentView.getFormShowParameter();
        if (!StringUtils.equals(parentShowParameter.getFormId(), "fpm_linksubreport")) {
            return;
        }

        // Read-only unless formParams supplies another status.
        OperationStatus operationStatus = OperationStatus.VIEW;

        FormShowParameter showParameter = new FormShowParameter();

        // 如果传递的有参数，按传递的状态打开，否则以查看状态打开
        if (Objects.nonNull(formParams) && !formParams.isEmpty()) {
            // All of formParams become custom parameters; the report_id and flag values set later
            // overwrite any entries with the same keys.
            showParameter.setCustomParams(formParams);
            Object operationObj = formParams.get(OPERATION_STATUS);

            if (Objects.nonNull(operationObj)) {
                // An unknown name makes valueOf throw IllegalArgumentException; for example "VIEW"
                // gives OperationStatus.VIEW.
                operationStatus = OperationStatus.valueOf(operationObj.toString());
            }
        }

        // The type name comes from the container's parameters, as written by
        // createLinkSearchFormShow or InoutCollectSearchHelper, and selects the LinkSearchSubParam
        // that builds the tab caption.
        String paramClassName = parentShowParameter.getCustomParam("LINK_SEARCH_SUB_PARAM");
        LinkSearchSubParam linkSearchSubParam =
                LinkSearchSubParamFactory.getLinkSearchSubReportParam(paramClassName);

        // An empty showFormId falls back to the container's FORM_ENTITY_NAME, for example
        // fpm_reportplan when the container was opened by downSearch.
        showParameter.setFormId(EmptyUtil.isEmpty(showFormId) ? (String) parentShowParameter.getCustomParam("FORM_ENTITY_NAME") : showFormId);

        showParameter.setCaption(linkSearchSubParam.getFormCaption(parameterDy));
        // The opened form receives the record's primary key under report_id.
        showParameter.setCustomParam("report_id", parameterDy.getPkValue());

        // The link-search flag is passed down so hideControl and list filter pruning also apply
        // inside the opened form.
        showParameter.setCustomParam("param_from_link_search_child", parentShowParameter.getCustomParam("param_from_link_search_child"));
        // A NewTabPage aimed at the target key tabap places the form in that control of the parent
        // rather than in a main tab.
        showParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        showParameter.setStatus(operationStatus);
        showParameter.getOpenStyle().setTargetKey("tabap");
        showParameter.setHasRight(true);
        // 设置父页面信息
        showParameter.setParentPageId(parentView.getPageId());
        showParameter.setParentFormId(parentView.getFormShowParameter().getFormId());

        // 在父页面缓存中记录表单与数据对应的页面Id
        IPageCache pageCache = parentView.getPageCache();
        String pageIdsJsonStr = pageCache.get("pageids");
        // The page-id map is kept as JSON in the parent's page cache; when it is blank a new map
        // is started.
        Map<String, String> pageIds = StringUtils.isBlank(pageIdsJsonStr) ?
                new HashMap<>(4) : (Map<String, String>) SerializationUtils.fromJsonString(pageIdsJsonStr, Map.class);
        // The key joins form id and primary key, so record 100 of fpm_reportplan gives
        // "fpm_reportplan_100".
        String cacheKey = showParameter.getFormId() + '_' + parameterDy.getPkValue();
        // An existing entry is kept, so opening the same record again leaves the first page id
        // stored for that key.
        if (!pageIds.containsKey(cacheKey)) {
            pageIds.put(cacheKey, showParameter.getPageId());
        }
        pageCache.put("pageids", SerializationUtils.toJsonString(pageIds));

        // The close callback goes to the parent's LinkSubReportEdit plugin with cacheKey as its
        // action id, which lets that plugin match a closed tab to its page-cache entry.
        FormViewPluginProxy plugInManager = (FormViewPluginProxy) parentView.getService(FormViewPluginProxy.class);
        IFormPlugin formPlugin = plugInManager.getPlugin(LinkSubReportEdit.class.getName());
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, cacheKey));
        parentView.showForm(showParameter);

        // 将指令发送到父页面
        formView.sendFormAction(parentView);
    }

    /**
     * For lists opened from a link search, drops every filter whose field is not among the list
     * filter parameter's fields, then removes the main-organisation and special data-permission
     * filters.
     */
    public static void removeListFilterContainerFilters(ListShowParameter listShowParameter, SetFilterEvent setFilterEvent) {
        // 从联查进入时，只保留列表过滤参数中出现的字段的条件
        Boolean isFormLinkSearchChild = listShowParameter.getCustomParam("param_from_link_search_child");

        // A missing or false flag leaves the event's filters unchanged.
        if (isFormLinkSearchChild == null || !isFormLinkSearchChild) {
            return;
        }

        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        // The allowed fields are those of the list filter parameter; if it holds only a filter on
        // id, event filters on org are removed and filters on id are kept.
        Set<String> collect = listFilterParameter.getQFilters()
                .stream().map(QFilter::getProperty).collect(Collectors.toSet());

        // Each of the four filter lists is pruned in place, so the event itself carries the
        // reduced filters.
        filterFilter(collect, setFilterEvent.getQFilters());
        filterFilter(collect, setFilterEvent.getCustomQFilters());
        filterFilter(collect, setFilterEvent.getDataPermQFilters());
        filterFilter(collect, setFilterEvent.getBasedataCoreQFilters());
        // 清除主组织和特殊数据权限过滤
        setFilterEvent.setMainOrgQFilter(null);
        setFilterEvent.setSpecialDataPermQFilter(null);
    }

    /**
     * Removes from qFilters, in place, each entry whose property is not in collect.
     */
    private static void filterFilter(Set<String> collect, List<QFilter> qFilters) {
        // A null or empty list is left alone.
        if (EmptyUtil.isEmpty(qFilters)) {
            return;
        }
        Iterator<QFilter> iterator = qFilters.iterator();
        while (iterator.hasNext()) {
            QFilter next = iterator.next();
            // Entries that EmptyUtil counts as empty are kept, so the property is only read from
            // entries that pass this check.
            if (EmptyUtil.isNoEmpty(next)
                    && !collect.contains(next.getProperty())
            ) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // looping; the list passed in must allow removal.
                iterator.remove();
            }
        }
    }


    /**
     * Hides the controls with the given keys only when the form was opened with the link-search
     * flag set to true.
     */
    public static void hideControl(IFormView iFormView, String... keys) {
        Boolean isFormLinkSearchChild = (Boolean) iFormView.getFormShowParameter().getCustomParam("param_from_link_search_child");

        if (isFormLinkSearchChild == null || !isFormLinkSearchChild) {
            return;
        }
        iFormView.setVisible(Boolean.FALSE, keys);
    }

    /**
     * Values for createLinkSearchFormShow: the form entity, the searched entity and its ids, the
     * list entity and list form, the link-search flag, the sub-type, the caption and an optional
     * hook.
     */
    public static class LinkSearchFormParam {
        private String formId;
        private String searchFormNumber;
        private List<Object> searchIds;
        private String listForm;
        private String listFormId;
        /**
         * True by default, so forms built from these values are marked as link-search children
         * unless turned off.
         */
        private boolean linkSearch = true;
        private LinkSearchSubTypeEnum linkSearchSubTypeEnum;
        private String caption;
        /**
         * Runs on the finished FormShowParameter; its return value is ignored.
         */
        private Function<FormShowParameter, Void> extendFunction;

        public LinkSearchFormParam() {

        }

        public LinkSearchFormParam(String formId, String searchFormNumber,
                                   List<Object> searchIds, String listForm, String listFormId,
                                   boolean linkSearch, LinkSearchSubTypeEnum linkSearchSubTypeEnum,
                                   String caption, Function<FormShowParameter, Void> extendFunction) {
            this.formId = formId;
            this.searchFormNumber = searchFormNumber;
            this.searchIds = searchIds;
            this.listForm = listForm;
            this.listFormId = listFormId;
            this.linkSearch = linkSearch;
            this.linkSearchSubTypeEnum = linkSearchSubTypeEnum;
            this.caption = caption;
            this.extendFunction = extendFunction;
        }

        public String getFormId() {
            return formId;
        }

        public void setFormId(String formId) {
            this.formId = formId;
        }

        public String getSearchFormNumber() {
            return searchFormNumber;
        }

        public void setSearchFormNumber(String searchFormNumber) {
            this.searchFormNumber = searchFormNumber;
        }

        public List<Object> getSearchIds() {
            return searchIds;
        }

        public void setSearchIds(List<Object> searchIds) {
            this.searchIds = searchIds;
        }

        public String getListForm() {
            return listForm;
        }

        public void setListForm(String listForm) {
            this.listForm = listForm;
        }

        public String getListFormId() {
            return listFormId;
        }

        public void setListFormId(String listFormId) {
            this.listFormId = listFormId;
        }

        public boolean isLinkSearch() {
            return linkSearch;
        }

        public void setLinkSearch(boolean linkSearch) {
            this.linkSearch = linkSearch;
        }

        public LinkSearchSubTypeEnum getLinkSearchSubTypeEnum() {
            return linkSearchSubTypeEnum;
        }

        public void setLinkSearchSubTypeEnum(LinkSearchSubTypeEnum linkSearchSubTypeEnum) {
            this.linkSearchSubTypeEnum = linkSearchSubTypeEnum;
        }

        public String getCaption() {
            return caption;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        public Function<FormShowParameter, Void> getExtendFunction() {
            return extendFunction;
        }

        public void setExtendFunction(Function<FormShowParameter, Void> extendFunction) {
            this.extendFunction = extendFunction;
        }

        public static LinkSearchFormParamBuilder builder() {
            return new LinkSearchFormParamBuilder();
        }
    }

    /**
     * Fluent builder with the same fields and the same default of true for linkSearch.
     */
    public static class LinkSearchFormParamBuilder {
        private String formId;
        private String searchFormNumber;
        private List<Object> searchIds;
        private String listForm;
        private String listFormId;
        private boolean linkSearch = true;
        private LinkSearchSubTypeEnum linkSearchSubTypeEnum;
        private String caption;
        private Function<FormShowParameter, Void> extendFunction;

        public LinkSearchFormParamBuilder formId(String formId) {
            this.formId = formId;
            return this;
        }

        public LinkSearchFormParamBuilder searchFormNumber(String searchFormNumber) {
            this.searchFormNumber = searchFormNumber;
            return this;
        }

        public LinkSearchFormParamBuilder searchIds(List<Object> searchIds) {
            this.searchIds = searchIds;
            return this;
        }

        public LinkSearchFormParamBuilder listForm(String listForm) {
            this.listForm = listForm;
            return this;
        }

        public LinkSearchFormParamBuilder listFormId(String listFormId) {
            this.listFormId = listFormId;
            return this;
        }

        public LinkSearchFormParamBuilder linkSearch(boolean linkSearch) {
            this.linkSearch = linkSearch;
            return this;
        }

        public LinkSearchFormParamBuilder linkSearchSubTypeEnum(LinkSearchSubTypeEnum linkSearchSubTypeEnum) {
            this.linkSearchSubTypeEnum = linkSearchSubTypeEnum;
            return this;
        }

        public LinkSearchFormParamBuilder caption(String caption) {
            this.caption = caption;
            return this;
        }

        public LinkSearchFormParamBuilder extendFunction(Function<FormShowParameter, Void> extendFunction) {
            this.extendFunction = extendFunction;
            return this;
        }

        /**
         * Each call creates a new LinkSearchFormParam from the builder's current fields; the
         * searchIds list is passed on by reference.
         */
        public LinkSearchFormParam build() {
            return new LinkSearchFormParam(formId, searchFormNumber, searchIds, listForm, listFormId,
                    linkSearch, linkSearchSubTypeEnum, caption, extendFunction);
        }
    }

    /**
     * Builds the read-only main-tab parameters for the fpm_linksubreport container, storing each
     * param field under the custom key that showForm and the container read.
     */
    public static FormShowParameter createLinkSearchFormShow(LinkSearchFormParam param) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        formShowParameter.setFormId("fpm_linksubreport");
        // 标记是否为从联查进入的界面
        formShowParameter.setCustomParam("param_from_link_search_child", param.isLinkSearch());
        //formid
        formShowParameter.setCustomParam("FORM_ENTITY_NAME", param.getFormId());
        //查询的单据标识
        formShowParameter.setCustomParam("SEARCH_ENTITY_NAME", param.getSearchFormNumber());
        // 查询的单据id
        formShowParameter.setCustomParam("ENTITY_IDS", param.getSearchIds());
        //设置列表参数
        formShowParameter.setCustomParam("LIST_ENTITY_NAME", param.getListForm());
        // A null list form id, as left by viewGeneratedRecord, is stored as null.
        formShowParameter.setCustomParam("LIST_FORM_ID", param.getListFormId());
        // The sub-type enum must be set, since its type name is read here without a null check.
        formShowParameter.setCustomParam("LINK_SEARCH_SUB_PARAM", param.getLinkSearchSubTypeEnum().getType().getName());
        // 标题设置
        formShowParameter.setCaption(param.getCaption());

        // The extend hook runs last, so it can change or overwrite any value set above.
        Optional<Function<FormShowParameter, Void>> optional = Optional.ofNullable(param.getExtendFunction());
        if (optional.isPresent()) {
            optional.get().apply(formShowParameter);
        }
        return formShowParameter;
    }

}
