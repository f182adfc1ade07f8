/*
 * Runs the control-way configuration list and limits its rows, filter dropdowns and F7 pickers to
 * body systems the user may access. Access comes either through model authorisation or through
 * authorised capital organisations that appear as organisation-dimension members. The page cache
 * carries state between events: setFilter stores the selected bodysys id, which gates the new
 * operation, and the copy operation stores the chosen row under COPY_ID. The INIT, FROM_FILTER and
 * TREE_ENTITY flags remember which entity the list filters across reloads. A search click makes
 * the next setFilter use the entity in the control context; other reloads reuse the cached
 * tree-entry choice.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ControlContext;
import kd.bos.list.IListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.common.enums.ControlIntensityEnum;
import kd.tmc.fpm.common.helper.ModelHelper;

/**
 * @description: 管控方式列表
 */
public class ControlWayConfigList extends FpmBaseFilterPlugin {

    /**
     * Operation keys matched in beforeDoOperation.
     */
    private static final String CONTROL_WAY_CONFIG_LIST_TOOLBAR_NEW       = "new";// 控制方式配置列表工具栏的新增按钮
    private static final String CONTROL_WAY_CONFIG_LIST_TOOLBAR_COPY      = "copy";// 控制方式配置列表工具栏的复制按钮
    /**
     * Page-cache keys; INIT is written once on the first filter-container init, and FROM_FILTER is
     * "Y" only between a search click and the next setFilter.
     */
    private static final String CONTROL_WAY_CONFIG_LIST_INIT              = "CONTROL_WAY_CONFIG_LIST_INIT";
    private static final String CONTROL_WAY_CONFIG_LIST_TREE_ENTITY       = "CONTROL_WAY_CONFIG_LIST_TREE_ENTITY";
    private static final String FROM_FILTER                               = "FROM_FILTER";

    /**
     * 列表加载前添加过滤条件，控制仅可看到有权限的体系数据
     *
     * @param e 事件参数
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        List<QFilter> qFilters = e.getQFilters();

        // Only the first filter whose property starts with "bodysys" is looked at; if it is on
        // anything other than "bodysys.id", nothing is cached.
        Optional<QFilter> first = qFilters.stream().filter(i -> i.getProperty().startsWith("bodysys")).findFirst();
        QFilter bodySysFilter = first.orElse(null);
        if (Objects.nonNull(bodySysFilter)) {
            String property = bodySysFilter.getProperty();
            // The cached id is not removed when the filter is later dropped, so the check on the
            // new operation keeps passing with the old value.
            if (StringUtils.equals(property, "bodysys.id")) {
                // 筛选出所选择的体系
                getPageCache().put("CONTROL_WAY_CONFIG_BODY_SYS_ID_KEY", bodySysFilter.getValue().toString());
            }
        }

        // 构造体系过滤条件
        List<Long> modelIdList = ModelHelper.getAuthModelId();

        // 这里处理机构的
        Set<Object> authOrgBodySysIds = this.getAuthOrgBodySysIds();
        // Visible body systems are the union of org-derived ids and model-authorised ids; the set
        // removes overlaps.
        authOrgBodySysIds.addAll(modelIdList);

        BillList source = (BillList) e.getSource();
        ControlContext context = source.getContext();

        QFilter qFilter =  new QFilter("bodysys.id", QCP.in, authOrgBodySysIds);

        // 根据当前分录实体来进行过滤
        String entryEntity = context.getEntryEntity();

        // FROM_FILTER is null on the first load and "Y" right after a search click, and in both
        // cases the context's entry entity is used. On any other reload ("N") a cached "Y" forces
        // the tree entry, so a plain refresh keeps the tree view the user last searched.
        if (StringUtils.equals(getPageCache().get(FROM_FILTER), "N")) {
            entryEntity = StringUtils.equals(getPageCache().get(CONTROL_WAY_CONFIG_LIST_TREE_ENTITY), "Y")? "treeentryentity": entryEntity;
        }

        // Resetting the flag here means a search click affects only the one setFilter that follows
        // it.
        getPageCache().put(FROM_FILTER, "N");

        if (StringUtils.equals(entryEntity, "treeentryentity")) {
            getPageCache().put(CONTROL_WAY_CONFIG_LIST_TREE_ENTITY, "Y");
            // On the tree entry, only rows with rigid control intensity are shown.
            qFilter.and(new QFilter("treeentryentity.entry_controlintensity", QCP.equals, ControlIntensityEnum.RIGID.getValue()));
        } else {
            getPageCache().put(CONTROL_WAY_CONFIG_LIST_TREE_ENTITY, "N");
        }
        qFilters.add(qFilter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        switch (operateKey) {
            case CONTROL_WAY_CONFIG_LIST_TOOLBAR_NEW:
                // The new operation is cancelled until a body system has been chosen in the
                // filter, because its id is read from the cache that setFilter fills.
                this.checkBodySysIfNeedCancel(args);
                break;
            case CONTROL_WAY_CONFIG_LIST_TOOLBAR_COPY:
                // The copy keeps the current row's primary key in the page cache under COPY_ID.
                this.setCopyId();
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        FilterContainerInitEvent filterContainerInitEvent = args.getFilterContainerInitEvent();

        FilterContainer source = (FilterContainer) filterContainerInitEvent.getSource();
        ControlContext context = source.getContext();

        // On the very first init the filter context is pointed at the main entity
        // "fpm_controlwayconfig"; the "N" marker stops later inits from resetting a choice the
        // user made.
        String initFlag = getPageCache().get(CONTROL_WAY_CONFIG_LIST_INIT);

        if (StringUtils.isBlank(initFlag)) {
            context.setEntryEntity("fpm_controlwayconfig");
            getPageCache().put(CONTROL_WAY_CONFIG_LIST_INIT, "N");
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Marks the coming setFilter as caused by a search.
        getPageCache().put(FROM_FILTER, "Y");
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        String fieldName = args.getFieldName();

        // Refreshes the inherited current-model field from the page cache before the report-type
        // branch reads it.
        currModelId = getPageCache().get("currModelId");

        // Model and body-system pickers list only authorised ids, including org-derived ones, and
        // only enabled records ("enable" = "1").
        if(fieldName.startsWith("model")|| fieldName.startsWith("bodysys")||fieldName.startsWith("bodysysmanage")){
            List<Long> authBodySysIds = ModelHelper.getAuthModelId();

            Set<Object> authOrgBodySysIds = this.getAuthOrgBodySysIds();

            authOrgBodySysIds.addAll(authBodySysIds);

            args.getQfilters().addAll(Collections.singleton(new QFilter("id", QCP.in,authOrgBodySysIds)
                    .and(new QFilter("enable","=","1"))));
            return;
        }
        // With a current model, the report-type picker is limited to report types whose entry
        // status on that body system is "enable"; if the body system does not load, the picker
        // gets no extra filter.
        if(fieldName.startsWith("reporttype")&& EmptyUtil.isNoEmpty(currModelId)){
            DynamicObject bodySys = BusinessDataServiceHelper.loadSingle(Long.parseLong(currModelId.toString()), "fpm_bodysysmanage");
            if (bodySys == null) {
                return;
            }
            List<Object> reportTypeIdList = bodySys.getDynamicObjectCollection("applyrereportentry").stream().
                    filter(dynamicObject -> StringUtils.equals("enable", dynamicObject.getString("rereporttypestatus")))
                    .map(dynamicObject -> dynamicObject.getDynamicObject("rerporttype"))
                    .map(DataEntityBase::getPkValue)
                    .collect(Collectors.toList());
            args.getQfilters().addAll(Collections.singleton(new QFilter("id", QCP.in,reportTypeIdList)));
        }
    }



    @Override
    protected List<ComboItem> initModelItemsList() {
        List<ComboItem> items = new ArrayList<>(10);
        QFilter authQFilter = ModelHelper.getAuthQFilter();
        Set<Object> authOrgBodySysIds = this.getAuthOrgBodySysIds();

        // The enable condition applies only to the org-derived branch; records matched by the
        // model-authorisation filter are listed whatever their enable value.
        authQFilter.or(new QFilter("id", QCP.in,authOrgBodySysIds)
                .and(new QFilter("enable","=","1")));

        // Each loaded body system becomes a combo item with its name as caption and its id as a
        // string value.
        DynamicObject[] authModelData = BusinessDataServiceHelper.load("fpm_bodysysmanage", String.join(",", "name", "id"),
                new QFilter[]{ authQFilter});
        if (authModelData != null && authModelData.length > 0) {
            for (DynamicObject model : authModelData) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(model.getString("name")));
                item.setValue(model.getString("id"));
                items.add(item);
            }
        }
        return items;
    }
    @Override
    protected void initFilterItem(FilterContainerInitArgs args) {
        super.initFilterItem(args);
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // Only the first report-type column is filled: with a loaded body system it gets the
        // enabled report types as options, and the loop goes on.
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if(fieldName.startsWith("reporttype")){
                commonFilterColumn.setDefaultValue("");
                // Default values are cleared first, so a value from an earlier model can't stay
                // selected.
                DynamicObject bodySys = currModelId == null ? null : BusinessDataServiceHelper.loadSingle(currModelId, "fpm_bodysysmanage");
                if(bodySys != null){
                    List<ComboItem> comboItems = bodySys.getDynamicObjectCollection("applyrereportentry").stream().
                            filter(dynamicObject -> StringUtils.equals("enable", dynamicObject.getString("rereporttypestatus")))
                            .map(dynamicObject -> {
                                ComboItem comboItem = new ComboItem();
                                DynamicObject rerporttype = dynamicObject.getDynamicObject("rerporttype");
                                comboItem.setValue(rerporttype.getPkValue().toString());
                                comboItem.setCaption(new LocaleString(rerporttype.getString("name")));
                                return comboItem;
                            })
                            .collect(Collectors.toList());
                    commonFilterColumn.setComboItems(comboItems);
                    continue;
                }
                // Without a current model (or with the cleared one, "-1") the report type filter
                // gets an empty option list, and the loop ends.
                commonFilterColumn.setComboItems(new ArrayList<>());
                break;
            }
        }
    }
    /**
     * 校验是否已经选中体系，如未选中则阻止操作
     */
    private void checkBodySysIfNeedCancel(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        // Filled by setFilter only when the first "bodysys" filter is on "bodysys.id".
        String modelId = getPageCache().get("CONTROL_WAY_CONFIG_BODY_SYS_ID_KEY");

        if (StringUtils.isEmpty(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系过滤条件。", "ControlWayConfigList_0", "tmc-fpm-formplugin", new Object[0]));
            beforeDoOperationEventArgs.setCancel(true);
        }
    }

    private void setCopyId() {
        IListView listView = (IListView) this.getView();

        ListSelectedRow currentSelectedRowInfo = listView.getCurrentSelectedRowInfo();

        // The value comes from the row under focus, not from the full selection.
        getPageCache().put("COPY_ID", currentSelectedRowInfo.getPrimaryKeyValue().toString());
    }

    private Set<Object> getAuthOrgBodySysIds() {
        String appId = this.getView().getFormShowParameter().getAppId();

        // Bank organisations the current user is authorised for, within this app, for the
        // "fpm_controlwayconfig" entity and the given permission item.
        List<Long> authOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "fpm_controlwayconfig", "47150e89000000ac");

        // A member matches when the organisation is either its caporg or its relcaporg.
        QFilter qFilterOrg = new QFilter("caporg", QCP.in, authOrgList)
                .or("relcaporg", QCP.in, authOrgList);

        // Only organisation-dimension members are read, since these are the ones that tie an
        // organisation to a body system.
        QFilter orgFilter = new QFilter("dimtype", QCP.equals, DimensionType.ORG.getNumber());
        // 查询拥有机构的体系
        DynamicObject[] load = BusinessDataServiceHelper.load("fpm_member", "bodysystem", new QFilter[]{orgFilter, qFilterOrg});

        // Members with no body system are skipped, and ids that repeat collapse in the set;
        // callers then add model-authorised ids to this set with addAll.
        Set<Object> bodySysIdSet = Arrays.stream(load)
                .map(dynamicObject -> dynamicObject.getDynamicObject("bodysystem"))
                .filter(dynamicObject -> Objects.nonNull(dynamicObject))
                .map(dynamicObject -> dynamicObject.getPkValue())
                .collect(Collectors.toSet());

        return bodySysIdSet;
    }
}
