/*
 * Logger calls, implemented by LogFactory.
 */
package kd.bos.logging;

/**
 * Platform stand-in: a logger.
 */
public interface Log {

    void info(String message, Object... args);

    void warn(String message);

    void error(Throwable throwable);

    void error(String message, Throwable throwable);
}
