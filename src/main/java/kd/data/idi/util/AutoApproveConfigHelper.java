/*
 * Builds a new auto-approve configuration for the given extended property id on every call,
 * without caching.
 */
package kd.data.idi.util;

import kd.data.idi.data.approve.AutoApproveConfig;

/**
 * 自动审批配置。
 */
public class AutoApproveConfigHelper {

    public static AutoApproveConfig processConfig(long extPropertyId) {
        return new AutoApproveConfig(extPropertyId);
    }
}
