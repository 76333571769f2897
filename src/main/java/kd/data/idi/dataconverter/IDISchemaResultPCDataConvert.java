/*
 * Builds the PC map, which holds the schema status plus one entry per area in result order. Each
 * entry carries the area id and name and its converted decisions, including any manual
 * adjustments.
 */
package kd.data.idi.dataconverter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.data.idi.data.AreaResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;

/**
 * PC 端视图：方案状态及各区域的决策。
 */
public class IDISchemaResultPCDataConvert extends IDISchemaResultDataConvert<Map<String, Object>> {

    @Override
    public Map<String, Object> convertObject(SchemaResult schemaResult, Schema schema) {
        Map<String, Object> map = head(schemaResult, schema);
        List<Map<String, Object>> areas = new ArrayList<>();
        // With no result or no areas, "areas" is an empty list.
        if (schemaResult != null && schemaResult.getAreaResults() != null) {
            for (AreaResult areaResult : schemaResult.getAreaResults()) {
                Map<String, Object> areaMap = new LinkedHashMap<>();
                // An area result with no SchemaArea gets a null id and name, as in the single area
                // the flat view builds.
                areaMap.put("areaId", areaResult.getArea() == null ? null : areaResult.getArea().getId());
                areaMap.put("areaName", areaResult.getArea() == null ? null : areaResult.getArea().getName());
                List<Map<String, Object>> decisions = new ArrayList<>();
                for (DecisionResult decision : decisionsOf(areaResult)) {
                    decisions.add(decisionMap(decision));
                }
                areaMap.put("decisions", decisions);
                areas.add(areaMap);
            }
        }
        map.put("areas", areas);
        return map;
    }
}
