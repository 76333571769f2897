/*
 * Reads module settings from the first idi_sysparam row.
 */
package kd.data.idi.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 模块参数（idi_sysparam 中的一行）。
 */
public class SystemParamHelper {

    public static Object getParam(String key) {
        // Only the requested field is selected, and no row at all gives null.
        DynamicObject[] rows = BusinessDataServiceHelper.load("idi_sysparam", key, null);
        return rows.length == 0 ? null : rows[0].get(key);
    }

    public static boolean isReasonRequired(boolean isSSC) {
        // Only a stored Boolean true counts; null or any other value means not required.
        return Boolean.TRUE.equals(getParam(isSSC ? "sscreasonrequired" : "generalreasonrequired"));
    }
}
