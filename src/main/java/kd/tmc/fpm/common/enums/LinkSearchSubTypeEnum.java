/*
 * Maps each link-search sub-page type to the parameter class that describes how the sub-page
 * opens. Seven types use BillLinkSearchSubParam. Three types use ReportLinkSearchSubParam: report
 * change, report plan and sub-report.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fpm.common.param.BillLinkSearchSubParam;
import kd.tmc.fpm.common.param.LinkSearchSubParam;
import kd.tmc.fpm.common.param.ReportLinkSearchSubParam;

/**
 * 联查子页面的类型；每种类型由一个参数类决定联查页面如何打开子页面（列表或单据、标题）
 */
public enum LinkSearchSubTypeEnum {
    DEFAULT_BILL_IMPL(BillLinkSearchSubParam.class),
    LINK_SEARCH_APPROVAL(BillLinkSearchSubParam.class),
    LINK_SEARCH_GATHER_LOGGER_SEARCH(BillLinkSearchSubParam.class),
    LINK_SEARCH_INOUT_RECORD(BillLinkSearchSubParam.class),
    LINK_SEARCH_INOUT_UP_SEARCH(BillLinkSearchSubParam.class),
    LINK_SEARCH_IN_OUT_COLLECT(BillLinkSearchSubParam.class),
    LINK_SEARCH_REPORT_CHANGE(ReportLinkSearchSubParam.class),
    LINK_SEARCH_REPORT_PLAN(ReportLinkSearchSubParam.class),
    LINK_SEARCH_SUB_REPORT(ReportLinkSearchSubParam.class),
    LINK_SEARCH_SUM_PLAN_RECORD(BillLinkSearchSubParam.class);

    /**
     * The bound limits every type to a LinkSearchSubParam subclass, so callers can treat any
     * result of getType as that base type.
     */
    private final Class<? extends LinkSearchSubParam> type;

    LinkSearchSubTypeEnum(Class<? extends LinkSearchSubParam> type) {
        this.type = type;
    }

    public Class<? extends LinkSearchSubParam> getType() {
        return type;
    }
}
