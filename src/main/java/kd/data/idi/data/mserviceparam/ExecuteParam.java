/*
 * Bundles what one schema run needs: the schema, the bill and its object, the page, and flags for
 * background, AI attachment and refresh. Optional approval and shared-service task data can be
 * added as well. The three constructors form a chain where each wider one delegates to the
 * narrower one and then fills its extra fields. Whatever a chosen constructor does not take keeps
 * its Java default: null, false or 0.
 */
package kd.data.idi.data.mserviceparam;

import kd.bos.dataentity.entity.DynamicObject;
import kd.data.idi.data.Schema;

/**
 * 方案执行参数：单据、页面，以及审批流程中的任务与异构单据信息。
 */
public class ExecuteParam {
    private Schema schema;
    private String billType;
    /**
     * Typed as Object, so it holds the bill key in whatever type the caller passes.
     */
    private Object billId;
    private DynamicObject bizObj;
    private String pageId;
    private boolean isBackstage;
    private boolean needAiAttachment;
    private boolean needRefreshAiResult;
    /**
     * Null unless one of the two wider constructors is used.
     */
    private String userId;
    /**
     * The isomerism ids, approval flag and task ids that follow are set only by the widest
     * constructor.
     */
    private String isomerismBillId;
    private String isomerismTaskId;
    private boolean isApproval;
    private long workflowTaskId;
    private boolean isSSCTask;
    private boolean isSSCSpecialTask;
    private long sscTaskId;
    /**
     * Not set by any constructor; this and executeModel are filled only through their setters.
     */
    private String schemaIdStr;
    private String executeModel;

    public ExecuteParam(Schema schema, String billType, Object billId, DynamicObject bizObj, String pageId,
                        boolean isBackstage, boolean needAiAttachment, boolean needRefreshAiResult) {
        this.schema = schema;
        this.billType = billType;
        this.billId = billId;
        this.bizObj = bizObj;
        this.pageId = pageId;
        this.isBackstage = isBackstage;
        this.needAiAttachment = needAiAttachment;
        this.needRefreshAiResult = needRefreshAiResult;
    }

    public ExecuteParam(Schema schema, String billType, Object billId, DynamicObject bizObj, String pageId,
                        boolean isBackstage, boolean needAiAttachment, boolean needRefreshAiResult, String userId) {
        // Delegates first so the base fields are set before userId is added.
        this(schema, billType, billId, bizObj, pageId, isBackstage, needAiAttachment, needRefreshAiResult);
        this.userId = userId;
    }

    public ExecuteParam(Schema schema, String billType, Object billId, DynamicObject bizObj, String pageId,
                        boolean isBackstage, boolean needAiAttachment, boolean needRefreshAiResult, String userId,
                        String isomerismBillId, String isomerismTaskId, boolean isApproval, long workflowTaskId,
                        boolean isSSCTask, boolean isSSCSpecialTask, long sscTaskId) {
        // Delegates to the userId constructor, which in turn delegates to the base one, so all
        // eight base fields and userId are filled before the task fields.
        this(schema, billType, billId, bizObj, pageId, isBackstage, needAiAttachment, needRefreshAiResult, userId);
        this.isomerismBillId = isomerismBillId;
        this.isomerismTaskId = isomerismTaskId;
        this.isApproval = isApproval;
        this.workflowTaskId = workflowTaskId;
        this.isSSCTask = isSSCTask;
        this.isSSCSpecialTask = isSSCSpecialTask;
        this.sscTaskId = sscTaskId;
    }

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    public String getBillType() {
        return billType;
    }

    public Object getBillId() {
        return billId;
    }

    public DynamicObject getBizObj() {
        return bizObj;
    }

    public String getPageId() {
        return pageId;
    }

    public String getIsomerismBillId() {
        return isomerismBillId;
    }

    public String getIsomerismTaskId() {
        return isomerismTaskId;
    }

    public long getWorkflowTaskId() {
        return workflowTaskId;
    }

    public boolean isSSCTask() {
        return isSSCTask;
    }

    public boolean isSSCSpecialTask() {
        return isSSCSpecialTask;
    }

    public long getSscTaskId() {
        return sscTaskId;
    }

    public String getSchemaIdStr() {
        return schemaIdStr;
    }

    public void setSchemaIdStr(String schemaIdStr) {
        this.schemaIdStr = schemaIdStr;
    }

    public void setExecuteModel(String executeModel) {
        this.executeModel = executeModel;
    }
}
