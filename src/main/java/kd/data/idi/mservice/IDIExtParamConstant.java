/*
 * Holds the string keys that callers put into the extension-parameter map given to the IDI service
 * methods, plus the three values that go with the auto-approval type key. The schema-result file
 * service reads several of these keys: the archive flag, the approval flag, the schema and
 * schema-result ids, the task ids and the isomerism ids. It expects flags as Boolean objects and
 * ids as numeric strings.
 */
package kd.data.idi.mservice;

public class IDIExtParamConstant {

	// 请求服务方扩展参数key

	public final static String KEY_NEEDAIATTACHMENT = "needAiAttachment"; // 是否需要AI识别附件
	public final static String KEY_FILTERTYPE = "filterType"; // 单据附件过滤类型
	public final static String KEY_FILTERAI = "filterAI"; // 单据附件是否过滤AI识别
	public final static String KEY_NEEDREFRESHAIRESULT = "needRefreshAiResult"; // 发起人是否查看AI结果
	public final static String KEY_NEEDAITIPS = "needAiTips"; // 是否提供AI差异提示
	public final static String KEY_NEEDAIATTACHMENTRESULT = "needAiAttachmentResult"; // 发起人是否查看附件识别结果
	public final static String KEY_AIATTACHMENTCHECKUSER = "aiAttachmentCheckUser"; // 需要查看附件识别结果的人员
	public final static String KEY_ISAPPROVAL = "isApproval"; // 单据是否处于流程处理中
	public final static String KEY_ISSSCTASK = "isSSCTask"; // 是否为共享中心任务
	public final static String KEY_ISSSCSPECIALTASK = "isSSCSpecialTask"; // 是否为共享中心用户触发任务
	/**
	 * The file service parses this value as a long, so it must be a numeric string. When the task
	 * is a shared-center task, the raw string is also the task id passed to item adjustment.
	 */
	public final static String KEY_SSCSPECIALTASKID = "sscSpecialTaskId"; // 共享中心需要处理任务id
	/**
	 * Parsed as a long by the file service. Item adjustment also uses this raw string as the task
	 * id when the task is not a shared-center task.
	 */
	public final static String KEY_WORKFLOWTASKID = "workFlowTaskId"; // 工作流需要处理任务id
	public final static String KEY_NEEDDECOMPRESSCACHEKEY = "needDecompressCacheKey"; // 是否需要压缩
	public final static String KEY_SCHEMAID = "schemaId"; // schemaId, 在schemaResultId未传入时必传
	/**
	 * When this is non-empty, the file service parses it and skips every lookup by schema, bill,
	 * page or task.
	 */
	public final static String KEY_SCHEMARESULTID = "schemaResultId"; // schemaResultId, 用于自动审批时查询结果，传入后不需要其它参数
	public final static String KEY_ISFILE = "isFile"; // 是否已归档, 归档后不可再操作
	/**
	 * Isomerism applies only when this key and the isomerism task id key are both non-empty
	 * strings.
	 */
	public final static String KEY_ISOMERISMBILLID = "isomerismBillId"; // 异构单据时的源单据
	public final static String KEY_ISOMERISMTASKID = "isomerismTaskId"; // 异构单据时的源单据任务id
	public final static String KEY_EXECUTEMODEL = "executeModel"; // 识别执行模式
	public final static String KEY_FROMOPERATOR = "fromOperator"; // 故障使用的操作来源
	public final static String KEY_AUTOAPPROVALTYPE = "autoApprovalType"; // 自动审批类型
	public final static String KEY_AUTOAPPROVALTYPE_SSC = "ssc"; // 自动审批类型，ssc
	public final static String KEY_AUTOAPPROVALTYPE_WORKFLOW = "workflow"; // 自动审批类型，工作流
	public final static String KEY_AUTOAPPROVALTYPE_IMAGE = "image"; // 自动审批类型，图像审核
	public final static String KEY_SSCTASKID = "sscTaskId"; // 共享中心任务id

	public final static String KEY_BACKSTOP = "backstop"; // 是否面向对接端提供保底方案
	
}
