// Stand-in for the host platform: converts a value to a column's database type, keeping the
// value as it is where it does not convert.
package kd.bos.utils;

import java.sql.Types;

public class DbTypeConverter {
    public static Object safeConvert(int dbType, Object value) {
        if (value != null && (dbType == Types.BIGINT || dbType == Types.INTEGER)) {
            try {
                return Long.valueOf(value.toString());
            } catch (NumberFormatException e) {
                return value;
            }
        }
        return value;
    }
}
