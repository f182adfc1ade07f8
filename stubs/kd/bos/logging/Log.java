// Stand-in for the host platform: a logger.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void info(String message, Object... args);

    void warn(String message);

    void warn(String message, Throwable e);

    void error(String message);

    void error(String message, Throwable e);

    void error(Throwable e);

    void debug(String message);

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
