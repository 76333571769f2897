/*
 * Decides, for each task, whether the check items under its scheme execution result have been
 * manually confirmed in the way the scene's system parameters demand. checkTaskManualCheckResult
 * validates its input and reads two scene-specific parameters. It then batch-loads scheme results
 * by task id through getSchemaResult, their check item results, and the manual confirmation
 * records for those items. These are grouped in id-keyed maps, so every task is judged in memory
 * without further queries. Each task gets its own verdict, which stops at the first offending
 * check item.
 */
package kd.data.idi.mservice;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.SchemaExeResultHelper;
import kd.data.idi.util.SystemParamHelper;

/**
 * 方案执行结果手工确认检查校验实现
 *
 */
public class IDISchemaResultManualCheckServiceImpl implements IDISchemaResultManualCheckService {

    private static final Log log = LogFactory.getLog(IDISchemaResultManualCheckServiceImpl.class);
    /**
     * Entity names passed to BusinessDataServiceHelper.load: scheme results, check item results
     * linked to them by schemaresultid, and manual confirmation records linked to check items by
     * itemresultid.
     */
    private static final String TEMP_SCHEMA_RESULT = "idi_schemaexeresult";
    private static final String TEMP_CHECK_ITEM_RESULT = "idi_itemexeresult";
    private static final String TEMP_MANUAL_CHECK_RESULT = "idi_adjustitemexeresult";

    /**
     * 检查类型，需要进行手工确认的范围，包含：链接订单、关键词、AI附件、规则告警、附件、发票
     */
    private static final List<String> CHECK_TYPE = Arrays.asList("linkup_bill", "alarm", "keyword", "invoice",
            "attachment", "aiattachment");

    /**
     * Only missing input yields a top-level failure carrying an errorCode. Otherwise the top-level
     * success is true, and each task's verdict is stored under taskResults keyed by task id. A
     * task with no scheme result or no check items passes.
     */
    @Override
    public Map<String, Object> checkTaskManualCheckResult(String scene, List<String> taskIdList,
            Map<String, Object> extParamMap) {
        log.info("校验手工确认结果，参数scene = {}，taskId = {}, extParamMap = {}", scene, taskIdList,
                JSON.toJSONString(extParamMap));

        // extParamMap must not be null, since it is read before the empty-parameter check;
        // operationType must be a String or the cast fails.
        String operationType = (String) extParamMap.get("operationType");
        Map<String, Object> resultMap = new HashMap<>(8);

        // A missing scene, task list or operationType returns at once with error code
        // data.idi.10001 and no taskResults entry.
        if (StringUtils.isEmpty(scene) || CollectionUtils.isEmpty(taskIdList) || StringUtils.isEmpty(operationType)) {
            resultMap.put("success", false);
            resultMap.put("errorMsg",
                    ResManager.loadKDString("参数为空", "IDISchemaResultManualCheckServiceImpl_0", "data-idi-mservice"));
            resultMap.put("errorCode", "data.idi.10001");
            return resultMap;
        }

        // 查询系统参数
        // 查询系统参数【操作结论必输控制】
        String operateMustInputControl = queryOperateMustInputParam(scene);
        // 查询系统参数【确认原因必录】
        boolean checkReasonMustInput = queryCheckReasonMustInputParam(scene);
        log.info("系统参数操作必录控制={}，确认原因必录={}", operateMustInputControl, checkReasonMustInput);
        // When neither control is configured, nothing can fail, so success is returned without
        // loading any data and without taskResults.
        if (StringUtils.isEmpty(operateMustInputControl) && !checkReasonMustInput) {
            resultMap.put("success", true);
            return resultMap;
        }

        // 查询方案执行结果
        Map<String, DynamicObject> schemaResultMap = getSchemaResult(scene, taskIdList);

        // 汇总所有方案执行结果ID
        List<Long> allSchemaResultIds = schemaResultMap.values().stream()
                .map(dyn -> dyn.getLong("id")).collect(Collectors.toList());

        // 批量查询方案执行结果的子项（检查项）
        Map<Long, List<DynamicObject>> schemaCheckItemMap = new HashMap<>(16);
        // The check item query runs only when scheme results were found, so no "in" filter is
        // built over an empty list.
        if (!allSchemaResultIds.isEmpty()) {
            DynamicObject[] checkItemResultArray = BusinessDataServiceHelper.load(TEMP_CHECK_ITEM_RESULT, "id,"
                            + "schemaresultid,matchtype,result_tag",
                    new QFilter[]{new QFilter("schemaresultid", "in", allSchemaResultIds)});
            if (checkItemResultArray != null) {
                for (DynamicObject item : checkItemResultArray) {
                    long schemaResultId = item.getLong("schemaresultid");
                    // Groups check items under their parent scheme result id so each task can
                    // fetch its own items in the loop below.
                    schemaCheckItemMap.computeIfAbsent(schemaResultId, k -> new ArrayList<>()).add(item);
                }
            }
        }

        // 批量查询检查项下的手工确认结果
        Map<Long, DynamicObject> manualCheckMap = new HashMap<>(16);
        List<Long> allCheckItemIds = schemaCheckItemMap.values().stream()
                .flatMap(Collection::stream)
                .map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        if (!allCheckItemIds.isEmpty()) {
            DynamicObject[] manualCheckArray = BusinessDataServiceHelper.load(TEMP_MANUAL_CHECK_RESULT,
                    "id,itemresultid,manualcheckresult,reason",
                    new QFilter[]{new QFilter("itemresultid", "in", allCheckItemIds)});
            if (manualCheckArray != null) {
                for (DynamicObject mc : manualCheckArray) {
                    // Keyed by check item id; if several confirmation records share one item id,
                    // the later one in the array replaces the earlier.
                    manualCheckMap.put(mc.getLong("itemresultid"), mc);
                }
            }
        }

        // 检查必填项操作结论控制
        boolean checkPass = false;
        boolean checkNoPass = false;
        // The control value is scanned for option codes. "2" requires unconfirmed passing items to
        // be confirmed, and "1" does the same for failing items. A value such as "1,2" sets both
        // flags, so any unconfirmed in-scope item fails whatever its decision.
        if (StringUtils.isNotEmpty(operateMustInputControl)) {
            checkPass = operateMustInputControl.contains("2");
            checkNoPass = operateMustInputControl.contains("1");
        }

        // 检查方案执行结果
        Map<String, Map<String, Object>> taskResultMap = new HashMap<>(taskIdList.size());
        for (String taskId : taskIdList) {
            Map<String, Object> taskResult = new HashMap<>(4);

            // 获取方案执行结果
            DynamicObject schemaResult = schemaResultMap.get(taskId);
            // A task with no loaded scheme result is treated as passing rather than as an error.
            if (schemaResult == null) {
                taskResult.put("success", true);
                taskResultMap.put(taskId, taskResult);
                continue;
            }

            // 获取方案执行结果下的检查项
            long schemaResultId = schemaResult.getLong("id");
            List<DynamicObject> checkItems = schemaCheckItemMap.get(schemaResultId);
            if (CollectionUtils.isEmpty(checkItems)) {
                taskResult.put("success", true);
                taskResultMap.put(taskId, taskResult);
                continue;
            }

            // 检查手工确认情况，遇到第一个不满足的检查项即停止
            taskResult.put("success", true);
            for (DynamicObject checkItem : checkItems) {
                long checkItemId = checkItem.getLong("id");
                String matchType = checkItem.getString("matchtype");
                // Items whose matchtype is outside CHECK_TYPE never block a task, confirmed or
                // not.
                if (!CHECK_TYPE.contains(matchType)) {
                    continue;
                }
                DynamicObject manualCheck = manualCheckMap.get(checkItemId);
                if (manualCheck == null) {
                    // Unconfirmed items matter only for the "consent" operation; for other
                    // operation types they are skipped. Confirmed items still go through the
                    // reason check below.
                    if ("consent".equals(operationType)) {
                        if (checkPass && checkNoPass) {
                            log.info("检查项[{}]未手工确认，taskId={}", checkItemId, taskId);
                            taskResult.put("success", false);
                            taskResult.put("errorMsg", ResManager.loadKDString("存在检查项未手工确认。",
                                    "IDISchemaResultManualCheckServiceImpl_1",
                                    "data-idi-mservice"));
                        } else {
                            // With only one code set, the verdict depends on the decision parsed
                            // from result_tag. Items whose tag does not parse to a DecisionResult,
                            // or whose status is "empty", are skipped.
                            DecisionResult decisionResult =
                                    IDIJSONUtils.cast(checkItem.getString("result_tag"), DecisionResult.class);
                            if (decisionResult == null) {
                                continue;
                            }
                            String status = decisionResult.getStatus();
                            if ("empty".equals(status)) {
                                // 决策结果为空的检查项跳过
                                continue;
                            }
                            boolean isPass = SchemaExeResultHelper.judgeDecisionIsPass(decisionResult);
                            // For example, control "2" with a passing unconfirmed item fails the
                            // task, while control "2" with a failing unconfirmed item falls
                            // through to continue.
                            if (checkPass && isPass) {
                                log.info("检查项[{}]审核通过但未手工确认，taskId={}", checkItemId, taskId);
                                taskResult.put("success", false);
                                taskResult.put("errorMsg",
                                        ResManager.loadKDString("存在审核通过的检查项未手工确认。",
                                                "IDISchemaResultManualCheckServiceImpl_2",
                                                "data-idi-mservice"));
                            } else if (checkNoPass && !isPass) {
                                log.info("检查项[{}]审核不通过但未手工确认，taskId={}", checkItemId, taskId);
                                taskResult.put("success", false);
                                taskResult.put("errorMsg",
                                        ResManager.loadKDString("存在审核不通过的检查项未手工确认。",
                                                "IDISchemaResultManualCheckServiceImpl_3",
                                                "data-idi-mservice"));
                            } else {
                                continue;
                            }
                        }
                    } else {
                        continue;
                    }
                } else if (checkReasonMustInput) {
                    // 已手工确认的检查项必须录入确认原因
                    if (StringUtils.isEmpty(manualCheck.getString("reason"))) {
                        // A confirmed item with a blank reason fails the task whatever the
                        // operationType and whatever the recorded confirmation value.
                        log.info("检查项[{}]已手工确认但未录入原因，taskId={}", checkItemId, taskId);
                        taskResult.put("success", false);
                        taskResult.put("errorMsg",
                                ResManager.loadKDString("存在已手工确认的检查项未录入确认原因。",
                                        "IDISchemaResultManualCheckServiceImpl_4",
                                        "data-idi-mservice"));
                    } else {
                        continue;
                    }
                } else {
                    continue;
                }
                // Reached only after a violation has been recorded, since every other branch
                // continues. So errorMsg describes the first offending item in load order.
                break;
            }
            taskResultMap.put(taskId, taskResult);
        }

        // The top-level success stays true even when individual tasks fail; callers must inspect
        // each entry in taskResults.
        resultMap.put("success", true);
        resultMap.put("taskResults", taskResultMap);
        return resultMap;
    }

    /**
     * Only the "ssc" and "workflow" scenes map to a parameter key; any other scene, such as
     * "isomerism", returns false. A parameter value of null also gives false.
     */
    private boolean queryCheckReasonMustInputParam(String scene) {
        String paramKey = "";
        if ("ssc".equals(scene)) {
            // SSC单据操作【确认/不同意】【确认原因】必录控制
            paramKey = "sscreasonrequired";
        } else if ("workflow".equals(scene)) {
            // 通用流程操作【确认/不同意】【确认原因】必录控制
            paramKey = "generalreasonrequired";
        }
        if (StringUtils.isEmpty(paramKey)) {
            return false;
        }
        Boolean value = (Boolean) SystemParamHelper.getParam(paramKey);
        return value != null && value;
    }

    /**
     * Uses the same scene-to-key mapping as the reason parameter; unmapped scenes return an empty
     * string. The parameter value is cast straight to String, so it must be stored as text.
     */
    private String queryOperateMustInputParam(String scene) {
        String paramKey = "";
        if ("ssc".equals(scene)) {
            // SSC单据【操作结论】必录控制
            paramKey = "sscoprequiredcontrol";
        } else if ("workflow".equals(scene)) {
            // 通用流程【操作结论】必录控制
            paramKey = "generaloprequiredcontrol";
        }
        if (StringUtils.isEmpty(paramKey)) {
            return "";
        }
        return (String) SystemParamHelper.getParam(paramKey);
    }

    /**
     * 根据扫描场景和任务ID查询方案执行结果
     *
     * @param scene      扫描场景
     * @param taskIdList 任务ID列表
     * @return key：taskId，value：方案执行结果
     */
    private Map<String, DynamicObject> getSchemaResult(String scene, List<String> taskIdList) {
        String fieldName;
        List<Object> filterValues;
        // The task id column depends on the scene. "isomerism" keeps string ids, while "ssc" and
        // every other scene parse ids to Long, so a non-numeric id there throws
        // NumberFormatException.
        if ("ssc".equals(scene)) {
            fieldName = "ssctaskid";
            filterValues = taskIdList.stream().map(Long::parseLong).collect(Collectors.toList());
        } else if ("isomerism".equals(scene)) {
            fieldName = "isomerismtaskid";
            filterValues = new ArrayList<>(taskIdList);
        } else {
            fieldName = "workflowtaskid";
            filterValues = taskIdList.stream().map(Long::parseLong).collect(Collectors.toList());
        }
        QFilter taskFilter = new QFilter(fieldName, "in", filterValues);

        DynamicObject[] results = BusinessDataServiceHelper.load(TEMP_SCHEMA_RESULT,
                "id,status,adjustispass," + fieldName, new QFilter[]{taskFilter});
        Map<String, DynamicObject> resultMap = new HashMap<>(taskIdList.size());
        if (results != null) {
            for (DynamicObject result : results) {
                // The stored id is turned back into a string to match the caller's keys; for
                // example, Long 123 becomes "123". A caller id like "0123" parses to 123 but is
                // then looked up as "0123", so that task is treated as having no result. If
                // several results share a task id, the last one wins.
                String taskId = String.valueOf(result.get(fieldName));
                resultMap.put(taskId, result);
            }
        }
        return resultMap;
    }
}
