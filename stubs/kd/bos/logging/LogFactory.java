// Stand-in for the host platform: loggers that write to standard error when -Dfpm.log=true.
package kd.bos.logging;

public class LogFactory {
    private static final boolean ON = Boolean.getBoolean("fpm.log");

    public static Log getLog(Class<?> type) {
        return getLog(type.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void out(String level, Object message) {
                if (ON) {
                    System.err.println(level + " " + name + ": " + message);
                }
            }

            public void info(String message) {
                out("INFO", message);
            }

            public void info(String message, Object... args) {
                out("INFO", message + " " + java.util.Arrays.toString(args));
            }

            public void warn(String message) {
                out("WARN", message);
            }

            public void warn(String message, Throwable e) {
                out("WARN", message + " " + e);
            }

            public void error(String message) {
                out("ERROR", message);
            }

            public void error(String message, Throwable e) {
                out("ERROR", message + " " + e);
            }

            public void error(Throwable e) {
                out("ERROR", e);
            }

            public void debug(String message) {
                out("DEBUG", message);
            }

            // One system property turns every level on or off together here, so debug and info are
            // always both enabled or both off, unlike a logger configured per level.
            public boolean isDebugEnabled() {
                return ON;
            }

            public boolean isInfoEnabled() {
                return ON;
            }
        };
    }
}
