/*
 * Builds the workflow mobile view: the head map, only the decisions that judgeDecisionIsPass
 * rejects, and a localized summary built from their count.
 */
package kd.data.idi.dataconverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.util.SchemaExeResultHelper;

/**
 * 工作流移动端视图：状态、摘要与未通过的决策。
 */
public class IDISchemaResultWorkflowMobileDataConvert extends IDISchemaResultDataConvert<Map<String, Object>> {

    @Override
    public Map<String, Object> convertObject(SchemaResult schemaResult, Schema schema) {
        Map<String, Object> map = head(schemaResult, schema);
        List<Map<String, Object>> decisions = new ArrayList<>();
        for (DecisionResult decision : decisionsOf(schemaResult)) {
            if (!SchemaExeResultHelper.judgeDecisionIsPass(decision)) {
                decisions.add(decisionMap(decision));
            }
        }
        // With no failing decisions this is the no-risk text. Otherwise the count fills the %s
        // slot, so three failing decisions put 3 into the risk-count text.
        map.put("summary", decisions.isEmpty()
                ? ResManager.loadKDString("无风险", "IDISchemaResultWorkflowMobileDataConvert_0", "data-idi-core")
                : String.format(ResManager.loadKDString("%s项风险", "IDISchemaResultWorkflowMobileDataConvert_1", "data-idi-core"), decisions.size()));
        map.put("decisions", decisions);
        return map;
    }
}
