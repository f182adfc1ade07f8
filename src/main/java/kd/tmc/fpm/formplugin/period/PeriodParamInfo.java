/*
 * Carries the options for one batch of period members from PeriodBatchAddEditPlugin to the
 * PeriodMemTree constructor. The has flags say which period levels to generate, and the In flags
 * say which generated level hangs under which parent level. The plugin sets only the flags its
 * report cycle and sub-type call for and leaves the rest false. Besides the flags, the class holds
 * the model as the raw bodysystem parameter string, the report type id and the weekday that starts
 * a week.
 */
package kd.tmc.fpm.formplugin.period;

import java.util.Objects;

import kd.tmc.fpm.common.enums.WeekEnum;

/**
 * 期间维度中新增维度成员的结构信息
 */
public class PeriodParamInfo {
    // 模型
    private String model;
    // 报表类型
    private Long reportType;
    //起始财年
    private String startFy;
    //后续预设年份数量
    private int presetRear;
    //是否生成天
    private boolean hasDay;
    //周报的周几字段
    private WeekEnum startNode;
    //是否生成周
    private boolean hasYearWeek;
    /**
     * Set in place of hasYearWeek when the week type is anything but "year"; for a given week type
     * the plugin sets only one of the two.
     */
    private boolean hasMonthWeek;
    //是否生成月
    private boolean hasMonth;
    //是否生成季
    private boolean hasQuarter;
    //是否生成半年
    private boolean hasHalfYear;
    //是否生成全年
    private boolean hasYear;
    //是否生成旬
    private boolean hastenDay;
    // 月报按月下挂周
    private boolean monthInMonthWeek;

    /**
     * This flag and monthWeekInDay are set only for a week cycle with a day sub-type, chosen by
     * the week type; hasYearWeek and hasMonthWeek stay false in that case.
     */
    private boolean yearWeekInDay;
    private boolean monthWeekInDay;
    //年下挂月
    private boolean yearInMonth;
    //月下挂天
    private boolean monthInDay;
    //月下挂旬
    private boolean monthInTenday;
    //旬下挂天
    private boolean tenDayInDay;
    //季下挂月
    private boolean quarterinMonth;
    //半年下挂季
    private boolean halfYearInQuarter;
    //半年下挂月
    private boolean halfyearinMonth;
    //年下挂季
    private boolean yearInQuarter;
    //年下挂半年
    private boolean yearInHYear;

    /**
     * The primary key of the chosen report type record, which PeriodMemTree receives with the
     * flags.
     */
    public Long getReportType() {
        return reportType;
    }

    public void setReportType(Long reportType) {
        this.reportType = reportType;
    }

    public String getStartFy() {
        return startFy;
    }

    public void setStartFy(String startFy) {
        this.startFy = startFy;
    }

    public int getPresetRear() {
        return presetRear;
    }

    public void setPresetRear(int presetRear) {
        this.presetRear = presetRear;
    }

    /**
     * Set for a month cycle with no sub-type, and for a month sub-type under year, half-year and
     * quarter cycles, where the matching link flag is also set.
     */
    public boolean isHasMonth() {
        return hasMonth;
    }

    public void setHasMonth(boolean hasMonth) {
        this.hasMonth = hasMonth;
    }

    public boolean isQuarterinMonth() {
        return quarterinMonth;
    }

    public void setQuarterinMonth(boolean quarterinMonth) {
        this.quarterinMonth = quarterinMonth;
    }

    public boolean isHalfyearinMonth() {
        return halfyearinMonth;
    }

    public void setHalfyearinMonth(boolean halfyearinMonth) {
        this.halfyearinMonth = halfyearinMonth;
    }

    public boolean isHastenDay() {
        return hastenDay;
    }

    public void setHastenDay(boolean hastenDay) {
        this.hastenDay = hastenDay;
    }

    public boolean isMonthInTenday() {
        return monthInTenday;
    }

    public void setMonthInTenday(boolean monthInTenday) {
        this.monthInTenday = monthInTenday;
    }

    public boolean isHasYearWeek() {
        return hasYearWeek;
    }

    public void setHasYearWeek(boolean hasYearWeek) {
        this.hasYearWeek = hasYearWeek;
    }

    public boolean isHasMonthWeek() {
        return hasMonthWeek;
    }

    public void setHasMonthWeek(boolean hasMonthWeek) {
        this.hasMonthWeek = hasMonthWeek;
    }

    public boolean isMonthInMonthWeek() {
        return monthInMonthWeek;
    }

    public void setMonthInMonthWeek(boolean monthInMonthWeek) {
        this.monthInMonthWeek = monthInMonthWeek;
    }

    /**
     * Set for a day cycle whatever its sub-type, and for a day sub-type under month, ten-day and
     * week cycles.
     */
    public boolean isHasDay() {
        return hasDay;
    }

    public void setHasDay(boolean hasDay) {
        this.hasDay = hasDay;
    }

    public boolean isYearWeekInDay() {
        return yearWeekInDay;
    }

    public void setYearWeekInDay(boolean yearWeekInDay) {
        this.yearWeekInDay = yearWeekInDay;
    }

    public boolean isMonthWeekInDay() {
        return monthWeekInDay;
    }

    public void setMonthWeekInDay(boolean monthWeekInDay) {
        this.monthWeekInDay = monthWeekInDay;
    }

    public boolean isMonthInDay() {
        return monthInDay;
    }

    public void setMonthInDay(boolean monthInDay) {
        this.monthInDay = monthInDay;
    }

    public boolean isTenDayInDay() {
        return tenDayInDay;
    }

    public void setTenDayInDay(boolean tenDayInDay) {
        this.tenDayInDay = tenDayInDay;
    }

    /**
     * Holds the bodysystem parameter as text, not as a parsed id.
     */
    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Falls back to Monday when no start node was set, or when it was set to null, so callers
     * always get a weekday.
     */
    public WeekEnum getStartNode() {
        return Objects.isNull(startNode) ? WeekEnum.Monday : startNode;
    }

    public void setStartNode(WeekEnum startNode) {
        this.startNode = startNode;
    }

    public boolean isHasQuarter() {
        return hasQuarter;
    }

    public void setHasQuarter(boolean hasQuarter) {
        this.hasQuarter = hasQuarter;
    }

    public boolean isHasHalfYear() {
        return hasHalfYear;
    }

    public void setHasHalfYear(boolean hasHalfYear) {
        this.hasHalfYear = hasHalfYear;
    }

    public boolean isHalfYearInQuarter() {
        return halfYearInQuarter;
    }

    public void setHalfYearInQuarter(boolean halfYearInQuarter) {
        this.halfYearInQuarter = halfYearInQuarter;
    }

    public boolean isHasYear() {
        return hasYear;
    }

    public void setHasYear(boolean hasYear) {
        this.hasYear = hasYear;
    }

    public boolean isYearInHYear() {
        return yearInHYear;
    }

    public void setYearInHYear(boolean yearInHYear) {
        this.yearInHYear = yearInHYear;
    }
    public boolean isYearInQuarter() {
        return yearInQuarter;
    }

    public void setYearInQuarter(boolean yearInQuarter) {
        this.yearInQuarter = yearInQuarter;
    }

    public boolean isYearInMonth() {
        return yearInMonth;
    }

    public void setYearInMonth(boolean yearInMonth) {
        this.yearInMonth = yearInMonth;
    }
}
