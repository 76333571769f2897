/*
 * Captures a schema, a tracking type and a bill type when created. It writes them as one info line
 * only when print is called.
 */
package kd.data.idi.log;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.data.idi.data.Schema;

/**
 * 埋点日志：一次方案调用记一行。
 */
public class IDIEventTrackingLog {
    private static final Log logger = LogFactory.getLog(IDIEventTrackingLog.class);

    /**
     * May be null, and print then writes schema=null instead of a number.
     */
    private final Schema schema;
    private final EventTrackingTypeEnum type;
    private final String billType;

    private IDIEventTrackingLog(Schema schema, EventTrackingTypeEnum type, String billType) {
        this.schema = schema;
        this.type = type;
        this.billType = billType;
    }

    /**
     * Each call builds a new object; instances are not reused.
     */
    public static IDIEventTrackingLog instance(Schema schema, EventTrackingTypeEnum type, String billType) {
        return new IDIEventTrackingLog(schema, type, billType);
    }

    public void print() {
        logger.info("IDI event tracking: type=" + type + ", billType=" + billType + ", schema="
                + (schema == null ? null : schema.getNumber()));
    }
}
