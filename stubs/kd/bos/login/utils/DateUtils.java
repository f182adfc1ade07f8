// Stand-in for the host platform: the current time as text.
package kd.bos.login.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    public static String getDate(String format) {
        return new SimpleDateFormat(format).format(new Date());
    }
}
