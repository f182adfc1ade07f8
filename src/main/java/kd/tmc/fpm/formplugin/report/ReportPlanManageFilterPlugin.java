/*
 * Limits the model and report-org filters of the report plan list to what the current user is
 * authorised for. initFilterItem finds the user's authorised org members and the body systems they
 * belong to. It picks a default model, the first by number unless one is already cached, and
 * stores it in the page cache. filterContainerBeforeF7Select and setFilter read that cached model
 * id, and getOrgComboItem uses it to expand each authorised org into its member and all
 * descendants in that model's org dimension. Those expanded ids then restrict the org picker and
 * the list query, so the cache must be seeded before the org filters give any rows.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.formplugin.basesetting.FpmBaseFilterPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 报表方案----过滤插件
 */
public class ReportPlanManageFilterPlugin extends FpmBaseFilterPlugin {

    /**
     * Page cache key for the selected model id, stored as a string; initFilterItem writes it, and
     * getOrgComboItem, the F7 hook and setFilter read it.
     */
    private static final String MODELID = "currModelId";

    @Override
    protected void initFilterItem(FilterContainerInitArgs args) {
        String appId = this.getView().getFormShowParameter().getAppId();
        // The returned ids are matched to fpm_member by sourceid below, so they are source org
        // ids, not member ids.
        List<Long> orgIds = ModelHelper.getAuthorizedOrgAndViewType(RequestContext.get().getCurrUserId(), appId,"fpm_report_process", "47150e89000000ac");
        // 过滤组织查询条件
        QFilter qFilter = new QFilter("sourceid", "in", orgIds);
        // Only members of enabled body systems and of the org dimension type are kept.
        qFilter.and("bodysystem.enable", "=", "1");
        qFilter.and("dimtype", "=", DimsionEnums.ORG.getNumber());
        DynamicObjectCollection orgMemberColl = QueryServiceHelper.query("fpm_member", "id,bodysystem", new QFilter[]{qFilter});
        // orgIdList holds member ids with duplicates removed; one source org can map to a member
        // in each body system.
        List<Object> orgIdList = (List) orgMemberColl.stream().map(item -> item.getLong("id")).distinct().collect(Collectors.toList());
        // A model id cached by an earlier run is kept, so a rebuilt filter panel stays on the
        // chosen model.
        Object currModelId = this.getPageCache().get(MODELID);

        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (fieldName.startsWith("model") || fieldName.startsWith("bodysys") || fieldName.startsWith("bodysysmanage")) {
                // Only body systems that hold at least one authorised org member are loaded as
                // model options.
                DynamicObject[] authModelData = TmcDataServiceHelper.load(orgMemberColl.stream().map(item -> item.getLong("bodysystem")).distinct().toArray(), MetadataServiceHelper.getDataEntityType("fpm_bodysysmanage"));
                if (authModelData.length > 0) {
                    // Sorting by number fixes the default, e.g. numbers "B01" and "A02" put "A02"
                    // first, and it becomes the model when nothing is cached.
                    authModelData = Arrays.stream(authModelData).sorted(Comparator.comparing(item -> item.getString("number"))).toArray(DynamicObject[]::new);
                    if (currModelId == null || StringUtils.isEmpty(currModelId.toString())) {
                        currModelId = authModelData[0].get("id");
                    }
                    // The cache is written before the f7 check, so later hooks still see a model
                    // id in picker mode.
                    this.getPageCache().put(MODELID, currModelId.toString());
                    // In f7 mode the method returns here, leaving this column's default and items
                    // unset and skipping any remaining columns.
                    if(Objects.equals(this.getView().getFormShowParameter().getCustomParam("viewtype"),"f7")){
                        return;
                    }
                    commonFilterColumn.setDefaultValue(currModelId.toString());
                }
                // When no body system is authorised, the combo is built from an empty array.
                commonFilterColumn.setComboItems(this.initModelItemsList(authModelData));
            }
            if (fieldName.startsWith("reportorg")) {
                List<ComboItem> comboItems = new ArrayList<>(10);
                commonFilterColumn.setDefaultValue("");
                List<QFilter> qFilterList = new ArrayList<>(2);
                qFilterList.add(new QFilter("enable", "=", "1"));
                qFilterList.add(new QFilter("id", "in", orgIdList));
                // Org options are built only when a model id is known.
                if (currModelId != null && !StringUtils.isEmpty(currModelId.toString())) {
                    qFilterList.add(new QFilter("bodysystem.id", "=", Long.valueOf(currModelId.toString())));
                    qFilterList.add(new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber()));
                    qFilterList.add(new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber()));
                    commonFilterColumn.setComboItems(this.initMemberItemsList(qFilterList.toArray(new QFilter[0])));
                    // sumOrgIds holds the ids of enabled, authorised org members of the current
                    // model, and is passed to getOrgComboItem.
                    Set<Long> sumOrgIds = Arrays.stream(TmcDataServiceHelper.load("fpm_member", "id,name", qFilterList.toArray(new QFilter[0]))).map(e -> e.getLong("id")).collect(Collectors.toSet());
                    comboItems.addAll(this.getOrgComboItem(sumOrgIds));
                    // The final options are the authorised members plus their descendants that
                    // getOrgComboItem builds.
                    commonFilterColumn.setComboItems(comboItems);
                    continue;
                }
                // With no model id the org combo is emptied and the method returns, so no later
                // column is processed.
                commonFilterColumn.setComboItems(new ArrayList<>());
                return;
            }
        }
    }

    /**
     * Returns every descendant of treeNode, but not the node itself, gathered depth first into a
     * HashSet.
     */
    private Set<DimMember> getAllChildren(DimMember treeNode) {
        Set<DimMember> allChildren = new HashSet<>(10);
        this.getChildMember(treeNode, allChildren);
        return allChildren;
    }


    private void getChildMember(DimMember member, Set<DimMember> allChildren) {
        // A null member or a null child list ends the recursion.
        if (member != null && member.getChildren() != null) {
            allChildren.addAll(member.getChildren());
            for (DimMember child : member.getChildren()) {
                this.getChildMember(child, allChildren);
            }
        }
    }

    /**
     * For each org id authorised through ModelHelper.getAuthOrgAndViewTypeIdS, it looks up the
     * matching member in the cached model's org dimension and adds that member plus each
     * descendant whose id is not in collect. For example, a member with id 10 and children 11 and
     * 12, with collect = {11}, gives items for 10 and 12. An empty set comes back when no model is
     * cached, no org is authorised or no dimension loads.
     */
    private Set<ComboItem> getOrgComboItem(Set<Long> collect) {
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Object> orgIds = ModelHelper.getAuthOrgAndViewTypeIdS(appId,"fpm_report_process");
        String currModelId= this.getPageCache().get(MODELID);
        Set<ComboItem> comboItems = new HashSet<>(16);

        if (null == currModelId || CollectionUtils.isEmpty(orgIds)) {
            return comboItems;
        }
        DimensionRepository dimensionRepository = new DimensionRepository();
        // The model's org dimension is the fpm_dimension row of this body system whose number
        // equals the ORG enum number; the first loaded row supplies its id.
        QFilter qFilter = new QFilter("bodysystem", "=", Long.valueOf(currModelId));
        qFilter.and("number", "=", DimsionEnums.ORG.getNumber());
        DynamicObject[] load = BusinessDataServiceHelper.load("fpm_dimension", "id,bodysystem", qFilter.toArray());
        Dimension dimension = dimensionRepository.loadDimension(load[0].getLong("id"), DimensionType.ORG);
        if (dimension == null) {
            return comboItems;
        } else {
            for (Object orgId : orgIds) {
                // An org id with no member in this dimension adds nothing.
                DimMember member = dimension.getDimMemberByDimId(DimMember.class, (Long) orgId);
                if (member != null) {
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(member.getName()));
                    item.setValue(member.getId().toString());
                    comboItems.add(item);
                    Set<DimMember> allChildren = this.getAllChildren(member);
                    allChildren.forEach(e -> {
                        // Descendants whose ids are in collect are left out; the top-level member
                        // is added whatever collect holds.
                        if (!collect.contains(e.getId())) {
                            ComboItem _item = new ComboItem();
                            _item.setCaption(new LocaleString(e.getName()));
                            _item.setValue(e.getId().toString());
                            comboItems.add(_item);
                        }

                    });
                }
            }
            return comboItems;
        }
    }


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String appId = this.getView().getFormShowParameter().getAppId();
        // The authorised member query from initFilterItem is repeated, because this hook runs on
        // each F7 open and has no saved result.
        List<Long> orgIds = ModelHelper.getAuthorizedOrgAndViewType(RequestContext.get().getCurrUserId(), appId,"fpm_report_process", "47150e89000000ac");
        // 过滤组织查询条件
        QFilter qFilter = new QFilter("sourceid", "in", orgIds);
        qFilter.and("bodysystem.enable", "=", "1");
        qFilter.and("dimtype", "=", DimsionEnums.ORG.getNumber());
        DynamicObjectCollection orgMemberColl = QueryServiceHelper.query("fpm_member", "id,bodysystem", new QFilter[]{qFilter});
        List<Object> orgIdList = (List) orgMemberColl.stream().map(item -> item.getLong("id")).distinct().collect(Collectors.toList());
        String currModelId = this.getPageCache().get(MODELID);
        String fieldName = args.getFieldName();
        if (fieldName.startsWith("model") || fieldName.startsWith("bodysys") || fieldName.startsWith("bodysysmanage")) {
            List<Object> bodySystemIdList = (List) orgMemberColl.stream().map(item -> item.getLong("bodysystem")).distinct().collect(Collectors.toList());
            // The model F7 lists only body systems that hold at least one authorised org member.
            args.getQfilters().addAll(Collections.singleton(new QFilter("id", "in", bodySystemIdList)));
        }
        if (fieldName.startsWith("reportorg")) {
            List<QFilter> qFilterList = new ArrayList<>(4);
            qFilterList.add(new QFilter("enable", "=", "1"));
            qFilterList.add(new QFilter("id", "in", orgIdList));
            QFilter systemFilter;
            if (currModelId != null && !StringUtils.isEmpty(currModelId)) {
                systemFilter =new QFilter("bodysystem", "=", Long.valueOf(currModelId));
            } else {
                // Without a cached model, the body-system condition uses -1.
                systemFilter =new QFilter("bodysystem", "=", -1);
            }
            qFilterList.add(systemFilter);
            QFilter dimTypeFilter = new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber());
            qFilterList.add(dimTypeFilter);
            // These are the ids of enabled, authorised org members of the cached model, used as
            // the collect set for getOrgComboItem.
            Set<Long> sumOrgIds = Arrays.stream(TmcDataServiceHelper.load("fpm_member", "id,name", qFilterList.toArray(new QFilter[0]))).map(e -> e.getLong("id")).collect(Collectors.toSet());
            Set<ComboItem> orgComboItem = this.getOrgComboItem(sumOrgIds);
            if (CollectionUtils.isNotEmpty(orgComboItem)) {
                List<QFilter> finallyQFilterList = new ArrayList<>(2);
                // Combo values are member id strings, so they are parsed back to Long to form the
                // final id list.
                finallyQFilterList.add(new QFilter("id", "in", orgComboItem.stream().map(e -> Long.valueOf(e.getValue())).collect(Collectors.toSet())));
                finallyQFilterList.add(dimTypeFilter);
                finallyQFilterList.add(new QFilter("enable", "=", "1"));
                finallyQFilterList.add(systemFilter);
                // 需要先清空之前的过滤条件，避免进行条件的叠加
                args.getQfilters().clear();
                args.getQfilters().addAll(finallyQFilterList);
            } else {
                // -1 matches no member, so with no selectable org the dialog lists none.
                args.getQfilters().add(new QFilter("id", "=", -1L));
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // In F7 mode, or when opened as a link-search child, only the base class filters apply.
        if(Objects.equals(this.getView().getFormShowParameter().getCustomParam("viewtype"),"f7") ||
                Objects.equals(this.getView().getFormShowParameter().getCustomParam("param_from_link_search_child"),true)){
            return ;
        }
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        // This query filters only by sourceid; the enable, body-system and dimtype conditions are
        // applied in the member load below.
        List<Long> orgIds = ModelHelper.getAuthorizedOrgAndViewType(RequestContext.get().getCurrUserId(), this.getView().getFormShowParameter().getAppId(),"fpm_report_process", "47150e89000000ac");
        // 过滤组织查询条件
        QFilter qFilter = new QFilter("sourceid", "in", orgIds);
        DynamicObjectCollection orgMemberColl = QueryServiceHelper.query("fpm_member", "id,bodysystem", new QFilter[]{qFilter});
        List<Object> orgIdList = (List) orgMemberColl.stream().map(item -> item.getLong("id")).distinct().collect(Collectors.toList());
        List<QFilter> qFilterList = new ArrayList<>(4);
        qFilterList.add(new QFilter("enable", "=", "1"));
        qFilterList.add(new QFilter("id", "in", orgIdList));
        String currModelId = this.getPageCache().get(MODELID);
        QFilter systemFilter;
        if (currModelId != null && !StringUtils.isEmpty(currModelId)) {
            systemFilter =new QFilter("bodysystem", "=", Long.valueOf(currModelId));
        } else {
            // Without a cached model, the body-system condition uses -1, as in the F7 hook.
            systemFilter =new QFilter("bodysystem", "=", -1);
        }
        qFilterList.add(systemFilter);
        QFilter dimTypeFilter = new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber());
        qFilterList.add(dimTypeFilter);
        Set<Long> sumOrgIds = Arrays.stream(TmcDataServiceHelper.load("fpm_member", "id,name", qFilterList.toArray(new QFilter[0]))).map(e -> e.getLong("id")).collect(Collectors.toSet());
        Set<ComboItem> orgComboItem = this.getOrgComboItem(sumOrgIds);
        // The list is limited to reports whose reportorg is one of the ids getOrgComboItem
        // returned: the authorised members of the cached model and their descendants.
        qFilters.add(new QFilter("reportorg", "in", orgComboItem.stream().map(e -> Long.valueOf(e.getValue())).collect(Collectors.toSet())));
    }

}
