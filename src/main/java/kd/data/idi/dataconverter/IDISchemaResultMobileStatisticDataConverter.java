/*
 * Counts all decisions of a schema result and tallies them into four status buckets seeded with
 * zero.
 */
package kd.data.idi.dataconverter;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;

/**
 * 移动端统计：决策总数及 pass、warn、error、exception 各自的数量（Integer）。
 */
public class IDISchemaResultMobileStatisticDataConverter extends IDISchemaResultDataConvert<Map<String, Object>> {

    @Override
    public Map<String, Object> convertObject(SchemaResult schemaResult, Schema schema) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Pre-seeding the keys lets computeIfPresent count only these four statuses. An empty or
        // unknown status adds to total only, so pass plus empty gives total 2 and pass 1.
        for (String key : new String[]{"total", "pass", "warn", "error", "exception"}) {
            map.put(key, 0);
        }
        for (DecisionResult decision : decisionsOf(schemaResult)) {
            map.put("total", (Integer) map.get("total") + 1);
            map.computeIfPresent(decision.getStatus(), (status, count) -> (Integer) count + 1);
        }
        return map;
    }
}
