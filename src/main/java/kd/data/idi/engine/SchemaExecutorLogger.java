/*
 * Gives the engine one shared logger, under this class's name, for writing throwables at error
 * level.
 */
package kd.data.idi.engine;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 方案执行日志。
 */
public class SchemaExecutorLogger {
    private static final Log logger = LogFactory.getLog(SchemaExecutorLogger.class);

    public static void error(Throwable throwable) {
        logger.error(throwable);
    }
}
