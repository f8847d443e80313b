/*
 * Stand-in for the platform log: java.util.logging underneath.
 */
package kd.bos.logging;

public interface Log {

    void info(String message, Object... args);

    void debug(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void error(Throwable error);

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
