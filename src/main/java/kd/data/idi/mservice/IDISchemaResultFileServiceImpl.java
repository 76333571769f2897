/*
 * Copies a bill's temporary schema execution result into its filed form, and applies batches of
 * item adjustments to a result. Each method first reads its switches from the extension map. It
 * then resolves a schema-result id: an explicit one is used as is, otherwise the latest record is
 * looked up. Inside an approval flow the lookup goes by task context, and outside it by schema,
 * bill and page. The work is then handed to SchemaExeResultHelper. Both methods return false when
 * they stop early and true once they reach the helper call.
 */
package kd.data.idi.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Schema;
import kd.data.idi.util.SchemaExeResultHelper;

public class IDISchemaResultFileServiceImpl implements IDISchemaResultFileService {

	private static final Log logger = LogFactory.getLog(IDISchemaResultFileServiceImpl.class);

	@Override
	public boolean tempDataToFile(String billId, String billType, String pageId, Map<String, Object> extParamMap) {
		logger.info(
				String.format(
						"IDISchemaResultFileServiceImpl.tempDataToFile(String billId %s, String billType %s, String pageId %s, Map<String, Object> extParamMap %s)",
						billId, billType, pageId, extParamMap));
		// Flags are cast straight to Boolean, so a flag sent as a string throws
		// ClassCastException. A missing flag counts as false.
		Boolean isFile = (Boolean) extParamMap.get(IDIExtParamConstant.KEY_ISFILE);
		if (isFile == null) {
			isFile = false;
		}
		if (isFile) {
			logger.info(ResManager.loadKDString("数据已归档", "IDISchemaResultFileServiceImpl_0",
                                                    "data-idi-mservice"));
			return false;
		}
		Boolean isApproval = (Boolean) extParamMap.get(IDIExtParamConstant.KEY_ISAPPROVAL);
		if (isApproval == null) {
			isApproval = false;
		}

		// Zero means no result has been found yet. The check below treats any value of zero or
		// less as missing.
		long schemaResultId = 0;
		String schemaResultIdStr = (String) extParamMap.get(IDIExtParamConstant.KEY_SCHEMARESULTID);
		// An explicit result id bypasses all lookups and the not-found check. An id given as 0
		// therefore still reaches tempToFile.
		if (StringUtils.isNotEmpty(schemaResultIdStr)) {
			schemaResultId = Long.parseLong(schemaResultIdStr);
		} else {
			Schema schema = null;
			String schemaIdStr = (String) extParamMap.get(IDIExtParamConstant.KEY_SCHEMAID);
			if (StringUtils.isNotEmpty(schemaIdStr)) {
				schema = new Schema();
				schema.setId(Long.parseLong(schemaIdStr));
			}
			if (isApproval) {
				// A task id that is present but not a numeric string throws NumberFormatException.
				// An absent one becomes 0.
				long workflowTaskId = extParamMap.get(IDIExtParamConstant.KEY_WORKFLOWTASKID) != null
						? Long.parseLong((String) extParamMap.get(IDIExtParamConstant.KEY_WORKFLOWTASKID))
						: 0;
				Boolean isSSCTask = extParamMap.get(IDIExtParamConstant.KEY_ISSSCTASK) != null
						? (Boolean) extParamMap.get(IDIExtParamConstant.KEY_ISSSCTASK)
						: false;
				Boolean isSSCSpecialTask = extParamMap.get(IDIExtParamConstant.KEY_ISSSCSPECIALTASK) != null
						? (Boolean) extParamMap.get(IDIExtParamConstant.KEY_ISSSCSPECIALTASK)
						: false;
				long sscTaskId = extParamMap.get(IDIExtParamConstant.KEY_SSCSPECIALTASKID) != null
						? Long.parseLong((String) extParamMap.get(IDIExtParamConstant.KEY_SSCSPECIALTASKID))
						: 0;
				// 异构单据开关, 审批流程中只能用于共享平台
				String isomerismBillId = (String) extParamMap.get(IDIExtParamConstant.KEY_ISOMERISMBILLID);
				String isomerismTaskId = (String) extParamMap.get(IDIExtParamConstant.KEY_ISOMERISMTASKID);
				boolean isomerism = StringUtils.isNotEmpty(isomerismBillId) && StringUtils.isNotEmpty(isomerismTaskId);
				// With both isomerism ids set, no lookup runs, so schemaResultId stays 0 and the
				// method returns false below.
				if (isomerism) {
					// 异构单据开启，暂时不支持
				} else {
					DynamicObject schemaResultRecord = SchemaExeResultHelper.queryLastSchemaResultByCurrentSys(billId,
							billType, workflowTaskId, isSSCTask, isSSCSpecialTask, sscTaskId);
					if (schemaResultRecord != null) {
						schemaResultId = schemaResultRecord.getLong("id");
					}
				}
			} else {
				// Outside approval, the schema is null unless a schema id was given. The search
				// then relies on bill, bill type and page id.
				DynamicObject schemaResultRecord = SchemaExeResultHelper.queryLastSchemaResult(schema, billId, billType,
						pageId);
				if (schemaResultRecord != null) {
					schemaResultId = schemaResultRecord.getLong("id");
				}
			}
			if (schemaResultId <= 0) {
				logger.info("临时数据不存在");
				return false;
			}
		}
		Boolean needAiAttachmentResult = (Boolean) extParamMap.get(IDIExtParamConstant.KEY_NEEDAIATTACHMENTRESULT);
		if (needAiAttachmentResult == null) {
			// This flag defaults to true when absent, unlike the archive and approval flags, which
			// default to false.
			needAiAttachmentResult = true;
		}
		// The task context is read a second time because an explicit result id skips the block
		// above. The helper still needs the workflow and shared-center task ids.
		if (isApproval) {
			// 流程中：不处理异构
			long workflowTaskId = extParamMap.get(IDIExtParamConstant.KEY_WORKFLOWTASKID) != null
					? Long.parseLong((String) extParamMap.get(IDIExtParamConstant.KEY_WORKFLOWTASKID))
					: 0;
			Boolean isSSCTask = extParamMap.get(IDIExtParamConstant.KEY_ISSSCTASK) != null
					? (Boolean) extParamMap.get(IDIExtParamConstant.KEY_ISSSCTASK)
					: false;
			Boolean isSSCSpecialTask = extParamMap.get(IDIExtParamConstant.KEY_ISSSCSPECIALTASK) != null
					? (Boolean) extParamMap.get(IDIExtParamConstant.KEY_ISSSCSPECIALTASK)
					: false;
			long sscTaskId = extParamMap.get(IDIExtParamConstant.KEY_SSCSPECIALTASKID) != null
					? Long.parseLong((String) extParamMap.get(IDIExtParamConstant.KEY_SSCSPECIALTASKID))
					: 0;
			// 异构单据开关, 审批流程中只能用于共享平台
			String isomerismBillId = (String) extParamMap.get(IDIExtParamConstant.KEY_ISOMERISMBILLID);
			String isomerismTaskId = (String) extParamMap.get(IDIExtParamConstant.KEY_ISOMERISMTASKID);
			boolean isomerism = StringUtils.isNotEmpty(isomerismBillId) && StringUtils.isNotEmpty(isomerismTaskId);
			// When an explicit result id is given together with both isomerism ids, no copy is
			// made, yet the method still returns true.
			if (isomerism) {
				// 异构单据开启，暂时不支持
			} else {
				SchemaExeResultHelper.tempToFile(schemaResultId, workflowTaskId, isSSCTask, isSSCSpecialTask, sscTaskId,
						needAiAttachmentResult);
			}
		} else {
			// Outside approval the result is filed with no task context: zero task ids and both
			// shared-center flags false.
			SchemaExeResultHelper.tempToFile(schemaResultId, 0, false, false, 0, needAiAttachmentResult);
		}

		return true;
	}

	@Override
	public boolean batchAdjustItemResult(String billId, String billType, String pageId,
			List<Map<String, Object>> adjustMessageList, Map<String, Object> extParamMap) {
		logger.info(
				String.format(
						"IDISchemaResultFileServiceImpl.tempDataToFile(String billId %s, String billType %s, String pageId %s, List<Map<String, Object>> adjustMessageList %s, Map<String, Object> extParamMap %s)",
						billId, billType, pageId, adjustMessageList, extParamMap));
		// A null or empty adjustment list ends the call before the extension map is read.
		if (CollectionUtils.isEmpty(adjustMessageList)) {
			logger.info("调整信息为空");
			return false;
		}
		Boolean isFile = (Boolean) extParamMap.get(IDIExtParamConstant.KEY_ISFILE);
		if (isFile == null) {
			isFile = false;
		}
		if (isFile) {
			logger.info("数据已归档");
			return false;
		}
		Boolean isApproval = (Boolean) extParamMap.get(IDIExtParamConstant.KEY_ISAPPROVAL);
		if (isApproval == null) {
			isApproval = false;
		}
		// Adjustments are accepted only inside an approval flow. A missing approval flag therefore
		// rejects the call.
		if (!isApproval) {
			logger.info("非审批流程，不需要调整");
			return false;
		}

		long schemaResultId = 0;
		String schemaResultIdStr = (String) extParamMap.get(IDIExtParamConstant.KEY_SCHEMARESULTID);
		if (StringUtils.isNotEmpty(schemaResultIdStr)) {
			// As with filing, an explicit result id is used without checking that it is positive.
			schemaResultId = Long.parseLong(schemaResultIdStr);
		} else {
			Schema schema = null;
			String schemaIdStr = (String) extParamMap.get(IDIExtParamConstant.KEY_SCHEMAID);
			if (StringUtils.isNotEmpty(schemaIdStr)) {
				schema = new Schema();
				schema.setId(Long.parseLong(schemaIdStr));
			}
			if (isApproval) {
				long workflowTaskId = extParamMap.get(IDIExtParamConstant.KEY_WORKFLOWTASKID) != null
						? Long.parseLong((String) extParamMap.get(IDIExtParamConstant.KEY_WORKFLOWTASKID))
						: 0;
				Boolean isSSCTask = extParamMap.get(IDIExtParamConstant.KEY_ISSSCTASK) != null
						? (Boolean) extParamMap.get(IDIExtParamConstant.KEY_ISSSCTASK)
						: false;
				Boolean isSSCSpecialTask = extParamMap.get(IDIExtParamConstant.KEY_ISSSCSPECIALTASK) != null
						? (Boolean) extParamMap.get(IDIExtParamConstant.KEY_ISSSCSPECIALTASK)
						: false;
				long sscTaskId = extParamMap.get(IDIExtParamConstant.KEY_SSCSPECIALTASKID) != null
						? Long.parseLong((String) extParamMap.get(IDIExtParamConstant.KEY_SSCSPECIALTASKID))
						: 0;
				// 异构单据开关, 审批流程中只能用于共享平台
				String isomerismBillId = (String) extParamMap.get(IDIExtParamConstant.KEY_ISOMERISMBILLID);
				String isomerismTaskId = (String) extParamMap.get(IDIExtParamConstant.KEY_ISOMERISMTASKID);
				boolean isomerism = StringUtils.isNotEmpty(isomerismBillId) && StringUtils.isNotEmpty(isomerismTaskId);
				// Both isomerism ids being present leaves the id at 0, which ends the call with
				// false just below.
				if (isomerism) {
					// 异构单据开启，暂时不支持
				} else {
					DynamicObject schemaResultRecord = SchemaExeResultHelper.queryLastSchemaResultByCurrentSys(billId,
							billType, workflowTaskId, isSSCTask, isSSCSpecialTask, sscTaskId);
					if (schemaResultRecord != null) {
						schemaResultId = schemaResultRecord.getLong("id");
					}
				}
			} else {
				DynamicObject schemaResultRecord = SchemaExeResultHelper.queryLastSchemaResult(schema, billId, billType,
						pageId);
				schemaResultId = schemaResultRecord.getLong("id");
			}
			if (schemaResultId <= 0) {
				logger.info("临时数据不存在");
				return false;
			}
		}
		String source = "";
		String taskId = "";
		if (isApproval) {
			Boolean isSSCTask = extParamMap.get(IDIExtParamConstant.KEY_ISSSCTASK) != null
					? (Boolean) extParamMap.get(IDIExtParamConstant.KEY_ISSSCTASK)
					: false;
			// Source "1" pairs the shared-center task id with the adjustment, and source "2" pairs
			// the workflow task id. The raw strings are passed on, so an absent key gives a null
			// task id.
			if (isSSCTask) {
				source = "1";
				taskId = (String) extParamMap.get(IDIExtParamConstant.KEY_SSCSPECIALTASKID);
			} else {
				source = "2";
				taskId = (String) extParamMap.get(IDIExtParamConstant.KEY_WORKFLOWTASKID);
			}
		}
		// The adjustments are handed over unchanged, in list order, with the resolved result id
		// and the task source.
		SchemaExeResultHelper.batchAdjustItemResult(schemaResultId, adjustMessageList, source, taskId);
		return true;
	}

}
