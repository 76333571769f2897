/*
 * Wraps the audit task for one automatic approval, together with a fixed extended-property id.
 */
package kd.data.idi.data.approve;

import kd.data.idi.data.mserviceparam.AuditTaskParam;

/**
 * 自动审批配置：扩展属性及本次审核任务。
 */
public class AutoApproveConfig {
    private final long extPropertyId;
    /**
     * IDISchemaResultApproveDataConvert reads this field without a null check, so it must be set
     * before conversion.
     */
    private AuditTaskParam auditTaskParam;

    public AutoApproveConfig(long extPropertyId) {
        this.extPropertyId = extPropertyId;
    }

    public AuditTaskParam getAuditTaskParam() {
        return auditTaskParam;
    }

    public void setAuditTaskParam(AuditTaskParam auditTaskParam) {
        this.auditTaskParam = auditTaskParam;
    }
}
