/*
 * Builds the shared-center map view of one schema result. It starts from the base class's head
 * map, turns each decision returned by decisionsOf into a decision map, and adds one overall pass
 * flag. pass starts true, so a result with no decisions reports pass=true.
 */
package kd.data.idi.dataconverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;

/**
 * 共享中心视图：决策及是否通过（无 error、exception）；AI 附件检查仅在需要时保留。
 */
public class IDISchemaResultSSCDataConverter extends IDISchemaResultDataConvert<Map<String, Object>> {
    /**
     * Handed to decisionsOf as its second argument; the no-argument constructor sets it to false.
     */
    private final boolean needAiAttachmentResult;

    public IDISchemaResultSSCDataConverter() {
        this(false);
    }

    public IDISchemaResultSSCDataConverter(boolean needAiAttachmentResult) {
        this.needAiAttachmentResult = needAiAttachmentResult;
    }

    @Override
    public Map<String, Object> convertObject(SchemaResult schemaResult, Schema schema) {
        Map<String, Object> map = head(schemaResult, schema);
        List<Map<String, Object>> decisions = new ArrayList<>();
        boolean pass = true;
        for (DecisionResult decision : decisionsOf(schemaResult, needAiAttachmentResult)) {
            decisions.add(decisionMap(decision));
            // &= can only clear pass, never set it again. One decision whose status isFailed
            // accepts, anywhere in the list, makes the whole result not pass.
            pass &= !isFailed(decision.getStatus());
        }
        map.put("pass", pass);
        map.put("decisions", decisions);
        return map;
    }
}
