/*
 * Builds the member tree-list page: a left tree of dimensions, report types and members, and the
 * member list filtered by the selected tree node, all scoped to one body system. The page cache is
 * the shared state. "bodysystem" holds the selected system id, and "dimtype", "notdimtype",
 * "dimension", "id", "treeidin" and "bodysystem.number" hold restrictions parsed from the filters
 * passed in by the caller. Filter-container events and createTreeListView fill the cache.
 * loadTreeNodeList, getNodeIsLeaf, treeNodeClick and getBillListFilter then read it through
 * getTreeNodeTypeQFilter to build member QFilters. Any path that reaches getAllChildNodeID(String,
 * Long) needs "bodysystem" to already hold a numeric id, because that method parses it with
 * Long.valueOf.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.utils.DbTypeConverter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.property.TmcTreeNodeProp;
import kd.tmc.fbp.common.property.TmcTreeNodeRefProp;
import kd.tmc.fbp.common.property.TmcTreeNodeTypeProp;
import kd.tmc.fbp.formplugin.tree.AbstractTmcTreeList;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.helper.FpmHelper;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.formplugin.helper.MemberManagerListHelper;

/**
 * 成员树列表插件
 */
public class MemberManagerTreeListPlugin extends AbstractTmcTreeList {
    private static final Log logger = LogFactory.getLog(MemberManagerTreeListPlugin.class);

    /**
     * Parent id of top-level members and the reference key given to every dimension-level node
     * built in loadRootTreeNodeList; several checks compare the node's reference value against it
     * as a string.
     */
    private static final String TREE_PARENT_ID = "0";
    public static final String BODY_SYSTEM_NUMBER = "bodysystem.number";
    /**
     * Incoming list filters on this property are renamed to BODY_SYSTEM_NUMBER in
     * createTreeListView, so both spellings end up in the same cache key.
     */
    public static final String BODY_SYS_MANAGE_NUMBER = "bodysysmanage.number";


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Combo items, the default body system and the cached "enable" value are set before the
        // superclass handler runs.
        initfilterContainer(args);
        super.filterContainerInit(args);
    }

    /**
     * 初始化过滤容器：体系下拉项及启用状态
     *
     * @param args
     */
    private void initfilterContainer(FilterContainerInitArgs args) {
        // Only columns whose field name starts with "bodysystem" or "enable" are changed; all
        // other columns keep their default behaviour.
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // 体系下拉框
            if (fieldName.startsWith("bodysystem")) {
                // Each authorised model becomes one combo item, with its name as the caption and
                // its id as the value.
                DynamicObject[] authModelData = ModelHelper.getAuthModelData("id,name,number");
                if (authModelData.length > 0) {
                    List<ComboItem> tComboItemList = new ArrayList<>(0);
                    for (DynamicObject tModelData : authModelData) {
                        ComboItem tCombolItem = new ComboItem(new LocaleString(tModelData.getString("name")), tModelData.getString("id"));
                        tComboItemList.add(tCombolItem);
                    }
                    commonFilterColumn.setComboItems(tComboItemList);
                    // On first load with no cached system, the first authorised model becomes both
                    // the column default and the cached system, and the tree is rebuilt for it.
                    if (StringUtils.isBlank(this.getPageCache().get("bodysystem"))) {
                        String tModelId = authModelData[0].get("id").toString();
                        commonFilterColumn.setDefaultValue(tModelId);
                        this.getPageCache().put("bodysystem", tModelId);
                        this.forceRefreshTree();
                    } else {
                        // When a system is already cached, the tree is rebuilt if the column has
                        // no control filters at all, or if the first value of the "bodysystem.id"
                        // control filter differs from the cache (for example, cache "100" and
                        // filter value 200 causes a rebuild). The cache itself is not updated
                        // here.
                        if (commonFilterColumn.getContext().getControlFiltersMap().size() < 1) {
                            this.forceRefreshTree();
                        } else {
                            ControlFilter bodysystem = commonFilterColumn.getContext().getControlFiltersMap().get(String.join(".", "bodysystem", "id"));
                            if (bodysystem != null && bodysystem.getValue() != null) {
                                if (bodysystem.getValue().size() > 0) {
                                    if (!bodysystem.getValue().get(0).toString().equals(this.getPageCache().get("bodysystem"))) {
                                        this.forceRefreshTree();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no authorised model the combo is emptied and the cached system is left
                    // as it was.
                    commonFilterColumn.setComboItems(new ArrayList<>(0));
                }
            }
            // 是否显示禁用数据
            else if (fieldName.startsWith("enable")) {
                // Stores the column's default for showing disabled data; setBodySystem later
                // replaces it with the value actually searched.
                this.getPageCache().put("enable", commonFilterColumn.getDefValue());
            }
        }
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
        // Runs after the superclass so it reads the filter values the search has just applied.
        this.setBodySystem();
    }

    /**
     * 树节点点击事件
     *
     * @param e
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // The tree filter is rebuilt here, before the superclass handles the click, so the click
        // is processed with this node's filter instead of the previous one.
        TreeNode currNode = this.getNodeById(e.getNodeId());
        TmcTreeNodeProp treenodeprop = new TmcTreeNodeProp(currNode, this.getTreeModel().getRoot(), getTreeNodeTypeList());
        //获取查询列表的参数--引用实体主键值
        Object refId = treenodeprop.getRefEntityPkValue();
        // Starts from the body system and dimension restrictions for the node type and then
        // narrows by node; root and period nodes, or nodes with no reference key, get no parent
        // restriction.
        QFilter tQFilter = this.getTreeNodeTypeQFilter(treenodeprop.getNodeType(), this.getBodySystem());
        if (null != refId && !TmcTreeNodeTypeProp.ROOT.equals(treenodeprop.getNodeType()) && !MemberManagerListHelper.NODE_PERIOD.equals(treenodeprop.getNodeType())) {
            if (MemberManagerListHelper.NODE_REPORTTYPE.equals(treenodeprop.getNodeType())) {
                // For a report-type node this matches top-level members (parent 0) of that report
                // type, or members whose parent is the report type's key.
                QFilter t = new QFilter("reporttype.id", "=", Long.valueOf(treenodeprop.getRefEntityPkValue().toString()))
                        .and("parent", "=", Long.valueOf(TREE_PARENT_ID));
                t.or(new QFilter("parent", "=", Long.valueOf(treenodeprop.getRefEntityPkValue().toString())));
                tQFilter.and(t);
            } else {
                // For any other node only its direct children match.
                tQFilter.and("parent", "=", Long.valueOf(refId.toString()));
            }
        }

        logger.info(String.format("树列表过滤条件-触发点击事件前：%s", JSON.toJSONString(tQFilter)));
        // Clearing first stops filters from earlier clicks or root loads from piling up on top of
        // this one.
        this.getTreeModel().getTreeFilter().clear();
        this.getTreeModel().getTreeFilter().add(tQFilter);

        super.treeNodeClick(e);

        List<QFilter> filtersAfterClick = this.getTreeModel().getTreeFilter();
        logger.info(String.format("树列表过滤条件-触发点击事件后：%s", JSON.toJSONString(filtersAfterClick)));
    }

    private void forceRefreshTree() {
        // Does nothing before the tree view exists, which can happen while the filter container is
        // first being set up.
        ITreeListView treeListView = this.getTreeListView();
        if (treeListView == null) {
            return;
        }
        // 取根节点
        TreeNode tRefreshTreeNode = this.getTreeModel().getRoot();
        // Dropping the cached children forces the query below to fetch the first level again for
        // the current body system.
        tRefreshTreeNode.setChildren(null);
        // 刷新（1级）节点
        this.getTreeListView().getTreeView().queryTreeNodeChildren(tRefreshTreeNode.getParentid(), tRefreshTreeNode.getId());
        // If the requery returns children, the first one is clicked; otherwise the root itself is
        // clicked.
        List<TreeNode> rootChildren = tRefreshTreeNode.getChildren();
        if (rootChildren != null && rootChildren.size() > 0) {
            tRefreshTreeNode = rootChildren.get(0);
        }
        // 点第一个节点
        this.getTreeListView().getTreeView().treeNodeClick(tRefreshTreeNode.getParentid(), tRefreshTreeNode.getId());
    }

    /**
     * 解析传入的列表过滤条件并控制按钮可见性
     *
     * @param e
     */
    public void createTreeListView(CreateTreeListViewEvent e) {
        // Reads the filters the caller passed with the list show parameter and copies the ones
        // this plugin understands into the page cache.
        super.createTreeListView(e);
        ListView tListView = (ListView) e.getSource();
        ListShowParameter showParameter = (ListShowParameter) tListView.getFormShowParameter();

        List<QFilter> leftTreeFilters = showParameter.getListFilterParameter().getQFilters();
        if (!CollectionUtils.isEmpty(leftTreeFilters)) {
            Map<String, QFilter> filterMap = new HashMap<>();
            leftTreeFilters.stream().map(item -> {
                List<QFilter> result = new ArrayList<>();
                // A filter with nested parts is flattened into its nested filters plus a copy of
                // its own property, operator and value. A filter without nested parts is kept as
                // is.
                List<QFilter.QFilterNest> nests = item.getNests(true);
                // 体系管理编码映射为成员上的体系编码
                if (BODY_SYS_MANAGE_NUMBER.equals(item.getProperty())) {
                    // Renames the property on the incoming filter object itself, so the caller's
                    // filter list sees the new name too.
                    item.setProperty(BODY_SYSTEM_NUMBER);
                }
                if (!CollectionUtils.isEmpty(nests)) {
                    result = nests.stream().map(QFilter.QFilterNest::getFilter).collect(Collectors.toList());
                    result.add(new QFilter(item.getProperty(), item.getCP(), item.getValue()));
                } else {
                    result.add(item);
                }
                return result;
            }).flatMap(Collection::stream).forEach(item -> {
                // Keying by the filter's text drops duplicates; the first filter with a given text
                // wins, so each distinct condition is cached once.
                QFilter filter = filterMap.putIfAbsent(item.toString(), item);
            });

            for (QFilter treeFilter : filterMap.values()) {
                this.initPageCache(treeFilter);
            }

            // An "id !=" filter from the caller excludes that member and all its descendants from
            // the tree. The ROOT node type sends getAllChildNodeID to the cached dimension type,
            // or to the custom dimension when none is cached.
            if (StringUtils.isNotBlank(this.getPageCache().get("id"))) {
                leftTreeFilters.add(new QFilter("id", QCP.not_in, this.getAllChildNodeID(TmcTreeNodeTypeProp.ROOT, Long.valueOf(this.getPageCache().get("id")))));
            }

        }

        // For the subject dimension the new, edit and delete buttons are hidden while the tree
        // button panel stays visible.
        if (DimsionEnums.SUBJECT.getNumber().equals(this.getPageCache().get("dimtype"))) {
            this.getView().setVisible(false, new String[]{"btnnew", "btnedit", "btndel"});
            this.getView().setVisible(true, new String[]{"flexpanel_treebtn",});
        } else {
            this.getView().setVisible(true, new String[]{"flexpanel_treebtn", "btnnew", "btnedit", "btndel"});
        }
    }

    /**
     * 维度插件可能传过来的参数
     *
     * @param tQFilter
     */
    private void initPageCache(QFilter tQFilter) {
        // Recognised properties each go to their own cache key, and any other property is ignored.
        // A later filter with the same key overwrites an earlier one.
        if ("bodysystem".equals(tQFilter.getProperty())) {
            this.getPageCache().put(tQFilter.getProperty(), tQFilter.getValue().toString());
        } else if ("dimtype".equals(tQFilter.getProperty())) {
            if ("=".equals(tQFilter.getCP())) {
                this.getPageCache().put(tQFilter.getProperty(), tQFilter.getValue().toString());
            } else if ("not in".equals(tQFilter.getCP())) {
                // A "not in" dimension-type filter is cached whole in serialized form, so it can
                // be rebuilt later and re-applied with its original operator and values.
                this.getPageCache().put("notdimtype", tQFilter.toSerializedString());
            }
        } else if ("dimension".equals(tQFilter.getProperty())) {
            this.getPageCache().put(tQFilter.getProperty(), tQFilter.getValue().toString());
        } else if ("id".equals(tQFilter.getProperty()) && "!=".equals(tQFilter.getCP())) {
            this.getPageCache().put(tQFilter.getProperty(), tQFilter.getValue().toString());
        } else if ("id".equals(tQFilter.getProperty()) && "in".equals(tQFilter.getCP())) {
            if (Objects.nonNull(tQFilter.getValue())) {
                // The id list of an "in" filter is cached as JSON and read back as Long values in
                // getTreeNodeTypeQFilter.
                String idsJson = SerializationUtils.toJsonString(tQFilter.getValue());
                this.getPageCache().put("treeidin", idsJson);
            }
        } else if (BODY_SYSTEM_NUMBER.equals(tQFilter.getProperty())) {
            // Only the first "SYS-" followed by digits found in the value's text is kept. For
            // example, a value printed as "[SYS-001, SYS-002]" caches "SYS-001", and a value with
            // no match caches nothing.
            String systemNumbers = tQFilter.getValue().toString();
            String pattern = "(SYS-\\d+)";

            Pattern regex = Pattern.compile(pattern);
            Matcher matcher = regex.matcher(systemNumbers);

            if (matcher.find()) {
                String result = matcher.group(1);
                this.getPageCache().put(BODY_SYSTEM_NUMBER, result);
            }
        }
    }

    private List<Long> getAllChildNodeID(TmcTreeNodeTypeProp nodeType, Long parentID) {

        // Maps a tree node type to a dimension type number. Report-type nodes map to the period
        // dimension, because report types sit under the period node. Unknown types fall back to
        // the cached dimension type and then to the custom one, so the String overload never
        // receives null from here.
        String dimtype = null;
        if (MemberManagerListHelper.NODE_ORG.equals(nodeType)) {
            dimtype = DimsionEnums.ORG.getNumber();
        } else if (MemberManagerListHelper.NODE_PERIOD.equals(nodeType)) {
            dimtype = DimsionEnums.PERIOD.getNumber();
        } else if (MemberManagerListHelper.NODE_REPORTTYPE.equals(nodeType)) {
            dimtype = DimsionEnums.PERIOD.getNumber();
        } else if (MemberManagerListHelper.NODE_CURRENCY.equals(nodeType)) {
            dimtype = DimsionEnums.CURRENCY.getNumber();
        } else if (MemberManagerListHelper.NODE_COMPANY.equals(nodeType)) {
            dimtype = DimsionEnums.COMPANY.getNumber();
        } else if (MemberManagerListHelper.NODE_SETLTMENT.equals(nodeType)) {
            dimtype = DimsionEnums.SETLTMENT.getNumber();
        } else if (MemberManagerListHelper.NODE_SUBJECT.equals(nodeType)) {
            dimtype = DimsionEnums.SUBJECT.getNumber();
        } else if (MemberManagerListHelper.NODE_METRIC.equals(nodeType)) {
            dimtype = DimsionEnums.METRIC.getNumber();
        } else {
            if (StringUtils.isNotBlank(this.getPageCache().get("dimtype"))) {
                dimtype = this.getPageCache().get("dimtype");
            } else {
                dimtype = DimsionEnums.CUSTOM.getNumber();
            }
        }

        return this.getAllChildNodeID(dimtype, parentID);
    }

    private List<Long> getAllChildNodeID(String dimtype, Long parentID) {
        // Parses the cached body system id, so a blank cache fails here with a
        // NumberFormatException; the dimension type filter is added only when one is given.
        QFilter tQFilter = new QFilter("bodysystem", "=", Long.valueOf(this.getView().getPageCache().get("bodysystem")));
        if (dimtype != null) {
            tQFilter.and("dimtype", "=", dimtype);
        }

        List<Long> childItems = new ArrayList<>();
        // The parent itself is always the first element, so "in" filters built from this list
        // include the parent and "not in" filters exclude it.
        childItems.add(parentID);
        // All members of the system and dimension type are fetched in one query, and descendants
        // are then found in memory instead of with one query per level.
        DynamicObjectCollection col = QueryServiceHelper.query("fpm_member", String.join(",", "id", "parent"), new QFilter[]{tQFilter});
        childItems.addAll(this.getChildNodeID(col, parentID));
        return childItems;
    }

    private List<Long> getChildNodeID(DynamicObjectCollection col, Long parentID) {
        List<Long> childItems = new ArrayList<>(0);
        // Depth-first walk over the same collection. For rows (1, parent 0), (2, parent 1), (3,
        // parent 2), parent 1 gives [2, 3]. Each level rescans the whole collection, and the walk
        // relies on the parent links forming a tree.
        for (DynamicObject dynamicObject : col) {
            //父节点为传进来的ID时
            if (parentID.compareTo(Long.valueOf(dynamicObject.getLong("parent"))) == 0) {
                //新建立一个父节点ID，为当前ID
                Long childId = dynamicObject.getLong("id");
                //子节点列表中增加当前ID
                childItems.add(childId);
                //递归调用新建的父节点列表，取得子节点
                childItems.addAll(this.getChildNodeID(col, childId));
            }
        }
        return childItems;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //绑定按钮事件响应
        this.addClickListeners(new String[]{"btnnew", "btnedit", "btndel"});
    }

    protected QFilter getBillListFilter(TmcTreeNodeProp treenodeprop) {
        // 获取列表上下文中数据过滤条件
        TmcTreeNodeTypeProp nodeType = treenodeprop.getNodeType();
        //获取查询列表的参数--引用实体主键值
        Object refId = treenodeprop.getRefEntityPkValue();
        //构造过滤条件
        QFilter tQFilter = null;
        // A null key or the string "0" (the key of dimension-level nodes) leaves the node filter
        // null, so only the body system and dimension restrictions from getTreeNodeTypeQFilter
        // apply.
        if (null != refId && !TREE_PARENT_ID.equals(refId)) {
            if (MemberManagerListHelper.NODE_REPORTTYPE.equals(nodeType)) {
                // For a report-type node the list shows members of that report type whose parent
                // is 0 or anywhere under 0 in the period dimension, or any member under the report
                // type's key.
                tQFilter = new QFilter("reporttype.id", "=", Long.valueOf(treenodeprop.getRefEntityPkValue().toString()))
                        .and("parent", "in", this.getAllChildNodeID(nodeType, Long.valueOf(TREE_PARENT_ID)));
                tQFilter.or(new QFilter("parent", "in", this.getAllChildNodeID(nodeType, Long.valueOf(treenodeprop.getRefEntityPkValue().toString()))));
            } else {
                // For other nodes the list shows every descendant of the node, not only its direct
                // children, because getAllChildNodeID walks the whole subtree.
                tQFilter = new QFilter("parent", "in", this.getAllChildNodeID(nodeType, Long.valueOf(refId.toString())));
            }

            // When "include current" is ticked, the selected member itself is added with an or.
            Boolean iscontainnow = (Boolean) this.getModel().getValue("iscontainnow");
            if (iscontainnow) {
                tQFilter.or("id", "=", Long.valueOf(refId.toString()));
            }
        }
        // A null filter here is allowed, because initTreeNodeFilter then uses the body system
        // filter as the base.
        return this.getTreeNodeTypeQFilter(nodeType, tQFilter);
    }

    private QFilter getTreeNodeTypeQFilter(TmcTreeNodeTypeProp nodeType, QFilter tQFilter) {
        // Must run first, since it turns a null input into a real filter that the following "and"
        // calls can extend.
        tQFilter = this.initTreeNodeFilter(nodeType, tQFilter);

        String notDimType = this.getPageCache().get("notdimtype");
        if (StringUtils.isNotBlank(notDimType)) {
            // Each cached restriction from the caller is applied to every tree and list query:
            // excluded dimension types, the allowed id set, and the excluded subtree of the cached
            // id.
            tQFilter.and(QFilter.fromSerializedString(notDimType));
        }
        String idInJson = this.getPageCache().get("treeidin");
        if (StringUtils.isNotBlank(idInJson)) {
            List<Long> ids = SerializationUtils.fromJsonStringToList(idInJson, Long.class);
            tQFilter.and("id", "in", ids);
        }
        if (StringUtils.isNotBlank(this.getPageCache().get("id"))) {
            List<Long> tChildNodeItems = this.getAllChildNodeID(nodeType, Long.valueOf(this.getPageCache().get("id")));
            tQFilter.and("id", "not in", tChildNodeItems);
        }

        return tQFilter;
    }

    private QFilter initTreeNodeFilter(TmcTreeNodeTypeProp nodeType, QFilter tQFilter) {
        if (tQFilter == null) {
            // getBodySystem returns a new filter on every call, so using it as the base does not
            // change any filter held elsewhere.
            tQFilter = this.getBodySystem();
        } else {
            tQFilter.and(this.getBodySystem());
        }
        String dimtype = null;
        if (MemberManagerListHelper.NODE_ORG.equals(nodeType)) {
            dimtype = DimsionEnums.ORG.getNumber();
        } else if (MemberManagerListHelper.NODE_PERIOD.equals(nodeType)) {
            dimtype = DimsionEnums.PERIOD.getNumber();
        } else if (MemberManagerListHelper.NODE_REPORTTYPE.equals(nodeType)) {
            // Report-type nodes are filtered as the period dimension, matching getAllChildNodeID.
            dimtype = DimsionEnums.PERIOD.getNumber();
        } else if (MemberManagerListHelper.NODE_CURRENCY.equals(nodeType)) {
            dimtype = DimsionEnums.CURRENCY.getNumber();
        } else if (MemberManagerListHelper.NODE_COMPANY.equals(nodeType)) {
            dimtype = DimsionEnums.COMPANY.getNumber();
        } else if (MemberManagerListHelper.NODE_SETLTMENT.equals(nodeType)) {
            dimtype = DimsionEnums.SETLTMENT.getNumber();
        } else if (MemberManagerListHelper.NODE_SUBJECT.equals(nodeType)) {
            dimtype = DimsionEnums.SUBJECT.getNumber();
        } else if (MemberManagerListHelper.NODE_METRIC.equals(nodeType)) {
            dimtype = DimsionEnums.METRIC.getNumber();
        } else if (StringUtils.isNotBlank(this.getPageCache().get("dimtype"))) {
            dimtype = this.getPageCache().get("dimtype");
        } else if (Objects.nonNull(nodeType.getParent())) {
            dimtype = DimsionEnums.CUSTOM.getNumber();
        }


        if (null != dimtype) {
            //如果选择的是自定义维度就找出来所有的自定义维度
            if (null != nodeType && null != nodeType.getParent() && dimtype.equals(DimsionEnums.CUSTOM.getNumber())) {
                // For a custom dimension the node type name is looked up as a dimension number
                // within the same body system, and members are then matched by that dimension's id
                // instead of by dimension type.
                String dimensionNumber = nodeType.getName();
                DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle("fpm_dimension", "id", new QFilter[]{this.getBodySystem(), new QFilter("number", QCP.equals, dimensionNumber)});
                tQFilter.and("dimension", QCP.equals, dynamicObject.getPkValue());
            } else {
                tQFilter.and("dimtype", QCP.equals, dimtype);
            }
        }
        return tQFilter;
    }

    protected List<TmcTreeNodeTypeProp> getTreeNodeTypeList() {
        // The available node types depend on the cached body system, so they change whenever the
        // system changes.
        String modelId = this.getPageCache().get("bodysystem");
        return MemberManagerListHelper.loadTreeNodeTypeList(modelId);
    }

    protected List<TmcTreeNodeRefProp> loadTreeNodeList(TmcTreeNodeProp treenodeprop) {
        TmcTreeNodeTypeProp nodeType = treenodeprop.getNodeType();
        List<TmcTreeNodeRefProp> nodeRefList;
        // Root expansion lists dimensions and also adds a matching member filter to the tree
        // filter. Period nodes list report types, and every other node lists members.
        if (TmcTreeNodeTypeProp.ROOT.equals(nodeType)) {
            QFilter memberFilter = this.getBodySystem();
            QFilter dimFilter = this.getBodySystem();
            if (StringUtils.isNotBlank(this.getPageCache().get("dimtype"))) {
                // The same restriction is written twice, because members store the dimension type
                // in "dimtype" and dimensions store it in "basedata".
                memberFilter.and("dimtype", "=", this.getPageCache().get("dimtype"));
                dimFilter.and("basedata", "=", this.getPageCache().get("dimtype"));
            }
            if (StringUtils.isNotBlank(this.getPageCache().get("notdimtype"))) {
                QFilter tQFilter = QFilter.fromSerializedString(this.getPageCache().get("notdimtype"));
                // The cached "not in" filter is rebuilt and re-applied to each entity's own field
                // name with its original operator and values.
                memberFilter.and("dimtype", tQFilter.getCP(), tQFilter.getValue());
                dimFilter.and("basedata", tQFilter.getCP(), tQFilter.getValue());
            }
            String dimId = this.getPageCache().get("dimension");
            if (StringUtils.isNotBlank(dimId)) {
                // A caller-supplied dimension id narrows the tree to that one dimension and to its
                // members.
                memberFilter.and("dimension", "=", Long.valueOf(dimId));
                dimFilter.and("id", "=", Long.valueOf(dimId));
            }
            nodeRefList = this.loadRootTreeNodeList(new QFilter[]{dimFilter});
            // Added to the tree filter, which treeNodeClick clears before its next click, so it
            // lasts until then.
            this.getTreeModel().getTreeFilter().add(memberFilter);
        } else if (MemberManagerListHelper.NODE_PERIOD.equals(nodeType)) {
            nodeRefList = this.loadReportTypeTreeNodeList();
        } else {
            nodeRefList = this.loadMemTreeNodeList(nodeType, this.getTreeTypeFilter(treenodeprop));
        }
        return nodeRefList;
    }

    private List<TmcTreeNodeRefProp> loadReportTypeTreeNodeList() {
        String modelId = this.getPageCache().get("bodysystem");
        // With no cached body system the id -1 is used in place of a real system id.
        QFilter qFilter = new QFilter("id", "=", Long.valueOf(StringUtils.isBlank(modelId) ? -1L : Long.parseLong(modelId)));
        qFilter.and("applyrereportentry.rereporttypestatus", "=", "enable");
        // Only report type rows whose status is "enable" in the body system's entry are returned,
        // ordered by id; each becomes a report-type node keyed by the report type id.
        DynamicObjectCollection dims = QueryServiceHelper.query("fpm_bodysysmanage", "applyrereportentry.rerporttype.id as id,applyrereportentry.rerporttype.number as number,applyrereportentry.rerporttype.name as name", new QFilter[]{qFilter}, "id");
        List<TmcTreeNodeRefProp> nodeRefList = new ArrayList<>(dims.size());
        for (DynamicObject dim : dims) {
            TmcTreeNodeRefProp tTmcTreeNodeRefProp = new TmcTreeNodeRefProp();
            tTmcTreeNodeRefProp.setNodeName(dim.getString("name"));
            tTmcTreeNodeRefProp.setNodeType(MemberManagerListHelper.NODE_REPORTTYPE);
            tTmcTreeNodeRefProp.setRefEntityPkValue(dim.getLong("id"));
            nodeRefList.add(tTmcTreeNodeRefProp);
        }
        return nodeRefList;
    }

    private List<TmcTreeNodeRefProp> loadMemTreeNodeList(TmcTreeNodeTypeProp nodeType, QFilter qFilter) {
        // The node's own filter is combined with the body system, dimension and caller
        // restrictions before loading.
        qFilter = this.getTreeNodeTypeQFilter(nodeType, qFilter);
        List<TmcTreeNodeRefProp> modelList = new ArrayList<>(10);
        // 1.构造成员查询数据集
        StringBuilder selectFieldStr = new StringBuilder();
        List<String> groupByList = new ArrayList<>(0);
        selectFieldStr.append(',').append("longnumber");
        groupByList.add("longnumber");
        selectFieldStr.append(',').append("number");
        groupByList.add("number");
        selectFieldStr.append(',').append("parent");
        groupByList.add("parent");
        selectFieldStr.append(',').append("fullname");
        groupByList.add("fullname");
        selectFieldStr.append(',').append("name");
        groupByList.add("name");
        selectFieldStr.append(',').append("id");
        groupByList.add("id");
        // The joined field list is passed as the ordering argument, so members come back sorted by
        // long number first.
        DynamicObject[] tMemTreeNodes = BusinessDataServiceHelper.load("fpm_member", selectFieldStr.toString(), new QFilter[]{qFilter}, String.join(",", groupByList));
        // 只保留父节点不在结果集中的成员作为顶层节点
        List<Long> tMemTreeNodeIds = Arrays.stream(tMemTreeNodes).map(v -> v.getLong("id")).collect(Collectors.toList());
        List<DynamicObject> tMemTreeNodeList = new ArrayList<>(0);
        for (DynamicObject tMemTreeNode : tMemTreeNodes) {
            if (tMemTreeNode.getDynamicObject("parent") == null || !tMemTreeNodeIds.contains(tMemTreeNode.getDynamicObject("parent").getLong("id"))) {
                tMemTreeNodeList.add(tMemTreeNode);
            }
        }

        // 将成员数据集转换为树结构数据
        for (DynamicObject tMemTreeNode : tMemTreeNodeList) {
            TmcTreeNodeRefProp refModel = new TmcTreeNodeRefProp();
            refModel.setNodeName(tMemTreeNode.getString("name"));
            refModel.setNodeType(nodeType);
            // Member keys are stored as strings and report-type keys as Long values; later code
            // converts both through toString before parsing.
            refModel.setRefEntityPkValue(tMemTreeNode.getString("id"));
            modelList.add(refModel);
        }
        return modelList;
    }

    protected boolean getNodeIsLeaf(TmcTreeNodeRefProp nodeRefModel) {
        // A node counts as a leaf when no member matches its child filter; starting from null
        // gives the body system and dimension restrictions only.
        QFilter tQFilter = this.getTreeNodeTypeQFilter(nodeRefModel.getNodeType(), null);
        if (MemberManagerListHelper.NODE_REPORTTYPE.equals(nodeRefModel.getNodeType())) {
            QFilter t = new QFilter("reporttype.id", "=", Long.valueOf(nodeRefModel.getRefEntityPkValue().toString()));
            // The parent branch is skipped for key "0", so that case checks only for members of
            // the report type.
            if (!TREE_PARENT_ID.equals(nodeRefModel.getRefEntityPkValue().toString())) {
                t.or(new QFilter("parent", "=", Long.valueOf(nodeRefModel.getRefEntityPkValue().toString())));
            }
            tQFilter.and(t);
        } else if (MemberManagerListHelper.NODE_PERIOD.equals(nodeRefModel.getNodeType())) {
            //如果是期间需要交给报表类型来判断
            List<TmcTreeNodeRefProp> nodeRefList = this.loadReportTypeTreeNodeList();
            if (nodeRefList.size() > 0) {
                return false;
            } else {
                return true;
            }
        } else {
            // Other nodes are leaves when no member has them as a direct parent.
            tQFilter.and("parent", "=", Long.valueOf(nodeRefModel.getRefEntityPkValue().toString()));
        }

        return !QueryServiceHelper.exists("fpm_member", new QFilter[]{tQFilter});
    }

    /**
     * 加载根节点子树
     *
     * @param qFilters
     * @return
     */
    private List<TmcTreeNodeRefProp> loadRootTreeNodeList(QFilter[] qFilters) {
        // One dimension-level node per dimension of the system, ordered by id. The node type is
        // named by the dimension number with ROOT as its parent and is never a leaf. The key is
        // the string "0", which other methods treat as having no parent member.
        DynamicObjectCollection dims = QueryServiceHelper.query("fpm_dimension", "id,name,number,basedata", qFilters, "id");

        List<TmcTreeNodeRefProp> nodeRefList = new ArrayList<>(dims.size());
        for (DynamicObject dim : dims) {
            TmcTreeNodeRefProp tTmcTreeNodeRefProp = new TmcTreeNodeRefProp();
            tTmcTreeNodeRefProp.setNodeName(dim.getString("name"));
            TmcTreeNodeTypeProp tNodeType = new TmcTreeNodeTypeProp(dim.getString("number"), TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
            tTmcTreeNodeRefProp.setNodeType(tNodeType);
            tTmcTreeNodeRefProp.setRefEntityPkValue(TREE_PARENT_ID);
            nodeRefList.add(tTmcTreeNodeRefProp);
        }
        return nodeRefList;
    }


    /**
     * 所有子节点的列表过滤条件
     *
     * @param treenodeprop
     * @return
     */
    private QFilter getTreeTypeFilter(TmcTreeNodeProp treenodeprop) {
        //根节点不接下面的行为
        if (treenodeprop.isRoot()) {
            // Root expansion is handled in loadTreeNodeList, so no node filter is needed here.
            return null;
        }
        QFilter treeTypeFilter = null;
        // The key of the nearest ancestor of this node's type, used as the parent or report type
        // for the children being loaded.
        Object treeTypeId = treenodeprop.getParentRefEntityPkValue(treenodeprop.getNodeType());
        //当节点类型是期间时，通过父节点关联到报表类型的ID属性反查
        if (MemberManagerListHelper.NODE_PERIOD.equals(treenodeprop.getNodeType())) {
            // Under a period-typed parent, only top-level members of that report type are loaded.
            treeTypeFilter = new QFilter("reporttype.id", "=", Long.valueOf(treeTypeId.toString()));
            treeTypeFilter.and("parent", "=", Long.valueOf(TREE_PARENT_ID));
        } else if (MemberManagerListHelper.NODE_REPORTTYPE.equals(treenodeprop.getNodeType())) {
            treeTypeFilter = new QFilter("reporttype.id", "=", Long.valueOf(treeTypeId.toString()));
            // For report types the parent branch is skipped when the key is "0", as in
            // getNodeIsLeaf.
            if (!TREE_PARENT_ID.equals(treeTypeId.toString())) {
                treeTypeFilter.or(new QFilter("parent", "=", Long.valueOf(treeTypeId.toString())));
            }
        } else {
            // A missing key, the text "null" or "0" leaves the filter null, so loadMemTreeNodeList
            // then shows the dimension's top-level members by its own parent check.
            if (null != treeTypeId && !treeTypeId.toString().equals("null") && !treeTypeId.toString().equals(TREE_PARENT_ID)) {
                treeTypeFilter = new QFilter("parent", "=", Long.valueOf(treeTypeId.toString()));
            }
        }

        //期间增加适用报表类型过滤
        if (MemberManagerListHelper.NODE_PERIOD.equals(treenodeprop.getNodeType())) {
            // Period children are restricted to report types whose status in the body system entry
            // equals this literal value; the cached system id is parsed and must be numeric.
            QFilter tTypeStatus = new QFilter("applyrereportentry.rereporttypestatus", QCP.equals, "BaseDimMemberProp.ENABLE");
            tTypeStatus.and("id", QCP.equals, Long.valueOf(this.getPageCache().get("bodysystem")));
            DynamicObjectCollection tRerportTypes = QueryServiceHelper.query("fpm_bodysysmanage", "applyrereportentry.rerporttype.id", new QFilter[]{tTypeStatus});
            List<Long> tRerportTypeLists = tRerportTypes.stream().map(v -> v.getLong("applyrereportentry.rerporttype.id")).collect(Collectors.toList());
            // Starts a new filter when none was built above, otherwise adds to it with an and.
            if (treeTypeFilter == null) {
                treeTypeFilter = new QFilter("reporttype.id", QCP.in, tRerportTypeLists);
            } else {
                treeTypeFilter.and("reporttype.id", QCP.in, tRerportTypeLists);
            }
        }

        return treeTypeFilter;
    }


    private void setBodySystem() {
        FilterContainer tFilterContainer = this.getControl("filtercontainerap");
        List<QFilter> tQFilters = tFilterContainer.getContext().getClientQueryFilterParameter().getQFilters();

        // Cleared first so that a search without an enable condition does not keep an older value.
        this.getPageCache().remove("enable");
        boolean changeBodySystem = false;
        QFilter systemQFilter = FpmHelper.getQFilterByKey(tQFilters, "bodysystem.id");
        if (Objects.nonNull(systemQFilter)) {
            // The new id is cached before forceRefreshTree runs, so the rebuilt tree loads from
            // the newly selected system. For example, cache "100" and a selection of 200 sets the
            // flag and triggers a rebuild.
            changeBodySystem = !systemQFilter.getValue().toString().equals(this.getPageCache().get("bodysystem"));
            this.getPageCache().put("bodysystem", systemQFilter.getValue().toString());
        }

        QFilter enableFilter = FpmHelper.getQFilterByKey(tQFilters, "enable");
        if (Objects.nonNull(enableFilter)) {
            this.getPageCache().put("enable", enableFilter.getValue().toString());
        }
        // Refreshes only when the system actually changed; searches with the same system leave the
        // tree as it is.
        if (changeBodySystem) {
            forceRefreshTree();
        }
    }

    private QFilter getBodySystem() {
        String systemId = this.getPageCache().get("bodysystem");
        // A cached id is used directly and takes priority over the cached number.
        if (StringUtils.isNotBlank(systemId)) {
            return new QFilter("bodysystem", "=", Long.parseLong(systemId));
        }
        // With neither an id nor a known number, members are filtered on bodysystem -1 in place of
        // a real system id.
        QFilter doNothingFilter = new QFilter("bodysystem", "=", -1L);
        String systemNumber = this.getPageCache().get(BODY_SYSTEM_NUMBER);
        if (StringUtils.isBlank(systemNumber)) {
            return doNothingFilter;
        }
        // Resolves the number parsed in initPageCache and caches the id, so later calls take the
        // fast path above.
        DynamicObject bodySysManager = QueryServiceHelper.queryOne("fpm_bodysysmanage", "id", new QFilter[]{new QFilter("number", "=", systemNumber)});
        if (bodySysManager == null) {
            return doNothingFilter;
        }


        Long systemIdByNumber = bodySysManager.getLong("id");
        this.getPageCache().put("bodysystem", systemIdByNumber.toString());
        return new QFilter("bodysystem", "=", systemIdByNumber);
    }


    public void treeToolbarClick(EventObject e) {
    }

    /**
     * 处理某个属性值发生改变后触发的事件。
     */
    public void propertyChanged(PropertyChangedArgs e) {
        // Reacts only to the two checkboxes, and only when the current tree node can be found
        // under the root with a search depth of 99.
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        // key对应iscontainnow的checkbox控件标识
        if (("iscontainnow".equals(key) || "isshowdisabled".equals(key)) && e.getChangeSet().length > 0
                && this.getTreeListView().getTreeModel() != null
                && this.getTreeListView().getTreeModel().getCurrentNodeId() != null
                && this.getTreeListView().getTreeModel().getRoot() != null
                && this.getTreeListView().getTreeModel().getGroupProp() != null
                && this.getTreeListView().getTreeModel().getRoot().getTreeNode(this.getTreeListView().getTreeModel().getCurrentNodeId().toString(), 99) != null) {
            TreeNode rootNode = this.getTreeListView().getTreeModel().getRoot();
            GroupProp groupProp = this.getTreeListView().getTreeModel().getGroupProp();
            // Converts the current node id to the group property's database type before reading it
            // as text.
            String currentNodeId = DbTypeConverter.safeConvert(groupProp.getDbType(), rootNode.getTreeNode(this.getTreeListView().getTreeModel().getCurrentNodeId().toString(), 99).getId()).toString();
            List<QFilter> filters = new ArrayList(0);
            // Node ids without "#" (as at a position > 0) and the root itself give an empty filter
            // list, so the list shows all rows allowed by its other filters.
            if (currentNodeId.indexOf("#") > 0 && !rootNode.getId().equals(currentNodeId)) {
                // The dimension type sits between the first "/" and the first "#". For an id
                // shaped like "a/b#c/d#42" this gives "b".
                String dimtype = currentNodeId.substring(currentNodeId.indexOf("/") + 1, currentNodeId.indexOf("#"));

                QFilter qFiter = new QFilter("dimtype", QCP.equals, dimtype);
                // With more than two "/"-separated parts (three for "a/b#c/d#42"), the text after
                // the last "#", here "42", is taken as the parent member id.
                if (currentNodeId.split("/").length > 2) {
                    String parentid = currentNodeId.substring(currentNodeId.lastIndexOf("#") + 1);
                    // Restricts the group field to the parent and all its descendants; the cached
                    // body system must be numeric for this lookup.
                    qFiter.and(groupProp.getName(), QCP.in, getAllChildNodeID(dimtype, Long.valueOf(parentid)));
                    // Uses the new value of whichever checkbox changed to decide whether the
                    // parent member itself is also included.
                    if ((Boolean) e.getChangeSet()[0].getNewValue()) {
                        qFiter.or(new QFilter("id", QCP.equals, Long.valueOf(parentid)));
                    }
                }
                filters.add(qFiter);
            }
            BillList billList = this.getControl("billlistap");
            FieldEdit showDisabledDataEdit = this.getControl("isshowdisabled");
            boolean showDisabledData = false;
            if (showDisabledDataEdit != null) {
                // The show-disabled flag is always read from its own field, whichever checkbox
                // triggered the event.
                showDisabledData = (Boolean) showDisabledDataEdit.getModel().getValue("isshowdisabled");
            }
            billList.setShowDisabledData(showDisabledData);
            // Replaces the list's query filter parameter with the filters built above; no further
            // filter map is passed.
            billList.setQueryFilterParameter(new FilterParameter(filters, (Map) null));

            boolean isF7 = false;
            if (this.getView().getFormShowParameter() instanceof ListShowParameter) {
                // Lookup lists keep their selection so a value picked in F7 mode is not lost when
                // the filter changes.
                isF7 = ((ListShowParameter) this.getView().getFormShowParameter()).isLookUp();
            }
            // 非F7查找时清除列表选中状态
            if (!isF7) {
                billList.clearEntryState();
                billList.clearSelection();
            }

            // Refreshes last, after the filter and the disabled-data setting are both in place.
            billList.refresh();
        }
    }
}
