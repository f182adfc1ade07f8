/*
 * Builds a ReportTemplate from the template designer's data package. It starts from the
 * stored-object conversion in TemplatePOConverter, then overwrites each dimension's member scope
 * and flags from the designer's entries. Those entries are the detail column rows, the first row
 * of the level-based row and column entries, and the page dimension entries. After that it copies
 * the column display flags, the remark fields and the subject settings. The layout and base-info
 * methods reuse the same stored-object conversion and copy out only the part their dialog edits.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.common.enums.TemplateDimBDTypeEnum;

/**
 * 模板设计界面的数据转为领域对象：基础信息与布局同存储对象，成员取自设计界面的行、列、页面维分录
 */
public class TemplateVOConverter {

    public static ReportTemplate convertManageDataToTemplate(DynamicObject data) {
        ReportTemplate template = TemplatePOConverter.convertToTemplate(data);
        // Only the first row of each level entry is read. It is null when the entry is empty, and
        // then row and column dimensions keep what convertToTemplate gave them.
        DynamicObject rowEntry = first(data, "rowentryentity");
        DynamicObject colEntry = first(data, "colentryentity");
        // The detail designer lists its column dimensions one a row (colentry) instead of the level entries.
        DynamicObjectCollection detailCols = data.getDataEntityType().getProperty("colentry") == null ? new DynamicObjectCollection()
                : data.getDynamicObjectCollection("colentry");
        // Its detail plan fields are the rows of that entity (dimbdtype), not a detailfieldentry.
        TemplatePOConverter.addDetailDims(data, detailCols.stream().filter(row -> TemplateDimBDTypeEnum.DETAILPLAN.getValue().equals(row.getString("dimbdtype")))
                .map(row -> row.getDynamicObject("dimbd")).collect(Collectors.toList()), template);
        // Precedence for each dimension: a detail column row whose dimid matches wins, otherwise
        // the branch is chosen by the dimension's location. This loop runs after addDetailDims, so
        // it sees the template as addDetailDims left it.
        for (TemplateDim dim : template.getAllTemplateDim()) {
            // The first colentry row with a matching dimid is used. Any later rows for the same
            // dimension are ignored.
            DynamicObject detailCol = detailCols.stream().filter(row -> Objects.equals(row.getLong("dimid"), dim.getDimensionId())).findFirst().orElse(null);
            if (detailCol != null) {
                dim.setExpand(detailCol.getBoolean("expand"));
                // With expand ticked the scope comes from expandmemberids, otherwise from
                // colmember. The expand flag is set just above so that this test reads the new
                // value.
                dim.setMemberScope(ids(detailCol.getDynamicObjectCollection(dim.isExpand() ? "expandmemberids" : "colmember")));
                dim.setVisible(detailCol.getBoolean("colselect"));
                dim.setTotalRow(detailCol.getBoolean("totalrow"));
            } else if (dim.getLocation() == DimLocation.ROW && rowEntry != null) {
                // Field names are built from the level: a level 2 row dimension reads
                // lv2rowdimmember and lv2rowsubtotal.
                dim.setMemberScope(ids(rowEntry.getDynamicObjectCollection("lv" + dim.getLevel() + "rowdimmember")));
                dim.setIncludeSum(rowEntry.getBoolean("lv" + dim.getLevel() + "rowsubtotal"));
            } else if (dim.getLocation() == DimLocation.COL && colEntry != null) {
                dim.setMemberScope(ids(colEntry.getDynamicObjectCollection("lv" + dim.getLevel() + "coldimmember")));
                dim.setIncludeSum(colEntry.getBoolean("lv" + dim.getLevel() + "colsubtotal"));
            } else if (dim.getLocation() == DimLocation.PAGE) {
                // Every page row that names this dimension is applied in turn, so when two rows
                // name the same one the last row wins.
                for (DynamicObject page : data.getDynamicObjectCollection("pagedimentry")) {
                    if (page.getDynamicObject("pagedim") != null && Objects.equals(page.getDynamicObject("pagedim").getPkValue(), dim.getDimensionId())) {
                        dim.setMemberScope(ids(page.getDynamicObjectCollection("pagedimmember")));
                        dim.setDefaultDisplayMember(page.getDynamicObject("defaultdisplaymember") == null ? null
                                : (Long) page.getDynamicObject("defaultdisplaymember").getPkValue());
                    }
                }
            }
        }
        // Without a column entry row the display and remark flags keep the values from the
        // stored-object conversion.
        if (colEntry != null) {
            template.setShowcombine(colEntry.getBoolean("isshowcombine"));
            template.setDistinguish(colEntry.getBoolean("isdistinguish"));
            template.setRemarkVisible(colEntry.getBoolean("isshownote"));
            template.setRemarkName(colEntry.getString("notename"));
        }
        template.setRemarkFieldList(ids(data.getDynamicObjectCollection("remarkfield")));
        List<TemplateAccountSetting> settings = new ArrayList<>();
        for (DynamicObject row : data.getDynamicObjectCollection("subjectsetentry")) {
            TemplateAccountSetting setting = new TemplateAccountSetting();
            setting.setId(row.getLong("id"));
            setting.setAccountMemId(row.getDynamicObject("subject") == null ? null : (Long) row.getDynamicObject("subject").getPkValue());
            // reportways holds the number of a ReportInputType constant.
            setting.setInputType(ReportInputType.getByNumber(row.getString("reportways")));
            setting.setFormula(row.getString("formula"));
            setting.setChildTemplateId(row.getDynamicObject("subtemplate") == null ? null : (Long) row.getDynamicObject("subtemplate").getPkValue());
            settings.add(setting);
        }
        // An empty subject entry leaves the account settings from the stored-object conversion in
        // place rather than clearing them.
        if (!settings.isEmpty()) {
            template.setAccountSettings(settings);
        }
        return template;
    }

    /** The layout the dimension layout dialog edits. */
    public static TemplateLayout convertToDimLayoutModel(DynamicObject data) {
        // The whole template is converted and only its layout is returned.
        return TemplatePOConverter.convertToTemplate(data).getDimLayout();
    }

    /** The base info the base info dialog edits. */
    public static TemplateBaseInfo convertToBaseInfoModel(DynamicObject data) {
        // Only the fields copied below reach the base info. A new base-info field must also be
        // added here.
        ReportTemplate template = TemplatePOConverter.convertToTemplate(data);
        TemplateBaseInfo baseInfo = new TemplateBaseInfo();
        baseInfo.setSystemId(template.getSystemId());
        baseInfo.setNumber(template.getNumber());
        baseInfo.setName(template.getName());
        baseInfo.setTemplateType(template.getTemplateType());
        baseInfo.setMainTable(template.isMainTable());
        baseInfo.setStartLocation(template.getStartLocation());
        baseInfo.setMaxLineCount(template.getMaxLineCount());
        baseInfo.setAmountUnit(template.getAmountUnit());
        baseInfo.setEnable(template.isEnable());
        baseInfo.setDescription(template.getDescription());
        baseInfo.setDetailIncludeSum(template.isDetailIncludeSum());
        baseInfo.setEffectiveDate(template.getEffectiveDate());
        baseInfo.setTemplateUses(template.getTemplateUses());
        baseInfo.setSmartGetValSetType(template.getSmartGetValSetType());
        baseInfo.setStatAnalysisTemplateList(template.getStatAnalysisTemplateList());
        baseInfo.setReportTypeList(template.getReportTypeList());
        return baseInfo;
    }

    /**
     * Null when the entry collection is missing or has no rows, otherwise its first row.
     */
    private static DynamicObject first(DynamicObject data, String entry) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Reads the rows of a multi-select base data field. It takes each row's fbasedataid, skips
     * rows without one, and casts the primary key to Long. A null collection gives a new empty
     * list.
     */
    private static List<Long> ids(DynamicObjectCollection rows) {
        return rows == null ? new ArrayList<>() : rows.stream().map(row -> row.getDynamicObject("fbasedataid")).filter(Objects::nonNull)
                .map(value -> (Long) value.getPkValue()).collect(Collectors.toList());
    }
}
