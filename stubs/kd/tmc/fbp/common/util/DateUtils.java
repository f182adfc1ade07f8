// Replacement for the platform's base library (kd.tmc.fbp): date helpers.
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers on the default Calendar and time zone: shifts add to one calendar field, a day
 * difference truncates both dates to midnight and divides by 86,400,000 ms, and a null date or
 * text gives null.
 */
public class DateUtils {
    public static Date getCurrentTime() {
        return new Date();
    }

    /** Today, without the time of day. */
    public static Date getCurrentDate() {
        return truncate(new Date());
    }

    public static String getDate(String format) {
        return formatString(new Date(), format);
    }

    public static String formatString(Date date, String format) {
        return date == null ? null : new SimpleDateFormat(format).format(date);
    }

    public static Date stringToDate(String text, String format) {
        try {
            return text == null ? null : new SimpleDateFormat(format).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    public static int getDiffDays(Date start, Date end) {
        return (int) ((truncate(end).getTime() - truncate(start).getTime()) / (24L * 3600 * 1000));
    }

    public static int getYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR);
    }

    public static Date getNextDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date getNextYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    public static Date getLastYear(Date date, int years) {
        return add(date, Calendar.YEAR, -years);
    }

    public static Date getLastMonth(Date date, int months) {
        return add(date, Calendar.MONTH, -months);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    private static Date truncate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
