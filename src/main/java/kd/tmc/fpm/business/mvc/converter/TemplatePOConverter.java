/*
 * Builds a ReportTemplate from a stored fpm_template data object. convertToTemplate reads the
 * header, the report type entries and the subject entries, then places dimensions from the layout
 * entry. A template without layout rows is read instead through addAnalysisDims, and a detail
 * template then gets its detail fields appended as columns through addDetailDims. Member scopes
 * are matched by dimension id in the dimension setting entry. ids turns each multi-select base
 * data collection into a list of ids. Last, the metric members in scope are loaded to record their
 * preset types.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateConsultSeatType;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateReferencePosType;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.model.template.TemplateMetric;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.common.enums.TemplateDimBDTypeEnum;

/**
 * 模板的存储对象（fpm_template）转为领域对象
 */
public class TemplatePOConverter {

    public static ReportTemplate convertToTemplate(DynamicObject po) {
        ReportTemplate template = new ReportTemplate();
        template.setId(po.getLong("id"));
        // Each reference is checked for null before its id is read, so an empty reference becomes
        // a null id. The same pattern recurs below.
        template.setSystemId(po.getDynamicObject("model") == null ? null : po.getLong("model.id"));
        template.setNumber(po.getString("number"));
        template.setName(po.getString("name"));
        template.setTemplateType(TemplateType.getByNumber(po.getString("templatetype")));
        template.setTemplateUses(ITypeEnum.getByNumber(po.getString("templateuses"), TemplateUseType.class));
        template.setMainTable(po.getBoolean("ismaintable"));
        template.setStartLocation(po.getString("startcell"));
        template.setMaxLineCount(po.getInt("maxnum"));
        template.setAmountUnit(AmountUnit.getByNumber(po.getString("amountunit")));
        // The flag may be stored as "1" or "true"; any other value, null included, means disabled.
        template.setEnable("1".equals(po.getString("enable")) || "true".equals(po.getString("enable")));
        template.setDetailIncludeSum(po.getBoolean("isincludesum"));
        template.setDescription(po.getString("comment"));
        template.setCreatorId(po.getDynamicObject("creator") == null ? null : po.getLong("creator.id"));
        template.setRelease(po.getBoolean("releasestatus"));
        template.setEffectiveDate(po.getDate("effectivedate"));
        template.setSmartGetValSetType(TemplateSmartGetValSetType.getByNumber(po.getString("smartgetvalset")));
        template.setUserIdList(ids(po.getDynamicObjectCollection("user")));
        template.setCurrencyMemberIdList(ids(po.getDynamicObjectCollection("currencymember")));
        // Statistical analysis templates are only id stubs; none of their other fields are loaded.
        template.setStatAnalysisTemplateList(ids(po.getDynamicObjectCollection("statanalysistemplate")).stream().map(id -> {
            ReportTemplate stat = new ReportTemplate();
            stat.setId(id);
            return stat;
        }).collect(Collectors.toList()));
        for (DynamicObject row : po.getDynamicObjectCollection("reporttypeentry")) {
            TemplateReportType reportType = new TemplateReportType();
            reportType.setReportTypeId(row.getDynamicObject("e_reporttype") == null ? null : row.getLong("e_reporttype.id"));
            reportType.setReferenceReportTypeId(row.getDynamicObject("e_refrenceorg") == null ? null : row.getLong("e_refrenceorg.id"));
            // The positions are a comma-separated list of numbers. Unknown numbers are skipped, so
            // three numbers with one unknown add two position types.
            String positions = row.getString("refrencepos");
            if (positions != null && !positions.isEmpty()) {
                for (String position : positions.split(",")) {
                    TemplateReferencePosType type = TemplateReferencePosType.getByNumber(position);
                    if (type != null) {
                        reportType.getReferencePosTypeS().add(type);
                    }
                }
            }
            reportType.setReferencePosIds(ids(row.getDynamicObjectCollection("newreferencepos")));
            reportType.setAuxiliaryFieldIds(ids(row.getDynamicObjectCollection("auxiliaryfield")));
            reportType.setConsultSeatType(ITypeEnum.getByNumber(row.getString("consultseat"), TemplateConsultSeatType.class));
            reportType.setPeriodNum(row.getInt("periodnum"));
            template.getReportTypeList().add(reportType);
        }
        for (DynamicObject row : po.getDynamicObjectCollection("subjecttentry")) {
            TemplateAccountSetting setting = new TemplateAccountSetting();
            setting.setId(row.getLong("id"));
            setting.setAccountMemId(row.getDynamicObject("subject") == null ? null : row.getLong("subject.id"));
            setting.setChildTemplateId(row.getDynamicObject("subtemplate") == null ? null : row.getLong("subtemplate.id"));
            setting.setFormula(row.getString("formula"));
            setting.setInputType(ReportInputType.getByNumber(row.getString("reportways")));
            template.getAccountSettings().add(setting);
        }
        // The rebuilt layout takes the template type just read.
        TemplateLayout layout = new TemplateLayout();
        layout.setTemplateType(template.getTemplateType());
        for (DynamicObject row : po.getDynamicObjectCollection("layoutentry")) {
            DynamicObject dim = row.getDynamicObject("layoutdim");
            TemplateLayout.LayoutInfo info = new TemplateLayout.LayoutInfo();
            info.setDimensionId(dim == null ? null : (Long) dim.getPkValue());
            info.setDimensionName(dim == null ? null : dim.getString("name"));
            info.setDimLocation(DimLocation.getByNumber(row.getString("dimtype")));
            info.setLevel(row.getInt("dimlevel"));
            info.setExpand(row.getBoolean("isopen"));
            info.setIncludeSum(row.getBoolean("iscontaintotal"));
            info.setExpandMembers(ids(row.getDynamicObjectCollection("expandmember")));
            // The stored field is a hide flag, so it is inverted here.
            info.setVisible(!row.getBoolean("dimhide"));
            info.setScopeType(ITypeEnum.getByNumber(row.getString("memberscope"), TemplateDimMemScopeType.class));
            info.setFilterDim(row.getBoolean("filterdim"));
            layout.getDimLayoutInfoList().add(info);
            // Each layout row yields both a layout entry and a template dimension with the same
            // attributes, in the same order.
            TemplateDim templateDim = new TemplateDim();
            templateDim.setDimensionId(info.getDimensionId());
            templateDim.setDimensionNumber(dim == null ? null : dim.getString("basedata"));
            templateDim.setDimensionName(info.getDimensionName());
            templateDim.setLocation(info.getDimLocation());
            templateDim.setLevel(info.getLevel());
            templateDim.setExpand(info.isExpand());
            templateDim.setIncludeSum(info.isIncludeSum());
            templateDim.setVisible(info.isVisible());
            templateDim.setFilterDim(info.isFilterDim());
            templateDim.setScopeType(info.getScopeType());
            // Members come from the dimension setting entry for this dimension, or an empty list
            // when no setting row names it.
            templateDim.setMemberScope(memberScope(po, info.getDimensionId()));
            // A missing or page location puts the dimension on the page.
            if (info.getDimLocation() == DimLocation.ROW) {
                template.getRowDimList().add(templateDim);
            } else if (info.getDimLocation() == DimLocation.COL) {
                template.getColDimList().add(templateDim);
            } else {
                template.getPageDimList().add(templateDim);
            }
        }
        template.setDimLayout(layout);
        // Only a template with no layout rows at all is read as an analysis template.
        if (layout.getDimLayoutInfoList().isEmpty()) {
            addAnalysisDims(po, template);
        }
        if (template.getTemplateType() == TemplateType.DETAIL) {
            DynamicObjectCollection rows = po.getDynamicObjectCollection("detailfieldentry");
            // Detail fields are appended after the dimensions read above. A null detailfieldentry
            // counts as empty.
            addDetailDims(po, (rows == null ? new DynamicObjectCollection() : rows).stream().map(row -> row.getDynamicObject("detailfield")).collect(Collectors.toList()), template);
        }
        TemplateDim metricDim = template.getMetricTplDim();
        // Metrics are read only when a metric dimension with members exists.
        if (metricDim != null && metricDim.getMemberScope() != null && !metricDim.getMemberScope().isEmpty()) {
            // One load with an "in" filter covers every member in scope. Each member found adds a
            // metric with its preset type, in the order the load returns them.
            for (DynamicObject member : BusinessDataServiceHelper.load("fpm_member", "id,metricpresettype",
                    new QFilter[]{new QFilter("id", "in", metricDim.getMemberScope())})) {
                template.getMetrics().add(new TemplateMetric(member.getLong("id"), TemplateMetricType.getByCode(member.getString("metricpresettype"))));
            }
        }
        return template;
    }

    /**
     * A detail template's detail plan fields (detailfieldentry) become its columns after the main
     * dimensions, in the entry's order; a field's id is the dimension id, as the report page compares it.
     * The template's own setting of a field (its dimsettingentry row) gives its visibility and total row, else the field's isshow.
     */
    static void addDetailDims(DynamicObject po, List<DynamicObject> fields, ReportTemplate template) {
        // Numbering continues after the existing dimensions: with five main dimensions, the first
        // detail field gets sequence 5.
        int sequence = template.getAllTemplateDim().size();
        for (DynamicObject field : fields) {
            // A null field is skipped without using a sequence number.
            if (field == null) {
                continue;
            }
            TemplateDim dim = new TemplateDim();
            dim.setDimensionId((Long) field.getPkValue());
            // Every detail field shares the DETAILDIM number; only its id tells them apart.
            dim.setDimensionNumber(DimensionType.DETAILDIM.getNumber());
            dim.setDimensionName(field.getString("name"));
            dim.setLocation(DimLocation.COL);
            dim.setDetailDim(true);
            dim.setDetailDimType(DetailDimType.getDimsionByNumber(field.getString("detaildimtype")));
            String dataType = field.getString("datatype");
            // amount maps to AMOUNT, and basedata or mulbasedata map to BASEDATA. Any other value,
            // null included, maps to TEXT.
            dim.setDetailDataType("amount".equals(dataType) ? DetailDataType.AMOUNT
                    : "basedata".equals(dataType) || "mulbasedata".equals(dataType) ? DetailDataType.BASEDATA : DetailDataType.TEXT);
            DynamicObject entity = field.getDynamicObject("basedatatype");
            dim.setBaseDataType(entity == null ? null : String.valueOf(entity.getPkValue()));
            String option = field.getString("option");
            // The options are a comma-separated list. With no option, the option list is left as
            // the dimension had it.
            if (option != null && !option.isEmpty()) {
                dim.setOptionList(Arrays.asList(option.split(",")));
            }
            dim.setVisible(field.getBoolean("isshow"));
            // The first detail-plan setting row whose dimension equals this field overrides the
            // field's isshow with its inverted hide flag, and sets the total row. With no such
            // row, the total row keeps its default.
            po.getDynamicObjectCollection("dimsettingentry").stream().filter(set -> TemplateDimBDTypeEnum.DETAILPLAN.getValue().equals(set.getString("dimbdtype"))
                    && set.getDynamicObject("dimbd") != null && Objects.equals(set.getDynamicObject("dimbd").getPkValue(), dim.getDimensionId())).findFirst().ifPresent(set -> {
                        dim.setVisible(!set.getBoolean("ishide"));
                        dim.setTotalRow(set.getBoolean("totalrow"));
                    });
            dim.setSequence(sequence++);
            template.getColDimList().add(dim);
        }
    }

    /**
     * An analysis template has no layout: its dimension settings carry the location (type), level,
     * member scope type, filter flag, default filter and hide flag of each dimension, and its metric
     * entry the metrics.
     */
    private static void addAnalysisDims(DynamicObject po, ReportTemplate template) {
        // Rows with no dimension, or with a location number that is not recognized, are skipped.
        // No sequence is assigned to these dimensions.
        for (DynamicObject row : po.getDynamicObjectCollection("dimsettingentry")) {
            DynamicObject dim = row.getDynamicObject("dimbd");
            DimLocation location = DimLocation.getByNumber(row.getString("type"));
            if (dim == null || location == null) {
                continue;
            }
            TemplateDim templateDim = new TemplateDim();
            templateDim.setDimensionId((Long) dim.getPkValue());
            templateDim.setDimensionNumber(dim.getString("basedata"));
            templateDim.setDimensionName(dim.getString("name"));
            templateDim.setLocation(location);
            String level = row.getString("level");
            // An empty level means 1. A level that is not an integer makes parseInt throw
            // NumberFormatException.
            templateDim.setLevel(level == null || level.isEmpty() ? 1 : Integer.parseInt(level));
            templateDim.setVisible(!row.getBoolean("ishide"));
            templateDim.setFilterDim(row.getBoolean("dimfilterdim"));
            templateDim.setScopeType(ITypeEnum.getByNumber(row.getString("dimmemberscope"), TemplateDimMemScopeType.class));
            templateDim.setDefaultFilter(ids(row.getDynamicObjectCollection("defaultfilter")));
            templateDim.setMemberScope(ids(row.getDynamicObjectCollection("plantemplatemember")));
            if (location == DimLocation.ROW) {
                template.getRowDimList().add(templateDim);
            } else if (location == DimLocation.COL) {
                template.getColDimList().add(templateDim);
            } else {
                template.getPageDimList().add(templateDim);
            }
        }
        DynamicObjectCollection metrics = po.getDynamicObjectCollection("metricentry");
        // A null metric entry counts as empty, and rows without a member add no metric.
        for (DynamicObject row : metrics == null ? new DynamicObjectCollection() : metrics) {
            DynamicObject member = row.getDynamicObject("newmetrictype");
            if (member != null) {
                template.getMetrics().add(new TemplateMetric((Long) member.getPkValue(), TemplateMetricType.getByCode(member.getString("metricpresettype"))));
            }
        }
    }

    /** The fixed members a template's dimension setting lists for the dimension. */
    private static List<Long> memberScope(DynamicObject po, Long dimensionId) {
        // The members of every setting row that names the dimension are concatenated. Two such
        // rows listing the same member give a duplicate id, and no matching row gives an empty
        // list.
        return po.getDynamicObjectCollection("dimsettingentry").stream()
                .filter(row -> row.getDynamicObject("dimbd") != null && Objects.equals(row.getDynamicObject("dimbd").getPkValue(), dimensionId))
                .flatMap(row -> ids(row.getDynamicObjectCollection("plantemplatemember")).stream())
                .collect(Collectors.toList());
    }

    private static List<Long> ids(DynamicObjectCollection rows) {
        // A null collection gives an empty list. Rows whose fbasedataid is empty are dropped.
        return rows == null ? new java.util.ArrayList<>() : rows.stream().map(row -> row.getDynamicObject("fbasedataid")).filter(Objects::nonNull)
                .map(value -> (Long) value.getPkValue()).collect(Collectors.toList());
    }
}
