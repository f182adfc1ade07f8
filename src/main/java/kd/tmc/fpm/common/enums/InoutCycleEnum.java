/*
 * Defines the recurrence cycles of a plan template and works out their occurrence dates. getByCode
 * turns a stored code into a cycle and returns null when none matches. InoutCycleDay then steps
 * from a first date by whole multiples of the repeat count, using shift to move the anchor and
 * dayStart to drop the time of day. getExpectDate advances the deadline Calendar and the date
 * reference it is given, so callers pass the same two objects on each call to walk the schedule in
 * order.
 */
package kd.tmc.fpm.common.enums;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 收支计划模板的收支周期
 */
public enum InoutCycleEnum {
    /** 每 N 天 */
    DAY("1"),
    /** 每 N 周 */
    WEEK("2"),
    /** 每 N 月，日为首次发生日期的日 */
    MONTH("3"),
    /** 每 N 季度，日为首次发生日期的日 */
    QUARTER("4"),
    /** 每 N 年 */
    YEAR("5");

    /**
     * Read only by getByCode; the enum has no getter for it.
     */
    private final String code;

    InoutCycleEnum(String code) {
        this.code = code;
    }

    public static InoutCycleEnum getByCode(String code) {
        for (InoutCycleEnum cycle : values()) {
            if (cycle.code.equals(code)) {
                return cycle;
            }
        }
        return null;
    }

    /**
     * 按周期推算发生日期。getExpectDate 从给定日期起按周期前进，返回不早于搜索起点（deadline）和
     * nextMonthDateRef 的第一个发生日期，并把两者都移到该日期的次日，所以连续调用得到后续的发生日期。
     * 月、季、年周期的日固定为 sourceDay（月份没有该日时取月末）。未选周期时按月计算（模板的默认周期）。
     */
    public static class InoutCycleDay {
        private final InoutCycleEnum cycle;
        /**
         * Used only by the month, quarter and year cycles; day and week keep the anchor's own day.
         */
        private final int sourceDay;
        private final int repeatCycle;

        public InoutCycleDay(InoutCycleEnum cycle, int sourceDay, int repeatCycle) {
            this.cycle = cycle == null ? MONTH : cycle;
            this.sourceDay = sourceDay;
            // A repeat count of zero or less becomes 1, so each search step moves at least one
            // unit past the anchor.
            this.repeatCycle = Math.max(repeatCycle, 1);
        }

        public Date getExpectDate(Date expectDate, AtomicReference<Date> nextMonthDateRef, Calendar deadline) {
            // The search floor is the later of the deadline and the reference, both cut to
            // midnight; a null reference leaves the deadline as the only floor.
            Date lowest = dayStart(deadline.getTime());
            Date ref = nextMonthDateRef.get() == null ? lowest : dayStart(nextMonthDateRef.get());
            if (ref.after(lowest)) {
                lowest = ref;
            }
            // Each step is measured from this anchor, never from the previous result, so month-end
            // clamping does not drift. For example, anchor Jan 31 with sourceDay 31 and a monthly
            // cycle gives Feb 28 for n=1 but Mar 31 for n=2.
            Date anchor = dayStart(expectDate);
            Date result = anchor;
            // The anchor itself is returned when it is not before the floor. For example, with
            // anchor Mar 10, a DAY cycle, repeat 3 and floor Mar 15: n=1 gives Mar 13, still
            // before the floor; n=2 gives Mar 16, which is returned.
            for (int n = 1; result.before(lowest); n++) {
                result = shift(anchor, n * repeatCycle);
            }
            // The caller's deadline Calendar is changed in place, and the reference is set to the
            // same next day, so the next call cannot return this date again.
            Calendar next = Calendar.getInstance();
            next.setTime(result);
            next.add(Calendar.DAY_OF_MONTH, 1);
            deadline.setTime(next.getTime());
            nextMonthDateRef.set(next.getTime());
            return result;
        }

        private Date shift(Date anchor, int units) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(anchor);
            switch (cycle) {
                // DAY and WEEK return straight away and skip the sourceDay step below.
                case DAY:
                    calendar.add(Calendar.DAY_OF_MONTH, units);
                    return calendar.getTime();
                case WEEK:
                    calendar.add(Calendar.DAY_OF_MONTH, 7 * units);
                    return calendar.getTime();
                case QUARTER:
                    // Going to day 1 before adding means the final day comes only from the
                    // sourceDay step after the switch.
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.add(Calendar.MONTH, 3 * units);
                    break;
                case YEAR:
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    // The year moves but the anchor's month stays, so a yearly cycle recurs in the
                    // same month each year.
                    calendar.add(Calendar.YEAR, units);
                    break;
                // MONTH, and any cycle without its own case, moves by whole months.
                default:
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.add(Calendar.MONTH, units);
            }
            // Clamps to the month's length; for example, sourceDay 31 in a 30-day month gives the
            // 30th.
            calendar.set(Calendar.DAY_OF_MONTH, Math.min(sourceDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
            return calendar.getTime();
        }

        /**
         * Uses the default time zone, so the comparisons in getExpectDate ignore the time of day
         * of their inputs.
         */
        private static Date dayStart(Date date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        }
    }
}
