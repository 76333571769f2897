/*
 * Turns one schema result into an approval answer. It flattens the decisions, drops AI attachment
 * checks unless the audit task asks for them, and collects the decisions that are not judged as
 * passed. It also works out whether approval can go ahead, then returns both with the task's bill,
 * entity and task id.
 */
package kd.data.idi.dataconverter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.approve.AutoApproveConfig;
import kd.data.idi.data.mserviceparam.AuditTaskParam;
import kd.data.idi.util.SchemaExeResultHelper;

/**
 * 自动审批视图：是否可审批通过（无 error、exception）、审核任务及未通过的决策；AI 附件检查仅在任务需要时保留。
 */
public class IDISchemaResultApproveDataConvert {

    /**
     * Expects autoApproveConfig to carry a non-null audit task.
     */
    public Map<String, Object> convertObject(SchemaResult schemaResult, AutoApproveConfig autoApproveConfig) {
        AuditTaskParam auditTaskParam = autoApproveConfig.getAuditTaskParam();
        List<Map<String, Object>> decisions = new ArrayList<>();
        boolean approve = true;
        for (DecisionResult decision : IDISchemaResultDataConvert.decisionsOf(schemaResult, auditTaskParam.isNeedAiAttachmentResult())) {
            // The listed decisions follow judgeDecisionIsPass, while approve below follows
            // isFailed, so a warn decision can be listed without blocking approval.
            if (!SchemaExeResultHelper.judgeDecisionIsPass(decision)) {
                decisions.add(IDISchemaResultDataConvert.toMap(decision));
            }
            // With statuses pass, warn and error, approve ends false; with pass and warn alone, it
            // stays true.
            approve &= !IDISchemaResultDataConvert.isFailed(decision.getStatus());
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("approve", approve);
        // This is null when the task was built with the no-argument constructor and never given a
        // bill id.
        map.put("billId", auditTaskParam.getBillId());
        map.put("billType", auditTaskParam.getEntityNumber());
        map.put("taskId", auditTaskParam.getTaskId());
        map.put("decisions", decisions);
        return map;
    }
}
