/*
 * Reads back, through IDISchemaResultQueryService, the results that IDISchemaService stored for
 * schema Q1. Live runs are stored with executeSchemaByList, and archived answers in
 * idi_schemaresultfile with executeSchemaNativeByList. Helpers run or archive Q1 on a new bill
 * with given ext entries, save manual adjustments, and send query methods through q. The tests
 * cover lookups by bill, page and item; SSC auto-audit codes, single and batch; adjustment
 * reasons; whether a result still stands; and bill control, where adjustments are merged in. Every
 * run uses the same fixed bill data, so items i1 and i4 fail each time.
 */
package kd.data.idi.mservice;

import static kd.data.idi.mservice.IDITestSupport.*;
import static org.junit.Assert.*;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** IDISchemaResultQueryService: stored results looked up by bill, item, SSC task; adjustments; bill control. */
@SuppressWarnings({"rawtypes", "unchecked"})
public class IDISchemaResultQueryServiceTest {
    private static final String E = "t_qry_bill";
    // Entity of live run records, as opposed to the idi_schemaresultfile archives.
    private static final String LIVE = "idi_schemaexeresult";

    @BeforeClass
    public static void schema() {
        saveSchema(E, "Q1", true);
    }

    /** extParamMap of an approval run for an SSC task, plus the given entries. */
    private static Map ssc(String task, Object... kv) {
        Map map = map(kv);
        // The SSC entries are added after kv, so they replace any matching key that kv supplied.
        map.putAll(map("isApproval", true, "isSSCTask", true, "sscSpecialTaskId", task));
        return map;
    }

    /** A live result of a new bill (page "p" + bill id). */
    private static long run(Map ext) {
        long bill = saveBill(E);
        // The page id "p" plus the bill id gives each bill its own page, which is how hl and
        // itemHighlight find that bill's run.
        call("IDISchemaService", "executeSchemaByList", bill, E, Arrays.asList("Q1"), "p" + bill, ext);
        return bill;
    }

    /** A live result of a new bill, archived. */
    private static long archived(Map ext) {
        long bill = saveBill(E);
        // The native call stores the answer in idi_schemaresultfile as well as running the schema,
        // so the bill has both a live run and an archive.
        call("IDISchemaService", "executeSchemaNativeByList", bill, E, Arrays.asList("Q1"), ext);
        return bill;
    }

    private static void adjust(String task, String attr, String status, String reason, String source) {
        assertEquals(true, call("IDISchemaService", "saveAdjustResult", task, attr, status, reason, source));
    }

    private static Object q(String method, Object... args) {
        return call("IDISchemaResultQueryService", method, args);
    }

    private static long lastId(String entity, long bill) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter("billid", "=", bill)});
        // Takes the last row loaded for the bill, which the tests treat as its newest run; a bill
        // with no run makes the index -1 and throws.
        return rows[rows.length - 1].getLong("id");
    }

    private static List col(Object maps, String key) {
        // Collects the value under key from each map in the list, in order, so assertions can
        // compare whole columns.
        return ((List<Map>) maps).stream().map(d -> d.get(key)).collect(Collectors.toList());
    }

    /** Status of item a1_i1 found by the 6-argument highlight lookup, or null. */
    private static Object hl(long bill, Map ext) {
        // The six-argument form takes the bill id as a string, the entity, the page, area a1, item
        // i1 and the ext map; null means no run matched.
        Map h = (Map) q("querySchemaResultByPkAndPageId", String.valueOf(bill), E, "p" + bill, "a1", "i1", ext);
        return h == null ? null : h.get("status");
    }

    private static Map task(Map result, long task) {
        return (Map) result.get(task);
    }

    @Test
    public void resultsOfBill() {
        long bill = run(map());
        call("IDISchemaService", "executeSchemaByList", bill, E, Arrays.asList("Q1"), "x", map());
        List<Map> r = (List<Map>) q("querySchemaResultByBill", String.valueOf(bill), E);
        assertEquals(2, r.size());
        // The bill was run twice (pages "p"+bill and "x"), so there are two entries; the second is
        // checked.
        assertEquals("Q1", r.get(1).get("schemaNumber"));
        assertEquals("finish", r.get(1).get("status"));
        // Decisions are in item order i1..i4, and the first and last fail.
        assertEquals(Arrays.asList("error", "pass", "pass", "error"), col(r.get(1).get("decisions"), "status"));
    }

    @Test
    public void itemHighlight() {
        long bill = run(map());
        // The three-argument form finds the run from the page id alone.
        Map h = (Map) q("querySchemaResultByPkAndPageId", "p" + bill, "a1", "i1");
        assertEquals("error", h.get("status"));
        assertEquals("金额超限", h.get("message"));
        assertEquals("amount", h.get("field"));
    }

    @Test
    public void highlightArchiveIsomerismAndIdBranches() {
        long a = archived(ssc("2801"));
        long live = run(ssc("2802"));
        long iso = run(map("isApproval", true, "isomerismBillId", "IB3", "isomerismTaskId", "IT3"));
        long isoA = archived(map("isApproval", true, "isomerismBillId", "IB4", "isomerismTaskId", "IT4"));
        assertEquals("error", hl(live, map()));
        // With isFile and the task the bill was archived for, the lookup reads the archive.
        assertEquals("error", hl(a, ssc("2801", "isFile", true)));
        // The live bill was never archived, so the isFile lookup for its task finds nothing.
        assertNull(hl(live, ssc("2802", "isFile", true)));
        assertEquals("error", hl(live, ssc("2802")));
        // The isomerism ids find the run even though SSC task 2899 matches nothing.
        assertEquals("error", hl(iso, map("isApproval", true, "sscSpecialTaskId", "2899", "isomerismBillId", "IB3", "isomerismTaskId", "IT3")));
        // A wrong isomerism task id finds nothing, even with the right bill id.
        assertNull(hl(iso, map("isApproval", true, "isomerismBillId", "IB3", "isomerismTaskId", "ITx")));
        // Bill iso was only run live, so an isFile lookup by its isomerism ids finds nothing.
        assertNull(hl(iso, map("isApproval", true, "isFile", true, "isomerismBillId", "IB3", "isomerismTaskId", "IT3")));
        assertEquals("error", hl(isoA, map("isApproval", true, "isFile", true, "isomerismBillId", "IB4", "isomerismTaskId", "IT4")));
        String liveId = String.valueOf(lastId(LIVE, live));
        // An explicit schemaResultId finds the live run even though task 2899 is unknown.
        assertEquals("error", hl(live, ssc("2899", "schemaResultId", liveId)));
        // A live run's id given with isFile is not found among the archives.
        assertNull(hl(live, map("schemaResultId", liveId, "isFile", true)));
        assertEquals("error", hl(a, map("schemaResultId", String.valueOf(lastId("idi_schemaresultfile", a)), "isFile", true)));
    }

    @Test
    public void sscAutoAuditAnswer() {
        long bill = archived(ssc("2901"));
        // Arguments: bill, entity, SSC task 2901, the number 7 and an empty ext; code "200" comes
        // with an auditResult.
        Map r = (Map) q("querySchemaResultInSscAutoAudit", bill, E, 2901L, 7L, map());
        assertEquals("200", r.get("errorCode"));
        Map audit = (Map) r.get("auditResult");
        assertEquals(false, audit.get("approve"));
        assertEquals(bill, audit.get("billId"));
        assertEquals(2901L, audit.get("taskId"));
        // Only i1 is listed; i4 is left out, and testing with needAiAttachmentResult below adds it
        // back.
        assertEquals(Arrays.asList("i1"), col(audit.get("decisions"), "itemId"));
    }

    @Test
    public void autoAuditCodesSingleAndBatch() {
        long bill = run(ssc("2902"));
        // An extra record marks task 2902 as running, so its lookup answers "100".
        saveRow(LIVE, "billid", bill, "billtype", E, "ssctaskid", 2902L, "status", "running");
        call("IDISchemaService", "executeSchemaByList", bill, E, Arrays.asList("Q1"), "p", ssc("2903"));
        call("IDISchemaService", "executeSchemaNativeByList", bill, E, Arrays.asList("Q1"), ssc("2905"));
        // Task 2902 is running, 2903 has only a live run, and 2904 has no run; these give the
        // codes in this order.
        String[] codes = {"100", "110", "400"};
        for (int i = 0; i < codes.length; i++) {
            Map r = (Map) q("querySchemaResultInSscAutoAudit", bill, E, 2902L + i, 7L, map());
            assertEquals(codes[i], r.get("errorCode"));
            assertNull(r.get("auditResult"));
        }
        // Task 2905 was archived, and needAiAttachmentResult adds the AI attachment item i4 to the
        // decisions.
        Map ai = (Map) q("querySchemaResultInSscAutoAudit", bill, E, 2905L, 7L, map("needAiAttachmentResult", true));
        assertEquals(Arrays.asList("i1", "i4"), col(((Map) ai.get("auditResult")).get("decisions"), "itemId"));
        // The batch keys its task lists by the same number 7; unlike the single lookup, it answers
        // "200" for live-only task 2903.
        Map b = (Map) q("queryBatchSchemaResultInSscAutoAudit", Collections.singletonMap(7L, Arrays.asList(2902L, 2903L, 2904L)), map());
        assertEquals("100", task(b, 2902L).get("errorCode"));
        assertEquals("200", task(b, 2903L).get("errorCode"));
        assertEquals(2903L, ((Map) task(b, 2903L).get("auditResult")).get("taskId"));
        assertEquals("400", task(b, 2904L).get("errorCode"));
    }

    @Test
    public void batchSscAutoAudit() {
        archived(ssc("3001"));
        Map r = (Map) q("queryBatchSchemaResultInSscAutoAudit", Collections.singletonMap(8L, Arrays.asList(3001L, 3004L)), map());
        // Each requested task gets an entry, including 3004, which has no run and answers "400".
        assertEquals(2, r.size());
        assertEquals("200", task(r, 3001L).get("errorCode"));
        Map audit = (Map) task(r, 3001L).get("auditResult");
        assertEquals(false, audit.get("approve"));
        assertEquals(3001L, audit.get("taskId"));
        assertEquals("400", task(r, 3004L).get("errorCode"));
    }

    @Test
    public void adjustReasons() {
        long bill = run(ssc("3101"));
        adjust("3101", "a1_i1", "1", "发票已补", "1");
        adjust("3101", "a2_i4", "0", "", "1");
        // The third argument "1" returns only the reason of the status-1 adjustment; the empty
        // reason of a2_i4 is not among them.
        Map r = (Map) q("querySchemaResultAdjust", bill, E, "1", "3101", map());
        assertEquals("200", r.get("errorCode"));
        assertArrayEquals(new String[]{"发票已补"}, (String[]) ((Map) r.get("adjustResult")).get("reasons"));
        r = (Map) q("querySchemaResultAdjust", bill, E, "2", "3101", map());
        // With "2" the reasons array is empty rather than null.
        assertEquals(0, ((String[]) ((Map) r.get("adjustResult")).get("reasons")).length);
    }

    @Test
    public void emptyKeysFindNothing() {
        long bill = run(ssc("3102"));
        adjust("3102", "a1_i1", "1", "发票已补", "1");
        // An empty task key gives an empty reasons array, not a failure.
        Map r = (Map) q("querySchemaResultAdjust", bill, E, "1", "", map());
        assertEquals(0, ((String[]) ((Map) r.get("adjustResult")).get("reasons")).length);
        assertNull(q("querySchemaResultByPkAndPageId", "", "a1", "i1"));
    }

    @Test
    public void resultStillStands() {
        long bill = run(map());
        // The id of the bill's only run is still current, so the answer is true.
        assertEquals(true, q("exitsSchemaResult", bill, E, map("schemaResultId", String.valueOf(lastId(LIVE, bill)))));
    }

    @Test
    public void exitsSchemaResultBranches() {
        long bill = run(ssc("3201"));
        String first = String.valueOf(lastId(LIVE, bill));
        // A second run for the same task, so the first run is no longer the newest.
        call("IDISchemaService", "executeSchemaByList", bill, E, Arrays.asList("Q1"), "p", ssc("3201"));
        String newest = String.valueOf(lastId(LIVE, bill));
        assertEquals(true, q("exitsSchemaResult", bill, E, map("isFile", true)));
        // With isFile the answer is true, while an empty ext gives false for this bill.
        assertEquals(false, q("exitsSchemaResult", bill, E, map()));
        assertEquals(true, q("exitsSchemaResult", bill, E, ssc("3201", "schemaResultId", first)));
        adjust("3201", "a1_i1", "1", "ok", "1");
        // After the task has an adjustment, its older run id no longer counts, while the newest
        // one does.
        assertEquals(false, q("exitsSchemaResult", bill, E, ssc("3201", "schemaResultId", first)));
        assertEquals(true, q("exitsSchemaResult", bill, E, ssc("3201", "schemaResultId", newest)));
        // Under another task, the first id still counts; an id with no record gives false.
        assertEquals(true, q("exitsSchemaResult", bill, E, ssc("3299", "schemaResultId", first)));
        assertEquals(false, q("exitsSchemaResult", bill, E, ssc("3299", "schemaResultId", "999999")));
    }

    @Test
    public void billControlByTask() {
        run(ssc("3301"));
        // Task 3399 has no run and is left out of the result, so only one entry comes back.
        Map r = (Map) q("queryBillControlResult", Arrays.asList(3301L, 3399L), map());
        assertEquals(1, r.size());
        assertEquals(false, task(r, 3301L).get("pass"));
        assertEquals(Arrays.asList("金额超限"), task(r, 3301L).get("messages"));
    }

    @Test
    public void billControlMergesSscAdjustmentsOnly() {
        run(ssc("3302"));
        run(ssc("3303"));
        adjust("3302", "a1_i1", "1", "已核", "1");
        // Source "1" adjustments are merged into bill control, so 3302 passes with no messages;
        // the source "2" one on 3303 is not.
        adjust("3303", "a1_i1", "1", "已核", "2");
        Map r = (Map) q("queryBillControlResult", Arrays.asList(3302L, 3303L), map());
        assertEquals(true, task(r, 3302L).get("pass"));
        assertEquals(Collections.emptyList(), task(r, 3302L).get("messages"));
        assertEquals(false, task(r, 3303L).get("pass"));
        // needAiAttachmentResult brings back the AI attachment item, whose message is then
        // reported.
        r = (Map) q("queryBillControlResult", Arrays.asList(3302L), map("needAiAttachmentResult", true));
        assertEquals(Arrays.asList("AI识别不符"), task(r, 3302L).get("messages"));
        // A status "0" adjustment on item i2, which passed, makes 3302 fail, yet it adds no
        // message.
        adjust("3302", "a1_i2", "0", "不符", "1");
        r = (Map) q("queryBillControlResult", Arrays.asList(3302L), map());
        assertEquals(false, task(r, 3302L).get("pass"));
        assertEquals(Collections.emptyList(), task(r, 3302L).get("messages"));
    }
}
