/*
 * Answers queries about schema validation results for bills and shared-service audit tasks. It
 * turns each bill's results into maps and resolves highlight info for a result row, either by
 * result id, by approval-workflow context or by page id. It reports auto-audit outcomes with
 * status codes for one task or a batch, returns adjustment reasons, checks whether a given result
 * id still stands, and builds bill-control results. Most paths ask SchemaExeResultHelper for
 * archived (file) records first and live records second, then pass the built SchemaResult to one
 * of three converters. Missing Boolean flags in extParamMap count as false, and no state is kept
 * between calls.
 */
package kd.data.idi.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.approve.AutoApproveConfig;
import kd.data.idi.data.mserviceparam.AuditTaskParam;
import kd.data.idi.dataconverter.IDISchemaResultApproveDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultJFDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultOpDataConvert;
import kd.data.idi.util.AdjustMergeBillControl;
import kd.data.idi.util.AutoApproveConfigHelper;
import kd.data.idi.util.Pair;
import kd.data.idi.util.SchemaExeResultHelper;

public class IDISchemaResultQueryServiceImpl implements IDISchemaResultQueryService {

    private static final Log logger = LogFactory.getLog(IDISchemaResultQueryServiceImpl.class);


    /**
     * query schema validation result by bill info(bill id and bill entity number)
     *
     * @param billId       bill id
     * @param entityNumber bill entity number
     * @return the list of the schema validation result
     */
    @Override
    public List<Map<String, Object>> querySchemaResultByBill(String billId, String entityNumber) {
        logger.info("IDISchemaResultQueryServiceImpl.querySchemaResultByBill(String billId, String entityNumber). param:%s", billId, entityNumber);
        // validation
        if(StringUtils.isEmpty(billId)){
            // An empty bill id is rejected with a business exception before any query runs;
            // entityNumber is passed on without a check.
            throw new KDBizException(ResManager.loadKDString("单据id不能为空", "IDISchemaResultQueryServiceImpl_0", "data-idi-mservice"));
        }
        // query
        Map<DynamicObject, List<DynamicObject>> resultMap = SchemaExeResultHelper.querySchemaResultByBill(billId, entityNumber);
        // transfer
        Set<Map.Entry<DynamicObject, List<DynamicObject>>> entrySet = resultMap.entrySet();
        // Each map entry is one schema result with its item result rows and becomes one output
        // map, in the helper map's iteration order.
        List<Map<String, Object>> resultList = new ArrayList<>(resultMap.size());
        // One converter instance is reused for every entry.
        IDISchemaResultJFDataConvert convert = new IDISchemaResultJFDataConvert();
        for(Map.Entry<DynamicObject, List<DynamicObject>> schemaToItemEntry : entrySet){
            DynamicObject schemaResult = schemaToItemEntry.getKey();
            List<DynamicObject> itemResultList = schemaToItemEntry.getValue();
            Map<String, Object> schemaResultMap = convert.convertObject(schemaResult, itemResultList);
            resultList.add(schemaResultMap);
        }
        logger.info("IDISchemaResultQueryServiceImpl.querySchemaResultByBill(String billId, String entityNumber). result:%s", resultList);
        // return the result
        return resultList;
    }

    /**
     * query schema validation info by page id, area id and item id.
     *
     * @param pageId page id
     * @param areaId area id
     * @param itemId item result row id
     * @return schema validation info
     */
    @Override
    public Map<String, String> querySchemaResultByPkAndPageId(String pageId, String areaId, String itemId) {
        // Delegates straight to the page-id lookup with no checks and no logging.
        return SchemaExeResultHelper.querySchemaResultByPageIdAndPK(pageId, areaId, itemId);
    }

    /**
     * query schema validation info by primary key id of item result record and page id.
     *
     * @param billId bill id
     * @param entityNumber bill entity number
     * @param pageId 附件id
     * @param areaId 区域id
     * @param itemId 结果row id
     * @return schema validation highlight info, or null if no result record is found
     */
    @Override
    public Map<String, String> querySchemaResultByPkAndPageId(String billId, String entityNumber,
                                                              String pageId, String areaId, String itemId, Map<String, Object> extParamMap) {
        // extParamMap is read directly below, so callers must pass a non-null map even when it
        // carries no keys.
        logger.info(String.format("IDISchemaResultQueryServiceImpl.querySchemaResultByPkAndPageId(String billId %s, String entityNumber %s, String pageId %s, String areaId %s, String itemId %s, Map<String, Object> extParamMap %s)",
                billId, entityNumber, pageId, areaId, itemId, extParamMap));
        // 判断是否归档
        Boolean isFile = (Boolean) extParamMap.get("isFile");
        // An absent isFile means the live result tables are read rather than the archived ones.
        if(isFile == null){
            isFile = false;
        }
        // 优先通过校验结果id查询
        String schemaResultIdStr = (String) extParamMap.get("schemaResultId");
        // A schemaResultId takes precedence over every other key. It must be a decimal long string
        // or Long.parseLong throws, and isFile then picks the archived or live item-result
        // highlight query.
        if(StringUtils.isNotEmpty(schemaResultIdStr)){
            long schemaResultId = Long.parseLong(schemaResultIdStr);
            return isFile ? SchemaExeResultHelper.queryItemResultFileHighLight(schemaResultId, areaId, itemId) : SchemaExeResultHelper.queryItemResultHighLight(schemaResultId, areaId, itemId);
        }
        logger.info("schemaresultid is null");
        // 没有校验结果id 通过方案id查询
        String schemaIdStr = (String) extParamMap.get("schemaId");
        Schema schema = null;
        if(StringUtils.isNotEmpty(schemaIdStr)){
            schema = new Schema();
            schema.setId(Long.parseLong(schemaIdStr));
        }
        // 是否为审批流中调用
        Boolean isApproval = (Boolean) extParamMap.get("isApproval");
        if(isApproval == null){
            isApproval = false;
        }
        // 审批流高亮
        if(isApproval){
            // These keys are tested with containsKey, so a key that is present but holds null or a
            // non-numeric string makes Long.parseLong throw. An absent key yields task id 0 and
            // flags false.
            long workflowTaskId = extParamMap.containsKey("workFlowTaskId") ? Long.parseLong((String) extParamMap.get("workFlowTaskId")) : 0;
            Boolean isSSCTask = extParamMap.containsKey("isSSCTask") ? (Boolean) extParamMap.get("isSSCTask") : Boolean.FALSE;
            Boolean isSSCSpecialTask = extParamMap.containsKey("isSSCSpecialTask") ? (Boolean) extParamMap.get("isSSCSpecialTask") : Boolean.FALSE;
            long sscTaskId = extParamMap.containsKey("sscSpecialTaskId") ? Long.parseLong((String) extParamMap.get("sscSpecialTaskId")) : 0;
            // 异构系统信息
            String isomerismBillId = (String) extParamMap.get("isomerismBillId");
            String isomerismTaskId = (String) extParamMap.get("isomerismTaskId");
            // The isomerism lookup is used only when both ids are non-empty; otherwise the
            // current-system lookup uses the workflow and SSC task values.
            boolean isomerism = StringUtils.isNotEmpty(isomerismBillId) && StringUtils.isNotEmpty(isomerismTaskId);
            if(isFile){
                DynamicObject schemaResultFile = isomerism ? SchemaExeResultHelper.querySchemaResultFileByIsomerism(billId, entityNumber, isomerismBillId, isomerismTaskId) :
                        SchemaExeResultHelper.querySchemaResultFileByCurrentSys(billId, entityNumber, workflowTaskId, isSSCTask, isSSCSpecialTask, sscTaskId);
                // No archived record for this approval context returns null, which the caller must
                // handle as "no highlight".
                if(schemaResultFile == null){
                    return null;
                }
                return SchemaExeResultHelper.queryItemResultFileHighLight(schemaResultFile.getLong("id"), areaId, itemId);
            }
            // For live data, the latest result record for this approval context is looked up, and
            // its id drives the highlight query.
            DynamicObject schemaResultRecord = isomerism ? SchemaExeResultHelper.queryLastSchemaResultByIsomerism(billId, entityNumber, isomerismBillId, isomerismTaskId) :
                    SchemaExeResultHelper.queryLastSchemaResultByCurrentSys(billId, entityNumber, workflowTaskId, isSSCTask, isSSCSpecialTask, sscTaskId);
            if(schemaResultRecord == null){
                return null;
            }
            return SchemaExeResultHelper.queryItemResultHighLight(schemaResultRecord.getLong("id"), areaId, itemId);
        }
        // 非审批流高亮 通过pageid查询
        return SchemaExeResultHelper.querySchemaResultByPageIdAndPK(pageId, areaId, itemId);
    }

    @Override
    public Map<String, Object> querySchemaResultInSscAutoAudit(long billId, String billType, long taskId, long extPropertyId, Map<String, Object> extParamMap) {
        // The map starts in the success state so only the non-archived branches have to overwrite
        // errorCode and descript.
        Map<String, Object> result = new HashMap<>();
        result.put("errorCode", "200");
        result.put("auditResult", null);
        result.put("descript", ResManager.loadKDString("成功", "IDISchemaResultQueryServiceImpl_1", "data-idi-mservice"));
        // The workflow task id is 0 and both SSC flags are false, while taskId is passed in the
        // SSC special task id position.
        DynamicObject schemaResultFile = SchemaExeResultHelper.querySchemaResultFileByCurrentSys(billId, billType, 0, false, false, taskId);

        if (schemaResultFile != null) {
            // 是否需要返回AI审核附件的结果
            Boolean needAiAttachmentResult = (Boolean) extParamMap.get("needAiAttachmentResult");
            if(needAiAttachmentResult == null){
                needAiAttachmentResult = false;
            }
            // buildFile returns a pair; only the SchemaResult key is used and the Boolean value is
            // ignored.
            Pair<SchemaResult, Boolean> queryResult = SchemaExeResultHelper.buildFile(schemaResultFile);
            SchemaResult sr = queryResult.getKey();
            // Schema 配置
            AutoApproveConfig autoApproveConfig = AutoApproveConfigHelper.processConfig(extPropertyId);
            AuditTaskParam auditTaskParam = new AuditTaskParam(billType, billId, extPropertyId, null, "ssc", taskId, needAiAttachmentResult);
            autoApproveConfig.setAuditTaskParam(auditTaskParam);

            IDISchemaResultApproveDataConvert convert = new IDISchemaResultApproveDataConvert();
            Map<String, Object> workHandleMap = convert.convertObject(sr, autoApproveConfig);
            result.put("auditResult", workHandleMap);
        } else {
            // Live records are consulted only when no archived record exists for the task.
            DynamicObject schemaResultRecord = SchemaExeResultHelper.queryLastSchemaResultByCurrentSys(billId, billType, 0, false, false, taskId);
            if (schemaResultRecord != null){
                // 此结果为已完成之外的其他状态 给出提示
                String status = schemaResultRecord.getString("status");
                // Only the exact status "running" gives 100; every other status, including an
                // empty one, gives 110.
                if("running".equals(status)){
                    result.put("errorCode", "100");
                    result.put("descript", ResManager.loadKDString("执行中", "IDISchemaResultQueryServiceImpl_2", "data-idi-mservice"));
                } else {
                    result.put("errorCode", "110");
                    result.put("descript", ResManager.loadKDString("归档中", "IDISchemaResultQueryServiceImpl_3", "data-idi-mservice"));
                }
            } else {
                result.put("errorCode", "400");
                result.put("descript", ResManager.loadKDString("找不到数据或者在附件预处理中", "IDISchemaResultQueryServiceImpl_4", "data-idi-mservice"));
            }
        }
        return result;
    }

    @Override
    public Map<Long, Object> queryBatchSchemaResultInSscAutoAudit(Map<Long, List<Long>> extPropertyToTaskIdList, Map<String, Object> extParamMap) {
        Map<Long, Object> result = new HashMap<>();
        if(extPropertyToTaskIdList == null || extPropertyToTaskIdList.isEmpty()){
            return result;
        }
        // If the same task id is listed under two extended properties, the set keeps it once. The
        // reverse map keeps whichever property is visited last.
        Set<Long> taskIdSet = new HashSet<>(10);
        Map<Long, Long> taskIdToExtPropertyId = new HashMap<>(10);
        extPropertyToTaskIdList.forEach((extPropertyId, taskIdList) -> {
            taskIdSet.addAll(taskIdList);
            for(Long taskId : taskIdList){
                taskIdToExtPropertyId.put(taskId, extPropertyId);
            }
        });
        // 先查出归档数据
        DynamicObjectCollection schemaResultFileList = SchemaExeResultHelper.querySchemaResultFileByCurrentSys(taskIdSet);
        Boolean needAiAttachmentResult = (Boolean) extParamMap.get("needAiAttachmentResult");
        if(needAiAttachmentResult == null){
            needAiAttachmentResult = false;
        }
        // 处理归档数据结果
        if(schemaResultFileList != null && !schemaResultFileList.isEmpty()){
            for (DynamicObject schemaResultFile : schemaResultFileList){
                long sscTask = schemaResultFile.getLong("ssctaskid");
                // The row's ssctaskid must be one of the requested ids; a missing mapping returns
                // null and unboxing it into long throws NullPointerException.
                long extPropertyId = taskIdToExtPropertyId.get(sscTask);
                String billType = schemaResultFile.getString("billtype");
                long billId = schemaResultFile.getLong("billid");
                // 校验结果对象
                Pair<SchemaResult, Boolean> queryResult = SchemaExeResultHelper.buildFile(schemaResultFile);
                SchemaResult sr = queryResult.getKey();
                // Schema 配置
                AutoApproveConfig autoApproveConfig = AutoApproveConfigHelper.processConfig(extPropertyId);
                AuditTaskParam auditTaskParam = new AuditTaskParam(billType, billId, extPropertyId, null, "ssc", sscTask, needAiAttachmentResult);
                autoApproveConfig.setAuditTaskParam(auditTaskParam);

                // A fresh converter is created for each archived row.
                IDISchemaResultApproveDataConvert convert = new IDISchemaResultApproveDataConvert();
                Map<String, Object> workHandleMap = convert.convertObject(sr, autoApproveConfig);
                Map<String, Object> detailResultMap = new HashMap<>();
                detailResultMap.put("errorCode", "200");
                detailResultMap.put("descript", ResManager.loadKDString("成功", "IDISchemaResultQueryServiceImpl_1", "data-idi-mservice"));
                detailResultMap.put("auditResult", workHandleMap);
                result.put(sscTask, detailResultMap);
                // Removing the task here keeps the live-table pass and the 400 pass from producing
                // a second entry for it.
                taskIdSet.remove(sscTask);
            }
        }
        // 非归档数据查询
        if (CollectionUtils.isNotEmpty(taskIdSet)){
            // Only tasks with no archived result are queried in the live table.
            DynamicObjectCollection schemaResultRecordCols = SchemaExeResultHelper.queryLastSchemaResultByCurrentSys(taskIdSet);
            if(CollectionUtils.isNotEmpty(schemaResultRecordCols)){
                for (DynamicObject schemaResultRecord : schemaResultRecordCols){
                    long sscTask = schemaResultRecord.getLong("ssctaskid");
                    // 此结果为已完成之外的其他状态 给出提示
                    String status = schemaResultRecord.getString("status");
                    Map<String, Object> detailResultMap = new HashMap<>();
                    // 执行中
                    if("running".equals(status)){
                        detailResultMap.put("errorCode", "100");
                        detailResultMap.put("descript", ResManager.loadKDString("执行中", "IDISchemaResultQueryServiceImpl_2", "data-idi-mservice"));
                    } else {
                        long extPropertyId = taskIdToExtPropertyId.get(sscTask);
                        String billType = schemaResultRecord.getString("billtype");
                        long billId = schemaResultRecord.getLong("billid");
                        // 校验结果对象
                        Pair<SchemaResult, Boolean> queryResult = SchemaExeResultHelper.buildOriginal(schemaResultRecord);
                        SchemaResult sr = queryResult.getKey();
                        // Schema 配置
                        AutoApproveConfig autoApproveConfig = AutoApproveConfigHelper.processConfig(extPropertyId);
                        AuditTaskParam auditTaskParam = new AuditTaskParam(billType, billId, extPropertyId, null, "ssc", sscTask, needAiAttachmentResult);
                        autoApproveConfig.setAuditTaskParam(auditTaskParam);
                        // 转换成增强服务结果数据
                        IDISchemaResultApproveDataConvert convert = new IDISchemaResultApproveDataConvert();
                        Map<String, Object> workHandleMap = convert.convertObject(sr, autoApproveConfig);
                        detailResultMap.put("errorCode", "200");
                        detailResultMap.put("descript", ResManager.loadKDString("成功", "IDISchemaResultQueryServiceImpl_1", "data-idi-mservice"));
                        detailResultMap.put("auditResult", workHandleMap);
                    }
                    result.put(sscTask, detailResultMap);
                    // Removal leaves only tasks with no archived and no live row for the final
                    // pass.
                    taskIdSet.remove(sscTask);
                }
            }
        }
        // 根据剩余的taskid返回的内容
        if(CollectionUtils.isNotEmpty(taskIdSet)){
            // Each remaining task gets errorCode 400 and no auditResult key.
            for (Long taskId : taskIdSet) {
                Map<String, Object> detailResultMap = new HashMap<>();
                detailResultMap.put("errorCode", "400");
                detailResultMap.put("descript", ResManager.loadKDString("找不到数据或者在附件预处理中", "IDISchemaResultQueryServiceImpl_4", "data-idi-mservice"));
                result.put(taskId, detailResultMap);
            }

        }
        return result;
    }

    @Override
    public Map<String, Object> querySchemaResultAdjust(Object billId, String entityNumber, String source, String taskId, Map<String, Object> extParamMap) {
        // 查询原因信息
        String[] reasons = SchemaExeResultHelper.queryAdjustReason(taskId, source);
        Map<String, Object> map = new HashMap<>(2);
        map.put("errorCode", "200");
        Map<String, Object> adjustMap = new HashMap<>(2);
        // adjustMap is put into the response before it is filled; since the map is held by
        // reference, the reasons still appear in the result.
        map.put("adjustResult", adjustMap);
        adjustMap.put("reasons", reasons);
        return map;
    }

    @Override
    public boolean exitsSchemaResult(Object billId, String billType, Map<String, Object> extParamMap) {
        Boolean isFile = (Boolean) extParamMap.get("isFile");
        if(isFile == null){
            isFile = false;
        }
        if(isFile){
            logger.info("数据已归档");
            // 是归档的 那么为true
            return true;
        }
        // 通过校验结果id查询
        String schemaResultIdStr = (String) extParamMap.get("schemaResultId");
        long schemaResultId = 0;
        if(StringUtils.isNotEmpty(schemaResultIdStr)){
            schemaResultId = Long.parseLong(schemaResultIdStr);
        }
        if(schemaResultId > 0){
            // 是否为审批流中调用
            Boolean isApproval = (Boolean) extParamMap.get("isApproval");
            if(isApproval == null){
                isApproval = false;
            }
            DynamicObject schemaResultRecord = null;
            // 审批流高亮
            if(isApproval){
                // These keys are tested with get() != null, so a key holding null falls back to
                // the defaults. A non-numeric string still throws.
                long workflowTaskId = extParamMap.get("workFlowTaskId") != null ? Long.parseLong((String) extParamMap.get("workFlowTaskId")) : 0;
                Boolean isSSCTask = extParamMap.get("isSSCTask") != null ? (Boolean) extParamMap.get("isSSCTask") : Boolean.FALSE;
                Boolean isSSCSpecialTask = extParamMap.get("isSSCSpecialTask") != null ? (Boolean) extParamMap.get("isSSCSpecialTask") : Boolean.FALSE;
                long sscTaskId = extParamMap.get("sscSpecialTaskId") != null ? Long.parseLong((String) extParamMap.get("sscSpecialTaskId")) : 0;
                // 异构系统信息
                String isomerismBillId = (String) extParamMap.get("isomerismBillId");
                String isomerismTaskId = (String) extParamMap.get("isomerismTaskId");
                boolean isomerism = StringUtils.isNotEmpty(isomerismBillId) && StringUtils.isNotEmpty(isomerismTaskId);
                if(isFile){
                    schemaResultRecord = isomerism ? SchemaExeResultHelper.querySchemaResultFileByIsomerism(billId, billType, isomerismBillId, isomerismTaskId) :
                            SchemaExeResultHelper.querySchemaResultFileByCurrentSys(billId, billType, workflowTaskId, isSSCTask, isSSCSpecialTask, sscTaskId);
                } else {
                    schemaResultRecord = isomerism ? SchemaExeResultHelper.queryLastSchemaResultByIsomerism(billId, billType, isomerismBillId, isomerismTaskId) :
                            SchemaExeResultHelper.queryLastSchemaResultByCurrentSys(billId, billType, workflowTaskId, isSSCTask, isSSCSpecialTask, sscTaskId);
                }
            } else {
                // 非审批流高亮
                String schemaIdStr = (String) extParamMap.get("schemaId");
                // When schemaId is absent, the schema stays null and the latest-result query runs
                // without a schema filter value.
                Schema schema = null;
                if(StringUtils.isNotEmpty(schemaIdStr)){
                    schema = new Schema();
                    schema.setId(Long.parseLong(schemaIdStr));
                }
                schemaResultRecord = SchemaExeResultHelper.queryLastSchemaResult(schema, billId, billType, "");
            }
            // When no latest record is found, existence falls back to whether the given id exists
            // in the record table.
            if(schemaResultRecord == null){
                // 没有的话再查record表
                return SchemaExeResultHelper.querySchemaResultById(schemaResultId) != null;
            }
            // 存在
            long realSchemaResultId = schemaResultRecord.getLong("id");
            // id未变更 则存在
            if(realSchemaResultId == schemaResultId){
                return true;
            }
            // 判断下结果行是否已经被更新过了
            return !CollectionUtils.isNotEmpty(SchemaExeResultHelper.queryItemResultIsupdate(realSchemaResultId));
        }
        return false;
    }

    @Override
    public Map<Long, Object> queryBillControlResult(List<Long> sscTaskIdList, Map<String, Object> extParamMap) {
        // 一次性查询所有的校验结果
        Map<Long, Pair<SchemaResult, Boolean>> resultMap = SchemaExeResultHelper.batchBuildOriginalBySSCTask(sscTaskIdList);
        Boolean needAiAttachmentResult = extParamMap.get("needAiAttachmentResult") != null ? (Boolean) extParamMap.get("needAiAttachmentResult") : Boolean.FALSE;
        // query task id and adjust id map
        List<String> taskIdList = sscTaskIdList.stream().map(id -> String.valueOf(id)).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> adjustMap = SchemaExeResultHelper.queryAdjustMapBySSCTask(taskIdList);
        Map<Long, Object> result = new HashMap<>(10);
        resultMap.forEach((k, v) ->{
            SchemaResult sr = v.getKey();
            // query adjust
            List<DynamicObject> adjustList = adjustMap.get(k);
            // create adjust merge bill control
            AdjustMergeBillControl adjustMergeBillControl = AdjustMergeBillControl.createAdjustMergeBillControl(adjustList);
            IDISchemaResultOpDataConvert converter = adjustMergeBillControl == null ? new IDISchemaResultOpDataConvert(needAiAttachmentResult)
                    : new IDISchemaResultOpDataConvert(needAiAttachmentResult, adjustMergeBillControl);
            // 转换成增强服务结果数据
            Map<String, Object> opResultMap = converter.convertObject(sr, sr.getSchema());
            // 转换结果
            result.put(k, opResultMap);
        });
        return result;
    }
}
