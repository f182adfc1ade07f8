/*
 * Drives the metric-member list page: it keeps the list filtered to one body system and to the
 * metric dimension, proposes the next metric number when a member is added, and guards enable,
 * disable and delete. setFilter stores the chosen system id in the page cache under
 * "bodysystem.id". filterContainerInit reads it back as the filter's default, and beforeItemClick
 * uses it to query existing metrics, so the list filter must have run before the add button works.
 * beforeDoOperation blocks disable and delete for preset members or for members that a template
 * references.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;
import kd.tmc.fpm.formplugin.basesetting.FpmBaseFilterPlugin;

/**
 * 度量成员列表插件
 */
public class MetricMemberList extends FpmBaseFilterPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the add-member toolbar button is registered, so beforeItemClick below sees just
        // that item key from this plugin.
        addItemClickListeners(new String[]{"btn_addmember"});
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The cache is empty on the first load, so the default is applied only after setFilter has
        // stored a system id; it then keeps the same system selected when the filter panel is
        // rebuilt.
        String modelId = this.getPageCache().get("bodysystem.id");
        if (modelId == null) {return;}
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Expects the common filter to contain a "bodysystem.name" column; the cached id becomes
        // its default value.
        CommonFilterColumn filterColumn = (CommonFilterColumn) commonFilterColumns.stream().filter(c -> c.getFieldName().equals("bodysystem.name")).findFirst().get();
        filterColumn.setDefaultValue(modelId);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // Picks the first filter on any bodysystem property; a filter on another path such as
        // "bodysystem.name" is found here but left alone by the property check below.
        Optional<QFilter> first = qFilters.stream().filter(i -> i.getProperty().startsWith("bodysystem")).findFirst();
        QFilter systemFilter = first.orElse(null);
        if (systemFilter == null) {
            // With no system chosen the list is restricted to system id 0, and the dimension-type
            // filter is not added.
            systemFilter = new QFilter("bodysystem.id", "=", 0L);
            qFilters.add(systemFilter);
            return;
        }
        String property = systemFilter.getProperty();
        if (!"bodysystem.id".equals(property)) {
            return;
        }
        // A multi-value filter prints its value as a bracketed list, e.g. "[101, 102]", which is
        // stripped and split so only "101" is kept; a single value such as "101" passes through
        // unchanged.
        String modelId = systemFilter.getValue().toString();
        if (modelId.contains("[")) {
            String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
            modelId = modelIdArr[0].trim();
        }
        // Caching the id here is what later lets filterContainerInit and the add button work with
        // the current system.
        this.getPageCache().put("bodysystem.id", modelId);
        QFilter filter = new QFilter("dimtype", "=", DimsionEnums.METRIC.getNumber());
        qFilters.add(filter);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_addmember":
                String systemId = getPageCache().get("bodysystem.id");
                // Needs a cached numeric system id, so the list must have been filtered by system
                // before the button is clicked.
                QFilter filter = new QFilter("bodysystem", "=", Long.valueOf(systemId));
                filter.and(new QFilter("dimtype", "=", DimsionEnums.METRIC.getNumber()));
                DynamicObject[] load = TmcDataServiceHelper.load("fpm_member", "id,number", new QFilter[]{filter});
                // Numbers are read as one leading letter plus digits, so "M041" gives 41, and
                // sorting descending puts the highest first; a number without digits after its
                // first character makes the parse throw.
                List<DynamicObject> sortedList = Arrays.stream(load).sorted(Comparator.comparing(o -> {
                    String number = o.getString("number");
                    return Integer.valueOf(number.substring(1));
                }, Comparator.reverseOrder())).collect(Collectors.toList());
                DynamicObject firstMetric = sortedList.get(0);
                String number = firstMetric.getString("number");
                String endNumberStr = number.substring(1);
                String finalStr = "M";
                // The next number is the highest plus one, zero-padded to three digits: 41 becomes
                // "M042", 9 becomes "M010", and 999 becomes "M1000" with no padding.
                int endNum = Integer.parseInt(endNumberStr) + 1;
                if (endNum < 10) {
                    finalStr = finalStr + "00" + endNum;
                } else if (endNum < 100) {
                    finalStr = finalStr + "0" + endNum;
                } else {
                    finalStr = finalStr + endNum;
                }
                // The proposed number is left in the page cache under "MetricNumber" rather than
                // being returned.
                getPageCache().put("MetricNumber", finalStr);
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // The selected primary keys are later cast to Long, so members must have Long ids.
        List<Object> ids = Arrays.stream(getSelectedRows().getPrimaryKeyValues()).collect(Collectors.toList());
        DynamicObject[] metric = TmcDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("fpm_member"));

        // Maps each selected member by primary key so that its metric type and name can be put
        // into the error messages.
        Map<Object, DynamicObject> metricTypeMap = Arrays.stream(metric).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));

        String metricProp = "metricentry.newmetrictype";
        String remarkSelectProp = String.join(",", "id", "number", "name", metricProp);
        // Finds templates whose metric entry points at a selected member and groups each
        // template's number+name under that member id; with "】【" as the joiner, two templates give
        // e.g. "T01Cash】【T02Bank", and the message supplies the outer brackets.
        DynamicObjectCollection metricLoad = QueryServiceHelper.query("fpm_template", remarkSelectProp, new QFilter(metricProp, "in", ids).toArray());
        Map<Long, String> metricMap = metricLoad.stream().collect(Collectors.groupingBy(d -> d.getLong(metricProp),
                Collectors.mapping(o -> o.getString("number") + o.getString("name"), Collectors.joining("】【"))));

        // 查询报表类型分录中关联引用了所选成员的模板
        String posBDProp = String.join(".","reporttypeentry", "newreferencepos", "fbasedataid");
        String posSelectProp = String.join(",", "id", "number", "name", posBDProp);
        // Same grouping as above, for templates that reference the member through the report-type
        // entry's reference positions.
        DynamicObjectCollection posLoad = QueryServiceHelper.query("fpm_template", posSelectProp, new QFilter(posBDProp, "in", ids).toArray());
        Map<Long, String> posMap = posLoad.stream().collect(Collectors.groupingBy(d -> d.getLong(posBDProp),
                Collectors.mapping(o -> o.getString("number") + o.getString("name"), Collectors.joining("】【"))));

        DynamicObject[] metricMembers = TmcDataServiceHelper.load(this.getSelectedRows().getPrimaryKeyValues(), MetadataServiceHelper.getDataEntityType("fpm_member"));
        // True when at least one selected member is preset; a single preset member blocks the
        // whole disable or delete.
        boolean matchPreset = Arrays.stream(metricMembers).anyMatch(item -> item.getBoolean("preset"));

        if ("chkenable".equals(key)) {
            // The check operation only forwards to the real enable operation; no reference checks
            // apply to enabling.
            this.getView().invokeOperation("enable");
        }
        if ("chkdisable".equals(key)) {
            if (matchPreset) {
                getView().showErrorNotification(ResManager.loadKDString("禁用失败，系统预置的度量及指标记录不允许禁用。", "MetricMemberList_3", "tmc-fpm-formplugin"));
                args.setCancel(true);
                return;
            }
            StringBuilder errMsg = new StringBuilder();
            // Both reference maps are checked, so a member used in both ways produces two
            // messages, one from each map.
            for (Object id : ids) {
                //对引用了当前数据的模板做提示
                if (metricMap.containsKey((Long) id)) {
                    DynamicObject metricObj = metricTypeMap.get(id);
                    String msg = String.format(ResManager.loadKDString("%1$s【%2$s】已被【%3$s】模板关联引用，不允许禁用。\n", "MetricMemberList_1", "tmc-fpm-formplugin"),
                            MetricMemberTypeEnum.getEnumByCode(metricObj.getString("metrictype")).getName(), metricObj.get("name"), metricMap.get(id));
                    errMsg.append(msg);
                }
                //对引用了当前数据的模板做提示
                if (posMap.containsKey((Long) id)) {
                    DynamicObject metricObj = metricTypeMap.get(id);
                    String msg = String.format(ResManager.loadKDString("%1$s【%2$s】已被【%3$s】模板关联引用，不允许禁用。\n", "MetricMemberList_1", "tmc-fpm-formplugin"),
                            MetricMemberTypeEnum.getEnumByCode(metricObj.getString("metrictype")).getName(), metricObj.get("name"), posMap.get(id));
                    errMsg.append(msg);
                }
            }
            // Any reference cancels the whole disable; the real disable operation runs only when
            // no message was built at all.
            if (errMsg.length() > 0){
                this.getView().showErrorNotification(errMsg.toString());
                args.setCancel(true);
            }else {
                this.getView().invokeOperation("disable");
            }
        }
        // Delete runs the same preset and reference checks as disable, but the delete itself is
        // the operation in progress, so it is only cancelled on error and otherwise goes ahead.
        if ("delete".equals(key)) {
            if (matchPreset) {
                getView().showErrorNotification(ResManager.loadKDString("删除失败，系统预置的度量及指标记录不允许删除。", "MetricMemberList_0", "tmc-fpm-formplugin"));
                args.setCancel(true);
                return;
            }
            StringBuilder errMsg = new StringBuilder();
            for (Object id : ids) {
                //对引用了当前数据的模板做提示
                if (metricMap.containsKey((Long) id)) {
                    DynamicObject metricObj = metricTypeMap.get(id);
                    String msg = String.format(ResManager.loadKDString("%1$s【%2$s】已被【%3$s】模板关联引用，不允许删除。\n", "MetricMemberList_2", "tmc-fpm-formplugin"),
                            MetricMemberTypeEnum.getEnumByCode(metricObj.getString("metrictype")).getName(), metricObj.get("name"), metricMap.get(id));
                    errMsg.append(msg);
                }
                //对引用了当前数据的模板做提示
                if (posMap.containsKey((Long) id)) {
                    DynamicObject metricObj = metricTypeMap.get(id);
                    String msg = String.format(ResManager.loadKDString("%1$s【%2$s】已被【%3$s】模板关联引用，不允许删除。\n", "MetricMemberList_2", "tmc-fpm-formplugin"),
                            MetricMemberTypeEnum.getEnumByCode(metricObj.getString("metrictype")).getName(), metricObj.get("name"), posMap.get(id));
                    errMsg.append(msg);
                }
            }
            if (errMsg.length() > 0) {
                this.getView().showErrorNotification(errMsg.toString());
                args.setCancel(true);
            }
        }
    }
}
