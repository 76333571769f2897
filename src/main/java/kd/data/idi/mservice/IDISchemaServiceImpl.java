/*
 * Matches business bills against inspection schemas, runs the matched schema, and returns the
 * outcome as JSON strings or maps for PC, mobile, SSC, workflow and operation-control callers.
 * Most entry points take a bill object, or load one holding only its id, and pass it to an
 * executeSchemaCore variant. That variant gets a two-slot array from SchemaSearcher, with the
 * result at index 0 and the matched schema at index 1, runs SchemaExecutor when a schema matched,
 * and prints a tracking log. The array then goes to a converter chosen by the caller. Mobile and
 * summary paths share a raw-result cache through CacheManager, keyed by entity type and bill id.
 * Manual adjustments are saved in a transaction, after which the task's pass status is
 * recalculated.
 */
package kd.data.idi.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.result.ServiceResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.mserviceparam.ExecuteParam;
import kd.data.idi.data.show.CardRowModel;
import kd.data.idi.data.show.ItemModel;
import kd.data.idi.data.show.TextItemModel;
import kd.data.idi.dataconverter.IDISchemaResultDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultMobileDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultMobileStatisticDataConverter;
import kd.data.idi.dataconverter.IDISchemaResultOpDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultPCDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultSSCDataConverter;
import kd.data.idi.dataconverter.IDISchemaResultStatisticDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultWorkflowMobileDataConvert;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.engine.ExecutorHelper;
import kd.data.idi.engine.SchemaExecutor;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.engine.SchemaSearcher;
import kd.data.idi.engine.courier.service.CourierParam;
import kd.data.idi.log.EventTrackingTypeEnum;
import kd.data.idi.log.IDIEventTrackingLog;
import kd.data.idi.mservice.util.IDIExtParamHelper;
import kd.data.idi.util.DynamicObjectCopyMergeUtil;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.IDIStringUtils;
import kd.data.idi.util.Pair;
import kd.data.idi.util.SchemaExeResultHelper;
import kd.data.idi.util.SystemParamHelper;

/**
 * Keeps no instance fields; the only shared state is the static logger and the static distributed
 * cache declared further down, so every call builds its own searcher, executor and converter.
 */
public class IDISchemaServiceImpl implements IDISchemaService {
    private static final Log logger = LogFactory.getLog(IDISchemaServiceImpl.class);

    @Override
    public String findMatchSchema(DynamicObject bizObj) {
        SchemaSearcher schemaSearch =  new SchemaSearcher();
        List<Schema> schemaList = schemaSearch.matchAll(bizObj);

        List<Map<String, Object>> result = new ArrayList<>(schemaList.size());
        for(Schema schema : schemaList) {
            Map<String, Object> data = new HashMap<>(2);
            data.put("number", schema.getNumber());
            data.put("name", schema.getName());
            result.add(data);
        }
        return IDIJSONUtils.toJsonString(result);
    }

    @Override
    public String executeSchema(DynamicObject bizObj) {
        // Automatic matching with no schema number and no page id, run in the foreground and
        // converted for the PC view by executeSchemaByPageId.
        return executeSchemaByPageId(bizObj, null);
    }

    @Override
    public String executeSchema(DynamicObject bizObj, String schemaNumber) {
        // Delegates to the three-argument PC variant with a null page id.
        return executeSchema(bizObj, schemaNumber, null);
    }

    @Override
    public String executeSchemaByList(DynamicObject bizObj, List<String> schemaNumbers) {
        // Delegates to the page-id variant below with a null page id, so list matching and PC
        // conversion are shared with it.
        return executeSchemaByList(bizObj, schemaNumbers, null);
    }

    /**
     * The three executeSchemaCore overloads differ only in how SchemaSearcher picks the schema:
     * automatic matching, one schema number, or a list of numbers. Index 1 of the returned array
     * is the schema, which may be null. Index 0 is overwritten with a freshly executed
     * SchemaResult only when a schema matched; otherwise it keeps whatever the searcher put there.
     */
    private Object[] executeSchemaCore(DynamicObject bizObj, String pageId, boolean isBackstage) {
        SchemaSearcher schemaSearch =  new SchemaSearcher();
        Object[] result = schemaSearch.match(bizObj);
        Schema schema = (Schema)result[1];
        // The entity name is used both as the bill type for execution and as the tag on the
        // tracking log.
        String billType = bizObj.getDataEntityType().getName();
        if(schema != null) {
            // The primary key is cast to Long, so this path requires bills keyed by Long ids;
            // pageId and isBackstage are passed through unchanged.
            result[0] = new SchemaExecutor().execute(schema, billType, (Long)bizObj.getPkValue(), bizObj, pageId, isBackstage);
        }

        // Printed on every call, even when no schema matched (the schema argument is then null),
        // and always tagged SSC whichever caller started the run.
        IDIEventTrackingLog.instance(schema, EventTrackingTypeEnum.SSC, billType).print();
        return result;
    }

    /**
     * Same flow as the automatic overload, except that the searcher is limited to the schema with
     * the given number.
     */
    private Object[] executeSchemaCore(DynamicObject bizObj, String schemaNumber, String pageId, boolean isBackstage) {
        Object[] result = new SchemaSearcher().match(bizObj, schemaNumber);
        Schema schema = (Schema)result[1];
        String billType = bizObj.getDataEntityType().getName();
        if(schema != null) {
            result[0] = new SchemaExecutor().execute(schema, billType, (Long)bizObj.getPkValue(), bizObj, pageId, isBackstage);
        }

        IDIEventTrackingLog.instance(schema, EventTrackingTypeEnum.SSC, billType).print();
        return result;
    }

    /**
     * List-based variant, shared by the PC list, native SSC, mobile, summary and Ext entry points;
     * the searcher chooses one schema from the supplied numbers.
     */
    private Object[] executeSchemaCore(DynamicObject bizObj, List<String> schemaNumbers, String pageId, boolean isBackstage) {
        Object[] result = new SchemaSearcher().match(bizObj, schemaNumbers);
        Schema schema = (Schema)result[1];
        String billType = bizObj.getDataEntityType().getName();
        if(schema != null) {
            result[0] = new SchemaExecutor().execute(schema, billType, (Long)bizObj.getPkValue(), bizObj, pageId, isBackstage);
        }

        IDIEventTrackingLog.instance(schema, EventTrackingTypeEnum.SSC, billType).print();
        return result;
    }


    /**
     * Runs the list match in backstage mode with no page id and converts with the SSC converter,
     * which receives both the result and the schema definition.
     */
    @Override
    public String executeSchemaNativeByList(DynamicObject bizObj, List<String> schemaNumbers) {
        Object[] result = executeSchemaCore(bizObj, schemaNumbers, null, true);
        Schema schema = (Schema)result[1];
        SchemaResult schemaResult = (SchemaResult)result[0];
        IDISchemaResultSSCDataConverter schemaResultSSCDataConverter = new IDISchemaResultSSCDataConverter();
        Map<String, Object> map = schemaResultSSCDataConverter.convertObject(schemaResult, schema);
        return IDIJSONUtils.toJsonString(map);
    }

    /**
     * With isRefresh set, the schema is always re-executed and the cache entry overwritten.
     * Otherwise a cached raw result is reused when present, and the bill is only executed on a
     * cache miss. Every branch converts with the mobile converter, so the returned JSON has the
     * same shape whichever branch ran.
     */
    @Override
    public String executeSchemaMobile(DynamicObject bizObj, List<String> schemaNumbers, boolean isRefresh) {
        SchemaResult schemaResult;
        Schema schema;
        String billId = String.valueOf(bizObj.getPkValue());
        String billEntityType = bizObj.getDataEntityType().getName();
        String resultStr = null;
        if(isRefresh){
            Object[] result = this.executeSchemaMobileCore(bizObj, schemaNumbers);
            schemaResult = (SchemaResult) result[0];
            schema = (Schema) result[1];
            IDISchemaResultMobileDataConvert mobileDataConvert = new IDISchemaResultMobileDataConvert();
            Map<String, Object> resultMap = mobileDataConvert.convertObject(schemaResult, schema);
            resultStr = IDIJSONUtils.toJsonString(resultMap);
            // The raw SchemaResult is cached rather than the converted map, so
            // statisticMobileResult and later calls can convert the same entry with a different
            // converter.
            CacheManager.put(billEntityType, billId, IDIJSONUtils.toJsonString(schemaResult));
        }else{
            String schemaResultStr = CacheManager.get(billEntityType, billId);
            if(StringUtils.isEmpty(schemaResultStr)){
                Object[] result = this.executeSchemaMobileCore(bizObj, schemaNumbers);
                schemaResult = (SchemaResult) result[0];
                schema = (Schema) result[1];
                IDISchemaResultMobileDataConvert mobileDataConvert = new IDISchemaResultMobileDataConvert();
                Map<String, Object> resultMap = mobileDataConvert.convertObject(schemaResult, schema);
                resultStr = IDIJSONUtils.toJsonString(resultMap);
                CacheManager.put(billEntityType, billId, IDIJSONUtils.toJsonString(schemaResult));
            }else{
                // On a cache hit the schema is matched again but not executed, because the
                // converter needs the schema definition and the cache holds only the result.
                Object[] result = new SchemaSearcher().match(bizObj, schemaNumbers);
                schema = (Schema)result[1];
                // Rebuilds the result object from the JSON cached by an earlier call.
                schemaResult = IDIJSONUtils.cast(schemaResultStr, SchemaResult.class);
                IDISchemaResultMobileDataConvert mobileDataConvert = new IDISchemaResultMobileDataConvert();
                Map<String, Object> resultMap = mobileDataConvert.convertObject(schemaResult, schema);
                resultStr = IDIJSONUtils.toJsonString(resultMap);
            }
        }
        // Each branch assigns resultStr, so this check fails only if serialization itself produced
        // null.
        return Objects.requireNonNull(resultStr, "reslut is null");
    }

    /**
     * Runs the list match in backstage mode, then prints a second tracking log tagged MOBILE on
     * top of the SSC-tagged one that executeSchemaCore already printed.
     */
    private Object[] executeSchemaMobileCore(DynamicObject bizObj, List<String> schemaNumbers) {
        String billType = bizObj.getDataEntityType().getName();
        Object[] result = this.executeSchemaCore(bizObj, schemaNumbers, null, true);
        Schema schema = (Schema)result[1];
        IDIEventTrackingLog.instance(schema, EventTrackingTypeEnum.MOBILE, billType).print();
        return result;
    }

    @Override
    public String getSchemaSummary(DynamicObject bizObj, List<String> schemaNumbers) {
        Object[] result = executeSchemaCore(bizObj, schemaNumbers, null, true);
        SchemaResult schemaResult = (SchemaResult)result[0];
        Schema schema = (Schema)result[1];
        IDISchemaResultMobileDataConvert mobileDataConvert = new IDISchemaResultMobileDataConvert();
        Map<String, Object> resultMap = mobileDataConvert.convertObject(schemaResult, schema);

        String resultStr = IDIJSONUtils.toJsonString(schemaResult);
        String billId = String.valueOf(bizObj.getPkValue());
        String billEntityType = bizObj.getDataEntityType().getName();
        CacheManager.put(billEntityType, billId, resultStr);

        // Raw cast of the converter's headerList entry; when it is missing or empty the summary
        // keeps empty strings for content and score, while status is still filled in.
        List<CardRowModel> headerList = (List)resultMap.get("headerList");
        Map<String, String> summaryMap = new HashMap<>();
        summaryMap.put("status", schemaResult.getStatus());
        String summaryText = "", scoreText = "", scoreColor = "";
        if(CollectionUtils.isNotEmpty(headerList)){
            CardRowModel comment = headerList.get(0);
            List<ItemModel> itemModelList = comment.getMainDesc();
            // The last item of the main description is the summary text. When there are at least
            // two items, the first supplies the score text and its style color. For example, items
            // [score, text] give both, and [text] gives text only. Items must be TextItemModel
            // instances.
            TextItemModel textItemModel = (TextItemModel)itemModelList.get(itemModelList.size() - 1);
            summaryText = textItemModel.getContent();
            if(itemModelList.size() > 1){
                TextItemModel scoreItemModel = (TextItemModel)itemModelList.get(0);
                scoreText = scoreItemModel.getContent();
                scoreColor = (String)scoreItemModel.getItemStyle().get("color");
            }

            String defaultMsg = ResManager.loadKDString("点击查看洞察明细", "IDISchemaResultMobileDataConvert_2", "data-idi-core");
            // When the text equals the mobile converter's default prompt (the same resource key
            // that converter uses), the statistic converter decides a prefix. Any error, warn or
            // exception count above zero gives the risk notice, all zeros give the no-risk notice;
            // for example error=0, warn=2, exception=0 yields the risk prefix.
            if (defaultMsg.equals(summaryText)) {
                IDISchemaResultMobileStatisticDataConverter mobileStatisticDataConverter = new IDISchemaResultMobileStatisticDataConverter();
                Map<String, Object> statisticMap = mobileStatisticDataConverter.convertObject(schemaResult, schema);
                // The casts unbox, so the statistic map must hold integer values under error, warn
                // and exception.
                int error = (int)statisticMap.get("error");
                int warn = (int)statisticMap.get("warn");
                int exception = (int)statisticMap.get("exception");

                String msg;
                if (error > 0 || warn > 0 || exception > 0) {
                    msg = ResManager.loadKDString("请注意风险项", "IDISchemaServiceImpl_1", "data-idi-mservice");
                } else {
                    msg = ResManager.loadKDString("无风险", "IDISchemaServiceImpl_2", "data-idi-mservice");
                }

                // The prefix and the original prompt are joined with a full-width comma.
                summaryText = msg + "，" + summaryText;
            }
        }
        summaryMap.put("content", summaryText);
        summaryMap.put("scoreText", scoreText);
        summaryMap.put("scoreColor", scoreColor);
        return IDIJSONUtils.toJsonString(summaryMap);
    }

    @Override
    public String executeSchemaByList(DynamicObject bizObj) {
        return this.executeSchemaByList(bizObj, new ArrayList<>(), null);
    }

    @Override
    public String executeSchemaCourier(DynamicObject bizObj, String schemaNumber, Map<String, CourierParam> courierParam) {
        // Delegates to the page-id courier variant with a null page id.
        return this.executeSchemaCourier(bizObj, schemaNumber, courierParam, null);
    }

    @Override
    public String executeSchemaByListExt(DynamicObject bizObj, List<String> schemaNumbers) {
        Object[] result = this.executeSchemaCore(bizObj, schemaNumbers, null, true);
        return IDIJSONUtils.toJsonString(result);
    }

    @Override
    public String billControl(DynamicObject bizObj) {
        String billType = bizObj.getDataEntityType().getName();
        Object pkValue = bizObj.getPkValue();
        boolean hasBill = false;
        if (pkValue != null) {
            try{
                if ((pkValue instanceof Long && (Long) pkValue > 0)
                        || (pkValue instanceof String && !String.valueOf(pkValue).isEmpty())) {
                    DynamicObject newBizObj = BusinessDataServiceHelper.loadSingle(pkValue, billType);
                    bizObj = DynamicObjectCopyMergeUtil.mergeDynamicObject(bizObj, newBizObj);
                    hasBill = true;
                }
            }catch(Exception ex){
            }
        }

        // Uses billControlMatch rather than match to pick the schema for control.
        Object[] result = new SchemaSearcher().billControlMatch(bizObj);
        Schema schema = (Schema)result[1];
        if(schema != null) {
            // A matched schema without control items is not executed. It gets a result with status
            // noexecute, so the operation converter still reports a definite state. With no schema
            // at all, index 0 stays as the searcher returned it.
            if (schema.hasControl()) {
                SchemaExecutor executor = new SchemaExecutor();
                SchemaContext context = executor.buildContext(schema, billType, bizObj);
                if (hasBill) {
                    // The bill id is set only for bills found through their stored id, so unsaved
                    // bills are checked without one.
                    context.setBillId((Long) pkValue);
                }
                result[0] = executor.executeSchema(schema, context);
            } else {
                SchemaResult schemaResult = new SchemaResult();
                schemaResult.setStatus("noexecute");
                result[0] = schemaResult;
            }
        }
        // The operation converter receives the schema even when it is null, so it also handles the
        // no-match case.
        IDISchemaResultOpDataConvert converter = new IDISchemaResultOpDataConvert();
        Map<String, Object> resultMap = converter.convertObject((SchemaResult)result[0], schema);
        return IDIJSONUtils.toJsonString(resultMap);
    }

    @Override
    public String billControl(Object billId, String entityNumber, List<String> schemaNumbers){
        if(StringUtils.isEmpty(entityNumber)) return null;
        if(Objects.isNull(billId)) return null;
        if(CollectionUtils.isEmpty(schemaNumbers)) return null;

        DynamicObject newBizObj = null;
        try{
            newBizObj = BusinessDataServiceHelper.loadSingle(billId, entityNumber);
        }catch(Exception ex){
            SchemaExecutorLogger.error(ex);
        }
        if(newBizObj == null) return null;

        SchemaSearcher schemaSearcher = new SchemaSearcher();
        // Unlike the object-based control, this uses ordinary list matching, so only the given
        // schema numbers are candidates.
        Object[] result = schemaSearcher.match(newBizObj, schemaNumbers);
        Schema schema = (Schema)result[1];
        if(schema != null) {
            if (schema.hasControl()) {
                SchemaExecutor executor = new SchemaExecutor();
                SchemaContext context = executor.buildContext(schema, entityNumber, newBizObj);
                // The caller's id is cast to Long here, so this entry point needs a Long bill id.
                context.setBillId((Long)billId);
                result[0] = executor.executeSchema(schema, context);
            } else {
                SchemaResult schemaResult = new SchemaResult();
                schemaResult.setStatus("noexecute");
                result[0] = schemaResult;
            }
        }
        IDISchemaResultOpDataConvert converter = new IDISchemaResultOpDataConvert();
        Map<String, Object> resultMap = converter.convertObject((SchemaResult)result[0], schema);
        return IDIJSONUtils.toJsonString(resultMap);
    }

    @Override
    public String originalExecuteSchema(DynamicObject bizObj) {
        Object[] result = executeSchemaCore(bizObj, null, true);
        Schema schema = (Schema)result[1];
        SchemaResult schemaResult = (SchemaResult)result[0];
        schemaResult.setSchema(schema);
        return IDIJSONUtils.toJsonString(schemaResult);
    }

    @Override
    public String originalExecuteSchema(DynamicObject bizObj, String schemaNumber) {
        // Same as the automatic variant, but matching is limited to the given schema number.
        Object[] result = executeSchemaCore(bizObj, schemaNumber, null, true);
        Schema schema = (Schema)result[1];
        SchemaResult schemaResult = (SchemaResult)result[0];
        schemaResult.setSchema(schema);
        return IDIJSONUtils.toJsonString(schemaResult);
    }

    @Override
    public ServiceResult<Object> querySchemaBasicInfo(Long pkId) {
        logger.info("querySchemaBasicInfo param: {}", pkId);
        Map<String, Object> basicInfoMap = new HashMap<>(8);
        if (pkId != null) {
            try {
                DynamicObject schema = BusinessDataServiceHelper.loadSingleFromCache(pkId, "idi_schema");
                if (schema != null) {
                    basicInfoMap.put("number", schema.getString("number"));
                    basicInfoMap.put("name", schema.getString("name"));
                    // Requires the source entity reference to be present; a missing reference
                    // throws and falls into the catch below.
                    basicInfoMap.put("sourceentitynumber", schema.getDynamicObject("sourceentitynumber").getString("number"));
                    Date modifytime = (Date) schema.get("modifytime");
                    basicInfoMap.put("modifytime", modifytime.getTime());
                }
            } catch (Exception e) {
                logger.error("query schema error", e);
                // Cleared so that a map filled only partially before the exception is not returned
                // as success.
                basicInfoMap.clear();
            }
        }
        if (basicInfoMap.isEmpty()) {
            ServiceResult<Object> errorResult = ServiceResult.error();
            errorResult.setMessage(ResManager.loadKDString("单据ID不存在。", "IDISchemaServiceImpl_0", "data-idi-mservice"));
            return errorResult;
        }

        return ServiceResult.success(basicInfoMap);
    }

    /**
     * Foreground PC path: automatic matching with isBackstage false and the page id passed through
     * to execution.
     */
    public String executeSchemaByPageId(DynamicObject bizObj, String pageId) {
        Object[] result = executeSchemaCore(bizObj, pageId, false);
        Schema schema = (Schema)result[1];
        SchemaResult schemaResult = (SchemaResult)result[0];
        IDISchemaResultPCDataConvert converter = new IDISchemaResultPCDataConvert();
        Map<String, Object> htmlMap = converter.convertObject(schemaResult, schema);
        return IDIJSONUtils.toJsonString(htmlMap);
    }

    /**
     * Foreground PC path limited to one schema number, with the page id passed through.
     */
    public String executeSchema(DynamicObject bizObj, String schemaNumber, String pageId) {
        Object[] result = executeSchemaCore(bizObj, schemaNumber, pageId, false);
        Schema schema = (Schema)result[1];
        SchemaResult schemaResult = (SchemaResult)result[0];
        IDISchemaResultPCDataConvert converter = new IDISchemaResultPCDataConvert();
        Map<String, Object> htmlMap = converter.convertObject(schemaResult, schema);
        return IDIJSONUtils.toJsonString(htmlMap);
    }

    /**
     * Foreground PC path matching from a list of numbers, with the page id passed through.
     */
    public String executeSchemaByList(DynamicObject bizObj, List<String> schemaNumbers, String pageId) {
        Object[] result = executeSchemaCore(bizObj, schemaNumbers, pageId, false);
        Schema schema = (Schema)result[1];
        SchemaResult schemaResult = (SchemaResult)result[0];
        IDISchemaResultPCDataConvert converter = new IDISchemaResultPCDataConvert();
        Map<String, Object> map = converter.convertObject(schemaResult, schema);
        return IDIJSONUtils.toJsonString(map);
    }

    @Override
    public String executeSchemaByListPageId(DynamicObject bizObj, String pageId) {
        return this.executeSchemaByList(bizObj, new ArrayList<>(), pageId);
    }

    @Override
    public String executeSchemaCourier(DynamicObject bizObj, String schemaNumber, Map<String, CourierParam> courierParam, String pageId) {
        SchemaResult schemaResult = new SchemaResult();
        Object[] result = new SchemaSearcher().match(bizObj, schemaNumber);
        Schema schema = (Schema)result[1];
        if (schema != null) {
            String billType = bizObj.getDataEntityType().getName();
            SchemaExecutor executor = new SchemaExecutor();
            // The last argument runs the courier in the foreground.
            SchemaContext context = executor.buildContext(schema, billType, (Long)bizObj.getPkValue(), pageId, false);
            context.setCourierParam(courierParam);
            schemaResult = executor.executeSchema(schema, context);
        }
        IDISchemaResultPCDataConvert converter = new IDISchemaResultPCDataConvert();
        Map<String, Object> htmlMap = converter.convertObject(schemaResult, schema);
        return IDIJSONUtils.toJsonString(htmlMap);
    }

    @Override
    public String findMatchSchema(Object billId, String billType) {
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        return findMatchSchema(billObj);
    }

    @Override
    public String executeSchemaNativeByList(Object billId, String billType, List<String> schemaNumbers) {
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        return executeSchemaNativeByList(billObj, schemaNumbers);
    }

    @Override
    public String executeSchemaMobile(Object billId, String billType, List<String> schemaNumbers, boolean isRefresh) {
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        return executeSchemaMobile(billObj, schemaNumbers, isRefresh);
    }

    @Override
    public String executeSchemaByListExt(Object billId, String billType, List<String> schemaNumbers) {
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        return executeSchemaByListExt(billObj, schemaNumbers);
    }

    @Override
    public String getSchemaSummary(Object billId, String billType, List<String> schemaNumbers) {
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        return getSchemaSummary(billObj, schemaNumbers);
    }

    @Override
    public String originalExecuteSchema(Object billId, String billType) {
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        return originalExecuteSchema(billObj);
    }

    @Override
    public String executeSchemaByPageId(Object billId, String billType, String pageId) {
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        return executeSchemaByPageId(billObj, pageId);
    }

    @Override
    public String executeSchema(Object billId, String billType, String schemaNumber, String pageId) {
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        return executeSchema(billObj, schemaNumber, pageId);
    }

    @Override
    public String executeSchemaByList(Object billId, String billType, List<String> schemaNumbers, String pageId) {
        // Logs every input before loading so that the call can be traced even if loading fails.
        logger.info("executeSchemaByList(billid " + billId + ", billType " + billType + ", schemaNumbers " + schemaNumbers + ", pageId " + pageId +")");
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        return executeSchemaByList(billObj, schemaNumbers, pageId);
    }

    @Override
    public String executeSchemaByListPageId(Object billId, String billType, String pageId) {
        logger.info("executeSchemaByList(billid " + billId + ", billType " + billType + ", pageId " + pageId +")");
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        return executeSchemaByListPageId(billObj, pageId);
    }

    @Override
    public String executeSchemaCourier(Object billId, String billType, String schemaNumber, Map<String, CourierParam> courierParam, String pageId) {
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        return executeSchemaCourier(billObj, schemaNumber, courierParam, pageId);
    }

    @Override
    public String executeSchemaByList(Object billId, String billType, List<String> schemaNumbers, String pageId, Map<String, Object> extParamMap) {
        logger.info("executeSchemaByList(billid " + billId + ", billType " + billType + ", schemaNumbers " + schemaNumbers + ", pageId " + pageId +", paramMap " + extParamMap + ")");
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        Object[] result = executeSchemaCoreByParam(billObj, schemaNumbers, pageId, false, extParamMap);
        Schema schema = (Schema)result[1];
        SchemaResult schemaResult = (SchemaResult)result[0];

        // Missing flags default to false, while a present value must be a Boolean or the cast
        // throws. needAiAttachment selects the statistic converter, which is told by needAiTips
        // whether to add the header popover; otherwise the PC converter is used.
        Boolean needAiAttachment = (Boolean)extParamMap.get("needAiAttachment");
        if (needAiAttachment == null) needAiAttachment = false;
        Boolean needHeadPopover = (Boolean)extParamMap.get("needAiTips");
        if (needHeadPopover == null) needHeadPopover = false;
        IDISchemaResultDataConvert converter =
                needAiAttachment ? new IDISchemaResultStatisticDataConvert(needHeadPopover) :  new IDISchemaResultPCDataConvert();
        // The unchecked cast accepts the converter's output as a string-keyed map.
        Map<String, Object> map  = (Map<String, Object>)converter.convertObject(schemaResult, schema);
        return IDIJSONUtils.toJsonString(map);
    }

    @Override
    public String executeSchemaByPageId(Object billId, String billType, String pageId, Map<String, Object> extParamMap) {
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        Object[] result = executeSchemaCoreByParam(billObj, pageId, false, extParamMap);
        Schema schema = (Schema)result[1];
        SchemaResult schemaResult = (SchemaResult)result[0];

        Boolean needAiAttachment = (Boolean)extParamMap.get("needAiAttachment");
        if (needAiAttachment == null) needAiAttachment = false;
        Boolean needHeadPopover = (Boolean)extParamMap.get("needAiTips");
        if (needHeadPopover == null) needHeadPopover = false;
        IDISchemaResultDataConvert converter =
                needAiAttachment ? new IDISchemaResultStatisticDataConvert(needHeadPopover) :  new IDISchemaResultPCDataConvert();
        Map<String, Object> htmlMap = (Map<String, Object>)converter.convertObject(schemaResult, schema);
        return IDIJSONUtils.toJsonString(htmlMap);
    }

    @Override
    public String executeSchema(Object billId, String billType, String schemaNumber, String pageId, Map<String, Object> extParamMap) {
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        Object[] result = executeSchemaCoreByParam(billObj, schemaNumber, pageId, false, extParamMap);
        Schema schema = (Schema)result[1];
        SchemaResult schemaResult = (SchemaResult)result[0];

        Boolean needAiAttachment = (Boolean)extParamMap.get("needAiAttachment");
        if (needAiAttachment == null) needAiAttachment = false;
        Boolean needHeadPopover = (Boolean)extParamMap.get("needAiTips");
        if (needHeadPopover == null) needHeadPopover = false;

        IDISchemaResultDataConvert converter;
        if(needAiAttachment){
            IDISchemaResultStatisticDataConvert statConverter =
                    new IDISchemaResultStatisticDataConvert(needHeadPopover);
            // Must run before convertObject, because the converter reads this setup during
            // conversion.
            applyManualAdjustSetup(statConverter, schemaResult, extParamMap);
            converter = statConverter;
        } else {
            IDISchemaResultPCDataConvert pcConverter = new IDISchemaResultPCDataConvert();
            applyManualAdjustSetup(pcConverter, schemaResult, extParamMap);
            converter = pcConverter;
        }
        Map<String, Object> htmlMap = (Map<String, Object>)converter.convertObject(schemaResult, schema);
        return IDIJSONUtils.toJsonString(htmlMap);
    }

    /**
     * 查询单据最近一次的方案执行结果并转换为展示数据，不重新执行方案
     */
    @Override
    public String renderLastResult(Object billId, String billType, String schemaNumber, String pageId, Map<String, Object> extParamMap){
        try{
            // A null map is replaced so that the lookups below can run without null checks.
            if(extParamMap == null) extParamMap = new HashMap<>(2);
            // Any failure in this block, such as an unparsable task id or a parameter of the wrong
            // type, is logged and turned into null, like a missing bill, an unmatched schema, or
            // the absence of a stored result.
            DynamicObject billObj = loadBillObjOnlyId(billId, billType);
            if(billObj == null) return null;

            Object[] matchResult;
            // A comma switches to list matching; for example "A,B" becomes the list [A, B]. A
            // single number uses single matching, and an empty number means automatic matching.
            if(StringUtils.isNotEmpty(schemaNumber)){
                if(schemaNumber.indexOf(',') >= 0)
                    matchResult = new SchemaSearcher().match(billObj, Arrays.asList(schemaNumber.split(",")));
                else matchResult = new SchemaSearcher().match(billObj, schemaNumber);
            }else{
                matchResult = new SchemaSearcher().match(billObj);
            }
            Schema schema = (Schema)matchResult[1];
            if(schema == null)
                return null;

            // Task ids are parsed from their string form, so Long or String values both work, and
            // an absent key gives 0.
            long workflowTaskId = extParamMap.get("workFlowTaskId") != null ? Long.parseLong(String.valueOf(extParamMap.get("workFlowTaskId"))) : 0L;
            Boolean isSSCTask = extParamMap.get("isSSCTask") != null ? (Boolean)extParamMap.get("isSSCTask") : Boolean.FALSE;
            Boolean isSSCSpecialTask = extParamMap.get("isSSCSpecialTask") != null ? (Boolean)extParamMap.get("isSSCSpecialTask") : Boolean.FALSE;
            long sscTaskId = extParamMap.get("sscSpecialTaskId") != null ? Long.parseLong(String.valueOf(extParamMap.get("sscSpecialTaskId"))) : 0L;

            DynamicObject schemaResultObj;
            // A positive workflow task id or a true SSC task flag selects lookup by task in the
            // current system. Otherwise the last result is looked up by schema, bill and page id.
            if (workflowTaskId > 0L || Boolean.TRUE.equals(isSSCTask)) {
                schemaResultObj = SchemaExeResultHelper.queryLastSchemaResultByCurrentSys(billId, billType, workflowTaskId, isSSCTask, isSSCSpecialTask, sscTaskId);
            } else {
                schemaResultObj = SchemaExeResultHelper.queryLastSchemaResult(schema, billId, billType, pageId);
            }
            if(schemaResultObj == null)
                return null;

            // 优先使用从持久化结果恢复的 Schema
            Schema persistedSchema = SchemaExeResultHelper.loadSchemaBySchemaResult(schemaResultObj);
            // The schema matched above remains the fallback when the stored result yields no
            // schema.
            if (persistedSchema != null) {
                schema = persistedSchema;
            }

            // Builds a render-ready result from the stored record and whichever schema was chosen;
            // no execution happens on this path.
            SchemaResult schemaResult = SchemaExeResultHelper.buildOriginalForRender(schemaResultObj, schema);

            Boolean needAiAttachment = (Boolean)extParamMap.get("needAiAttachment");
            if (needAiAttachment == null) needAiAttachment = false;
            Boolean needHeadPopover = (Boolean)extParamMap.get("needAiTips");
            if (needHeadPopover == null) needHeadPopover = false;

            // 检测结果过滤参数，交由 Converter 使用
            String filterType = (String) extParamMap.get("filterType");
            Boolean filterAI = (Boolean) extParamMap.get("filterAI");
            if (filterAI == null) filterAI = false;
            IDISchemaResultDataConvert converter;
            if(needAiAttachment){
                IDISchemaResultStatisticDataConvert statConverter;
                // Only the statistic converter receives filterType and filterAI, so the PC branch
                // ignores both filters.
                statConverter = new IDISchemaResultStatisticDataConvert(filterType, filterAI, needHeadPopover);
                applyManualAdjustSetup(statConverter, schemaResult, extParamMap);
                converter = statConverter;
            } else {
                IDISchemaResultPCDataConvert pcConverter = new IDISchemaResultPCDataConvert();
                applyManualAdjustSetup(pcConverter, schemaResult, extParamMap);
                converter = pcConverter;
            }
            Map<String, Object> map  = (Map<String, Object>)converter.convertObject(schemaResult, schema);
            return IDIJSONUtils.toJsonString(map);

        }catch(Exception ex){
            logger.error("renderLastResult error. billId=" + billId + ", billType=" + billType + ", schemaNumber=" + schemaNumber, ex);
            return null;
        }
    }

    /**
     * Does nothing for a null converter or map. The SSC flag is true only for a Boolean TRUE under
     * isSSCTask. It decides how the adjustment task id is resolved from the map, and the flag and
     * the task id are then passed to the helper that configures the converter.
     */
    private static void applyManualAdjustSetup(IDISchemaResultDataConvert converter, SchemaResult schemaResult, Map<String, Object> extParamMap) {
        if (converter == null || extParamMap == null) {
            return;
        }
        boolean isSSC = Boolean.TRUE.equals(extParamMap.get("isSSCTask"));
        String adjustTaskId = IDIExtParamHelper.resolveAdjustTaskId(isSSC, extParamMap);
        SchemaExeResultHelper.applyManualAdjustSetup(converter, isSSC, adjustTaskId);
    }


    @Override
    public String executeSchemaNativeByList(Object billId, String billType, List<String> schemaNumbers, Map<String, Object> paramMap) {
        logger.info("executeSchemaNativeByList(billid " + billId + ", billType " + billType + ", schemaNumbers " + schemaNumbers + ", paramMap " + paramMap +")");
        DynamicObject billObj = loadBillObjOnlyId(billId, billType);
        Object[] result = executeSchemaCoreByParam(billObj, schemaNumbers, null, true, paramMap);
        Schema schema = (Schema)result[1];
        SchemaResult schemaResult = (SchemaResult)result[0];
        IDISchemaResultSSCDataConverter schemaResultSSCDataConverter = new IDISchemaResultSSCDataConverter();
        // 入参needAiAttachmentResult为true时，使用带AI附件结果的转换器
        if (paramMap.containsKey("needAiAttachmentResult")){
            Boolean needAiAttachmentResult = (Boolean) paramMap.get("needAiAttachmentResult");
            // Only a true value replaces the converter; a false value keeps the default one built
            // above.
            if (needAiAttachmentResult){
                schemaResultSSCDataConverter = new IDISchemaResultSSCDataConverter(needAiAttachmentResult);
            }
        }
        Map<String, Object> map = schemaResultSSCDataConverter.convertObject(schemaResult, schema);

        // Unlike renderLastResult, these ids are cast to String before parsing, so they must be
        // supplied as strings here.
        long workflowTaskId = paramMap.get("workFlowTaskId") != null ? Long.parseLong((String)paramMap.get("workFlowTaskId")) : 0L;
        Boolean isSSCTask = paramMap.get("isSSCTask") != null ? (Boolean)paramMap.get("isSSCTask") : Boolean.FALSE;
        Boolean isSSCSpecialTask = paramMap.get("isSSCSpecialTask") != null ? (Boolean)paramMap.get("isSSCSpecialTask") : Boolean.FALSE;
        long sscTaskId = paramMap.get("sscSpecialTaskId") != null ? Long.parseLong((String)paramMap.get("sscSpecialTaskId")) : 0L;
        SchemaExeResultHelper.tempToFile(schemaResult, schema, map, workflowTaskId, isSSCTask, isSSCSpecialTask, sscTaskId);

        return IDIJSONUtils.toJsonString(map);
    }

    @Override
    public List<String> batchBillControl(List<DynamicObject> list, Map<String, Object> paramMap) {
        if (CollectionUtils.isNotEmpty(list)) {
            // Positions are stored in a HashMap keyed by the bill object, so two elements that are
            // equal under equals would share one index. The slot of a null element is never filled
            // and stays null.
            Map<DynamicObject, Integer> dataIndexMap = new HashMap<>(list.size());
            String[] resultArray = new String[list.size()];
            for (int index = 0; index < list.size(); index++) {
                dataIndexMap.put(list.get(index), index);
            }

            Map<String, List<DynamicObject>> classifyBillMap = list.stream()
                    .filter(billObj -> billObj != null)
                    .collect(Collectors.groupingBy(billObj -> {
                        return billObj.getDataEntityType().getName();
                    }, Collectors.toList()));

            // Mirrors the single-bill control flow; the Boolean decides whether the bill's primary
            // key is copied into the context.
            BiFunction<DynamicObject, Boolean, String> function = (bizObj, hasBill) -> {
                Object[] result = new SchemaSearcher().billControlMatch(bizObj);
                Schema schema = (Schema)result[1];
                if(schema != null) {
                    if (schema.hasControl()) {
                        SchemaExecutor executor = new SchemaExecutor();
                        String billType = bizObj.getDataEntityType().getName();
                        SchemaContext context = executor.buildContext(schema, billType, bizObj);
                        if (hasBill) {
                            context.setBillId((Long) bizObj.getPkValue());
                        }
                        result[0] = executor.executeSchema(schema, context);
                    } else {
                        SchemaResult schemaResult = new SchemaResult();
                        schemaResult.setStatus("noexecute");
                        result[0] = schemaResult;
                    }
                }
                IDISchemaResultOpDataConvert converter = new IDISchemaResultOpDataConvert();
                Map<String, Object> resultMap = converter.convertObject((SchemaResult) result[0], schema);
                return IDIJSONUtils.toJsonString(resultMap);
            };
            if (classifyBillMap != null && !classifyBillMap.isEmpty()) {
                // Keyed by primary key value and shared across all entity types, so it links
                // loaded bills back to the incoming objects.
                Map<Object, DynamicObject> idBillMap = new HashMap<>(list.size());
                classifyBillMap.forEach((billType, billList) -> {
                    DynamicObjectType type = EntityMetadataCache.getDataEntityType(billType);
                    List<Object> billIdlist = new ArrayList<>(billList.size());
                    for (DynamicObject dynamicObject : billList) {
                        Object pkValue = dynamicObject.getPkValue();
                        // A usable id is a positive Long or a non-empty String; any other bill is
                        // checked at once without loading.
                        if (pkValue == null || (!(pkValue instanceof Long && (Long) pkValue > 0)
                                && !(pkValue instanceof String && !String.valueOf(pkValue).isEmpty()))) {
                            // 没有单据
                            int index = dataIndexMap.get(dynamicObject);
                            resultArray[index] = function.apply(dynamicObject, false);
                            continue;
                        }

                        billIdlist.add(pkValue);
                        idBillMap.put(pkValue, dynamicObject);
                    }

                    if (!billIdlist.isEmpty()) {
                        // One existence query per entity type for all usable ids; the -1 argument
                        // is passed as the limit.
                        List<Object> pkList = QueryServiceHelper.queryPrimaryKeys(billType, new QFilter[]{new QFilter("id", "in", billIdlist)}, null, -1);
                        if (CollectionUtils.isNotEmpty(pkList)) {
                            List<Object> existPkList = new ArrayList<>(pkList.size());
                            // For example, ids [1, 2, 3] with stored [1, 3]: bill 2 is removed
                            // from idBillMap and checked at once, and the id list is narrowed to
                            // [1, 3].
                            for (Object pk : billIdlist) {
                                if (pkList.contains(pk)) {
                                    existPkList.add(pk);
                                    continue;
                                }

                                DynamicObject dynamicObject = idBillMap.remove(pk);
                                int index = dataIndexMap.get(dynamicObject);
                                resultArray[index] = function.apply(dynamicObject, false);
                            }

                            if (!existPkList.isEmpty()) {
                                billIdlist.clear();
                                billIdlist.addAll(existPkList);
                            }

                        } else {
                            for (Object pk : billIdlist) {
                                DynamicObject dynamicObject = idBillMap.remove(pk);
                                int index = dataIndexMap.get(dynamicObject);
                                resultArray[index] = function.apply(dynamicObject, false);
                            }
                            billIdlist.clear();
                        }
                    }
                    if (!billIdlist.isEmpty()) {
                        int start = 0;
                        // Loads 30 ids at a time. For 65 ids the chunks are [0,30), [30,60) and
                        // [60,65), and start advances by each chunk's actual size.
                        int length = 30;
                        while (start < billIdlist.size()) {
                            List<Object> subList = billIdlist.subList(start, start + length > billIdlist.size() ? billIdlist.size() : start + length);
                            start += subList.size();
                            DynamicObject[] newBills = null;
                            // A failed load is logged. The bills of that chunk get no result, and
                            // their slots stay null.
                            try {
                                newBills = BusinessDataServiceHelper.load(subList.toArray(new Object[0]), type);
                            } catch (Exception e) {
                                logger.error("batchBillControl load error. billType=" + billType + ", billIds=" + subList, e);
                            }
                            if (newBills != null && newBills.length > 0) {
                                for (DynamicObject dynamicObject : newBills) {
                                    Object pkValue = dynamicObject.getPkValue();
                                    // The loaded bill is matched back to the incoming object by
                                    // primary key; the index comes from the incoming object, not
                                    // from the merged one.
                                    DynamicObject bizObj = idBillMap.get(pkValue);
                                    DynamicObject newBizObj = DynamicObjectCopyMergeUtil.mergeDynamicObject(bizObj, dynamicObject);
                                    int index = dataIndexMap.get(bizObj);
                                    // The merged bill is checked with hasBill true, so its id is
                                    // set in the context.
                                    resultArray[index] = function.apply(newBizObj, true);
                                }
                            }
                        }
                    }
                });
            }
            // The fixed-size list keeps input positions; slots of null inputs or of bills in
            // failed chunks are null.
            return Arrays.asList(resultArray);
        } else {
            return null;
        }
    }


    private Object[] executeSchemaCoreByParam(DynamicObject bizObj, List<String> schemaNumbers, String pageId, boolean isBackstage, Map<String, Object> paramMap) {
        // Supplies a matcher that builds SchemaSearcher from the ExecuteParam, so parameters such
        // as schemaId and executeModel can steer matching; a null parameter falls back to a plain
        // searcher.
        return executeSchemaCoreByParamBase(ep -> {
            return ep != null ? new SchemaSearcher(ep).match(bizObj, schemaNumbers) : new SchemaSearcher().match(bizObj, schemaNumbers);
        }, bizObj, pageId, isBackstage, paramMap);
    }

    /**
     * Works in two modes. In approval mode, a stored result file for the task short-circuits
     * execution, and its embedded schema is used. Otherwise an ExecuteParam is built, the schema
     * is matched through the supplied function, and it is executed. The tracking log is printed
     * only when a schema is known.
     */
    private Object[] executeSchemaCoreByParamBase(Function<ExecuteParam, Object[]> matchSchema, DynamicObject bizObj, String pageId, boolean isBackstage, Map<String, Object> paramMap) {
        // Starts as an empty pair so that the stored-file branch can fill only index 0; both
        // matching branches replace it with the searcher's array.
        Object[] result = new Object[2];
        String billType = bizObj.getDataEntityType().getName();
        // paramMap must be non-null. Missing Boolean flags default to false, while a present value
        // must be a Boolean.
        Boolean needAiAttachment = (Boolean)paramMap.get("needAiAttachment");
        if(needAiAttachment == null) needAiAttachment = false;
        Boolean needRefreshAiResult = (Boolean)paramMap.get("needRefreshAiResult");
        if (needRefreshAiResult == null) needRefreshAiResult = false;
        // Any non-null value becomes the user id via toString. The user id is used only in the
        // non-approval parameter; approval mode passes null.
        Object checkUser = paramMap.get("aiAttachmentCheckUser");
        String userId = null;
        if (checkUser != null){
            userId = checkUser.toString();
        }

        // Unboxed to a primitive, so the bill's primary key must be a non-null Long.
        long billId = (Long)bizObj.getPkValue();
        Schema schema;
        Boolean isApproval = (Boolean)paramMap.get("isApproval");
        if(isApproval == null) isApproval = false;
        if(isApproval){
            // In approval mode these task ids must be strings, because they are cast before
            // parsing; a missing id gives 0.
            long workflowTaskId = paramMap.get("workFlowTaskId") != null ? Long.parseLong((String)paramMap.get("workFlowTaskId")) : 0L;
            Boolean isSSCTask = paramMap.get("isSSCTask") != null ? (Boolean)paramMap.get("isSSCTask") : Boolean.FALSE;
            Boolean isSSCSpecialTask = paramMap.get("isSSCSpecialTask") != null ? (Boolean)paramMap.get("isSSCSpecialTask") : Boolean.FALSE;
            long sscTaskId = paramMap.get("sscSpecialTaskId") != null ? Long.parseLong((String)paramMap.get("sscSpecialTaskId")) : 0L;

            String isomerismBillId = (String)paramMap.get("isomerismBillId");
            String isomerismTaskId = (String)paramMap.get("isomerismTaskId");
            // Lookup by isomerism ids is used only when both ids are non-empty; otherwise the task
            // ids of the current system decide which result file is looked up.
            boolean isomerism = StringUtils.isNotEmpty(isomerismBillId) && StringUtils.isNotEmpty(isomerismTaskId);

            // 先看有没有洞察结果，有结果就不用执行洞察，直接返回结果
            DynamicObject schemaResultFile = isomerism ? SchemaExeResultHelper.querySchemaResultFileByIsomerism(billId, billType, isomerismBillId, isomerismTaskId) :
                    SchemaExeResultHelper.querySchemaResultFileByCurrentSys(billId, billType, workflowTaskId, isSSCTask, isSSCSpecialTask, sscTaskId);
            if (schemaResultFile != null) {
                Pair<SchemaResult, Boolean> queryResult = SchemaExeResultHelper.buildFile(schemaResultFile);
                SchemaResult sr = queryResult.getKey();
                result[0] = sr;
                // The schema comes from the stored result, so it may differ from what matching
                // would pick now.
                schema = sr.getSchema();
            }else{
                // The approval parameter carries the isomerism and task identifiers so that
                // execution can tie its result to the task; no user id is passed.
                ExecuteParam ep = new ExecuteParam(null, billType, billId, bizObj, pageId, isBackstage, needAiAttachment, needRefreshAiResult, null, isomerismBillId, isomerismTaskId, isApproval, workflowTaskId, isSSCTask, isSSCSpecialTask, sscTaskId);
                // schemaId and executeModel must be strings when present; absent keys give null.
                ep.setSchemaIdStr((String)paramMap.get("schemaId"));
                ep.setExecuteModel((String)paramMap.get("executeModel"));
                result = matchSchema.apply(ep);
                schema = (Schema)result[1];
                if(schema != null) {
                    ep.setSchema(schema);
                    result[0] = new SchemaExecutor().execute(ep);
                }
            }
        }else{
            // The non-approval parameter passes the raw primary key object and the check user id.
            ExecuteParam ep = new ExecuteParam(null, billType, bizObj.getPkValue(), bizObj, pageId, isBackstage, needAiAttachment, needRefreshAiResult, userId);
            ep.setSchemaIdStr((String)paramMap.get("schemaId"));
            ep.setExecuteModel((String)paramMap.get("executeModel"));

            result = matchSchema.apply(ep);
            schema = (Schema)result[1];
            if(schema != null) {
                ep.setSchema(schema);
                result[0] = new SchemaExecutor().execute(ep);
            }
        }

        if(schema != null){
            IDIEventTrackingLog.instance(schema, EventTrackingTypeEnum.SSC, billType).print();
            // Written back so that the stored-file branch also returns the schema at index 1.
            result[1] = schema;
        }
        return result;
    }

    private Object[] executeSchemaCoreByParam(DynamicObject bizObj, String schemaNumber, String pageId, boolean isBackstage, Map<String, Object> paramMap) {
        // Single-number variant of the parameterized core.
        return executeSchemaCoreByParamBase(ep -> {
            return ep != null ? new SchemaSearcher(ep).match(bizObj, schemaNumber) : new SchemaSearcher().match(bizObj, schemaNumber);
        }, bizObj, pageId, isBackstage, paramMap);
    }

    private Object[] executeSchemaCoreByParam(DynamicObject bizObj, String pageId, boolean isBackstage, Map<String, Object> paramMap) {
        // Automatic-match variant of the parameterized core.
        return executeSchemaCoreByParamBase(ep -> {
            return ep != null ? new SchemaSearcher(ep).match(bizObj) : new SchemaSearcher().match(bizObj);
        }, bizObj, pageId, isBackstage, paramMap);
    }


    /**
     * 根据表单id和表单对象，获取表单数据
     * 目前仅加载单据id
     */
    private DynamicObject loadBillObjOnlyId(Object billId, String billType){
        // Id and type go straight to loadSingle; callers such as renderLastResult and billControl
        // test the result for null before use.
        return BusinessDataServiceHelper.loadSingle(billId, billType, "id");
    }

    //单据数据的redis任务缓存
    private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

    @Override
    public List<String> batchBillControlBySerial(List<String> bizObjKeyStrList, Map<String, Object> extParamMap) {
        logger.info("execute batchBillControlBySerial, bizObjKeyStrList：" + bizObjKeyStrList+ ", extParamMap:" + extParamMap);
        // An empty input returns this empty list, whereas batchBillControl returns null for an
        // empty list.
        List<String> result = new ArrayList<>(1);
        if(CollectionUtils.isEmpty(bizObjKeyStrList))return result;

        try{
            List<DynamicObject> bizObjList = new ArrayList<>(bizObjKeyStrList.size());
            for (String bizObjKeyStr : bizObjKeyStrList) {
                if(StringUtils.isEmpty(bizObjKeyStr))continue;
                String bizObjStr = (String) redisCache.get(bizObjKeyStr);
                if(StringUtils.isEmpty(bizObjStr)){
                    String msg = ResManager.loadKDString("未再缓存中获取到单据数据，缓存key: %s", "IDISchemaServiceImpl_3", "data-idi-mservice");
                    throw new KDException(String.format(msg, bizObjKeyStr));
                }
                try{
                    DynamicObject bizObj;
                    // Read on every key, so extParamMap must be non-null; the value must be a Set
                    // of cache keys.
                    Set<String> needDecompressCacheKey = (Set<String>) extParamMap.get("needDecompressCacheKey");
                    if (CollectionUtils.isNotEmpty(needDecompressCacheKey) && needDecompressCacheKey.contains(bizObjKeyStr)) {
                        byte[] bizObjDataStr = IDIStringUtils.decompressTextFromBase64(bizObjStr);
                        bizObj = (DynamicObject) SerializationUtils.fromByte(bizObjDataStr);
                    } else {
                        bizObj = (DynamicObject) SerializationUtils.deSerializeFromBase64(bizObjStr);
                    }
                    bizObjList.add(bizObj);
                }catch(Exception ex){
                    throw new KDException(ex, new ErrorCode("", ""));
                }
            }

            // When every key was empty, an empty list is returned without running control.
            if(bizObjList.isEmpty()) return result;

            return batchBillControl(bizObjList, extParamMap);
        }finally{
            for (String bizObjKeyStr : bizObjKeyStrList) {
                if(StringUtils.isEmpty(bizObjKeyStr))continue;
                redisCache.remove(bizObjKeyStr);
            }
        }
    }

    /**
     * 移动端统计结果。
     * 有缓存结果时不执行方案，直接使用缓存结果转换；
     * 没有缓存结果时执行方案，缓存执行结果后再转换返回
     */
    @Override
    public String statisticMobileResult(String billId, String entityNumber, List<String> schemaNumbers, Map<String, Object> extParamMap) {
        // Returns null for an empty bill id, entity number or schema list. This reads the same
        // cache that executeSchemaMobile and getSchemaSummary write, so an earlier call to either
        // one lets this call skip execution.
        if (StringUtils.isEmpty(billId)) return null;
        if (StringUtils.isEmpty(entityNumber)) return null;
        if (CollectionUtils.isEmpty(schemaNumbers)) return null;

        String schemaResultStr = CacheManager.get(entityNumber, billId);
        String resultStr = null;
        // The string id is first converted to the entity's key type. The bill is loaded even on a
        // cache hit, because re-matching the schema needs the object.
        DynamicObject bizObj = loadBillObjOnlyId(ExecutorHelper.castId(entityNumber, billId), entityNumber);
        IDISchemaResultMobileStatisticDataConverter mobileDataConvert = new IDISchemaResultMobileStatisticDataConverter();
        if(StringUtils.isEmpty(schemaResultStr)) {
            Object[] result = this.executeSchemaMobileCore(bizObj, schemaNumbers);
            SchemaResult schemaResult = (SchemaResult) result[0];
            Schema schema = (Schema) result[1];
            Map<String, Object> resultMap = mobileDataConvert.convertObject(schemaResult, schema);
            resultStr = IDIJSONUtils.toJsonString(resultMap);
            CacheManager.put(entityNumber, billId, IDIJSONUtils.toJsonString(schemaResult));
        }else{
            Object[] result = new SchemaSearcher().match(bizObj, schemaNumbers);
            Schema schema = (Schema)result[1];
            SchemaResult schemaResult = IDIJSONUtils.cast(schemaResultStr, SchemaResult.class);
            Map<String, Object> resultMap = mobileDataConvert.convertObject(schemaResult, schema);
            resultStr = IDIJSONUtils.toJsonString(resultMap);
        }
        return resultStr;
    }

    /**
     * 工作流移动端执行方案并返回转换后的结果
     */
    @Override
    public Map<String, Object> workflowMobileResult(String billId, String billType, List<String> schemaNumbers, Map<String, Object> extParamMap) {
        // Writes approval mode, AI attachment and AI refresh into the caller's map, so the map
        // must be mutable, and the caller sees those keys afterwards. The page id is the empty
        // string. In approval mode an archived task result is reused instead of re-executing.
        logger.info("workflowMobileResult(billId " + billId + ", billType " + billType + ", schemaNumbers " + schemaNumbers + ", paramMap " + extParamMap +")");
        DynamicObject billObj = loadBillObjOnlyId(ExecutorHelper.castId(billType, billId), billType);
        extParamMap.put("needAiAttachment", Boolean.TRUE);
        extParamMap.put("needRefreshAiResult", Boolean.TRUE);
        extParamMap.put("isApproval", Boolean.TRUE);
        Object[] result = executeSchemaCoreByParam(billObj, schemaNumbers, "", false, extParamMap);
        Schema schema = (Schema)result[1];
        SchemaResult schemaResult = (SchemaResult)result[0];

        IDISchemaResultWorkflowMobileDataConvert converter = new IDISchemaResultWorkflowMobileDataConvert();
        return converter.convertObject(schemaResult, schema);
    }

    @Override
    public boolean saveAdjustResult(String taskId, String highLightAttr, String passStatus, String adjustReason ,String source){
        if(StringUtils.isEmpty(taskId) || StringUtils.isEmpty(highLightAttr) || StringUtils.isEmpty(passStatus)){
            logger.warn("saveAdjustResult: param invalid. taskId=" + taskId + ", highLightAttr=" + highLightAttr);
            return false;
        }

        if(!"1".equals(passStatus) && !"0".equals(passStatus)){
            logger.warn("saveAdjustResult: invalid passStatus=" + passStatus + ", taskId=" + taskId);
            return false;
        }

        // Here only source "1" counts as SSC, whereas resolveSchemaTaskField treats only "2" as
        // workflow; each check reads source on its own terms.
        boolean isSSC = "1".equals(source);
        boolean reasonRequired = SystemParamHelper.isReasonRequired(isSSC);
        if(reasonRequired && StringUtils.isEmpty(adjustReason)){
            logger.warn("saveAdjustResult: reason required but empty. taskId=" + taskId + ", passStatus=" + passStatus + ", isSSC=" + isSSC);
            return false;
        }

        // Once a result file exists for the task, adjustments are refused, so archived results
        // stay as they were filed.
        if(isTaskArchived(taskId, source)){
            logger.warn("saveAdjustResult: task already archived, reject save. taskId=" + taskId + ", source=" + source);
            return false;
        }

        try{
            //解析 highLightAttr
            String[] parts = highLightAttr.split("_");
            if(parts.length < 2){
                logger.warn("saveAdjustResult: highLightAttr format invalid: " + highLightAttr);
                return false;
            }
            String areaId = parts[0];
            String itemId = parts[1];
            int ruleIndex = -2; // 默认 -2 表示无具体规则索引
            String ruleNo = "";
            if(parts.length >= 3){
                String ruleStr = parts[2];
                try{
                    ruleIndex = Integer.parseInt(ruleStr);
                } catch (NumberFormatException e){
                    ruleNo = ruleStr;
                }
            }

            // 查询 itemResultId
            Long itemResultId = queryItemResultId(taskId, areaId, itemId, source);

            // 构建查询过滤器
            QFilter[] filters = buildAdjustFilters(taskId, itemId, ruleIndex, ruleNo);

            // The current user is recorded as creator on new records and as modifier on both
            // paths.
            long creator = RequestContext.get().getCurrUserId();

            // 增加事物管理，异常回滚，避免脏更新
            TXHandle tx = TX.required();
            try {

                // 查询是否已有记录
                DynamicObject existObj = QueryServiceHelper.queryOne(
                        "idi_adjustitemexeresult",
                        "id,status,reason",
                        filters
                );


                if(existObj != null){
                    // 更新已有记录
                    DynamicObject updateObj = BusinessDataServiceHelper.loadSingle(
                            existObj.get("id"),
                            EntityMetadataCache.getDataEntityType("idi_adjustitemexeresult")
                    );
                    // Returns false without saving; the finally block still closes the handle.
                    if(updateObj == null){
                        logger.warn("saveAdjustResult: adjust record missing when update. id=" + existObj.get("id") + ", taskId=" + taskId);
                        return false;
                    }
                    // The update changes status, reason, source, item result and modifier, but
                    // leaves the identifying task, item and rule fields as they were.
                    updateObj.set("status", passStatus);
                    updateObj.set("reason", adjustReason);
                    updateObj.set("source", source);
                    if(itemResultId != null){
                        updateObj.set("itemresultid", itemResultId);
                    }
                    updateObj.set("modifier", creator);
                    updateObj.set("modifydate", new Date());
                    SaveServiceHelper.save(new DynamicObject[]{updateObj});
                }else{
                    // 新增记录
                    DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject("idi_adjustitemexeresult");
                    newObj.set("taskid", taskId);
                    newObj.set("itemid", itemId);
                    newObj.set("ruleindex", ruleIndex);
                    newObj.set("ruleno", ruleNo);
                    newObj.set("status", passStatus);
                    newObj.set("reason", adjustReason);
                    newObj.set("creater", creator);
                    newObj.set("source", source);
                    if(itemResultId != null){
                        newObj.set("itemresultid", itemResultId);
                    }
                    newObj.set("modifier", creator);
                    newObj.set("modifydate", new Date());
                    SaveServiceHelper.save(new DynamicObject[]{newObj});
                }

                // 每次保存后重新计算当前任务的调整通过状态
                SchemaExeResultHelper.calcAndUpdateAdjustIsPassByTask(taskId, source);

            } catch (Exception e) {
                tx.markRollback(); // 标记回滚
                throw e; // 向外抛出异常
            } finally {
                tx.close();  // 无论成功失败都关闭事务
            }
        }catch(Exception ex){
            logger.error("saveAdjustResult error. taskId=" + taskId + ", highLightAttr=" + highLightAttr, ex);
            return false;
        }
        return true;
    }

    /**
     * 构建查询调整记录的过滤条件
     * （未规则时暂按规则索引=-2 区分）
     */
    private QFilter[] buildAdjustFilters(String taskId, String itemId, int ruleIndex, String ruleNo){
        // Rule index is always part of the key. The rule number is added only when it is
        // non-empty, so a numeric rule matches on task, item and index alone.
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("taskid", "=", taskId));
        filters.add(new QFilter("itemid", "=", itemId));
        // 使用规则索引作为主键字段（未规则时为 -2）
        filters.add(new QFilter("ruleindex", "=", ruleIndex));
        // 如有规则编号则额外加入
    if(StringUtils.isNotEmpty(ruleNo)){
            filters.add(new QFilter("ruleno", "=", ruleNo));
        }
        return filters.toArray(new QFilter[0]);
    }

    /**
     * 解析Schema执行参数对应的单据任务字段：
     * source=2 走网关 workflowtaskid，其它走SSC ssctaskid。
     */
    private static String resolveSchemaTaskField(String source){
        // Any source other than "2", null included, maps to ssctaskid.
        return "2".equals(source) ? "workflowtaskid" : "ssctaskid";
    }

    /**
     * 查询当前 taskId 对应的 schemaresultfile 记录是否存在
     */
    private boolean isTaskArchived(String taskId, String source){
        // A non-numeric task id makes parseLong throw; that exception is logged, and the task is
        // treated as not archived, so the save goes ahead.
        try {
            String taskField = resolveSchemaTaskField(source);

            DynamicObject schemaResultFile = QueryServiceHelper.queryOne(
                    "idi_schemaresultfile",
                    "id",
                    new QFilter[]{new QFilter(taskField, "=", Long.parseLong(taskId))}
            );
            return schemaResultFile != null;
        } catch (Exception  e) {
            logger.error("isTaskArchived failed. taskId=" + taskId + ", source=" + source, e);
            return false;
        }
    }

    /**
     * 根据 taskId 查询 schemaResultId，并进一步查询对应项目执行结果的 id
     */
    private Long queryItemResultId(String taskId, String areaId, String itemId, String source){
        // Makes two lookups: first the schema execution result for the task, then the item result
        // under it that matches area and item. It returns null when either is missing or anything
        // throws, including a task id that does not parse.
        try {
            // source=2 网关，其它 SSC
            String taskField = resolveSchemaTaskField(source);

            DynamicObject schemaResult = QueryServiceHelper.queryOne(
                    "idi_schemaexeresult",
                    "id",
                    new QFilter[]{new QFilter(taskField, "=", Long.parseLong(taskId))}
            );
            if(schemaResult == null){
                logger.warn("queryItemResultId: schema result not found. taskId=" + taskId + ", source=" + source);
                return null;
            }
            // Only the id of the single record returned by queryOne is used to scope the item
            // lookup.
            long schemaResultId = schemaResult.getLong("id");

            DynamicObject itemResult = QueryServiceHelper.queryOne(
                    "idi_itemexeresult",
                    "id",
                    new QFilter[]{new QFilter("schemaresultid", "=", schemaResultId),
                                  new QFilter("areaid", "=" , areaId),
                                  new QFilter("itemid", "=" , itemId)}
            );
            return itemResult != null ? itemResult.getLong("id") : null;
        }catch (Exception e){
            logger.error("queryItemResultId failed. taskId=" + taskId + ", areaId=" + areaId + ", itemId=" + itemId + ", source=" + source, e);
            return null;
        }
    }

}
