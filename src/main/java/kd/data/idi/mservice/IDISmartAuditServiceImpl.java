/*
 * Runs a smart audit request by parsing a JSON string into an AuditTaskParam and building a
 * pre-audit parameter map. That map goes as JSON to the BillAuditService preProcess business
 * service of the fgptas app. The caller gets only an errCode map: 5000 for empty input, 5501 for a
 * parse failure, 5502 for a failed invocation and 2000 for success. The service's own result is
 * only logged.
 */
package kd.data.idi.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.mserviceparam.AuditTaskParam;
import kd.data.idi.util.IDIJSONUtils;

/**
 * @Description 智能稽核服务
 */
public class IDISmartAuditServiceImpl implements IDISmartAuditService {

    private static final Log logger = LogFactory.getLog(IDISmartAuditServiceImpl.class);

    @Override
    public Map<String, Object> executeSmartAudit(String params) {
        logger.info("IDISmartAuditServiceImpl.executeSmartAudit start, param={}", params);
        Map<String, Object> resultMap = new HashMap<>(3);
        if (StringUtils.isEmpty(params)) {
            resultMap.put("errCode", "5000");
            resultMap.put("errMsg", ResManager.loadKDString("参数为空", "IDISmartAuditServiceImpl_0", "data-idi-mservice"));
            return resultMap;
        }
        // 解析参数
        AuditTaskParam param;
        try {
            // Any parse exception is logged and returned as 5501 with its message, so nothing is
            // thrown to the caller.
            param = IDIJSONUtils.cast(params, AuditTaskParam.class);
        } catch (Exception e) {
            logger.error(e);
            resultMap.put("errCode", "5501");
            resultMap.put("errMsg", e.getMessage());
            return resultMap;
        }

        // 请求预审核引擎
        Map<String, Object> paramMap = new HashMap<>(10);
        paramMap.put("entityNumber", param.getEntityNumber());
        paramMap.put("entityId", param.getBillId());
        // Retry scope, manual retry, schema execution and the after-pre-audit flags are fixed
        // here; only entity, bill, pre-audit flag, schema numbers and task id come from the
        // parameter.
        paramMap.put("retryScope", "partial");
        paramMap.put("manualRetry", false);
        paramMap.put("executePreAudit", param.isExecutePreAudit());
        paramMap.put("executeSchema", true);
        paramMap.put("schemaNumbers", param.getSchemaNumbers());
        paramMap.put("executeAfterPreAuditSuccess", true);
        paramMap.put("executeSchemaWithoutNumbers", false);
        // 执行场景
        paramMap.put("taskId", param.getTaskId());
        // Task type "image" wins regardless of the auto flag. Otherwise an auto task maps to
        // IDIAutoSmartApprove when the type is "workflow" and to SSCApprove for any other type,
        // and a non-auto task stays AuditTask.
        String scene = "AuditTask";
        if("image".equals(param.getTaskType())){
            scene = "imageReady";
        } else if(param.isAuto()){
            scene = "workflow".equals(param.getTaskType()) ? "IDIAutoSmartApprove" : "SSCApprove";
        }
        paramMap.put("scene", scene);
        try {
            // The whole parameter map is sent as one JSON string argument; on success errMsg is
            // never set.
            Object fgptasResult = DispatchServiceHelper.invokeBizService("fi", "fgptas", "BillAuditService", "preProcess", new Object[]{SerializationUtils.toJsonString(paramMap)});
            logger.info("调用预处理接口结果：" + fgptasResult);
            resultMap.put("errCode", "2000");
        } catch (Exception e) {
            logger.error(e);
            resultMap.put("errCode", "5502");
            resultMap.put("errMsg", e.getMessage());
        }
        return resultMap;
    }
}
