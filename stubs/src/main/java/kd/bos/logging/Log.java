// Stand-in of the platform's logger interface.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String fmt, Object... args);

    void error(String msg, Throwable t);

    void error(String fmt, Object... args);
}
