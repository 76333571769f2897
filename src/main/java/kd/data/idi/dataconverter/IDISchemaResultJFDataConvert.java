/*
 * Builds a flat map holding the schema status and every decision, each with any manual adjustment.
 * It works either from an in-memory schema result or from a stored result record plus its per-item
 * result records, which are rebuilt into a schema result first.
 */
package kd.data.idi.dataconverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.SchemaExeResultHelper;

/**
 * 平铺视图：方案状态及全部决策，来自方案结果或执行记录及其检查项结果。
 */
public class IDISchemaResultJFDataConvert extends IDISchemaResultDataConvert<Map<String, Object>> {

    @Override
    public Map<String, Object> convertObject(SchemaResult schemaResult, Schema schema) {
        Map<String, Object> map = head(schemaResult, schema);
        List<Map<String, Object>> decisions = new ArrayList<>();
        for (DecisionResult decision : decisionsOf(schemaResult)) {
            decisions.add(decisionMap(decision));
        }
        map.put("decisions", decisions);
        return map;
    }

    /**
     * Each item record's result_tag JSON is cast to a DecisionResult, and all of them go into one
     * area with no SchemaArea. The wrapper takes only its status from the record, so its result id
     * stays 0.
     */
    public Map<String, Object> convertObject(DynamicObject schemaResultRecord, List<DynamicObject> itemResultList) {
        List<DecisionResult> decisions = new ArrayList<>(itemResultList.size());
        for (DynamicObject itemResult : itemResultList) {
            decisions.add(IDIJSONUtils.cast(itemResult.getString("result_tag"), DecisionResult.class));
        }
        AreaResult areaResult = new AreaResult();
        areaResult.setDecisionResults(decisions);
        SchemaResult schemaResult = new SchemaResult();
        schemaResult.setStatus(schemaResultRecord.getString("status"));
        schemaResult.setAreaResults(Collections.singletonList(areaResult));
        // The schema is loaded from the result record, and the shared overload then builds the
        // map.
        return convertObject(schemaResult, SchemaExeResultHelper.loadSchemaBySchemaResult(schemaResultRecord));
    }
}
