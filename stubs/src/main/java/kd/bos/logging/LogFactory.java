/*
 * Stand-in for the platform log factory: each Log writes to java.util.logging, with {} places filled.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                logger.log(Level.INFO, text(message, args), thrown(args));
            }

            @Override
            public void debug(String message, Object... args) {
                logger.log(Level.FINE, text(message, args), thrown(args));
            }

            @Override
            public void warn(String message, Object... args) {
                logger.log(Level.WARNING, text(message, args), thrown(args));
            }

            @Override
            public void error(String message, Object... args) {
                logger.log(Level.SEVERE, text(message, args), thrown(args));
            }

            @Override
            public void error(Throwable error) {
                logger.log(Level.SEVERE, error.getMessage(), error);
            }

            @Override
            public boolean isDebugEnabled() {
                return logger.isLoggable(Level.FINE);
            }

            @Override
            public boolean isInfoEnabled() {
                return logger.isLoggable(Level.INFO);
            }
        };
    }

    private static String text(String message, Object... args) {
        StringBuilder out = new StringBuilder();
        int arg = 0;
        int from = 0;
        int at;
        String pattern = String.valueOf(message);
        while ((at = pattern.indexOf("{}", from)) >= 0 && args != null && arg < args.length) {
            out.append(pattern, from, at).append(args[arg++]);
            from = at + 2;
        }
        return out.append(pattern.substring(from)).toString();
    }

    private static Throwable thrown(Object... args) {
        return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
    }
}
