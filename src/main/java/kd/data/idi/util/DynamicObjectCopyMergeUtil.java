/*
 * Fills the caller's bill object with stored values wherever its own field is null, then changes
 * and returns that same object.
 */
package kd.data.idi.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据数据合并。
 */
public class DynamicObjectCopyMergeUtil {

    /**
     * 把库中单据有、传入单据缺少（为空）的字段值补到传入单据上并返回它；任一为空时返回另一个。
     */
    public static DynamicObject mergeDynamicObject(DynamicObject given, DynamicObject stored) {
        if (given == null || stored == null) {
            return given == null ? stored : given;
        }
        stored.getValues().forEach((name, value) -> {
            // Only null counts as missing. An empty string or zero already in the given object is
            // kept.
            if (given.get(name) == null) {
                given.set(name, value);
            }
        });
        return given;
    }
}
