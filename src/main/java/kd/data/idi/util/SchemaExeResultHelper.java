/*
 * Reads and writes schema execution data on four entities: live execution records, their per-item
 * result rows, archived result snapshots and manual adjustment rows. Most queries go through
 * loadByKey, which turns field/value pairs into equality filters, and last, which takes the final
 * row of the loaded array as the latest. Live results are rebuilt by buildOriginal from item rows
 * grouped under the schema's areas. Archives hold the whole SchemaResult as JSON and are read back
 * by buildFile. Adjustments are saved first, and then updateAdjustIsPass recomputes the record's
 * adjustispass, flags the adjusted item rows and saves both in one call.
 */
package kd.data.idi.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaArea;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.dataconverter.IDISchemaResultDataConvert;
import kd.data.idi.engine.SchemaSearcher;

/**
 * 方案执行结果的存取：执行记录（idi_schemaexeresult）、检查项结果（idi_itemexeresult）、
 * 归档（idi_schemaresultfile）与人工调整（idi_adjustitemexeresult）。
 * 查询取 id 最大（最新）的记录；为空、空串或 0 的条件不参与过滤，查询键（任务 id、页面 id）除外。
 */
public class SchemaExeResultHelper {
    /**
     * Entity names used by every load and newDynamicObject call below; the schema itself is loaded
     * from idi_schema separately.
     */
    private static final String SCHEMA_RESULT = "idi_schemaexeresult";
    private static final String ITEM_RESULT = "idi_itemexeresult";
    private static final String RESULT_FILE = "idi_schemaresultfile";
    private static final String ADJUST_RESULT = "idi_adjustitemexeresult";

    /**
     * A null schema, a null or empty billType or pageId, or a billId of 0 drops that condition, so
     * the last record matching the remaining fields is returned.
     */
    public static DynamicObject queryLastSchemaResult(Schema schema, Object billId, String billType, String pageId) {
        return last(SCHEMA_RESULT, "billid", billId, "billtype", billType,
                "schema", schema == null ? null : schema.getId(), "pageid", pageId);
    }

    /**
     * Only the record returned by queryLastSchemaResult is checked, so an older running record
     * does not count once a later one exists; no record at all gives false.
     */
    public static boolean isRunning(Schema schema, Object billId, String billType, String pageId) {
        DynamicObject record = queryLastSchemaResult(schema, billId, billType, pageId);
        return record != null && "running".equals(record.getString("status"));
    }

    /**
     * A task id of 0 drops its filter, so with workflowTaskId 0 and sscTaskId 7 only billid,
     * billtype and ssctaskid = 7 are matched.
     */
    public static DynamicObject queryLastSchemaResultByCurrentSys(Object billId, String billType, long workflowTaskId,
            boolean isSSCTask, boolean isSSCSpecialTask, long sscTaskId) {
        return last(SCHEMA_RESULT, "billid", billId, "billtype", billType, "workflowtaskid", workflowTaskId,
                "ssctaskid", sscTaskId);
    }

    /**
     * Returns every record of the given tasks, not just the latest per task.
     */
    public static DynamicObjectCollection queryLastSchemaResultByCurrentSys(Set<Long> sscTaskIds) {
        return bySSCTasks(SCHEMA_RESULT, sscTaskIds);
    }

    /**
     * Null or empty isomerism ids drop their filters, so the match then rests on bill and bill
     * type alone.
     */
    public static DynamicObject queryLastSchemaResultByIsomerism(Object billId, String billType,
            String isomerismBillId, String isomerismTaskId) {
        return last(SCHEMA_RESULT, "billid", billId, "billtype", billType, "isomerismbillid", isomerismBillId,
                "isomerismtaskid", isomerismTaskId);
    }

    /**
     * Same filter rules as the live-record lookup, applied to archives, so a workflow task id of 0
     * does not restrict the match.
     */
    public static DynamicObject querySchemaResultFileByCurrentSys(Object billId, String billType, long workflowTaskId,
            boolean isSSCTask, boolean isSSCSpecialTask, long sscTaskId) {
        return last(RESULT_FILE, "billid", billId, "billtype", billType, "workflowtaskid", workflowTaskId,
                "ssctaskid", sscTaskId);
    }

    public static DynamicObjectCollection querySchemaResultFileByCurrentSys(Set<Long> sscTaskIds) {
        return bySSCTasks(RESULT_FILE, sscTaskIds);
    }

    public static DynamicObject querySchemaResultFileByIsomerism(Object billId, String billType,
            String isomerismBillId, String isomerismTaskId) {
        return last(RESULT_FILE, "billid", billId, "billtype", billType, "isomerismbillid", isomerismBillId,
                "isomerismtaskid", isomerismTaskId);
    }

    /**
     * Loads by primary key; callers in this class check the result for null.
     */
    public static DynamicObject querySchemaResultById(long schemaResultId) {
        return BusinessDataServiceHelper.loadSingle(schemaResultId, SCHEMA_RESULT);
    }

    public static DynamicObject querySchemaResultFileById(long schemaResultFileId) {
        return BusinessDataServiceHelper.loadSingle(schemaResultFileId, RESULT_FILE);
    }

    /**
     * Needs a non-null record; the schema field is read as a long id and converted with
     * SchemaSearcher.toSchema, giving null when no idi_schema row exists.
     */
    public static Schema loadSchemaBySchemaResult(DynamicObject schemaResultRecord) {
        DynamicObject schemaRow = BusinessDataServiceHelper.loadSingle(schemaResultRecord.getLong("schema"), "idi_schema");
        return schemaRow == null ? null : SchemaSearcher.toSchema(schemaRow);
    }

    /**
     * Loads the schema from the record first, so each call costs one schema load plus one item-row
     * load.
     */
    public static Pair<SchemaResult, Boolean> buildOriginal(DynamicObject schemaResultRecord) {
        return buildOriginal(schemaResultRecord, loadSchemaBySchemaResult(schemaResultRecord));
    }

    /**
     * 由执行记录及其检查项结果重建方案结果，按方案的区域顺序分组；执行中的记录 end 为 false。
     */
    public static Pair<SchemaResult, Boolean> buildOriginal(DynamicObject schemaResultRecord, Schema schema) {
        List<DecisionResult> decisions = new ArrayList<>();
        // Every item row of the record is parsed from its result_tag JSON, in load order, before
        // any grouping.
        for (DynamicObject itemRow : load(ITEM_RESULT, "schemaresultid", schemaResultRecord.getPkValue())) {
            decisions.add(IDIJSONUtils.cast(itemRow.getString("result_tag"), DecisionResult.class));
        }
        List<AreaResult> areaResults = new ArrayList<>();
        // With a null schema or no areas, no area results are built and all parsed decisions are
        // dropped; decisions whose area id matches none of the schema's areas are dropped as well.
        if (schema != null && schema.getAreas() != null) {
            for (SchemaArea area : schema.getAreas()) {
                AreaResult areaResult = new AreaResult();
                areaResult.setArea(area);
                List<DecisionResult> areaDecisions = new ArrayList<>();
                // Each area scans the whole decision list, so a decision lands in every area whose
                // id equals its areaId, keeping load order within the area.
                for (DecisionResult decision : decisions) {
                    if (Objects.equals(area.getId(), decision.getAreaId())) {
                        areaDecisions.add(decision);
                    }
                }
                areaResult.setDecisionResults(areaDecisions);
                areaResults.add(areaResult);
            }
        }
        // Any status other than running, including null, counts as ended; for example finish gives
        // end true, and the same flag is returned as the pair's second value.
        boolean end = !"running".equals(schemaResultRecord.getString("status"));
        SchemaResult schemaResult = new SchemaResult();
        schemaResult.setSchema(schema);
        schemaResult.setSchemaResultId(schemaResultRecord.getLong("id"));
        schemaResult.setStatus(schemaResultRecord.getString("status"));
        schemaResult.setEnd(end);
        schemaResult.setAreaResults(areaResults);
        return new Pair<>(schemaResult, end);
    }

    public static SchemaResult buildOriginalForRender(DynamicObject schemaResultRecord, Schema schema) {
        return buildOriginal(schemaResultRecord, schema).getKey();
    }

    public static Pair<SchemaResult, Boolean> buildFile(DynamicObject schemaResultFile) {
        SchemaResult schemaResult = IDIJSONUtils.cast(schemaResultFile.getString("result_tag"), SchemaResult.class);
        if (schemaResult != null) {
            // The snapshot's id is replaced with the archive's schemaresultid, the live record it
            // came from, not the archive's own id.
            schemaResult.setSchemaResultId(schemaResultFile.getLong("schemaresultid"));
        }
        // Archives are always treated as ended; a result_tag that parses to null still yields a
        // pair, with a null key.
        return new Pair<>(schemaResult, true);
    }

    /**
     * 按任务 id 取各任务最新执行记录重建的结果。
     */
    public static Map<Long, Pair<SchemaResult, Boolean>> batchBuildOriginalBySSCTask(List<Long> sscTaskIds) {
        Map<Long, Pair<SchemaResult, Boolean>> resultMap = new HashMap<>();
        for (DynamicObject record : bySSCTasks(SCHEMA_RESULT, sscTaskIds)) {
            // put replaces earlier rows of the same task, so the value kept is built from the last
            // row returned for that task id; each row also triggers its own schema and item loads.
            resultMap.put(record.getLong("ssctaskid"), buildOriginal(record));
        }
        return resultMap;
    }

    /**
     * 归档一条执行记录的结果。
     */
    public static void tempToFile(long schemaResultId, long workflowTaskId, boolean isSSCTask, boolean isSSCSpecialTask,
            long sscTaskId, boolean needAiAttachmentResult) {
        // A missing record makes the call a silent no-op with nothing saved.
        DynamicObject record = querySchemaResultById(schemaResultId);
        if (record == null) {
            return;
        }
        // The snapshot is rebuilt from the current item rows and stored as JSON, so later item
        // changes do not reach this archive.
        SchemaResult schemaResult = buildOriginal(record).getKey();
        DynamicObject file = newFile(record, schemaResult, workflowTaskId, isSSCTask, isSSCSpecialTask, sscTaskId);
        file.set("needaiattachmentresult", needAiAttachmentResult);
        SaveServiceHelper.save(new DynamicObject[]{file});
    }

    /**
     * 归档一个结果及其转换数据，关联产生该结果的执行记录（归档中读出的结果为该归档的执行记录）及其单据；
     * 未匹配方案时没有执行记录。
     */
    public static void tempToFile(SchemaResult schemaResult, Schema schema, Map<String, Object> convertedMap,
            long workflowTaskId, boolean isSSCTask, boolean isSSCSpecialTask, long sscTaskId) {
        // The id may match no record, for example 0 when no schema matched; newFile then leaves
        // the bill and schema fields unset.
        DynamicObject record = querySchemaResultById(schemaResult.getSchemaResultId());
        // Mutates the caller's result so that the archived JSON carries this schema.
        schemaResult.setSchema(schema);
        DynamicObject file = newFile(record, schemaResult, workflowTaskId, isSSCTask, isSSCSpecialTask, sscTaskId);
        file.set("data", IDIJSONUtils.toJsonString(convertedMap));
        SaveServiceHelper.save(new DynamicObject[]{file});
    }

    public static Map<String, String> queryItemResultHighLight(long schemaResultId, String areaId, String itemId) {
        // Takes the last item row for the area and item; gives null when none exists, otherwise
        // the five highlight fields of its decision.
        DynamicObject itemRow = last(ITEM_RESULT, "schemaresultid", schemaResultId, "areaid", areaId, "itemid", itemId);
        return itemRow == null ? null
                : highLight(IDIJSONUtils.cast(itemRow.getString("result_tag"), DecisionResult.class));
    }

    /**
     * Reads the archived snapshot instead of item rows; returns null when the archive is missing
     * or no decision matches.
     */
    public static Map<String, String> queryItemResultFileHighLight(long schemaResultFileId, String areaId, String itemId) {
        DynamicObject file = querySchemaResultFileById(schemaResultFileId);
        if (file == null) {
            return null;
        }
        for (DecisionResult decision : IDISchemaResultDataConvert.decisionsOf(buildFile(file).getKey())) {
            // The first decision matching both ids wins; Objects.equals lets a null areaId or
            // itemId match a decision with the same null.
            if (Objects.equals(decision.getAreaId(), areaId) && Objects.equals(decision.getItemId(), itemId)) {
                return highLight(decision);
            }
        }
        return null;
    }

    public static Map<String, String> querySchemaResultByPageIdAndPK(String pageId, String areaId, String itemId) {
        // A null or empty pageId yields no rows and so null; otherwise the last record of the page
        // supplies the id for the item lookup.
        DynamicObject record = last(loadByKey(SCHEMA_RESULT, "pageid", pageId));
        return record == null ? null : queryItemResultHighLight(record.getLong("id"), areaId, itemId);
    }

    public static Map<DynamicObject, List<DynamicObject>> querySchemaResultByBill(String billId, String entityNumber) {
        Map<DynamicObject, List<DynamicObject>> resultMap = new LinkedHashMap<>();
        // Map order follows record load order; each record costs one extra load for its item rows,
        // which may be empty.
        for (DynamicObject record : load(SCHEMA_RESULT, "billid", billId, "billtype", entityNumber)) {
            resultMap.put(record, load(ITEM_RESULT, "schemaresultid", record.getPkValue()));
        }
        return resultMap;
    }

    public static boolean judgeDecisionIsPass(DecisionResult decisionResult) {
        // Both pass and empty count as passing here; updateAdjustIsPass skips unadjusted empty
        // decisions before calling this.
        return "pass".equals(decisionResult.getStatus()) || "empty".equals(decisionResult.getStatus());
    }

    /**
     * 重新计算任务执行记录的调整后通过状态（source 为 "2" 时按工作流任务，否则按共享中心任务）。
     */
    public static void calcAndUpdateAdjustIsPassByTask(String taskId, String source) {
        // Source 2 selects the workflow task field and any other value the SSC task field; an
        // empty taskId gives no record, so nothing is updated. All adjustments of the task are
        // used, whatever their source.
        DynamicObject record = last(loadByKey(SCHEMA_RESULT, "2".equals(source) ? "workflowtaskid" : "ssctaskid", taskId));
        if (record != null) {
            updateAdjustIsPass(record, loadByKey(ADJUST_RESULT, "taskid", taskId));
        }
    }

    /**
     * 为执行记录保存一批检查项调整（areaid、itemid、status、reason），再按任务的全部调整重新计算其通过状态。
     */
    public static void batchAdjustItemResult(long schemaResultId, List<Map<String, Object>> adjustMessageList,
            String source, String taskId) {
        DynamicObject record = querySchemaResultById(schemaResultId);
        if (record == null) {
            return;
        }
        // The current user is stamped as both creator and modifier of every adjustment row.
        long userId = RequestContext.get().getCurrUserId();
        List<DynamicObject> adjustList = new ArrayList<>();
        for (Map<String, Object> message : adjustMessageList) {
            // Finds the item row the message refers to; a missing area or item value in the
            // message drops that condition.
            DynamicObject itemRow = last(ITEM_RESULT, "schemaresultid", schemaResultId,
                    "areaid", message.get("areaid"), "itemid", message.get("itemid"));
            DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject(ADJUST_RESULT);
            adjust.set("taskid", taskId);
            adjust.set("itemid", message.get("itemid"));
            adjust.set("ruleindex", -2);
            adjust.set("ruleno", "");
            adjust.set("status", message.get("status"));
            adjust.set("reason", message.get("reason"));
            adjust.set("source", source);
            // Stays null when no item row matched, but the adjustment is still saved.
            adjust.set("itemresultid", itemRow == null ? null : itemRow.getPkValue());
            adjust.set("creater", userId);
            adjust.set("modifier", userId);
            adjust.set("modifydate", new Date());
            adjustList.add(adjust);
        }
        // Saving must come before the recalculation, because the reload by task id below has to
        // see this batch.
        SaveServiceHelper.save(adjustList.toArray(new DynamicObject[0]));
        // With an empty taskId only this batch counts; otherwise every adjustment of the task,
        // earlier batches included, is reapplied, so adjusting i1 and then i4 in two calls ends
        // the same as one call with both.
        updateAdjustIsPass(record, StringUtils.isEmpty(taskId) ? adjustList : loadByKey(ADJUST_RESULT, "taskid", taskId));
    }

    public static DynamicObjectCollection queryItemResultIsupdate(long schemaResultId) {
        DynamicObjectCollection itemRows = new DynamicObjectCollection();
        // Boolean true prints as the non-empty string true, so the isupdate filter is applied; the
        // rows are copied into a fresh collection.
        itemRows.addAll(load(ITEM_RESULT, "schemaresultid", schemaResultId, "isupdate", true));
        return itemRows;
    }

    public static String[] queryAdjustReason(String taskId, String source) {
        List<String> reasons = new ArrayList<>();
        // An empty source drops the source filter, while an empty taskId returns no reasons at
        // all.
        for (DynamicObject adjust : loadByKey(ADJUST_RESULT, "taskid", taskId, "source", source)) {
            // Adjustments without a reason are skipped, so the array can be shorter than the
            // adjustment list.
            if (StringUtils.isNotEmpty(adjust.getString("reason"))) {
                reasons.add(adjust.getString("reason"));
            }
        }
        return reasons.toArray(new String[0]);
    }

    /**
     * 共享中心任务（source "1"）的调整记录，按任务 id 分组。
     */
    public static Map<Long, List<DynamicObject>> queryAdjustMapBySSCTask(List<String> taskIds) {
        Map<Long, List<DynamicObject>> adjustMap = new HashMap<>();
        for (DynamicObject adjust : BusinessDataServiceHelper.load(ADJUST_RESULT, null,
                new QFilter[]{new QFilter("taskid", "in", taskIds), new QFilter("source", "=", "1")})) {
            // Task ids are stored as strings and parsed here, so a non-numeric task id throws
            // NumberFormatException; workflow-task rows (source 2) are excluded by the filter.
            adjustMap.computeIfAbsent(Long.parseLong(adjust.getString("taskid")), k -> new ArrayList<>()).add(adjust);
        }
        return adjustMap;
    }

    public static void applyManualAdjustSetup(IDISchemaResultDataConvert converter, boolean isSSC, String adjustTaskId) {
        applyManualAdjustSetup(converter, isSSC, adjustTaskId, false);
    }

    /**
     * 有调整任务时把该任务的调整记录交给转换器（共享中心 source "1"，否则 "2"）；归档结果不可再调整。
     */
    public static void applyManualAdjustSetup(IDISchemaResultDataConvert converter, boolean isSSC, String adjustTaskId,
            boolean fromFile) {
        // Without a converter or a task id, nothing is passed to the converter.
        if (converter == null || StringUtils.isEmpty(adjustTaskId)) {
            return;
        }
        converter.setManualAdjust(adjustTaskId, !fromFile,
                load(ADJUST_RESULT, "taskid", adjustTaskId, "source", isSSC ? "1" : "2"));
    }

    /**
     * 调整后通过：每个非空检查项通过，有调整的检查项以调整为准，并标记为已更新。
     */
    private static void updateAdjustIsPass(DynamicObject record, List<DynamicObject> adjustList) {
        Map<String, String> adjustStatusMap = new HashMap<>();
        for (DynamicObject adjust : adjustList) {
            // Keyed by item id only: a later adjustment for the same item replaces an earlier one
            // in list order, and the same item id in two areas shares one status.
            adjustStatusMap.put(adjust.getString("itemid"), adjust.getString("status"));
        }
        boolean adjustIsPass = true;
        List<DynamicObject> updatedRows = new ArrayList<>();
        // Every item row of the record is read, but only the adjusted rows are saved back.
        for (DynamicObject itemRow : load(ITEM_RESULT, "schemaresultid", record.getPkValue())) {
            DecisionResult decision = IDIJSONUtils.cast(itemRow.getString("result_tag"), DecisionResult.class);
            String adjustStatus = adjustStatusMap.get(itemRow.getString("itemid"));
            // An adjustment overrides the stored decision: status 1 counts as pass and any other
            // value as fail.
            if (adjustStatus != null) {
                itemRow.set("isupdate", true);
                updatedRows.add(itemRow);
                adjustIsPass &= "1".equals(adjustStatus);
            } else if (!"empty".equals(decision.getStatus())) {
                adjustIsPass &= judgeDecisionIsPass(decision);
            }
        }
        // The record is added to the same save as the flagged item rows, so all of them are
        // written in one call.
        record.set("adjustispass", adjustIsPass);
        updatedRows.add(record);
        SaveServiceHelper.save(updatedRows.toArray(new DynamicObject[0]));
    }

    private static DynamicObject newFile(DynamicObject record, SchemaResult schemaResult, long workflowTaskId,
            boolean isSSCTask, boolean isSSCSpecialTask, long sscTaskId) {
        DynamicObject file = BusinessDataServiceHelper.newDynamicObject(RESULT_FILE);
        // Builds the archive but does not save it; the bill and schema fields and the link to the
        // live record are copied only when a record exists.
        if (record != null) {
            for (String field : Arrays.asList("schema", "billid", "billtype", "isomerismbillid", "isomerismtaskid")) {
                file.set(field, record.get(field));
            }
            file.set("schemaresultid", record.getPkValue());
        }
        // Task ids and flags are always written, so an archive made outside approval stores
        // workflowtaskid 0.
        file.set("workflowtaskid", workflowTaskId);
        file.set("isssctask", isSSCTask);
        file.set("issscspecialtask", isSSCSpecialTask);
        file.set("ssctaskid", sscTaskId);
        file.set("result_tag", IDIJSONUtils.toJsonString(schemaResult));
        file.set("createtime", new Date());
        return file;
    }

    private static Map<String, String> highLight(DecisionResult decision) {
        // Five keys, each of which may be null when the decision lacks that value.
        Map<String, String> map = new HashMap<>(8);
        map.put("areaId", decision.getAreaId());
        map.put("itemId", decision.getItemId());
        map.put("field", decision.getField());
        map.put("status", decision.getStatus());
        map.put("message", decision.getMessage());
        return map;
    }

    private static DynamicObjectCollection bySSCTasks(String entityName, Collection<Long> sscTaskIds) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // Loads every row whose ssctaskid is in the collection, with no ordering or latest-row
        // selection here.
        rows.addAll(Arrays.asList(BusinessDataServiceHelper.load(entityName, null,
                new QFilter[]{new QFilter("ssctaskid", "in", sscTaskIds)})));
        return rows;
    }

    private static DynamicObject last(String entityName, Object... fieldValues) {
        return last(load(entityName, fieldValues));
    }

    private static DynamicObject last(List<DynamicObject> rows) {
        // Treats the final row as the latest; an empty list gives null.
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    /**
     * 按字段、值成对给出的等值条件查询（id 顺序）；为空、空串或 0 的值不参与过滤。
     */
    private static List<DynamicObject> load(String entityName, Object... fieldValues) {
        return loadByKey(entityName, null, null, fieldValues);
    }

    /**
     * 同 load，另以查询键 keyField 的值过滤，0 也过滤；键为空或空串时没有结果。
     */
    private static List<DynamicObject> loadByKey(String entityName, String keyField, Object keyValue,
            Object... fieldValues) {
        List<QFilter> filters = new ArrayList<>();
        if (keyField != null) {
            if (keyValue == null || String.valueOf(keyValue).isEmpty()) {
                return new ArrayList<>();
            }
            filters.add(new QFilter(keyField, "=", keyValue));
        }
        // Values are read in pairs, so fieldValues needs an even length with String names at even
        // positions, or the index or the cast fails.
        for (int i = 0; i < fieldValues.length; i += 2) {
            // Null, empty and "0" values are skipped. For example, billid 42, billtype "" and
            // workflowtaskid 0L leave one filter, billid = 42, while Boolean false stays a filter
            // because it prints as false.
            String value = fieldValues[i + 1] == null ? "" : String.valueOf(fieldValues[i + 1]);
            if (!value.isEmpty() && !"0".equals(value)) {
                filters.add(new QFilter((String) fieldValues[i], "=", fieldValues[i + 1]));
            }
        }
        // With no filters at all, every row of the entity is loaded.
        return Arrays.asList(BusinessDataServiceHelper.load(entityName, null, filters.toArray(new QFilter[0])));
    }
}
