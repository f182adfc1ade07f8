/*
 * Serializable model of one table page's calculation context: a list of page dimension member ids
 * and a list of ReportCalcVal header cells, both starting empty.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 当前表页的计算模型：表页的页面维度成员（编报主体在前）与其表头格
 */
public class ReportCalcModel implements Serializable {
    /**
     * Both lists start empty and mutable; the setters replace them with the passed reference,
     * which may be null.
     */
    private List<Long> pageDimMemberIds = new ArrayList<>();
    private List<ReportCalcVal> pageCalcValList = new ArrayList<>();

    public List<Long> getPageDimMemberIds() {
        return pageDimMemberIds;
    }

    public void setPageDimMemberIds(List<Long> pageDimMemberIds) {
        this.pageDimMemberIds = pageDimMemberIds;
    }

    public List<ReportCalcVal> getPageCalcValList() {
        return pageCalcValList;
    }

    public void setPageCalcValList(List<ReportCalcVal> pageCalcValList) {
        this.pageCalcValList = pageCalcValList;
    }

    /** The header values of the page dimensions (same as getPageCalcValList). */
    @com.alibaba.fastjson.annotation.JSONField(serialize = false, deserialize = false)
    public List<ReportCalcVal> getPageDimValList() {
        // Returns the very list object getPageCalcValList returns, so a change through either
        // getter shows in both. The JSONField flags keep this alias out of fastjson output and
        // input, so the list is not written twice.
        return pageCalcValList;
    }
}
