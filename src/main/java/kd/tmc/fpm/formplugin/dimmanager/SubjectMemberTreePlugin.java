/*
 * Drives the subject member tree list. The tree is filtered by the chosen body system, flow,
 * enable flag and begin/end mark. These are kept as strings in the page cache and turned into
 * QFilters when needed. filterContainerInit sets the filter defaults; when the cache has no tree
 * conditions yet, it fills the cache through setCacheTreeFilter and then calls refreshTree, which
 * rebuilds the tree filter from the cache plus the subject dimension type. beforeShowBill reads
 * the same cached body system to prefill a new subject member form and records the selected tree
 * node.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.helper.ModelHelper;

/**
 * 维度管理-科目上使用的树插件类
 */
public class SubjectMemberTreePlugin extends StandardTreeListPlugin {
    private static final String CUSTOMFILTER = "customfilter";
    private static final String FIELDNAME = "FieldName";
    private static final String VALUE = "Value";

    @Override
    public void initialize() {
        super.initialize();
        // This runs before filterContainerInit has filled the cache, so on a first open the body
        // system key may be absent and the tree filter may rest only on the other cached values
        // and the subject dimension type.
        this.rebuildTree();
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // 下拉框默认赋值
        super.filterContainerInit(args);
        ListShowParameter lsp = (ListShowParameter) getView().getFormShowParameter();
        lsp.isLookUp();
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator iterator = filterColumns.iterator();
        String bodySysId = null;
        String enable = null;
        String flow = null;
        String mark = null;
        while (iterator.hasNext()) {
            FilterColumn filterColumn = (FilterColumn) iterator.next();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // 本体系
            if (fieldName.equals("bodysysmanage.name")) {
                // Only the first authorised body system becomes the default. With none, the combo
                // is emptied and bodySysId stays null, which later caches the "empty" marker.
                final List<Long> authModelId = ModelHelper.getAuthModelId();
                if (!authModelId.isEmpty()) {
                    bodySysId = authModelId.get(0).toString();
                    // 默认取有权限的第一个值
                    commonFilterColumn.setDefaultValue(bodySysId);
                    commonFilterColumn.setComboItems(this.initModelItemsList());
                    // The F7 query for this column drops whatever filters it was given and keeps
                    // only the authorisation filter.
                    commonFilterColumn.addSetFilterListeners(event -> {
                        List<QFilter> f7Filters = event.getQFilters();
                        f7Filters.clear();
                        f7Filters.add(ModelHelper.getAuthQFilter());
                    });
                    //聚焦根节点
                    this.getTreeListView().focusRootNode();
                } else {
                    commonFilterColumn.setComboItems(new ArrayList<>(0));
                }
                // 流量
            } else if (fieldName.equals("flow")) {
                // 默认为空
                commonFilterColumn.setDefaultValue(null);
                // 是否有效
            } else if (fieldName.equals("enable")) {
                // Enabled records are shown by default. flow and mark are never assigned in this
                // loop, so they reach setCacheTreeFilter as null and their cache keys are removed.
                enable = "1";
                commonFilterColumn.setDefaultValue(enable);
            }
        }
        // 优先获取之前添加过的候选参数
        final List<QFilter> cacheTreeFilter = this.getCacheTreeFilter(false);
        if (CollectionUtils.isEmpty(cacheTreeFilter)) {
            this.setCacheTreeFilter(bodySysId, enable, flow, mark);
            this.refreshTree();
        }
    }

    /**
     * 新增科目与科目维度成员界面相同：带体系与科目维度，上级为树中选中的科目
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        String bodySysId = this.getView().getPageCache().get("cache_subjectmember_bodysysmanager");
        // Only a new record (no primary key) under a real cached body system is prefilled. An
        // edit, a missing cache entry or the "empty" marker leaves the form as the platform opens
        // it.
        if (e.getParameter().getPkId() != null || null == bodySysId || "empty".equals(bodySysId)) {
            return;
        }
        // Finds the subject dimension of this body system. If there is none, the custom parameters
        // are skipped, but the selected node is still cached.
        DynamicObject dimension = QueryServiceHelper.queryOne("fpm_dimension", "id", new QFilter[]{
                new QFilter("bodysystem", "=", Long.valueOf(bodySysId)).and("basedata", "=", DimsionEnums.SUBJECT.getNumber())});
        if (dimension != null) {
            e.getParameter().setCustomParam("bodysystem", bodySysId);
            e.getParameter().setCustomParam("dimensionNumber", DimsionEnums.SUBJECT.getNumber());
            e.getParameter().setCustomParam("dimensionId", dimension.getString("id"));
        }
        // The root node is excluded, so only a chosen subject is cached. Selecting the root leaves
        // any earlier cached id in place.
        Object node = this.getTreeModel().getCurrentNodeId();
        if (node != null && !this.getTreeModel().getRoot().getId().equals(node)) {
            this.getView().getPageCache().put("cache_subjectmember_id", node.toString());
        }
    }

    /**
     * 重新构造树
     */
    private void rebuildTree() {
        ITreeListView treeListView = this.getTreeListView();
        ITreeModel treeModel = treeListView.getTreeModel();
        List<QFilter> filters = treeModel.getTreeFilter();
        // Clears the model's own filter list before adding one combined condition, so repeated
        // calls do not stack filters.
        filters.clear();
        filters.add(this.getTreeAndListFilter());
        // 设置根节点名称
        treeModel.getRoot().setText(ResManager.loadKDString("科目", "SubjectMemberTreePlugin_01", "tmc-fpm-formplugin", new Object[0]));
    }
    /**
     * 刷新树，从CACHE中获取参数
     */
    private void refreshTree() {
        ITreeModel treeModel = this.getTreeModel();
        if (treeModel != null) {
            List<QFilter> filters = treeModel.getTreeFilter();
            filters.clear();
            // Here the cached conditions are added one by one instead of as a single combined
            // QFilter. A missing tree model skips this step, but the view is still refreshed.
            filters.addAll(this.getCacheTreeFilter(true));
        }
        this.getTreeListView().refreshTreeView();
    }

    private List<ComboItem> initModelItemsList() {
        List<ComboItem> items = new ArrayList<>(10);
        DynamicObject[] authModelData = null;
        // Uses two loads. The first fetches only the ids allowed by the authorisation filter; the
        // second loads the full body system records by those ids so their names can be read. With
        // no authorised record, the list comes back empty.
        QFilter authQFilter = ModelHelper.getAuthQFilter();
        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_bodysysmanage", "id", new QFilter[]{authQFilter});
        if (ids.length > 0) {
            List<Object> idList = Stream.of(ids).map(e -> e.get("id")).collect(Collectors.toList());
            authModelData = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_bodysysmanage"));
        }
        if (authModelData != null && authModelData.length > 0) {
            for (final DynamicObject model : authModelData) {
                final ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(model.getString("name")));
                item.setValue(model.getString("id"));
                items.add(item);
            }
        }
        return items;
    }


    /**
     * 获取树的过滤条件
     *
     * @param flag 过滤参数是否包含维度类型
     */
    private List<QFilter> getCacheTreeFilter(boolean flag) {
        // Builds the conditions in a fixed order: body system, flow, enable, mark, then the
        // dimension type when flag is set. For example, cached body system "100" and enable "1"
        // with flag true give bodysysmanage = 100, enable = 1 and dimtype = the subject number.
        final List<QFilter> filters = new ArrayList<>(5);
        final String sysBodyId = this.getView().getPageCache().get("cache_subjectmember_bodysysmanager");
        if (null != sysBodyId) {
            // The "empty" marker, written when no body system is authorised, becomes a filter on
            // id 0 rather than leaving out the body system condition.
            if ("empty".equals(sysBodyId)){
                filters.add(new QFilter("id", "=", 0));
            } else {
                filters.add(new QFilter("bodysysmanage", "=", Long.valueOf(sysBodyId)));
            }
        }
        final String flow = this.getView().getPageCache().get("cache_flow");
        if (null != flow && !flow.isEmpty()) {
            filters.add(new QFilter("flow", "=", flow));
        }
        final String enable = this.getView().getPageCache().get("cache_enable");
        if (enable != null && !enable.isEmpty()) {
            filters.add(new QFilter("enable", "=", enable));
        }
        final String mark = this.getView().getPageCache().get("cache_mark");
        if (null != mark && !mark.isEmpty()) {
            filters.add(new QFilter("beginorendmark", "=", mark));
        }
        if (flag) {
            filters.add(new QFilter("dimtype", "=", DimsionEnums.SUBJECT.getNumber()));
        }
        return filters;
    }

    /**
     * 同时满足过滤条件和选择的维度类型
     */
    private QFilter getTreeAndListFilter() {
        final List<QFilter> filters = this.getCacheTreeFilter(true);
        // flag is true, so the dimension type condition is always appended and the list has at
        // least one element. The remaining conditions are joined onto the first with and.
        QFilter filter = filters.get(0);
        for (int i = 1; i < filters.size(); i++) {
            filter.and(filters.get(i));
        }
        return filter;
    }
    /**
     * 将树的过滤条件放到缓存中
     */
    private void setCacheTreeFilter(final String bodySysId, final String enable, final String flow, final String mark) {
        // A null or empty body system is stored as the marker "empty" instead of being removed, so
        // later reads can tell "nothing authorised" apart from "never set".
        if (null != bodySysId && !bodySysId.isEmpty()) {
            this.getView().getPageCache().put("cache_subjectmember_bodysysmanager", bodySysId);
        } else {
            this.getView().getPageCache().put("cache_subjectmember_bodysysmanager", "empty");
        }

        if (null != enable && !enable.isEmpty()) {
            this.getView().getPageCache().put("cache_enable", enable);
        } else {
            this.getView().getPageCache().remove("cache_enable");
        }
        if (null != flow && !flow.isEmpty()) {
            this.getView().getPageCache().put("cache_flow", flow);
        } else {
            this.getView().getPageCache().remove("cache_flow");
        }
        // The mark is cached only together with a non-empty flow. A mark given without a flow has
        // its key removed.
        if(null != mark && null != flow && !flow.isEmpty()) {
            this.getView().getPageCache().put("cache_mark", mark);
        } else {
            this.getView().getPageCache().remove("cache_mark");
        }
    }
   

}
