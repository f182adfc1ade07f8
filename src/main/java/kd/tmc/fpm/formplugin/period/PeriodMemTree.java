/*
 * Builds the period dimension members of one body system and report type, one fiscal year at a
 * time, from the switches in PeriodParamInfo. Each year gets a level-1 root. With year weeks on,
 * only weeks (and optionally days) go under it. Otherwise optional half years, quarters and months
 * follow, and each level hangs under the member of the level above whose date range holds its
 * start. Months, or their slots when months are off, get weeks, ten-day parts or days. Every new
 * member is kept in memory and all are saved in one call at the end of createTree.
 */
package kd.tmc.fpm.formplugin.period;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 期间成员树：按编报类型的周期为每个财年生成期间成员（年为根，其下依次为半年、季、月、旬或周、日），
 * 下级挂在最近一个已生成的上级周期下；体系中该编报类型已有的财年跳过
 */
public class PeriodMemTree {
    private static final String ENTITY = "fpm_member";

    /**
     * Supplies the system, the report type, the week start day and the switches that decide which
     * levels are built.
     */
    private final PeriodParamInfo paramInfo;
    /**
     * Must be set before createTree; otherwise members are saved with a null dimension.
     */
    private Long dimension;
    /**
     * Collects every member made by member(), parents before children, for the single save in
     * createTree.
     */
    private final List<DynamicObject> members = new ArrayList<>();

    public PeriodMemTree(PeriodParamInfo paramInfo) {
        this.paramInfo = paramInfo;
    }

    public void setDimension(Long dimension) {
        this.dimension = dimension;
    }

    /**
     * 生成 startYear 起 years 个财年的期间成员并保存
     *
     * @return 左为新增的财年，右为因已存在而跳过的财年，各以逗号分隔
     */
    public Pair<String, String> createTree(int startYear, int years) {
        List<String> created = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        // Example: startYear y and years 3 build y, y+1 and y+2; years of 0 or less builds
        // nothing.
        for (int year = startYear; year < startYear + years; year++) {
            if (yearExists(year)) {
                skipped.add(String.valueOf(year));
                continue;
            }
            createYear(year);
            created.add(String.valueOf(year));
        }
        // When every year was skipped, nothing is saved.
        if (!members.isEmpty()) {
            SaveServiceHelper.save(members.toArray(new DynamicObject[0]));
        }
        // A side with no years is an empty string.
        return Pair.of(String.join(",", created), String.join(",", skipped));
    }

    /**
     * A year counts as existing when a level-1 period member for this system, report type and year
     * is already stored.
     */
    private boolean yearExists(int year) {
        QFilter filter = new QFilter("bodysystem", "=", Long.valueOf(paramInfo.getModel()))
                .and(new QFilter("dimtype", "=", DimsionEnums.PERIOD.getNumber()))
                .and(new QFilter("reporttype", "=", paramInfo.getReportType()))
                .and(new QFilter("year", "=", year))
                .and(new QFilter("level", "=", 1));
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{filter});
    }

    private void createYear(int year) {
        // The "FY" + year prefix starts every member number of that year, for example FY…H1,
        // FY…Q2, FY…M03.
        String fy = "FY" + year;
        DynamicObject root = member(null, fy, String.format(ResManager.loadKDString("%s年", "PeriodMemTree_0", "tmc-fpm-formplugin"), year),
                year, date(year, 1, 1), date(year, 12, 31));
        // Year weeks cover the whole year directly under the root, so half years, quarters and
        // months are not built.
        if (paramInfo.isHasYearWeek()) {
            createWeeks(root, fy + "W", root.getString("name"), date(year, 1, 1), date(year, 12, 31), year);
            return;
        }
        // Always holds the lowest level built so far; it starts as the root, so quarters or months
        // attach to the year when the levels above them are off.
        List<DynamicObject> parents = new ArrayList<>();
        parents.add(root);
        if (paramInfo.isHasHalfYear()) {
            List<DynamicObject> halves = new ArrayList<>();
            halves.add(member(root, fy + "H1", String.format(ResManager.loadKDString("%s年上半年", "PeriodMemTree_1", "tmc-fpm-formplugin"), year), year, date(year, 1, 1), date(year, 6, 30)));
            halves.add(member(root, fy + "H2", String.format(ResManager.loadKDString("%s年下半年", "PeriodMemTree_2", "tmc-fpm-formplugin"), year), year, date(year, 7, 1), date(year, 12, 31)));
            parents = halves;
        }
        if (paramInfo.isHasQuarter()) {
            List<DynamicObject> quarters = new ArrayList<>();
            for (int q = 1; q <= 4; q++) {
                // Quarter q starts in month q*3-2 and ends at the end of month q*3; for example,
                // q=3 runs from month 7 to the end of month 9.
                Date start = date(year, q * 3 - 2, 1);
                // The third quarter's start falls inside the second half, so it hangs under H2.
                quarters.add(member(parentOf(parents, start), fy + "Q" + q,
                        String.format(ResManager.loadKDString("%1$s年第%2$s季度", "PeriodMemTree_3", "tmc-fpm-formplugin"), year, q), year, start, monthEnd(year, q * 3)));
            }
            parents = quarters;
        }
        // Month slots are walked whenever any level that is cut by month is on, even when month
        // members themselves are off.
        if (paramInfo.isHasMonth() || paramInfo.isHasMonthWeek() || paramInfo.isHastenDay() || paramInfo.isHasDay()) {
            List<DynamicObject> months = new ArrayList<>();
            for (int m = 1; m <= 12; m++) {
                Date start = date(year, m, 1);
                // Months get two digits: m=3 gives "M03", m=11 gives "M11".
                String number = fy + "M" + (m < 10 ? "0" + m : String.valueOf(m));
                DynamicObject parent = parentOf(parents, start);
                String name = String.format(ResManager.loadKDString("%1$s年%2$s月", "PeriodMemTree_4", "tmc-fpm-formplugin"), year, m);
                // A month member is created when months are on or when the lower level is set to
                // sit in months; otherwise the lower members go straight under the quarter, half
                // or year.
                if (paramInfo.isHasMonth() || paramInfo.isMonthInMonthWeek() || paramInfo.isMonthInTenday() || paramInfo.isMonthInDay()) {
                    months.add(member(parent, number, name, year, start, monthEnd(year, m)));
                } else {
                    // 不生成月时，旬、周、日按月切分后直接挂在上级下，名称仍按所在月
                    createBelowMonth(parent, number, name, year, start, monthEnd(year, m));
                }
            }
            // The lower levels use each month member's own number, name and dates, so their
            // numbers extend the month's number.
            for (DynamicObject month : months) {
                createBelowMonth(month, month.getString("number"), month.getString("name"), year, month.getDate("startdate"), month.getDate("enddate"));
            }
        }
    }

    /**
     * Only one of weeks and ten-day parts is used, and weeks win when both are on; days go under
     * whichever was built, or directly under the parent when neither is on.
     */
    private void createBelowMonth(DynamicObject parent, String number, String name, int year, Date start, Date end) {
        if (paramInfo.isHasMonthWeek()) {
            createWeeks(parent, number + "W", name, start, end, year);
        } else if (paramInfo.isHastenDay()) {
            String[] names = {ResManager.loadKDString("上旬", "PeriodMemTree_5", "tmc-fpm-formplugin"),
                    ResManager.loadKDString("中旬", "PeriodMemTree_6", "tmc-fpm-formplugin"),
                    ResManager.loadKDString("下旬", "PeriodMemTree_7", "tmc-fpm-formplugin")};
            for (int t = 0; t < 3; t++) {
                // The first two parts are ten days each, days 1-10 and 11-20. The third runs from
                // day 21 to the month's end, so it has 8 to 11 days.
                Date tenStart = addDays(start, t * 10);
                Date tenEnd = t == 2 ? end : addDays(start, t * 10 + 9);
                // The part number extends the month's, for example …M03T2 for the second ten days
                // of March.
                DynamicObject ten = member(parent, number + "T" + (t + 1), name + names[t], year, tenStart, tenEnd);
                if (paramInfo.isHasDay()) {
                    createDays(ten, year, tenStart, tenEnd);
                }
            }
        } else if (paramInfo.isHasDay()) {
            createDays(parent, year, start, end);
        }
    }

    /** 周从起始日（周几）开始，首周自区间首日起，末周止于区间末日；周名为所在区间（年或月）名称加序号 */
    private void createWeeks(DynamicObject parent, String prefix, String name, Date start, Date end, int year) {
        // The start node's code is a weekday number from 1 for Monday to 7 for Sunday, matching
        // isoDayOfWeek.
        int firstDay = Integer.parseInt(paramInfo.getStartNode().getCode());
        Date weekStart = start;
        int index = 1;
        // The first week starts on the range's first day, whatever weekday that is.
        while (!weekStart.after(end)) {
            Date weekEnd = weekStart;
            // A week grows day by day until the next day is past the range or is the configured
            // first weekday. Example: with code 1 and a range that opens on a Wednesday, the first
            // week runs from Wednesday to Sunday and the next starts on Monday.
            while (!addDays(weekEnd, 1).after(end) && isoDayOfWeek(addDays(weekEnd, 1)) != firstDay) {
                weekEnd = addDays(weekEnd, 1);
            }
            // Index 1 to 9 gets a leading zero (W01); from 10 on the index is written as is.
            DynamicObject week = member(parent, prefix + (index < 10 ? "0" + index : String.valueOf(index)),
                    String.format(ResManager.loadKDString("%1$s第%2$s周", "PeriodMemTree_8", "tmc-fpm-formplugin"), name, index),
                    year, weekStart, weekEnd);
            if (paramInfo.isHasDay()) {
                createDays(week, year, weekStart, weekEnd);
            }
            // The next week starts the day after this week's end, so the weeks cover the range
            // without gaps.
            weekStart = addDays(weekEnd, 1);
            index++;
        }
    }

    private void createDays(DynamicObject parent, int year, Date start, Date end) {
        Calendar cal = Calendar.getInstance();
        for (Date day = start; !day.after(end); day = addDays(day, 1)) {
            cal.setTime(day);
            int month = cal.get(Calendar.MONTH) + 1;
            int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
            // A day's number is its parent's number plus D and the month and day in two digits
            // each; month 3, day 5 gives D0305.
            member(parent, parent.getString("number") + "D" + (month < 10 ? "0" : "") + month + (dayOfMonth < 10 ? "0" : "") + dayOfMonth,
                    String.format(ResManager.loadKDString("%1$s年%2$s月%3$s日", "PeriodMemTree_9", "tmc-fpm-formplugin"), year, month, dayOfMonth),
                    year, day, day);
        }
    }

    /** 新成员；其上级随之成为非明细 */
    private DynamicObject member(DynamicObject parent, String number, String name, int year, Date start, Date end) {
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // The id is assigned now so children can reference this member before anything is saved.
        member.set("id", DB.genGlobalLongId());
        member.set("number", number);
        member.set("name", name);
        member.set("bodysystem", Long.valueOf(paramInfo.getModel()));
        member.set("dimension", dimension);
        member.set("dimtype", DimsionEnums.PERIOD.getNumber());
        member.set("reporttype", paramInfo.getReportType());
        member.set("year", year);
        member.set("startdate", start);
        member.set("enddate", end);
        member.set("parent", parent);
        // The level counts from the root as 1, so the same period type sits at different levels
        // depending on which levels above it are on.
        member.set("level", parent == null ? 1 : parent.getInt("level") + 1);
        // Every member starts as a leaf; creating a child flips its parent below.
        member.set("isleaf", true);
        member.set("enable", "1");
        member.set("status", "C");
        member.set("serial", System.nanoTime());
        if (parent != null) {
            parent.set("isleaf", false);
        }
        members.add(member);
        return member;
    }

    /**
     * Returns the first parent whose inclusive date range holds the start; if none holds it, falls
     * back to the first parent.
     */
    private static DynamicObject parentOf(List<DynamicObject> parents, Date start) {
        for (DynamicObject parent : parents) {
            if (!start.before(parent.getDate("startdate")) && !start.after(parent.getDate("enddate"))) {
                return parent;
            }
        }
        return parents.get(0);
    }

    private static Date date(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        // Clearing the calendar zeroes the time fields, so every date is midnight of that day; the
        // month argument is 1-based.
        cal.clear();
        cal.set(year, month - 1, day);
        return cal.getTime();
    }

    private static Date monthEnd(int year, int month) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date(year, month, 1));
        // getActualMaximum gives the real last day, so month 2 ends on the 28th or 29th depending
        // on the year.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }

    private static Date addDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Adding days rolls over month and year ends.
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    /** 1 为周一 … 7 为周日，与 WeekEnum 的编码一致 */
    private static int isoDayOfWeek(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int day = cal.get(Calendar.DAY_OF_WEEK);
        // Calendar numbers Sunday 1 through Saturday 7; this shifts Monday to 1 and maps Sunday to
        // 7.
        return day == Calendar.SUNDAY ? 7 : day - 1;
    }
}
