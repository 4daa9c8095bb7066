// Stand-in of the platform's log factory: quiet unless -Dreporthost.log=true, then stderr.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return new Log() {
            public void info(String msg) {
                write("INFO", msg, null);
            }

            public void info(String fmt, Object... args) {
                write("INFO", fmt, args);
            }

            public void error(String msg, Throwable t) {
                write("ERROR", msg, new Object[]{t});
            }

            public void error(String fmt, Object... args) {
                write("ERROR", fmt, args);
            }

            private void write(String level, String fmt, Object[] args) {
                if (!Boolean.getBoolean("reporthost.log")) {
                    return;
                }
                StringBuilder sb = new StringBuilder(String.valueOf(fmt));
                Throwable t = null;
                for (Object a : args == null ? new Object[0] : args) {
                    int at = sb.indexOf("{}");
                    if (a instanceof Throwable && at < 0) {
                        t = (Throwable) a;
                    } else if (at >= 0) {
                        sb.replace(at, at + 2, String.valueOf(a));
                    }
                }
                System.err.println(level + " " + cls.getSimpleName() + ": " + sb);
                if (t != null) {
                    t.printStackTrace();
                }
            }
        };
    }
}
