/*
 * Supplies the pieces every view shares: a header map, a decision-to-map conversion, flattening of
 * area decisions, and the failed-status test. Subclasses build their view in convertObject from
 * these. Calling setManualAdjust first makes the header carry adjust settings, and makes each
 * converted decision carry its item's adjust status and reason.
 */
package kd.data.idi.dataconverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;

/**
 * 方案结果转换基类：各视图共用的决策数据，人工调整设置后决策带上调整结论与原因。
 */
public abstract class IDISchemaResultDataConvert<T> {
    private String adjustTaskId;
    private boolean adjustable;
    /**
     * Stays null until setManualAdjust is called, and head and decisionMap check for that null.
     */
    private Map<String, DynamicObject> adjustMap;

    public abstract T convertObject(SchemaResult schemaResult, Schema schema);

    /**
     * 人工调整设置：任务的调整记录（按检查项），以及是否还可调整。
     */
    public void setManualAdjust(String adjustTaskId, boolean adjustable, List<DynamicObject> adjustList) {
        this.adjustTaskId = adjustTaskId;
        this.adjustable = adjustable;
        // Each call starts a new map, so it replaces earlier settings; adjustList must not be
        // null.
        this.adjustMap = new HashMap<>();
        for (DynamicObject adjust : adjustList) {
            // Records are keyed by itemid, so a later record with the same id overwrites an
            // earlier one.
            adjustMap.put(adjust.getString("itemid"), adjust);
        }
    }

    /**
     * Accepts a null result or a null schema and then puts null values under those keys.
     */
    protected Map<String, Object> head(SchemaResult schemaResult, Schema schema) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("status", schemaResult == null ? null : schemaResult.getStatus());
        map.put("schemaNumber", schema == null ? null : schema.getNumber());
        map.put("schemaName", schema == null ? null : schema.getName());
        if (adjustMap != null) {
            map.put("adjustable", adjustable);
            map.put("adjustTaskId", adjustTaskId);
        }
        return map;
    }

    protected Map<String, Object> decisionMap(DecisionResult decision) {
        Map<String, Object> map = toMap(decision);
        // Matches by item id alone, so two areas holding the same item id get the same adjustment.
        DynamicObject adjust = adjustMap == null ? null : adjustMap.get(decision.getItemId());
        if (adjust != null) {
            map.put("adjustStatus", adjust.getString("status"));
            map.put("adjustReason", adjust.getString("reason"));
        }
        return map;
    }

    public static Map<String, Object> toMap(DecisionResult decision) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("areaId", decision.getAreaId());
        map.put("itemId", decision.getItemId());
        map.put("name", decision.getName());
        map.put("matchType", decision.getMatchType());
        map.put("status", decision.getStatus());
        map.put("message", decision.getMessage());
        // Joins area id and item id with an underscore, so "a1" and "i1" give "a1_i1".
        map.put("highLightAttr", decision.getAreaId() + "_" + decision.getItemId());
        return map;
    }

    /**
     * 各区域的决策，按区域顺序展开。
     */
    public static List<DecisionResult> decisionsOf(SchemaResult schemaResult) {
        // Always a new list, so callers can change it without touching the result's own lists.
        List<DecisionResult> decisions = new ArrayList<>();
        if (schemaResult != null && schemaResult.getAreaResults() != null) {
            for (AreaResult areaResult : schemaResult.getAreaResults()) {
                decisions.addAll(decisionsOf(areaResult));
            }
        }
        return decisions;
    }

    /**
     * 一个区域的决策；没有决策时为空。
     */
    public static List<DecisionResult> decisionsOf(AreaResult areaResult) {
        // Returns the area's own list, not a copy, so callers must not modify it.
        return areaResult.getDecisionResults() == null ? Collections.emptyList() : areaResult.getDecisionResults();
    }

    /**
     * 展开的决策；withAiAttachment 为 false 时去掉 AI 附件检查（aiattachment）。
     */
    public static List<DecisionResult> decisionsOf(SchemaResult schemaResult, boolean withAiAttachment) {
        // Works on the fresh list from the flattening overload, so removeIf leaves the schema
        // result unchanged.
        List<DecisionResult> decisions = decisionsOf(schemaResult);
        if (!withAiAttachment) {
            decisions.removeIf(decision -> "aiattachment".equals(decision.getMatchType()));
        }
        return decisions;
    }

    /**
     * error 与 exception 为不通过。
     */
    public static boolean isFailed(String status) {
        // pass, warn, empty and null are all not failed.
        return "error".equals(status) || "exception".equals(status);
    }
}
