/*
 * Collects manual adjustments keyed by item id and uses them to override each decision's status.
 * With a null or empty list the factory returns null, so callers must check for null before
 * merging.
 */
package kd.data.idi.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.data.idi.data.DecisionResult;

/**
 * 单据控制结果与人工调整的合并：检查项有调整时以调整为准（"1" 通过，"0" 不通过）。
 */
public class AdjustMergeBillControl {
    /**
     * If two adjustment rows have the same item id, the later one replaces the earlier.
     */
    private final Map<String, String> adjustStatusMap = new HashMap<>();

    private AdjustMergeBillControl(List<DynamicObject> adjustList) {
        for (DynamicObject adjust : adjustList) {
            adjustStatusMap.put(adjust.getString("itemid"), adjust.getString("status"));
        }
    }

    public static AdjustMergeBillControl createAdjustMergeBillControl(List<DynamicObject> adjustList) {
        return adjustList == null || adjustList.isEmpty() ? null : new AdjustMergeBillControl(adjustList);
    }

    public String mergeStatus(DecisionResult decision) {
        String adjustStatus = adjustStatusMap.get(decision.getItemId());
        if (adjustStatus == null) {
            return decision.getStatus();
        }
        // Any value other than "1", including "0" or null-free unknown text, maps to error.
        return "1".equals(adjustStatus) ? "pass" : "error";
    }
}
