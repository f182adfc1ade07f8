/*
 * Drives a dialog whose grid lists dimensions and, for each row, the dimension members picked for
 * a report check rule. It reads the body system and the check type from the parent form. On
 * creation, the callbackColumn custom parameter decides how rows are filled: from an entryRow JSON
 * list of ReportVerifyRuleDimension, from the dimensionIdList key in the parent page cache, or,
 * for an in-table check, with the subject dimension preset in row 0. Both F7 pickers are filtered
 * to the parent's body system, and a row's member field stays disabled until the row has a
 * dimension. On confirm, the chosen dimension ids go to the parent page cache and the grid is
 * returned to the parent under dimensionMembers.
 */
package kd.tmc.fpm.formplugin.basesetting;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckTypeEnum;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRuleDimension;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRuleDimensionMember;
import kd.tmc.fpm.common.enums.DimsionEnums;

import org.apache.commons.collections.MapUtils;

/**
 * @Description 新增/编辑维度-设置表内检验规则
 */
public class ReportVerifyRuleDimensionEdit extends AbstractBasePlugIn implements BeforeF7SelectListener, AfterF7SelectListener{

    /**
     * Both pickers use this plugin as their listener, so beforeF7Select and afterF7Select branch
     * on the control key, which is dimension or mulmembers.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit dimension = this.getView().getControl("dimension");
        dimension.addBeforeF7SelectListener(this);
        dimension.addAfterF7SelectListener(this);

        BasedataEdit dimensionMembers = this.getView().getControl("mulmembers");
        dimensionMembers.addBeforeF7SelectListener(this);
        dimensionMembers.addAfterF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // When the form is opened without custom parameters, the grid keeps whatever default rows
        // the form created and nothing is preloaded.
        if (MapUtils.isEmpty(customParams)) {
            return;
        }
        handleEditView(customParams);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read, so the row index and both values come
        // from that single change.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newVal = e.getChangeSet()[0].getNewValue();
        Object oldVal = e.getChangeSet()[0].getOldValue();
        // An unchanged value returns early, so reselecting the same dimension keeps the members
        // already chosen.
        if (Objects.equals(newVal, oldVal)) {
            return;
        }
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "dimension":
                // Changing a row's dimension wipes its members, because the members picker is
                // filtered by dimension and the old members belong to the previous one.
                this.getModel().setValue("mulmembers", null, rowIndex);
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = ((Control)evt.getSource()).getKey();
        if (StringUtils.equals(key, "dimension")) {
            DynamicObject system = getBodySystemObject();
            // With no body system on the parent, no filter is set here and the picker opens with
            // its default list.
            if (system == null) {
                return;
            }
            ListShowParameter showParam = (ListShowParameter)evt.getFormShowParameter();
            // Only dimensions of the parent's body system are offered, and the organisation,
            // period and metric dimensions are left out by their number.
            QFilter qFilter = new QFilter("bodysystem","=",system.getPkValue());

            //过滤维度 : 机构，期间，指标
            List<String> numberList = new ArrayList<>();
            numberList.add(DimsionEnums.ORG.getNumber());
            numberList.add(DimsionEnums.PERIOD.getNumber());
            numberList.add(DimsionEnums.METRIC.getNumber());

            QFilter numberFilter = new QFilter("number", "not in", numberList);
            qFilter.and(numberFilter);

            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            // With an empty grid only those two filters apply, and dimensionFilterIds is not read.
            if(CollectionUtils.isEmpty(entryEntity)) {
                showParam.getListFilterParameter().setFilter(qFilter);
                return;
            }
            // Collects the primary keys of the dimensions already set in any row, skipping rows
            // with no dimension; the current row's own dimension is among them.
            List<Object> idList = entryEntity.stream().map(entryRow -> {
                DynamicObject dynamicObject = entryRow.getDynamicObject("dimension");
                if (dynamicObject == null) {
                    return null;
                }
                return dynamicObject.getPkValue();
            }).filter(Objects::nonNull).collect(Collectors.toList());

            // 过滤已选维度
            List<Integer> filterIds = getFilterIds(this.getView().getFormShowParameter().getCustomParams());
            if (CollectionUtils.isNotEmpty(filterIds)) {
                idList.addAll(filterIds);
            }
            // Example: rows hold dimensions 10 and 20 and dimensionFilterIds is [30], so the
            // picker excludes ids 10, 20 and 30 and a dimension already in use cannot be picked
            // again.
            QFilter colFilter = new QFilter("id","not in",idList);
            qFilter.and(colFilter);
            showParam.getListFilterParameter().setFilter(qFilter);
        }
        if (StringUtils.equals(key, "mulmembers")) {
            DynamicObject system = getBodySystemObject();
            if (system == null) {
                return;
            }
            // The members picker works on the focused row. A row with no dimension cancels the
            // picker outright, since members are filtered by the row's dimension.
            int index=getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", index);
            ListShowParameter showParam = (ListShowParameter)evt.getFormShowParameter();
            QFilter qFilter = new QFilter("bodysystem","=",system.getPkValue());

            DynamicObject dimensionObject = entryRowEntity.getDynamicObject("dimension");
            if (dimensionObject == null) {
                evt.setCancel(true);
                return;
            }
            // The list is narrowed by the dimension's id, while the tree is narrowed by the
            // dimension's number matched against dimtype; both stay within the same body system.
            QFilter numberFilter = new QFilter("dimension", "=", dimensionObject.getPkValue());
            qFilter.and(numberFilter);
            // 维度成员树形列表主体
            List<QFilter> qFilters=new ArrayList<>();
            qFilters.add(new QFilter("bodysystem", "=", system.getPkValue()));
            qFilters.add(new QFilter("dimtype", "=", dimensionObject.get("number")));
            showParam.getTreeFilterParameter().setQFilters(qFilters);

            showParam.getListFilterParameter().setFilter(qFilter);
            showParam.setFormId("bos_listf7");
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(key, "dimension")) {
            Object inputValue = evt.getInputValue();
            // Enables the focused row's member field once a dimension is picked; afterDoOperation
            // disables it on each new row.
            if (Objects.nonNull(inputValue)) {
                int index = getModel().getEntryCurrentRowIndex("entryentity");
                this.getView().setEnable(true, index, "mulmembers");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        switch (op.getOperateKey()) {
            case "deleteentry":
                // A delete is refused only for an in-table check when row 0, the preset subject
                // dimension row, is among the selected rows. The error message says the plan
                // subject dimension and its members must stay as a check item.
                Boolean deleteFirstColumn = handleCheckDeleteFirstColumn();
                if (deleteFirstColumn) {
                    this.getView().showErrorNotification(ResManager.loadKDString("删行失败，校验类型=表内数据校验时，必须设置计划科目维度及其维度成员作为检验项，请确认。",
                                    "ReportVerifyRuleDimensionEdit_0", "tmc-fpm-formplugin"));
                    args.setCancel(Boolean.TRUE);
                }
                break;
            case "confirm":
                //存储到页面缓存
                handleDimensionIdPageCache();
                //组装返回给父页面的数据
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                // The cache is written before the grid is returned, so a later dialog opened in
                // checkeddimension mode can read the dimension ids chosen here. The parent
                // receives the grid's entry collection, members included.
                Map<String,Object> map = new HashMap<>();
                map.put("dimensionMembers",entryEntity);
                this.getView().returnDataToParent(map);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        if ("newentry".equals(op.getOperateKey())) {
            int index = getModel().getEntryCurrentRowIndex("entryentity");
            // A new row starts with its member field disabled; afterF7Select enables it once the
            // row gets a dimension.
            this.getView().setEnable(false, index, "mulmembers");
        }
    }

    /**
     * 将勾选的维度和成员加载到录入面板中
     * @param customParams
     */
    private void handleCheckedDimension(Map<String, Object> customParams) {
        // Handles the checkeddimension callback. Rows are fixed here, so the add-row and
        // delete-row buttons are hidden and each filled row has its dimension locked.
        this.getView().setVisible(false, new String[]{"newentry", "deleteentry"});
        String entryRow = (String) customParams.get("entryRow");
        // Without entryRow, rows come only from the dimension ids that confirm stored in the
        // parent page cache.
        if (StringUtils.isEmpty(entryRow)) {
            IPageCache pageCache = getView().getParentView().getPageCache();
            // 取缓存中已选的维度
            String dimensionIdList = pageCache.get("dimensionIdList");
            // With no cached ids, only row 0 is deleted, so at most one default row is removed,
            // and the grid is then refreshed.
            if (StringUtils.isEmpty(dimensionIdList)) {
                int entryRowCount = getModel().getEntryRowCount("entryentity");
                if (entryRowCount > 0) {
                    getModel().deleteEntryRow("entryentity", 0);
                    getView().updateView("entryentity");
                }
                return;
            } else {
                Object clear = customParams.get("needClear");
                // A needClear value of true drops the cached ids and empties the grid the same
                // way, so later opens find no cached ids until confirm writes them again.
                if (Objects.nonNull(clear) && Boolean.parseBoolean(clear.toString())) {
                    pageCache.remove("dimensionIdList");
                    int entryRowCount = getModel().getEntryRowCount("entryentity");
                    if (entryRowCount > 0) {
                        getModel().deleteEntryRow("entryentity", 0);
                        getView().updateView("entryentity");
                    }
                    return;
                }
            }
            List<String> objects = JSON.parseArray(dimensionIdList, String.class);
            if (CollectionUtils.isEmpty(objects)) {
                return;
            }
            // Row 0 is reused for the first id and new rows are created for the rest. For example,
            // cached ids ["5","7"] put 5 in row 0 and 7 in a new row, each with the dimension
            // locked and the member field enabled.
            int index = 0;
            for (int i = 0; i < objects.size(); i++) {
                if (i > 0) {
                    index = getModel().createNewEntryRow("entryentity");
                }
                getModel().setValue("dimension", Long.valueOf(String.valueOf(objects.get(i))), index);
                getView().setEnable(false, index, "dimension");
                getView().setEnable(true, index, "mulmembers");
            }
        } else {
            // With entryRow, row 0 is dropped first. Each ReportVerifyRuleDimension then gets a
            // new row holding its dimension id and its member ids as a Long array, with the
            // dimension locked.
            int entryRowCount = getModel().getEntryRowCount("entryentity");
            if (entryRowCount > 0) {
                getModel().deleteEntryRow("entryentity", 0);
            }
            List<ReportVerifyRuleDimension> verifyRuleDimensionParams =
                    JSON.parseArray(entryRow, ReportVerifyRuleDimension.class);
            if (CollectionUtils.isEmpty(verifyRuleDimensionParams)) {
                return;
            }
            for (ReportVerifyRuleDimension dimensionParam : verifyRuleDimensionParams) {
                int entryIndex = getModel().createNewEntryRow("entryentity");
                getModel().setValue("dimension", dimensionParam.getDimensionId(), entryIndex);

                List<Long> idList = dimensionParam.getMemberParams().stream()
                        .map(ReportVerifyRuleDimensionMember::getDimensionMemberId)
                        .collect(Collectors.toList());
                Long[] ids = new Long[idList.size()];
                for (int i = 0; i < idList.size(); i++) {
                    ids[i] = idList.get(i);
                }
                getModel().setValue("mulmembers", ids, entryIndex);
                getView().setEnable(false, entryIndex, "dimension");
            }

            // Cached ids not yet present in any row are then appended with no members. For
            // example, entryRow holding dimension 5 with cached ids ["5","7"] adds one row for 7.
            IPageCache pageCache = getView().getParentView().getPageCache();
            String dimensionIdList = pageCache.get("dimensionIdList");
            if (StringUtils.isEmpty(dimensionIdList)) {
                return;
            }
            List<String> dimensionIds = JSON.parseArray(dimensionIdList, String.class);
            if (CollectionUtils.isEmpty(dimensionIds)) {
                return;
            }
            for (String id : dimensionIds) {
                // The grid is re-read for each id, so rows appended earlier in this loop count in
                // the match.
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                if (CollectionUtils.isEmpty(entryEntity)) {
                    int index = getModel().createNewEntryRow("entryentity");
                    getModel().setValue("dimension", Long.valueOf(id), index);
                    getView().setEnable(false, index, "dimension");
                    continue;
                }
                // The match compares each row's dimension primary key with the id parsed as a
                // Long.
                boolean noneMatch = entryEntity.stream().noneMatch(item -> {
                    DynamicObject dynamicObject = item.getDynamicObject("dimension");
                    return dynamicObject.getPkValue().equals(Long.valueOf(id));
                });
                if (noneMatch) {
                    int index = getModel().createNewEntryRow("entryentity");
                    getModel().setValue("dimension", Long.valueOf(id), index);
                    getView().setEnable(false, index, "dimension");
                }
            }
        }
    }

    /**
     * 将勾选的维度加载到页面中
     * @param customParams
     */
    private void handleCheckDimension(Map<String, Object> customParams) {
        // Handles the checkdimension callback. Without entryRow the in-table preset runs; with it
        // the grid is rebuilt as in handleCheckedDimension, but dimensions stay editable and the
        // parent cache is not read.
        String entryRow = (String) customParams.get("entryRow");
        if (StringUtils.isEmpty(entryRow)) {
            //处理内表场景
            handleInTableScene();
        } else {
            int entryRowCount = getModel().getEntryRowCount("entryentity");
            if (entryRowCount > 0) {
                getModel().deleteEntryRow("entryentity", 0);
            }
            List<ReportVerifyRuleDimension> verifyRuleDimensionParams =
                    JSON.parseArray(entryRow, ReportVerifyRuleDimension.class);
            if (CollectionUtils.isEmpty(verifyRuleDimensionParams)) {
                return;
            }
            for (ReportVerifyRuleDimension dimensionParam : verifyRuleDimensionParams) {
                int entryIndex = getModel().createNewEntryRow("entryentity");
                getModel().setValue("dimension", dimensionParam.getDimensionId(), entryIndex);

                List<Long> idList = dimensionParam.getMemberParams().stream()
                        .map(ReportVerifyRuleDimensionMember::getDimensionMemberId)
                        .collect(Collectors.toList());
                Long[] ids = new Long[idList.size()];
                for (int i = 0; i < idList.size(); i++) {
                    ids[i] = idList.get(i);
                }
                getModel().setValue("mulmembers", ids, entryIndex);
            }
        }
    }

    /**
     * 存储选中的维度ID到缓存中
     */
    private void handleDimensionIdPageCache() {
        // Gathers the distinct dimension ids of all rows as strings into a set, and that set's
        // JSON replaces dimensionIdList in the parent page cache. An empty grid returns before
        // writing, leaving any earlier value in place.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        Set<String> idListSet = entryEntity.stream().map(entryRow -> {
            DynamicObject dynamicObject = entryRow.getDynamicObject("dimension");
            if (dynamicObject == null) {
                return null;
            }
            return dynamicObject.getPkValue();
        }).filter(Objects::nonNull).map(Object::toString).collect(Collectors.toSet());
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        String json = SerializationUtils.toJsonString(idListSet);
        pageCache.put("dimensionIdList",json);
    }

    /**
     * 处理内表场景
     */
    private void handleInTableScene() {
        // Makes no change when there is no parent view.
        IFormView parentView = this.getView().getParentView();
        if (Objects.isNull(parentView)) {
            return;
        }
        String value = (String) parentView.getModel().getValue("checktype");
        // For an in-table check, the body system's subject dimension is found by number among its
        // fpm_dimension records and set into the dimension field without a row index. Row 0's
        // dimension is then locked.
        if (StringUtils.equals(ReportVerifyCheckTypeEnum.IN_TABLE.getCode(),value)) {
            DynamicObject bodySystemObject = getBodySystemObject();
            if (Objects.isNull(bodySystemObject)) {
                return;
            }
            QFilter qFilter = new QFilter("bodysystem","=",bodySystemObject.getPkValue());
            DynamicObjectCollection query = QueryServiceHelper.query("fpm_dimension", "id,number", new QFilter[]{qFilter});
            if (CollectionUtils.isEmpty(query)) {
                return;
            }
            // 默认设置科目为第一维度且不能修改
            List<DynamicObject> collect = query.stream().filter(i -> DimsionEnums.SUBJECT.getNumber().equals(i.get("number")))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(collect)) {
                return;
            }
            DynamicObject dynamicObject = collect.get(0);
            getModel().setValue("dimension",(dynamicObject.getLong("id")));
            this.getView().setEnable(false, 0, "dimension");
        }

        // Runs for any check type: if row 0 still has no dimension, its member field is disabled,
        // so members cannot be picked before a dimension.
        Object members = getModel().getValue("dimension", 0);
        if (Objects.isNull(members)) {
            this.getView().setEnable(false, 0, "mulmembers");
        }
    }

    /**
     * 获取业务体系
     * @return
     */
    private DynamicObject getBodySystemObject() {
        // Reads the parent form's bodysysmanage value. It returns null when there is no parent
        // view or the field is empty; both pickers and the in-table preset depend on it.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return null;
        }
        DynamicObject system = (DynamicObject)parentView.getModel().getValue("bodysysmanage");
        if (Objects.isNull(system)) {
            return null;
        }
        return system;
    }

    /**
     * 处理内表场景时删除第一列校验
     */
    private Boolean handleCheckDeleteFirstColumn() {
        IFormView parentView = this.getView().getParentView();
        if (Objects.isNull(parentView)) {
            return false;
        }
        // Only an in-table check protects row 0; for any other check type the delete goes ahead.
        String value = (String) parentView.getModel().getValue("checktype");
        if (!StringUtils.equals(ReportVerifyCheckTypeEnum.IN_TABLE.getCode(),value)) {
            return false;
        }

        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // True when row 0 is among the selected rows; no selection or a null selection yields
        // false.
        return selectRows != null && selectRows.length > 0 && Arrays.stream(selectRows).anyMatch(row -> row == 0);
    }

    /**
     * 获取已选择的维度ID列表
     * @param customParams
     * @return
     */
    private List<Integer> getFilterIds(Map<String, Object> customParams) {
        // Returns the dimensionFilterIds custom parameter when it is a List, cast unchecked to
        // List<Integer>, and null otherwise; beforeF7Select then adds nothing to its exclusions.
        Object o = customParams.get("dimensionFilterIds");
        if (!Objects.isNull(o) && o instanceof List) {
            List<Integer> filterIds = (List<Integer>) o;
            return filterIds;
        }
        return null;
    }

    /**
     * 处理编辑时的数据
     * @param customParams
     */
    private void handleEditView(Map<String, Object> customParams) {
        // 勾选维度成员，勾选维度成员校验
        Object callbackColumn = customParams.get("callbackColumn");
        // Only the callbackColumn values checkdimension and checkeddimension fill the grid; a
        // missing or other value leaves the grid as created.
        if (Objects.isNull(callbackColumn)) {
            return;
        }
        if (StringUtils.equals("checkdimension", callbackColumn.toString())) {
            // 勾选维度
            handleCheckDimension(customParams);
        }
        if (StringUtils.equals("checkeddimension", callbackColumn.toString())) {
            handleCheckedDimension(customParams);
        }

    }
}
