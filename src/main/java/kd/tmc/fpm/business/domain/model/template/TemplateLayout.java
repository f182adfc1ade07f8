/*
 * Describes where each dimension of a template is placed, as a list of LayoutInfo entries carrying
 * location, level and display flags. getRowLayout and getColLayout derive their views from that
 * list through byLocation on every call. Their fastjson annotation keeps them out of serialized
 * output, so only the template type and the stored list are written. LayoutInfo is a plain bean
 * whose level starts at 1 and whose visibility starts at true.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.enums.TemplateType;

/**
 * 模板的维度布局：每个维度放在页、行或列上的哪一级
 */
public class TemplateLayout implements Serializable {
    private TemplateType templateType;
    /**
     * Holds entries for every location, and the row and column views keep this list's order.
     */
    private List<LayoutInfo> dimLayoutInfoList = new ArrayList<>();

    public TemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    public List<LayoutInfo> getDimLayoutInfoList() {
        return dimLayoutInfoList;
    }

    public void setDimLayoutInfoList(List<LayoutInfo> dimLayoutInfoList) {
        this.dimLayoutInfoList = dimLayoutInfoList;
    }

    /** The layouts of the row dimensions. */
    @JSONField(serialize = false)
    public List<LayoutInfo> getRowLayout() {
        return byLocation(DimLocation.ROW);
    }

    /** The layouts of the column dimensions. */
    @JSONField(serialize = false)
    public List<LayoutInfo> getColLayout() {
        return byLocation(DimLocation.COL);
    }

    private List<LayoutInfo> byLocation(DimLocation location) {
        // A fresh list is built on each call, so adding to or removing from a view never changes
        // dimLayoutInfoList.
        List<LayoutInfo> out = new ArrayList<>();
        for (LayoutInfo info : dimLayoutInfoList) {
            // Compares enums by identity, so an entry whose location is null appears in neither
            // view; entries at other locations stay in the list but have no view here.
            if (info.getDimLocation() == location) {
                // The same LayoutInfo objects are added, so editing an entry taken from a view
                // edits the stored entry.
                out.add(info);
            }
        }
        return out;
    }

    /**
     * 一个维度的布局
     */
    public static class LayoutInfo implements Serializable {
        private Long dimensionId;
        private String dimensionName;
        private DimLocation dimLocation;
        /**
         * Starts at 1, so an entry whose level is never set counts as the first level.
         */
        private int level = 1;
        private boolean expand;
        private boolean includeSum;
        /**
         * Empty by default, and its getter returns this live list rather than a copy.
         */
        private List<Long> expandMembers = new ArrayList<>();
        /**
         * Starts true, so an entry is shown unless setVisible(false) is called.
         */
        private boolean visible = true;
        private TemplateDimMemScopeType scopeType;
        private boolean filterDim;

        public Long getDimensionId() {
            return dimensionId;
        }

        public void setDimensionId(Long dimensionId) {
            this.dimensionId = dimensionId;
        }

        public String getDimensionName() {
            return dimensionName;
        }

        public void setDimensionName(String dimensionName) {
            this.dimensionName = dimensionName;
        }

        public DimLocation getDimLocation() {
            return dimLocation;
        }

        public void setDimLocation(DimLocation dimLocation) {
            this.dimLocation = dimLocation;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public boolean isExpand() {
            return expand;
        }

        public void setExpand(boolean expand) {
            this.expand = expand;
        }

        public boolean isIncludeSum() {
            return includeSum;
        }

        public void setIncludeSum(boolean includeSum) {
            this.includeSum = includeSum;
        }

        public List<Long> getExpandMembers() {
            return expandMembers;
        }

        public void setExpandMembers(List<Long> expandMembers) {
            this.expandMembers = expandMembers;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public TemplateDimMemScopeType getScopeType() {
            return scopeType;
        }

        public void setScopeType(TemplateDimMemScopeType scopeType) {
            this.scopeType = scopeType;
        }

        public boolean isFilterDim() {
            return filterDim;
        }

        public void setFilterDim(boolean filterDim) {
            this.filterDim = filterDim;
        }
    }
}
