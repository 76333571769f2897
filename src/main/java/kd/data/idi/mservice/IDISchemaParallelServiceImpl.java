/*
 * Runs schema checks for a business bill in parallel mode, or reads back their stored results, and
 * returns each outcome as a JSON string built from a map. The execute entries resolve a bill
 * object and let a SchemaSearcher pick the schema. If that schema is already running for the same
 * bill and page, the latest stored result is rebuilt; otherwise the parallel executor starts a
 * run. The query entries only read stored results or snapshot files, found by record id, by
 * approval task or by page. Each response map comes from a data converter, and the "parallel" and
 * "end" flags are always added last.
 */
package kd.data.idi.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.mserviceparam.ExecuteParam;
import kd.data.idi.dataconverter.IDISchemaResultDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultPCDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultStatisticDataConvert;
import kd.data.idi.engine.SchemaParallelExecutorFactory;
import kd.data.idi.engine.SchemaSearcher;
import kd.data.idi.log.EventTrackingTypeEnum;
import kd.data.idi.log.IDIEventTrackingLog;
import kd.data.idi.mservice.util.IDIExtParamHelper;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.Pair;
import kd.data.idi.util.SchemaExeResultHelper;

/**
 * 实现并行的方案计算的结果查询服务
 */
public class IDISchemaParallelServiceImpl implements IDISchemaParallelService {
    /**
     * Key under which every response map carries the value true.
     */
    private static final String Parallel_key = "parallel";
    /**
     * Key for the finished flag. It defaults to true whenever no schema matched or no stored
     * record was found.
     */
    private static final String End_key = "end";

    private static final Log logger = LogFactory.getLog(IDISchemaParallelServiceImpl.class);


    @Override
    public String executeSchema(DynamicObject bizObj, String pageId) {
        logger.info("IDISchemaParallelServiceImpl.executeSchema(DynamicObject bizObj, String pageId). param:%s", bizObj, pageId);

        // The lambda delays matching until executeSchemaCore has built the searcher. This overload
        // lets the searcher pick any schema that matches the bill.
        String result = executeSchemaCore(schemaSearcher -> schemaSearcher.match(bizObj), bizObj, pageId);
        logger.info("IDISchemaParallelServiceImpl.executeSchema(DynamicObject bizObj, String pageId). result:%s", result);
        return result;
    }

    @Override
    public String executeSchema(DynamicObject bizObj, String schemaNumber, String pageId) {
        logger.info("IDISchemaParallelServiceImpl.executeSchema(DynamicObject bizObj, String schemaNumber, String pageId). " +
                        "param:%s", bizObj, schemaNumber, pageId);

        // Same path as above, but matching is narrowed to the given schema number.
        String result = executeSchemaCore(schemaSearcher -> schemaSearcher.match(bizObj, schemaNumber), bizObj, pageId);
        logger.info("IDISchemaParallelServiceImpl.executeSchema(DynamicObject bizObj, String schemaNumber, String pageId). " +
                "result:%s", result);
        return result;
    }

    @Override
    public String executeSchemaByList(DynamicObject bizObj, List<String> schemaNumbers, String pageId) {
        logger.info("IDISchemaParallelServiceImpl.executeSchemaByList(DynamicObject bizObj, List<String> schemaNumbers, String pageId). " +
                "param:%s", bizObj, schemaNumbers, pageId);

        // Matching is limited to the listed schema numbers; which of them is chosen is decided
        // inside SchemaSearcher.match.
        String result = executeSchemaCore(schemaSearcher -> schemaSearcher.match(bizObj, schemaNumbers), bizObj, pageId);
        logger.info("IDISchemaParallelServiceImpl.executeSchema(DynamicObject bizObj, List<String> schemaNumbers, String pageId). " +
                "result:%s", result);
        return result;
    }

    /**
     * Shared execute path. The searcher function returns a two-slot array: slot 1 holds the
     * matched Schema or null, and slot 0 holds a SchemaResult. This method overwrites slot 0 only
     * when a schema matched; otherwise slot 0 is used as returned.
     */
    private String executeSchemaCore(Function<SchemaSearcher, Object[]> searcherFunction, DynamicObject bizObj,
                                     String pageId) {
        SchemaSearcher ss = new SchemaSearcher();
        Object[] result = searcherFunction.apply(ss);
        Schema schema;
        // Starts as true so that a bill with no matching schema is reported as finished.
        boolean end = true;
        // The entity type name serves as the bill type key for the running check, the result
        // lookup, the executor and the tracking log.
        String billType = bizObj.getDataEntityType().getName();
        // The assignment inside the condition leaves schema null when nothing matched, and that
        // null is still passed to the converter and the tracking log below.
        if ((schema = (Schema) result[1]) != null) {
            // Precondition: the bill's primary key must be a Long, as the unboxing cast requires.
            long billId = (long) bizObj.getPkValue();

            //查该方案是否在执行中
            if (SchemaExeResultHelper.isRunning(schema, billId, billType, pageId)) {
                DynamicObject schemaResultRecord = SchemaExeResultHelper.queryLastSchemaResult(schema,
                        billId, billType, pageId);

                Pair<SchemaResult, Boolean> queryResult = SchemaExeResultHelper.buildOriginal(schemaResultRecord, schema);
                end = queryResult.getValue();
                result[0] = queryResult.getKey();
            } else {
                // No run is in progress, so a fresh one starts, and the returned result's isEnd
                // becomes the end flag.
                result[0] = SchemaParallelExecutorFactory.getSchemaParallelExecutor()
                        .execute(schema, billType, billId, pageId, false);
                end = ((SchemaResult) result[0]).isEnd();
            }
        }

        SchemaResult schemaResult = (SchemaResult) result[0];
        IDISchemaResultPCDataConvert converter = new IDISchemaResultPCDataConvert();
        Map<String, Object> htmlMap = converter.convertObject(schemaResult, schema);
        // The flags are put after conversion, so they replace any keys of the same name that the
        // converter produced.
        htmlMap.put(Parallel_key, true);
        htmlMap.put(End_key, end);

        // The tracking log is printed on every call, including when no schema matched.
        IDIEventTrackingLog.instance(schema, EventTrackingTypeEnum.LIGHT, billType).print();

        return IDIJSONUtils.toJsonString(htmlMap);
    }

    @Override
    public String querySchemaResult(DynamicObject bizObj, String pageId) {
        logger.info("IDISchemaParallelServiceImpl.querySchemaResult(DynamicObject bizObj, String pageId). param:%s", bizObj, pageId);
        String billType = bizObj.getDataEntityType().getName();
        // A null schema asks for the latest record of any schema for this bill, type and page.
        DynamicObject schemaResultRecord = SchemaExeResultHelper.queryLastSchemaResult(
                null, (long) bizObj.getPkValue(), billType, pageId);
        boolean end = true;
        Map<String, Object> htmlMap;
        // Without a record the reply is a map holding only the two flags, with end set to true.
        if (schemaResultRecord != null) {
            // The record's schema column holds the schema id, which is used to load the schema
            // row.
            long schemaId = schemaResultRecord.getLong("schema");

            DynamicObject schemaObj = QueryServiceHelper.queryOne("idi_schema", "id,number,name,rule_tag",
                    new QFilter[]{new QFilter("id", "=", schemaId)});

            // The schema is rebuilt from its stored rule_tag JSON. Number, name and id are then
            // set from the table columns, so those values win over anything inside the JSON. A
            // deleted schema leaves it null, as buildOriginal(record) does.
            Schema schema = null;
            if (schemaObj != null) {
                schema = IDIJSONUtils.cast(schemaObj.getString("rule_tag"), Schema.class);
                schema.setNumber(schemaObj.getString("number"));
                schema.setName(schemaObj.getString("name"));
                schema.setId(schemaObj.getLong("id"));
            }
            // The end flag comes from the stored record, so a poll made while the run is still
            // going can report false.
            Pair<SchemaResult, Boolean> queryResult = SchemaExeResultHelper.buildOriginal(schemaResultRecord, schema);
            end = queryResult.getValue();
            SchemaResult schemaResult = queryResult.getKey();

            IDISchemaResultPCDataConvert converter = new IDISchemaResultPCDataConvert();
            htmlMap = converter.convertObject(schemaResult, schema);
        } else {
            htmlMap = new HashMap<>();
        }
        htmlMap.put(Parallel_key, true);
        htmlMap.put(End_key, end);

        String result = IDIJSONUtils.toJsonString(htmlMap);
        logger.info("IDISchemaParallelServiceImpl.querySchemaResult(DynamicObject bizObj, String pageId). result:%s", result);
        return result;
    }

    @Override
    public String executeSchemaByBillId(Object billId, String billType, String pageId) {
        // These bill-id overloads load the bill with only its id field selected and then delegate
        // to the DynamicObject variants.
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);

        return executeSchema(billObj, pageId);
    }

    @Override
    public String executeSchema(Object billId, String billType, String schemaNumber, String pageId) {
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        return executeSchema(billObj, schemaNumber, pageId);
    }

    @Override
    public String executeSchemaByList(Object billId, String billType, List<String> schemaNumbers, String pageId) {
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        return executeSchemaByList(billObj, schemaNumbers, pageId);
    }

    @Override
    public String querySchemaResult(Object billId, String billType, String pageId) {
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        return querySchemaResult(billObj, pageId);
    }

    /**
     * 以扩展参数方式计算方案列表
     *
     * @param schemaNumbers 方案编码列表
     * @param extParamMap   扩展参数，含审批流及异构单据的【单据id、任务id】等
     */
    @Override
    public String executeSchemaByList(Object billId, String billType, List<String> schemaNumbers, String pageId, Map<String, Object> extParamMap) {
        // The extended-parameter variants share executeSchemaCoreByParam, where extParamMap
        // decides between the approval lookup and the converter type.
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        logger.info("IDISchemaParallelServiceImpl.executeSchemaByList(Object billId, String billType, List<String> schemaNumbers, String pageId, Map<String, Object> extParamMap)",
                billObj, schemaNumbers, pageId, extParamMap);
        // Here the searcher is limited to the listed schema numbers, as in the bizObj variant.
        String result = executeSchemaCoreByParam(schemaSearcher -> schemaSearcher.match(billObj, schemaNumbers), billObj, pageId, extParamMap);
        logger.info("IDISchemaParallelServiceImpl.executeSchema(Object billId, String billType, List<String> schemaNumbers, String pageId, Map<String, Object> extParamMap). " +
                "result:%s", result);
        return result;
    }

    /**
     * 以扩展参数方式计算单据匹配的方案
     */
    @Override
    public String executeSchemaByBillId(Object billId, String billType, String pageId, Map<String, Object> extParamMap) {
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        logger.info("IDISchemaParallelServiceImpl.executeSchema(Object billId, String billType, String pageId, Map<String, Object> extParamMap). " +
                "param:%s", billObj, pageId);
        // Any schema that matches the bill may be chosen here.
        String result = executeSchemaCoreByParam(schemaSearcher -> schemaSearcher.match(billObj), billObj, pageId, extParamMap);
        logger.info("IDISchemaParallelServiceImpl.executeSchema(Object billId, String billType, String pageId, Map<String, Object> extParamMap). " +
                "result:%s", result);
        return result;
    }

    @Override
    public String executeSchema(Object billId, String billType, String schemaNumber, String pageId, Map<String, Object> extParamMap) {
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        logger.info("IDISchemaParallelServiceImpl.executeSchema(Object billId, String billType, String schemaNumber, String pageId, Map<String, Object> extParamMap). " +
                "param:%s", billObj, schemaNumber, pageId);
        // Matching is narrowed to a single schema number.
        String result = executeSchemaCoreByParam(schemaSearcher -> schemaSearcher.match(billObj, schemaNumber), billObj, pageId, extParamMap);
        logger.info("IDISchemaParallelServiceImpl.executeSchema(Object billId, String billType, String schemaNumber, String pageId, Map<String, Object> extParamMap). " +
                "result:%s", result);
        return result;
    }

    @Override
    public String querySchemaResult(Object billId, String billType, String pageId, Map<String, Object> extParamMap) {
        // extParamMap is read directly from the start, so callers must pass a map, even an empty
        // one.
        logger.info(String.format("IDISchemaParallelServiceImpl.querySchemaResult(Object billId %s, String billType %s, String pageId %s, Map<String, Object> extParamMap %s)",
                billId, billType, pageId, IDIJSONUtils.toJsonString(extParamMap)));
        Boolean isFile = (Boolean) extParamMap.get("isFile");//是否是查快照文件
        // A missing flag means the stored result record is read instead of a snapshot file.
        if (isFile == null) {
            isFile = false;
        }

        // A result record id takes priority over every other key. It must arrive as a String
        // because of the cast.
        String schemaResultIdStr = (String) extParamMap.get("schemaResultId");
        DynamicObject schemaResultRecord;
        //优先查记录id
        if (StringUtils.isNotEmpty(schemaResultIdStr)) {
            // For example "123" becomes 123, while non-numeric text throws NumberFormatException.
            long schemaResultId = Long.parseLong(schemaResultIdStr);
            //查快照文件
            schemaResultRecord = isFile ? SchemaExeResultHelper.querySchemaResultFileById(schemaResultId) :
                    SchemaExeResultHelper.querySchemaResultById(schemaResultId);

        } else {
            //查询扩展参数中有无方案id
            String schemaIdStr = (String) extParamMap.get("schemaId");
            // Stays null when no schema id is given. Only the id is set, and this object is used
            // only in the non-approval lookup below.
            Schema schema = null;
            if (StringUtils.isNotEmpty(schemaIdStr)) {
                schema = new Schema();
                schema.setId(Long.parseLong(schemaIdStr));
            }

            //从审批流中查询方案结果
            Boolean isApproval = (Boolean) extParamMap.get("isApproval");
            if (isApproval == null) {
                isApproval = false;
            }
            if (isApproval) {
                // Missing task ids default to 0. Ids that are present must be Strings and flags
                // must be Booleans, as the casts require.
                long workflowTaskId = extParamMap.get("workFlowTaskId") != null ? Long.parseLong((String) extParamMap.get("workFlowTaskId")) : 0;
                Boolean isSSCTask = extParamMap.get("isSSCTask") != null ? (Boolean) extParamMap.get("isSSCTask") : Boolean.FALSE;
                Boolean isSSCSpecialTask = extParamMap.get("isSSCSpecialTask") != null ? (Boolean) extParamMap.get("isSSCSpecialTask") : Boolean.FALSE;
                long sscTaskId = extParamMap.get("sscSpecialTaskId") != null ? Long.parseLong((String) extParamMap.get("sscSpecialTaskId")) : 0;
                String isomerismBillId = (String) extParamMap.get("isomerismBillId");
                String isomerismTaskId = (String) extParamMap.get("isomerismTaskId");
                // Both the isomerism bill id and the isomerism task id must be non-empty to use
                // the isomerism lookups; if only one is given, the current-system lookup is used.
                boolean isomerism = StringUtils.isNotEmpty(isomerismBillId) && StringUtils.isNotEmpty(isomerismTaskId);
                // Four lookups are possible: a snapshot file or the last record, each found either
                // by isomerism ids or by current-system task ids.
                if (isFile) {
                    schemaResultRecord = isomerism ?
                            SchemaExeResultHelper.querySchemaResultFileByIsomerism(billId, billType, isomerismBillId, isomerismTaskId) :
                            SchemaExeResultHelper.querySchemaResultFileByCurrentSys(billId, billType, workflowTaskId, isSSCTask, isSSCSpecialTask, sscTaskId);
                } else {
                    schemaResultRecord = isomerism ?
                            SchemaExeResultHelper.queryLastSchemaResultByIsomerism(billId, billType, isomerismBillId, isomerismTaskId) :
                            SchemaExeResultHelper.queryLastSchemaResultByCurrentSys(billId, billType, workflowTaskId, isSSCTask, isSSCSpecialTask, sscTaskId);
                }
            } else {
                // This is the only place the schemaId parameter is used; the approval lookups
                // above ignore it.
                schemaResultRecord = SchemaExeResultHelper.queryLastSchemaResult(schema, billId, billType, pageId);
            }
        }


        boolean end = true;
        Map<String, Object> htmlMap;
        if (schemaResultRecord != null) {
            // Snapshot files are rebuilt with buildFile and records with buildOriginal. Neither
            // call gets a schema here, so the converter takes the schema from the rebuilt result.
            Pair<SchemaResult, Boolean> queryResult = isFile ? SchemaExeResultHelper.buildFile(schemaResultRecord) : SchemaExeResultHelper.buildOriginal(schemaResultRecord);
            end = queryResult.getValue();
            SchemaResult schemaResult = queryResult.getKey();
            //扩展参数
            String filterType = (String) extParamMap.get("filterType");
            Boolean filterAI = (Boolean) extParamMap.get("filterAI");
            if (filterAI == null) {
                filterAI = false;
            }

            Boolean needAiAttachment = (Boolean) extParamMap.get("needAiAttachment");
            if (needAiAttachment == null) {
                needAiAttachment = false;
            }
            Boolean needHeadPopover = (Boolean) extParamMap.get("needAiTips");
            if (needHeadPopover == null) {
                needHeadPopover = false;
            }

            // True only for Boolean.TRUE; a missing or non-Boolean value counts as false.
            boolean isSSC = Boolean.TRUE.equals(extParamMap.get("isSSCTask"));
            String adjustTaskId = IDIExtParamHelper.resolveAdjustTaskId(isSSC, extParamMap);
            // 需要AI附件时采用统计表格形式返回，并设置人工调整
            IDISchemaResultDataConvert converter;
            // With an AI attachment the statistic table converter gets the filter type, AI filter
            // and header-tip flags; otherwise the PC converter is used. Both converters receive
            // the same manual-adjust setup, with isFile as the snapshot flag.
            if (needAiAttachment) {
                IDISchemaResultStatisticDataConvert statisticConverter = new IDISchemaResultStatisticDataConvert(filterType, filterAI, needHeadPopover);
                SchemaExeResultHelper.applyManualAdjustSetup(statisticConverter, isSSC, adjustTaskId, isFile);
                converter = statisticConverter;
            } else {
                IDISchemaResultPCDataConvert pcConverter = new IDISchemaResultPCDataConvert();
                SchemaExeResultHelper.applyManualAdjustSetup(pcConverter, isSSC, adjustTaskId, isFile);
                converter = pcConverter;
            }
            // The schema is taken from the rebuilt result, because no schema row is loaded on this
            // path.
            htmlMap = (Map<String, Object>) converter.convertObject(schemaResult, schemaResult.getSchema());
        } else {
            htmlMap = new HashMap<>();
        }
        htmlMap.put(Parallel_key, true);
        htmlMap.put(End_key, end);

        String result = IDIJSONUtils.toJsonString(htmlMap);
        // The flags are added after conversion, as in the other methods, so an empty map still
        // carries both.
        logger.info(String.format("IDISchemaParallelServiceImpl.querySchemaResult(DynamicObject bizObj, String pageId). result:%s", result));
        return result;
    }

    /**
     * 查询不通过的方案结果
     *
     * @param scene  引用场景
     * @param taskId 审批流任务id
     */
    @Override
    public String queryNotPassSchemaResult(String scene, String taskId) {
        logger.info("查询不通过的方案结果，scene = {}，taskId的= {}", scene, taskId);

        boolean isSSCTask = false;
        // taskId must be numeric text, or NumberFormatException is thrown.
        long workflowTaskId = Long.parseLong(taskId);
        long sscTaskId = 0;
        // The scene "SSCApprove" moves the id into the SSC task slot. For example, taskId "42"
        // with that scene queries with workflowTaskId 0 and sscTaskId 42; any other scene keeps
        // workflowTaskId 42 and sscTaskId 0.
        if ("SSCApprove".equals(scene)) {
            sscTaskId = workflowTaskId;
            workflowTaskId = 0;
            isSSCTask = true;
        }
        // 只查询审批流节点的方案快照文件
        DynamicObject schemaResultRecord = SchemaExeResultHelper.querySchemaResultFileByCurrentSys(null, "", workflowTaskId, isSSCTask, false, sscTaskId);
        boolean end = true;
        Map<String, Object> htmlMap = new HashMap<>(16);
        if (schemaResultRecord != null) {

            Pair<SchemaResult, Boolean> queryResult = SchemaExeResultHelper.buildFile(schemaResultRecord);
            end = queryResult.getValue();
            SchemaResult schemaResult = queryResult.getKey();
            logger.info("SchemaExeResultHelper.buildFile的结果：{}， end={}", IDIJSONUtils.toJsonString(schemaResult), end);
            // With a null result the map keeps only the two flags. With no area results it also
            // carries the result's status.
            if (schemaResult == null || schemaResult.getAreaResults() == null) {
                // 无区域结果，直接返回状态
                if (schemaResult != null) {
                    htmlMap.put("status", schemaResult.getStatus());
                }
            } else {
                // 遍历方案结果，只保留不通过的决策
                List<AreaResult> filteredAreas = new ArrayList<>();
                // Areas without any failing decision are dropped, and each kept area becomes a new
                // AreaResult holding only its area and its failing decisions. Example: an area
                // with decisions pass, fail, fail keeps two decisions, while an area where all
                // decisions pass disappears.
                for (AreaResult areaResult : schemaResult.getAreaResults()) {
                    List<DecisionResult> notPassDecisions = new ArrayList<>();
                    for (DecisionResult dr : areaResult.getDecisionResults()) {
                        if (!SchemaExeResultHelper.judgeDecisionIsPass(dr)) {
                            notPassDecisions.add(dr);
                        }
                    }
                    if (!notPassDecisions.isEmpty()) {
                        AreaResult filteredArea = new AreaResult();
                        filteredArea.setArea(areaResult.getArea());
                        filteredArea.setDecisionResults(notPassDecisions);
                        filteredAreas.add(filteredArea);
                    }
                }
                // The rebuilt result is changed in place before conversion, so the converter sees
                // only the failing decisions.
                schemaResult.setAreaResults(filteredAreas);

                // 转换为表格形式
                IDISchemaResultDataConvert converter = new IDISchemaResultStatisticDataConvert("", false, true);
                htmlMap = (Map<String, Object>) converter.convertObject(schemaResult, schemaResult.getSchema());

            }
        }
        htmlMap.put(Parallel_key, true);
        htmlMap.put(End_key, end);

        // Unlike the query methods, this method does not log the final JSON.
        return IDIJSONUtils.toJsonString(htmlMap);
    }

    /**
     * @param paramMap 扩展参数
     */
    private String executeSchemaCoreByParam(Function<SchemaSearcher, Object[]> searcherFunction, DynamicObject bizObj,
                                            String pageId, Map<String, Object> paramMap) {
        // paramMap is read directly, so a null map cannot be passed to this method.
        Boolean isApproval = (Boolean) paramMap.get("isApproval");//是否是从审批流中查询方案结果
        if (isApproval == null) {
            isApproval = false;
        }
        Boolean needAiAttachment = (Boolean) paramMap.get("needAiAttachment");//是否需要AI附件
        if (needAiAttachment == null) {
            needAiAttachment = false;
        }

        // The bill id is kept as an Object here, unlike the long cast in executeSchemaCore.
        String billType = bizObj.getDataEntityType().getName();
        Object billId = bizObj.getPkValue();

        boolean end = true;
        Schema schema;
        SchemaResult schemaResult;
        // Records whether the result came from a snapshot file; it is passed to the manual-adjust
        // setup.
        boolean fromFile = false;
        if (isApproval) {//从审批流中查询方案结果
            // Same two-slot layout as the searcher's return value: slot 0 holds the result and
            // slot 1 the schema.
            Object[] result = new Object[2];
            //逻辑为：查审批流中的快照文件，查不到再计算
            long workflowTaskId = paramMap.get("workFlowTaskId") != null ? Long.parseLong((String) paramMap.get("workFlowTaskId")) : 0;
            Boolean isSSCTask = paramMap.get("isSSCTask") != null ? (Boolean) paramMap.get("isSSCTask") : Boolean.FALSE;//是否是共享中心单据
            Boolean isSSCSpecialTask = paramMap.get("isSSCSpecialTask") != null ? (Boolean) paramMap.get("isSSCSpecialTask") : Boolean.FALSE;//是否是共享中心特殊环节
            long sscTaskId = paramMap.get("sscSpecialTaskId") != null ? Long.parseLong((String) paramMap.get("sscSpecialTaskId")) : 0;
            String isomerismBillId = (String) paramMap.get("isomerismBillId");
            String isomerismTaskId = (String) paramMap.get("isomerismTaskId");
            boolean isomerism = StringUtils.isNotEmpty(isomerismBillId) && StringUtils.isNotEmpty(isomerismTaskId);
            //查快照文件
            DynamicObject schemaResultFile = isomerism ?
                    SchemaExeResultHelper.querySchemaResultFileByIsomerism(billId, billType, isomerismBillId, isomerismTaskId) :
                    SchemaExeResultHelper.querySchemaResultFileByCurrentSys(billId, billType, workflowTaskId, isSSCTask, isSSCSpecialTask, sscTaskId);
            //如果没找到则重新计算
            if (schemaResultFile != null) {
                // On the snapshot path end keeps its true default, and the schema comes from the
                // snapshot's own result without any searcher run.
                fromFile = true;
                Pair<SchemaResult, Boolean> queryResult = SchemaExeResultHelper.buildFile(schemaResultFile);
                SchemaResult sr = queryResult.getKey();
                result[0] = sr;
                schema = sr.getSchema();
            } else {
                //从审批流中查询方案结果时，构建带审批流信息的 ep
                Boolean needRefreshAiResult = (Boolean) paramMap.get("needRefreshAiResult");//是否需要刷新大模型结果，默认false
                if (needRefreshAiResult == null) {
                    needRefreshAiResult = false;
                }
                // This long constructor also carries the approval task, SSC and isomerism details,
                // so the executor receives all of them through ep.
                ExecuteParam ep = new ExecuteParam(null, billType, billId, bizObj, pageId, false, needAiAttachment, needRefreshAiResult, null, isomerismBillId, isomerismTaskId, isApproval, workflowTaskId, isSSCTask, isSSCSpecialTask, sscTaskId);
                ep.setSchemaIdStr((String) paramMap.get("schemaId")); // 传入方案id
                ep.setExecuteModel((String) paramMap.get("executeModel")); // 设置执行模式
                // The searcher is built from ep here, unlike the no-argument searcher in
                // executeSchemaCore.
                SchemaSearcher ss = new SchemaSearcher(ep);
                result = searcherFunction.apply(ss);
                schema = (Schema) result[1];
                // This branch has no running check, so a matched schema is executed directly.
                if (schema != null) {
                    // The matched schema must be set on ep before execute, because execute
                    // receives only ep.
                    ep.setSchema(schema);
                    //重新进入本地计算方案逻辑
                    result[0] = SchemaParallelExecutorFactory.getSchemaParallelExecutor()
                            .execute(ep);
                    end = ((SchemaResult) result[0]).isEnd();
                }
            }
            // When no schema matched, this is whatever slot 0 the searcher returned.
            schemaResult = (SchemaResult) result[0];

        } else {
            // 单据维度的方案执行逻辑
            Boolean needRefreshAiResult = (Boolean) paramMap.get("needRefreshAiResult");//是否需要刷新大模型结果，默认false
            if (needRefreshAiResult == null) {
                needRefreshAiResult = false;
            }
            // The short constructor carries no approval, task or isomerism details.
            ExecuteParam ep = new ExecuteParam(null, billType, billId, bizObj, pageId, false, needAiAttachment, needRefreshAiResult);
            ep.setSchemaIdStr((String) paramMap.get("schemaId")); // 传入方案id
            ep.setExecuteModel((String) paramMap.get("executeModel")); // 设置执行模式
            SchemaSearcher ss = new SchemaSearcher(ep);
            Object[] result = searcherFunction.apply(ss);
            schema = (Schema) result[1];
            if (schema != null) {
                //查该方案是否在执行中
                if (SchemaExeResultHelper.isRunning(schema, billId, billType, pageId)) {
                    DynamicObject schemaResultRecord = SchemaExeResultHelper.queryLastSchemaResult(schema,
                            bizObj.getPkValue(), billType, pageId);

                    Pair<SchemaResult, Boolean> queryResult = SchemaExeResultHelper.buildOriginal(schemaResultRecord, schema);
                    end = queryResult.getValue();
                    result[0] = queryResult.getKey();
                } else {
                    ep.setSchema(schema);
                    result[0] = SchemaParallelExecutorFactory.getSchemaParallelExecutor().execute(ep);
                    end = ((SchemaResult) result[0]).isEnd();
                }
            }
            // Left as the searcher's slot 0 when no schema matched.
            schemaResult = (SchemaResult) result[0];
        }
        Boolean needHeadPopover = (Boolean) paramMap.get("needAiTips");//是否需要表格表头提示
        if (needHeadPopover == null) {
            needHeadPopover = false;
        }
        // Counts only Boolean.TRUE, as in querySchemaResult.
        boolean isSSC = Boolean.TRUE.equals(paramMap.get("isSSCTask"));
        String adjustTaskId = IDIExtParamHelper.resolveAdjustTaskId(isSSC, paramMap);
        // 需要AI附件时采用统计表格形式返回
        IDISchemaResultDataConvert converter;
        if (needAiAttachment) {
            // The single-argument statistic converter takes only the header-tip flag, unlike the
            // three-argument one used in querySchemaResult.
            IDISchemaResultStatisticDataConvert statisticConverter = new IDISchemaResultStatisticDataConvert(needHeadPopover);
            SchemaExeResultHelper.applyManualAdjustSetup(statisticConverter, isSSC, adjustTaskId, fromFile);
            converter = statisticConverter;
        } else {
            IDISchemaResultPCDataConvert pcConverter = new IDISchemaResultPCDataConvert();
            SchemaExeResultHelper.applyManualAdjustSetup(pcConverter, isSSC, adjustTaskId, fromFile);
            converter = pcConverter;
        }
        // schema is null when nothing matched and no snapshot file was found.
        Map<String, Object> htmlMap = (Map<String, Object>) converter.convertObject(schemaResult, schema);
        htmlMap.put(Parallel_key, true);
        htmlMap.put(End_key, end);
        // The tracking log is printed only when a schema exists, and it reads the schema from
        // schemaResult rather than from the local variable.
        if (schema != null) {
            IDIEventTrackingLog.instance(schemaResult.getSchema(), EventTrackingTypeEnum.LIGHT, billType).print();
        }
        return IDIJSONUtils.toJsonString(htmlMap);
    }


    /**
     * Selects only the id field, so the loaded bill carries its primary key and entity type for
     * the lookups above.
     */
    private DynamicObject loadBillObjOnlyId(Object billId, String billType) {
        return BusinessDataServiceHelper.loadSingle(billId, billType, "id");
    }
}
