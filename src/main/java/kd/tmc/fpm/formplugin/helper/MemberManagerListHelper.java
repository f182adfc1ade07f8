/*
 * Builds the tree node types and the per-dimension button and list-field settings for a member
 * management list. Each preset dimension becomes a non-leaf node under the root, and report type
 * hangs under period. A static table maps each dimension number to a pair: button keys on the left
 * and list field keys on the right. pair appends the shared audit fields to every field list.
 * loadTreeNodeTypeList adds one node per custom dimension of a system, and
 * getFieldByDimensionNumber falls back to the custom entry for any number not in the table.
 */
package kd.tmc.fpm.formplugin.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.property.TmcTreeNodeTypeProp;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * 成员管理树列表：树节点类型（每个维度一类，期间下再分编报类型），以及各维度可用的按钮与显示的列表字段
 */
public class MemberManagerListHelper {
    public static final TmcTreeNodeTypeProp NODE_ORG = dimensionNode(DimsionEnums.ORG);
    public static final TmcTreeNodeTypeProp NODE_PERIOD = dimensionNode(DimsionEnums.PERIOD);
    /**
     * Static fields initialize in the order they are written, so NODE_PERIOD must stay above this
     * line; if it were moved below, the parent passed here would be null.
     */
    public static final TmcTreeNodeTypeProp NODE_REPORTTYPE = new TmcTreeNodeTypeProp("ReportType", NODE_PERIOD,
            TmcTreeNodeTypeProp.LeafMode.AUTO);
    public static final TmcTreeNodeTypeProp NODE_CURRENCY = dimensionNode(DimsionEnums.CURRENCY);
    public static final TmcTreeNodeTypeProp NODE_COMPANY = dimensionNode(DimsionEnums.COMPANY);
    public static final TmcTreeNodeTypeProp NODE_SETLTMENT = dimensionNode(DimsionEnums.SETLTMENT);
    public static final TmcTreeNodeTypeProp NODE_SUBJECT = dimensionNode(DimsionEnums.SUBJECT);
    public static final TmcTreeNodeTypeProp NODE_METRIC = dimensionNode(DimsionEnums.METRIC);

    /**
     * This must be declared before the static block, because pair reads it while that block runs.
     */
    private static final String[] COMMON_FIELDS = {"enable", "modifier", "modifytime"};
    private static final Map<String, Pair<String[], String[]>> FIELDS_BY_DIMENSION = new HashMap<>();

    static {
        // Every entry goes through pair, so each field list ends with the common fields. For
        // example, the currency entry becomes number, name, description, enable, modifier and
        // modifytime, which is six fields.
        FIELDS_BY_DIMENSION.put(DimsionEnums.ORG.getNumber(), pair(new String[]{"btn_delmember", "btn_enable", "btn_disable", "btn_sysimport"},
                "number", "name", "level", "issum", "currency", "description"));
        FIELDS_BY_DIMENSION.put(DimsionEnums.PERIOD.getNumber(), pair(new String[]{"btn_batchadd", "btn_enable", "btn_disable"},
                "number", "name", "reporttype", "startdate", "enddate"));
        FIELDS_BY_DIMENSION.put(DimsionEnums.SUBJECT.getNumber(), pair(new String[]{"btn_addmember", "btn_delmember", "btn_enable", "btn_disable", "btn_sysimport"},
                "number", "name", "flow", "ways", "formula"));
        FIELDS_BY_DIMENSION.put(DimsionEnums.CURRENCY.getNumber(), pair(new String[]{"btn_delmember", "btn_enable", "btn_disable", "btn_sysimport"},
                "number", "name", "description"));
        FIELDS_BY_DIMENSION.put(DimsionEnums.METRIC.getNumber(), pair(new String[]{"btn_addmember", "btn_delmember", "btn_enable", "btn_disable"},
                "number", "name", "metrictype", "metricuse", "metricdatatype"));
        FIELDS_BY_DIMENSION.put(DimsionEnums.SETLTMENT.getNumber(), pair(new String[]{"btn_addmember", "btn_delmember", "btn_enable", "btn_disable", "btn_sysimport"},
                "number", "name", "description"));
        FIELDS_BY_DIMENSION.put(DimsionEnums.COMPANY.getNumber(), pair(new String[]{"btn_addmember", "btn_delmember", "btn_enable", "btn_disable", "btn_sysimport"},
                "number", "name", "description", "relcaporg"));
        FIELDS_BY_DIMENSION.put(DimsionEnums.CUSTOM.getNumber(), pair(new String[]{"btn_addmember", "btn_delmember", "btn_enable", "btn_disable"},
                "number", "name", "description"));
    }

    private static TmcTreeNodeTypeProp dimensionNode(DimsionEnums dimension) {
        return new TmcTreeNodeTypeProp(dimension.getNumber(), TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
    }

    private static Pair<String[], String[]> pair(String[] buttons, String... fields) {
        // The fields are copied into an ArrayList because the list from Arrays.asList has a fixed
        // size, and addAll on it would throw UnsupportedOperationException.
        List<String> all = new ArrayList<>(Arrays.asList(fields));
        all.addAll(Arrays.asList(COMMON_FIELDS));
        return Pair.of(buttons, all.toArray(new String[0]));
    }

    /**
     * 体系的树节点类型：预置维度各一类、期间下的编报类型，以及体系中每个自定义维度（以其编码为名）
     */
    public static List<TmcTreeNodeTypeProp> loadTreeNodeTypeList(String modelId) {
        // The eight preset types are always returned, even when there is no system id.
        List<TmcTreeNodeTypeProp> types = new ArrayList<>(Arrays.asList(NODE_ORG, NODE_PERIOD, NODE_REPORTTYPE, NODE_CURRENCY,
                NODE_COMPANY, NODE_SETLTMENT, NODE_SUBJECT, NODE_METRIC));
        // A null, empty or whitespace-only id skips the query.
        if (StringUtils.isBlank(modelId)) {
            return types;
        }
        // Long.valueOf throws NumberFormatException for a non-numeric id. The filter keeps only
        // dimensions of this system whose basedata is the custom number.
        QFilter filter = new QFilter("bodysystem", "=", Long.valueOf(modelId)).and("basedata", "=", DimsionEnums.CUSTOM.getNumber());
        for (DynamicObject dimension : QueryServiceHelper.query("fpm_dimension", "number", new QFilter[]{filter})) {
            // Custom nodes are named by their own number, so getFieldByDimensionNumber finds no
            // table entry for them and uses the custom entry.
            types.add(new TmcTreeNodeTypeProp(dimension.getString("number"), TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF));
        }
        return types;
    }

    /**
     * 维度可用的按钮（左）与列表显示的字段（右）；未预置的维度按自定义维度处理
     */
    public static Pair<String[], String[]> getFieldByDimensionNumber(String dimensionNumber) {
        // A null or unknown number also gets the custom entry. The stored arrays are returned as
        // they are, so a caller that changes them alters every later lookup.
        return FIELDS_BY_DIMENSION.getOrDefault(dimensionNumber, FIELDS_BY_DIMENSION.get(DimsionEnums.CUSTOM.getNumber()));
    }

    /**
     * 来源于其他基础资料的自定义维度：成员只能系统引入，不能手工新增
     */
    public static Pair<String[], String[]> getOtherBaseInfoFieldPair() {
        // A new pair is built on each call. Its fields match the custom entry, but the buttons
        // leave out btn_addmember and include btn_sysimport.
        return pair(new String[]{"btn_delmember", "btn_enable", "btn_disable", "btn_sysimport"}, "number", "name", "description");
    }
}
