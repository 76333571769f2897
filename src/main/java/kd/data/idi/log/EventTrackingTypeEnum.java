/*
 * Lists the types an event-tracking log line can be tagged with.
 */
package kd.data.idi.log;

/**
 * 埋点类型。
 */
public enum EventTrackingTypeEnum {
    LIGHT, SSC, MOBILE
}
