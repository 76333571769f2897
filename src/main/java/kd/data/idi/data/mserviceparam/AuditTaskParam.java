/*
 * Carries one audit task: the bill, its entity, the schema numbers to run, and the task identity.
 * Some flags are fixed at construction and others can be set later.
 */
package kd.data.idi.data.mserviceparam;

import java.util.List;

/**
 * 审核任务参数：智能稽核请求（JSON）与共享中心自动审核的任务信息。
 */
public class AuditTaskParam {
    private String entityNumber;
    /**
     * Boxed, so it stays null after the no-argument constructor; the full constructor autoboxes
     * its primitive argument.
     */
    private Long billId;
    private long extPropertyId;
    private List<String> schemaNumbers;
    private String taskType;
    private long taskId;
    /**
     * Can only be set through the full constructor because it has no setter; the approval view
     * keeps "aiattachment" decisions only when it is true.
     */
    private boolean needAiAttachmentResult;
    /**
     * The auto flag and the pre-audit flag below both default to false and are set only through
     * their setters.
     */
    private boolean auto;
    private boolean executePreAudit;

    public AuditTaskParam() {
    }

    /**
     * Leaves the auto and pre-audit flags at false.
     */
    public AuditTaskParam(String entityNumber, long billId, long extPropertyId, List<String> schemaNumbers,
                          String taskType, long taskId, boolean needAiAttachmentResult) {
        this.entityNumber = entityNumber;
        this.billId = billId;
        this.extPropertyId = extPropertyId;
        this.schemaNumbers = schemaNumbers;
        this.taskType = taskType;
        this.taskId = taskId;
        this.needAiAttachmentResult = needAiAttachmentResult;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public List<String> getSchemaNumbers() {
        return schemaNumbers;
    }

    public void setSchemaNumbers(List<String> schemaNumbers) {
        this.schemaNumbers = schemaNumbers;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public boolean isNeedAiAttachmentResult() {
        return needAiAttachmentResult;
    }

    public boolean isAuto() {
        return auto;
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }

    public boolean isExecutePreAudit() {
        return executePreAudit;
    }

    public void setExecutePreAudit(boolean executePreAudit) {
        this.executePreAudit = executePreAudit;
    }
}
