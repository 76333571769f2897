/*
 * Drives the public methods of IDISchemaService through IDITestSupport's dispatch. Each test saves
 * schemas and bills for its own entity, so tests do not see each other's data. The tests cover
 * matching schemas to a bill, then the PC, statistic, mobile and workflow views built from runs.
 * They also cover archives and SSC or workflow task ids, bill control for one bill, many bills and
 * cached serialized bills, schema information, re-rendering the last result, manual adjustments,
 * and item operators. Several tests change a bill after a run to show whether a later call runs
 * again or answers from the stored result.
 */
package kd.data.idi.mservice;

import static kd.data.idi.mservice.IDITestSupport.json;
import static kd.data.idi.mservice.IDITestSupport.map;
import static kd.data.idi.mservice.IDITestSupport.rows;
import static kd.data.idi.mservice.IDITestSupport.saveBill;
import static kd.data.idi.mservice.IDITestSupport.saveRow;
import static kd.data.idi.mservice.IDITestSupport.saveSchema;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mservice.result.ServiceResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.idi.engine.courier.service.CourierParam;

/**
 * IDISchemaService through the service dispatch, on data saved in the stand-in.
 * The standard bill (saveBill) fails i1 (error) and i4 (aiattachment error); i2 and i3 pass.
 */
public class IDISchemaServiceTest {
    /**
     * Single-number list used by most list-based calls; the fixed bill gives the statuses noted in
     * the class comment.
     */
    private static final List<String> S1 = Collections.singletonList("S1");

    private static Object call(String method, Object... args) {
        return IDITestSupport.call("IDISchemaService", method, args);
    }

    private static void update(String entity, long id, String field, Object value) {
        // Loads the row, sets one field and saves it back; tests use this to change a stored bill
        // after a run.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, entity);
        row.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** The decisions of a PC view, over all areas. */
    private static List<JSONObject> decisions(Object pcJson) {
        List<JSONObject> list = new ArrayList<>();
        // A PC view lists areas, each with its own decisions; they are joined in area order, so
        // for the standard bill index 0 is i1 and index 3 is i4.
        for (Object area : json(pcJson).getJSONArray("areas")) {
            list.addAll(((JSONObject) area).getJSONArray("decisions").toJavaList(JSONObject.class));
        }
        return list;
    }

    private static List<String> values(List<?> maps, String key) {
        List<String> list = new ArrayList<>();
        for (Object map : maps) {
            // Each value is cast to String, so a value of another type throws ClassCastException.
            list.add((String) ((Map<?, ?>) map).get(key));
        }
        return list;
    }

    private static List<String> statuses(Object pcJson) {
        return values(decisions(pcJson), "status");
    }

    private static String schemaNumber(Object json) {
        return json(json).getString("schemaNumber");
    }

    private static String score(Object mobileJson) {
        // The score is the content of the first mainDesc entry in the first header.
        return json(mobileJson).getJSONArray("headerList").getJSONObject(0).getJSONArray("mainDesc")
                .getJSONObject(0).getString("content");
    }

    private static boolean adjust(String taskId, String attr, String status, String reason, String source) {
        return (Boolean) call("saveAdjustResult", taskId, attr, status, reason, source);
    }

    private static String serialize(DynamicObject bill, boolean gzip) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ObjectOutputStream at the end of the try also finishes any GZIP stream, so
        // toByteArray afterwards holds complete data.
        try (ObjectOutputStream out = new ObjectOutputStream(gzip ? new GZIPOutputStream(bytes) : bytes)) {
            out.writeObject(bill);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private static String item(String id, String field, String op, String value) {
        // Builds an alarm item at level warn whose name equals its id and whose message is "m"
        // followed by the id.
        return String.format("{\"id\":\"%s\",\"name\":\"%s\",\"matchType\":\"alarm\",\"field\":\"%s\",\"operator\":\"%s\","
                + "\"value\":\"%s\",\"level\":\"warn\",\"message\":\"m%s\"}", id, id, field, op, value, id);
    }

    @Test
    public void findMatchSchema() {
        String e = "t_ss_j1";
        saveSchema(e, "S2", false);
        // The schemas are saved as S2 then S1, yet findMatchSchema returns S1 first, and S0 of
        // another entity is not listed.
        saveSchema(e, "S1", false);
        saveSchema("t_ss_j1_other", "S0", false);
        long bill = saveBill(e);
        JSONArray found = JSON.parseArray((String) call("findMatchSchema", bill, e));
        assertEquals(Arrays.asList("S1", "S2"), values(found, "number"));
        assertEquals(Arrays.asList("方案S1", "方案S2"), values(found, "name"));
    }

    @Test
    public void executeSchemaPcView() {
        String e = "t_ss_j2";
        long schema = saveSchema(e, "S1", false);
        long bill = saveBill(e);
        // The fourth argument is the page id, and it is stored on the run record as pageid.
        Object pc = call("executeSchemaByList", bill, e, S1, "p2");
        assertEquals("finish", json(pc).getString("status"));
        assertEquals("S1", schemaNumber(pc));
        assertEquals(Arrays.asList("error", "pass", "pass", "error"), statuses(pc));
        assertEquals("金额超限", decisions(pc).get(0).getString("message"));
        assertEquals("a2_i4", decisions(pc).get(3).getString("highLightAttr"));
        DynamicObject record = rows("idi_schemaexeresult", "billid", bill)[0];
        assertEquals("finish", record.getString("status"));
        assertEquals("p2", record.getString("pageid"));
        assertEquals(schema, record.getLong("schema"));
        // One item result row per item: four for the four decisions.
        assertEquals(4, rows("idi_itemexeresult", "schemaresultid", record.getPkValue()).length);
    }

    @Test
    public void extParamsApprovalArchiveAiStatisticAndAdjustment() {
        String e = "t_ss_j3";
        saveSchema(e, "S1", false);
        long bill = saveBill(e);
        // Archives an approval answer for workflow task 3001 before the bill is changed.
        call("executeSchemaNativeByList", bill, e, S1, map("isApproval", true, "workFlowTaskId", "3001"));
        update(e, bill, "amount", 10);
        // Runs are counted first, to show that the archived answer below adds no run.
        int runs = rows("idi_schemaexeresult", "billid", bill).length;
        // A null page id with needAiAttachment and needAiTips returns the statistic view, with
        // rows, a count per status and headPopover.
        JSONObject stat = json(call("executeSchemaByList", bill, e, S1, null, map("isApproval", true,
                "workFlowTaskId", "3001", "needAiAttachment", true, "needAiTips", true)));
        // answered from the archive: i1 still fails although the bill changed, and nothing ran
        assertEquals(Arrays.asList("error", "pass", "pass", "error"), values(stat.getJSONArray("rows"), "status"));
        assertEquals(2, stat.getJSONObject("count").getIntValue("error"));
        assertEquals(Collections.singletonList("AI识别不符"), stat.getJSONArray("headPopover"));
        assertEquals(runs, rows("idi_schemaexeresult", "billid", bill).length);
        // another task has no archive: a fresh run that sees the changed bill
        assertEquals("pass", statuses(call("executeSchemaByList", bill, e, S1, null,
                map("isApproval", true, "workFlowTaskId", "3002"))).get(0));
        assertEquals(1, rows("idi_schemaexeresult", "workflowtaskid", 3002L).length);
        // manual adjustment of the SSC task is shown on the decision
        saveRow("idi_adjustitemexeresult", "taskid", "3003", "itemid", "i4", "status", "1", "reason", "人工", "source", "1");
        // executeSchema takes a single schema number; for an SSC task the view marks itself
        // adjustable and names the task.
        JSONObject adjusted = json(call("executeSchema", bill, e, "S1", null,
                map("isSSCTask", true, "sscSpecialTaskId", "3003")));
        assertEquals(Boolean.TRUE, adjusted.get("adjustable"));
        assertEquals("3003", adjusted.getString("adjustTaskId"));
        JSONObject i4 = decisions(adjusted.toJSONString()).get(3);
        assertEquals("1", i4.getString("adjustStatus"));
        assertEquals("人工", i4.getString("adjustReason"));
    }

    @Test
    public void sscRunAndArchiveWithTaskIds() {
        String e = "t_ss_j4";
        saveSchema(e, "S1", false);
        long bill = saveBill(e);
        // Without ext the SSC answer lists i1..i3 only; the AI attachment item i4 needs
        // needAiAttachmentResult, as the next call shows.
        JSONObject ssc = json(call("executeSchemaNativeByList", bill, e, S1));
        assertEquals(Boolean.FALSE, ssc.get("pass"));
        assertEquals(Arrays.asList("i1", "i2", "i3"), values(ssc.getJSONArray("decisions"), "itemId"));
        String withAi = (String) call("executeSchemaNativeByList", bill, e, S1, map("isApproval", true,
                "isSSCTask", true, "sscSpecialTaskId", "4001", "needAiAttachmentResult", true));
        assertEquals(Arrays.asList("i1", "i2", "i3", "i4"), values(json(withAi).getJSONArray("decisions"), "itemId"));
        DynamicObject[] files = rows("idi_schemaresultfile", "ssctaskid", 4001L);
        assertEquals(1, files.length);
        assertEquals(bill, files[0].getLong("billid"));
        assertEquals(e, files[0].getString("billtype"));
        // The archive stores exactly the string that was returned.
        assertEquals(withAi, files[0].getString("data"));
        // The archive points to a live run that carries the same SSC task id.
        DynamicObject live = BusinessDataServiceHelper.loadSingle(files[0].get("schemaresultid"), "idi_schemaexeresult");
        assertEquals(4001L, live.getLong("ssctaskid"));
        // Without isApproval an archive is still made for task 4002.
        call("executeSchemaNativeByList", bill, e, S1, map("isSSCTask", true, "sscSpecialTaskId", "4002"));
        assertEquals(bill, rows("idi_schemaresultfile", "ssctaskid", 4002L)[0].getLong("billid"));
    }

    @Test
    public void mobileViewWithCacheAndRefresh() {
        String e = "t_ss_j5";
        saveSchema(e, "S1", false);
        long bill = saveBill(e);
        // The fourth argument false reuses a stored answer. A score of 50 matches 2 of 4 items
        // passing, and 75 later matches 3 of 4.
        JSONObject mobile = json(call("executeSchemaMobile", bill, e, S1, false));
        JSONArray desc = mobile.getJSONArray("headerList").getJSONObject(0).getJSONArray("mainDesc");
        assertEquals("50", desc.getJSONObject(0).getString("content"));
        assertEquals("red", desc.getJSONObject(0).getJSONObject("itemStyle").getString("color"));
        assertEquals("点击查看洞察明细", desc.getJSONObject(1).getString("content"));
        assertEquals(Arrays.asList("i1", "i4"), values(mobile.getJSONArray("detailList"), "itemId"));
        update(e, bill, "amount", 10);
        // Without refresh the stored 50 stays after the bill changes; true runs again and gives
        // 75, and later calls without refresh keep 75.
        assertEquals("50", score(call("executeSchemaMobile", bill, e, S1, false)));
        assertEquals("75", score(call("executeSchemaMobile", bill, e, S1, true)));
        assertEquals("75", score(call("executeSchemaMobile", bill, e, S1, false)));
    }

    @Test
    public void mobileSummary() {
        String e = "t_ss_j6";
        saveSchema(e, "S1", false);
        JSONObject risk = json(call("getSchemaSummary", saveBill(e), e, S1));
        assertEquals("finish", risk.getString("status"));
        assertEquals("请注意风险项，点击查看洞察明细", risk.getString("content"));
        assertEquals("50", risk.getString("scoreText"));
        assertEquals("red", risk.getString("scoreColor"));
        // A bill whose values pass every item gives the no-risk text, 100 and green.
        long clean = saveRow(e, "amount", 10, "remark", "差旅", "attachcount", 1, "aiscore", 90);
        JSONObject ok = json(call("getSchemaSummary", clean, e, S1));
        assertEquals("无风险，点击查看洞察明细", ok.getString("content"));
        assertEquals("100", ok.getString("scoreText"));
        assertEquals("green", ok.getString("scoreColor"));
    }

    @Test
    public void mobileStatistics() {
        String e = "t_ss_j7";
        saveSchema(e, "S1", false);
        // This bill gives one pass, one warn and two errors over the four items.
        long bill = saveRow(e, "amount", 1500, "remark", "加急差旅", "attachcount", 0, "aiscore", 90);
        JSONObject stat = json(call("statisticMobileResult", String.valueOf(bill), e, S1, map()));
        assertEquals(json("{\"total\":4,\"pass\":1,\"warn\":1,\"error\":2,\"exception\":0}"), stat);
        update(e, bill, "amount", 10);
        // The same statistics come back after the bill changes, so the stored result answered the
        // second call.
        assertEquals(stat, json(call("statisticMobileResult", String.valueOf(bill), e, S1, map())));
    }

    @Test
    public void workflowMobileView() {
        String e = "t_ss_j8";
        saveSchema(e, "S1", false);
        long bill = saveBill(e);
        // The workflow view stores its run under workflow task 8001 and lists only the two failing
        // items.
        Map<?, ?> view = (Map<?, ?>) call("workflowMobileResult", String.valueOf(bill), e, S1,
                map("workFlowTaskId", "8001"));
        assertEquals("finish", view.get("status"));
        assertEquals("2项风险", view.get("summary"));
        assertEquals(Arrays.asList("i1", "i4"), values((List<?>) view.get("decisions"), "itemId"));
        assertEquals(bill, rows("idi_schemaexeresult", "workflowtaskid", 8001L)[0].getLong("billid"));
    }

    @Test
    public void rawResult() {
        String e = "t_ss_j9";
        saveSchema(e, "S1", false);
        long bill = saveBill(e);
        // Index 0 is the raw run result and index 1 the schema that was run.
        JSONArray ext = JSON.parseArray((String) call("executeSchemaByListExt", bill, e, S1));
        JSONObject result = ext.getJSONObject(0);
        assertEquals("finish", result.getString("status"));
        assertEquals("error", result.getJSONArray("areaResults").getJSONObject(0).getJSONArray("decisionResults")
                .getJSONObject(0).getString("status"));
        assertEquals("S1", ext.getJSONObject(1).getString("number"));
        assertEquals("S1", result.getJSONObject("schema").getString("number"));
        // originalExecuteSchema is given no schema numbers and still runs S1, and its second
        // area's second decision is the AI attachment item.
        JSONObject original = json(call("originalExecuteSchema", bill, e));
        assertEquals("S1", original.getJSONObject("schema").getString("number"));
        assertEquals("aiattachment", original.getJSONArray("areaResults").getJSONObject(1)
                .getJSONArray("decisionResults").getJSONObject(1).getString("matchType"));
    }

    @Test
    public void courierParameters() {
        String e = "t_ss_j10";
        saveSchema(e, "S1", false);
        long bill = saveBill(e);
        CourierParam amount = new CourierParam();
        // The CourierParam for i1 supplies amount 10, so i1 passes although the stored bill is
        // unchanged.
        amount.setParams(Collections.singletonMap("amount", 10));
        Object pc = call("executeSchemaCourier", bill, e, "S1", Collections.singletonMap("i1", amount), null);
        assertEquals(Arrays.asList("pass", "pass", "pass", "error"), statuses(pc));
    }

    @Test
    public void billControlForOneBill() {
        String e = "t_ss_j11";
        saveSchema(e, "S1", true);
        // Stored values: amount 1500 and no attachments.
        long bill = saveRow(e, "amount", 1500, "remark", "差旅", "attachcount", 0, "aiscore", 50);
        DynamicObject given = BusinessDataServiceHelper.newDynamicObject(e);
        given.set("id", bill);
        given.set("amount", 10);
        // the given amount wins, the stored attachment count is merged in, aiattachment is left out
        JSONObject merged = json(call("billControl", given));
        assertEquals("finish", merged.getString("status"));
        assertEquals(Boolean.FALSE, merged.get("pass"));
        assertEquals(Collections.singletonList("缺少附件"), merged.getJSONArray("messages"));
        // By id, the stored amount 1500 is used, so both the amount and the attachment messages
        // appear.
        JSONObject byId = json(call("billControl", bill, e, S1));
        assertEquals(Arrays.asList("金额超限", "缺少附件"), byId.getJSONArray("messages"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void billControlForManyBills() {
        String e = "t_ss_j12";
        saveSchema(e, "S1", true);
        DynamicObject stored = BusinessDataServiceHelper.newDynamicObject(e);
        // This object carries only an id, so the stored values are used and the amount fails; the
        // fresh object has no id and fails only on attachments.
        stored.set("id", saveBill(e));
        DynamicObject fresh = BusinessDataServiceHelper.newDynamicObject(e);
        fresh.set("amount", 10);
        fresh.set("attachcount", 0);
        List<String> answers = (List<String>) call("batchBillControl", Arrays.asList(stored, fresh), map());
        assertEquals(Collections.singletonList("金额超限"), json(answers.get(0)).getJSONArray("messages"));
        assertEquals(Collections.singletonList("缺少附件"), json(answers.get(1)).getJSONArray("messages"));
        assertEquals(Boolean.FALSE, json(answers.get(1)).get("pass"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void billControlThroughDistributedCache() throws IOException {
        String e = "t_ss_j13";
        saveSchema(e, "S1", true);
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(saveBill(e), e);
        DynamicObject fresh = BusinessDataServiceHelper.newDynamicObject(e);
        fresh.set("amount", 10);
        fresh.set("attachcount", 3);
        // The cache is obtained with an empty region name and an HA policy of true, true.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));
        cache.put("t_ss_k1", serialize(stored, false));
        // Key k1 holds plain serialized data and k2 gzipped data; needDecompressCacheKey names the
        // keys to unzip.
        cache.put("t_ss_k2", serialize(fresh, true));
        List<String> answers = (List<String>) call("batchBillControlBySerial", Arrays.asList("t_ss_k1", "t_ss_k2"),
                map("needDecompressCacheKey", Collections.singleton("t_ss_k2")));
        assertEquals(Collections.singletonList("金额超限"), json(answers.get(0)).getJSONArray("messages"));
        assertEquals(Boolean.TRUE, json(answers.get(1)).get("pass"));
        // Both keys are gone from the cache after the call.
        assertNull(cache.get("t_ss_k1"));
        assertNull(cache.get("t_ss_k2"));
    }

    @Test
    public void schemaBasicInfo() {
        String e = "t_ss_j14";
        long schema = saveSchema(e, "S1", false);
        ServiceResult<?> info = (ServiceResult<?>) call("querySchemaBasicInfo", schema);
        assertTrue(info.isSuccess());
        Map<?, ?> data = (Map<?, ?>) info.getData();
        assertEquals("S1", data.get("number"));
        assertEquals("方案S1", data.get("name"));
        assertEquals(e, data.get("sourceentitynumber"));
        java.util.Date modified = (java.util.Date) BusinessDataServiceHelper.loadSingle(schema, "idi_schema").get("modifytime");
        // modifytime is returned as epoch milliseconds.
        assertEquals(modified.getTime(), data.get("modifytime"));
        // Id 1 matches no schema, so the result is a failure with a message.
        ServiceResult<?> missing = (ServiceResult<?>) call("querySchemaBasicInfo", 1L);
        assertFalse(missing.isSuccess());
        assertEquals("单据ID不存在。", missing.getMessage());
    }

    @Test
    public void renderLastResult() {
        String e = "t_ss_j15";
        saveSchema(e, "S1", false);
        long bill = saveBill(e);
        // One run at page p15, after which the bill is changed.
        call("executeSchemaByList", bill, e, S1, "p15");
        update(e, bill, "amount", 10);
        Object render = call("renderLastResult", bill, e, "S1", "p15", null);
        assertEquals("S1", schemaNumber(render));
        // The stored run's statuses are rendered, not those of the changed bill.
        assertEquals(Arrays.asList("error", "pass", "pass", "error"), statuses(render));
        // Rendering adds no run.
        assertEquals(1, rows("idi_schemaexeresult", "billid", bill).length);
        // A bill with no run renders null.
        assertNull(call("renderLastResult", saveBill(e), e, "S1", "p15", null));
    }

    @Test
    public void saveManualAdjustment() {
        String e = "t_ss_j16";
        saveSchema(e, "S1", false);
        long bill = saveBill(e);
        // The current user 77 is recorded as creater on the adjustment.
        RequestContext.get().setCurrUserId(77L);
        call("executeSchemaByList", bill, e, S1, null, map("isApproval", true, "isSSCTask", true,
                "sscSpecialTaskId", "16001"));
        DynamicObject record = rows("idi_schemaexeresult", "ssctaskid", 16001L)[0];
        assertTrue(adjust("16001", "a1_i1", "1", "核实无误", "1"));
        assertEquals(Boolean.FALSE, BusinessDataServiceHelper.loadSingle(record.getPkValue(), "idi_schemaexeresult")
                .get("adjustispass"));
        assertTrue(adjust("16001", "a2_i4", "1", "核实无误", "1"));
        assertEquals(Boolean.TRUE, BusinessDataServiceHelper.loadSingle(record.getPkValue(), "idi_schemaexeresult")
                .get("adjustispass"));
        DynamicObject i1Row = BusinessDataServiceHelper.load("idi_itemexeresult", null, new QFilter[]{
                new QFilter("schemaresultid", "=", record.getPkValue()), new QFilter("itemid", "=", "i1")})[0];
        // The confirmed item's result row is flagged isupdate.
        assertEquals(Boolean.TRUE, i1Row.get("isupdate"));
        DynamicObject saved = rows("idi_adjustitemexeresult", "itemid", "i1")[0];
        assertEquals("16001", saved.getString("taskid"));
        assertEquals("1", saved.getString("status"));
        assertEquals("核实无误", saved.getString("reason"));
        assertEquals("1", saved.getString("source"));
        // ruleindex is saved as -2.
        assertEquals(-2L, saved.getLong("ruleindex"));
        assertEquals(77L, saved.getLong("creater"));
        assertEquals(i1Row.getLong("id"), saved.getLong("itemresultid"));
        // a second save of the same item updates the row and the task's verdict
        assertTrue(adjust("16001", "a1_i1", "0", "改判", "1"));
        DynamicObject[] i1Adjusts = rows("idi_adjustitemexeresult", "itemid", "i1");
        // The second save of item i1 for the task updated the existing row rather than adding one.
        assertEquals(1, i1Adjusts.length);
        assertEquals("0", i1Adjusts[0].getString("status"));
        assertEquals(Boolean.FALSE, BusinessDataServiceHelper.loadSingle(record.getPkValue(), "idi_schemaexeresult")
                .get("adjustispass"));
    }

    @Test
    public void archiveLinksTheRunOfItsResult() {
        String e = "t_ss_arch";
        saveSchema(e, "S1", false);
        long x = saveBill(e);
        // Without isApproval a fresh run is made and archived for workflow task 9001.
        call("executeSchemaNativeByList", x, e, S1, map("workFlowTaskId", "9001"));
        long xRun = rows("idi_schemaexeresult", "billid", x)[0].getLong("id");
        // A run of another bill, which becomes the newest run overall.
        call("executeSchemaByList", saveBill(e), e, S1, null);
        // answered from x's archive: the new archive keeps x's run and bill, not the newer run of another bill
        call("executeSchemaNativeByList", x, e, S1, map("isApproval", true, "workFlowTaskId", "9001"));
        DynamicObject[] files = rows("idi_schemaresultfile", "workflowtaskid", 9001L);
        assertEquals(2, files.length);
        assertEquals(x, files[1].getLong("billid"));
        // The second archive is answered from x's first one and links x's run.
        assertEquals(xRun, files[1].getLong("schemaresultid"));
        // a fresh run archived for an SSC task links itself, not the task's earlier approval run
        long bill = saveBill(e);
        call("executeSchemaByList", bill, e, S1, null, map("isApproval", true, "isSSCTask", true, "sscSpecialTaskId", "9002"));
        call("executeSchemaNativeByList", bill, e, S1, map("isSSCTask", true, "sscSpecialTaskId", "9002"));
        // The native call without isApproval runs again, and its archive links that second run,
        // index 1, of the bill.
        assertEquals(rows("idi_schemaexeresult", "billid", bill)[1].getLong("id"),
                rows("idi_schemaresultfile", "ssctaskid", 9002L)[0].getLong("schemaresultid"));
    }

    @Test
    public void itemOperatorsAndEmptyAndExceptionDecisions() {
        String e = "t_ss_ops";
        // Item n is 10 and s is "abc"; field x is absent from the bill.
        List<String> items = Arrays.asList(item("o1", "n", "=", "10.0"), item("o2", "n", "!=", "10"),
                item("o3", "n", ">", "9"), item("o4", "n", ">=", "11"), item("o5", "n", "<", "10"),
                item("o6", "n", "<=", "10"), item("o7", "s", "contains", "b"), item("o8", "s", "contains", "z"),
                item("o9", "s", ">", "abb"), item("o10", "x", "empty", ""), item("o11", "s", "empty", ""),
                item("o12", "x", "=", "1"), item("o13", "n", "~", "1"));
        saveSchema(e, "S1", "{\"control\":false,\"areas\":[{\"id\":\"a\",\"name\":\"A\",\"items\":["
                + String.join(",", items) + "]}]}");
        long bill = saveRow(e, "n", 10, "s", "abc");
        Object pc = call("executeSchema", bill, e, "S1", null);
        // Each alarm item shows warn when its condition holds and pass otherwise. The absent field
        // x counts as empty, an equality test on it yields "empty", and the unknown operator "~"
        // yields "exception".
        assertEquals(Arrays.asList("warn", "pass", "warn", "pass", "pass", "warn", "warn", "pass", "warn", "warn",
                "pass", "empty", "exception"), statuses(pc));
        List<JSONObject> decisions = decisions(pc);
        assertEquals("mo1", decisions.get(0).getString("message"));
        // A passing decision carries no message.
        assertNull(decisions.get(1).getString("message"));
        assertTrue(decisions.get(12).getString("message").contains("~"));
    }

    @Test
    public void matchingByNumberListAndSchemaId() {
        String e = "t_ss_match";
        long s2 = saveSchema(e, "S2", false);
        saveSchema(e, "S1", false);
        long bill = saveBill(e);
        // Among the list, the first number that exists wins: SX is skipped and S2 is chosen before
        // S1.
        assertEquals("S2", schemaNumber(call("executeSchema", bill, e, "S2", null)));
        assertEquals("S2", schemaNumber(call("executeSchemaByList", bill, e, Arrays.asList("SX", "S2", "S1"), null)));
        // Without numbers, the page-id forms pick S1, though S2 was saved first.
        assertEquals("S1", schemaNumber(call("executeSchemaByListPageId", bill, e, "pm")));
        assertEquals("S1", schemaNumber(call("executeSchemaByPageId", bill, e, "pm")));
        // schemaId picks S2 over the list order.
        assertEquals("S2", schemaNumber(call("executeSchemaByList", bill, e, Arrays.asList("S1", "S2"), null,
                map("schemaId", String.valueOf(s2)))));
    }

    @Test
    public void noMatchAndNoExecute() {
        String none = "t_ss_none";
        long lone = saveBill(none);
        // An entity with no schema gives nomatch, no schema number, no areas and an empty match
        // list.
        JSONObject pc = json(call("executeSchemaByList", lone, none, S1, null));
        assertEquals("nomatch", pc.getString("status"));
        assertNull(pc.getString("schemaNumber"));
        assertEquals(0, pc.getJSONArray("areas").size());
        assertEquals("[]", call("findMatchSchema", lone, none));
        assertEquals("nomatch", json(call("billControl", BusinessDataServiceHelper.loadSingle(lone, none)))
                .getString("status"));

        String e = "t_ss_noexec";
        saveSchema(e, "S1", false);
        long bill = saveBill(e);
        // A list naming only an unknown schema gives nomatch even though S1 exists.
        assertEquals("nomatch", json(call("executeSchemaByList", bill, e, Arrays.asList("SX"), null)).getString("status"));
        // S1 was saved without control, so bill control returns noexecute and counts as passed.
        JSONObject op = json(call("billControl", BusinessDataServiceHelper.loadSingle(bill, e)));
        assertEquals("noexecute", op.getString("status"));
        assertEquals("S1", op.getString("schemaNumber"));
        assertEquals(Boolean.TRUE, op.get("pass"));
        assertEquals("noexecute", json(call("billControl", bill, e, S1)).getString("status"));
        // bill control prefers the schema with control over the first one
        saveSchema(e, "S2", true);
        // Once S2 with control exists, bill control chooses it and the bill fails.
        JSONObject controlled = json(call("billControl", BusinessDataServiceHelper.loadSingle(bill, e)));
        assertEquals("S2", controlled.getString("schemaNumber"));
        assertEquals(Boolean.FALSE, controlled.get("pass"));
    }

    @Test
    public void saveAdjustResultRejections() {
        assertFalse(adjust("", "a1_i1", "1", "r", "1"));
        // Rejected: an empty task id, status "2", and an attr with no item part.
        assertFalse(adjust("16101", "a1_i1", "2", "r", "1"));
        assertFalse(adjust("16101", "a1", "1", "r", "1"));
        // An empty reason is accepted here.
        assertTrue(adjust("16101", "a1_i1", "1", "", "1"));
        saveRow("idi_schemaresultfile", "ssctaskid", 16102L);
        // A task that already has an archive is refused, and no adjustment is saved for it.
        assertFalse(adjust("16102", "a1_i1", "1", "r", "1"));
        assertEquals(0, rows("idi_adjustitemexeresult", "taskid", "16102").length);
        long param = saveRow("idi_sysparam", "sscreasonrequired", true, "generalreasonrequired", false);
        // sscreasonrequired makes the reason mandatory for source "1", while source "2" follows
        // generalreasonrequired, which is false.
        assertFalse(adjust("16103", "a1_i1", "1", "", "1"));
        assertTrue(adjust("16103", "a1_i1", "1", "", "2"));
        update("idi_sysparam", param, "generalreasonrequired", true);
        // Once generalreasonrequired is true, source "2" also needs a reason; only the save with a
        // reason is stored.
        assertFalse(adjust("16104", "a1_i1", "1", "", "2"));
        assertTrue(adjust("16104", "a1_i1", "1", "原因", "2"));
        assertEquals(1, rows("idi_adjustitemexeresult", "taskid", "16104").length);
    }
}
