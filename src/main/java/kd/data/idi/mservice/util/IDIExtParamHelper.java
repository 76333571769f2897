package kd.data.idi.mservice.util;

import java.util.Map;

/**
 * extParam 访问助手。
 * <p>
 * 访问模式："sscSpecialTaskId" 用于 SSC 模式，
 * "workFlowTaskId" 用于非 SSC 模式。
 * 根据 isSSC 参数决定读取哪个键。
 */
public class IDIExtParamHelper {

    private IDIExtParamHelper() {
    }

    /**
     * 从扩展参数中解析调整任务 ID。
     *
     * @param isSSC    是否 SSC 模式
     * @param extParam 扩展参数 Map
     * @return 有效的调整任务 ID；无值、空串或 "0" 时返回 null
     */
    public static String resolveAdjustTaskId(boolean isSSC, Map<String, Object> extParam) {
        if (extParam == null) {
            return null;
        }
        // Only the current mode's key is read; the other key is ignored even when set.
        Object obj = isSSC ? extParam.get("sscSpecialTaskId") : extParam.get("workFlowTaskId");
        if (obj == null) {
            return null;
        }
        // Converting first means numeric 0 and string "0" both give "0", so either counts as no
        // task.
        String id = String.valueOf(obj);
        if (id.isEmpty() || "0".equals(id)) {
            return null;
        }
        return id;
    }
}
