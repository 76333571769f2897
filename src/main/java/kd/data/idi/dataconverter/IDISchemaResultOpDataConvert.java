/*
 * Decides whether a bill operation may go through, collecting the messages of decisions that
 * neither passed nor were empty. When a merge control is given, each decision's status is taken
 * from it instead of from the decision.
 */
package kd.data.idi.dataconverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.util.AdjustMergeBillControl;

/**
 * 单据控制（操作）视图：是否通过（无 error、exception）及未通过检查项的提示；有人工调整时以调整为准，
 * AI 附件检查仅在需要时保留。
 */
public class IDISchemaResultOpDataConvert extends IDISchemaResultDataConvert<Map<String, Object>> {
    private final boolean needAiAttachmentResult;
    private final AdjustMergeBillControl adjustMergeBillControl;

    /**
     * The defaults drop AI attachment decisions and use no merge control.
     */
    public IDISchemaResultOpDataConvert() {
        this(false);
    }

    public IDISchemaResultOpDataConvert(boolean needAiAttachmentResult) {
        this(needAiAttachmentResult, null);
    }

    public IDISchemaResultOpDataConvert(boolean needAiAttachmentResult, AdjustMergeBillControl adjustMergeBillControl) {
        this.needAiAttachmentResult = needAiAttachmentResult;
        this.adjustMergeBillControl = adjustMergeBillControl;
    }

    @Override
    public Map<String, Object> convertObject(SchemaResult schemaResult, Schema schema) {
        Map<String, Object> map = head(schemaResult, schema);
        List<String> messages = new ArrayList<>();
        boolean pass = true;
        for (DecisionResult decision : decisionsOf(schemaResult, needAiAttachmentResult)) {
            // Only the status is merged; the message still comes from the decision itself.
            String status = adjustMergeBillControl == null ? decision.getStatus() : adjustMergeBillControl.mergeStatus(decision);
            // A warn adds its message without making pass false; warn plus error gives pass false
            // and two messages.
            if (!"pass".equals(status) && !"empty".equals(status) && decision.getMessage() != null) {
                messages.add(decision.getMessage());
            }
            pass &= !isFailed(status);
        }
        map.put("pass", pass);
        map.put("messages", messages);
        return map;
    }
}
