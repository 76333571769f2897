/*
 * Drives the parallel schema service and the archive service end to end against one schema, P1,
 * saved once for the class. Each test saves a fresh bill, so records and archives from one test
 * never match another test's bill id. Results are compared as space-joined decision statuses
 * produced by st, and ALL is the expected sequence of the four decisions.
 */
package kd.data.idi.mservice;

import static kd.data.idi.mservice.IDITestSupport.*;
import static org.junit.Assert.*;

import java.util.*;
import java.util.function.Function;

import org.junit.*;

import com.alibaba.fastjson.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class IDISchemaParallelServiceTest {
    static final String T = "t_par_bill", S = "IDISchemaParallelService", F = "IDISchemaResultFileService";
    /**
     * Statuses of P1's four decisions in area order; the two errors are what the error count of 2
     * checks below.
     */
    static final String ALL = "error pass pass error";
    static long schemaId;

    @BeforeClass
    public static void init() {
        schemaId = saveSchema(T, "P1", false);
    }

    static DynamicObject[] live(long b) {
        return rows("idi_schemaexeresult", "billid", b);
    }

    /**
     * Flattens either response shape: a top-level rows array, or the decisions of every area
     * concatenated in order. For example, two areas holding error pass and pass error give ALL.
     */
    static String st(JSONObject r) {
        StringBuilder s = new StringBuilder();
        JSONArray rows = r.getJSONArray("rows");
        if (rows == null) {
            rows = new JSONArray();
            for (Object a : r.getJSONArray("areas")) rows.addAll(((JSONObject) a).getJSONArray("decisions"));
        }
        for (Object d : rows) s.append(' ').append(((JSONObject) d).getString("status"));
        return s.toString().trim();
    }

    static JSONObject run(long b, String page, Map<String, Object> p) {
        return json(call(S, "executeSchemaByBillId", b, T, page, p));
    }

    @Test
    public void parallelRunPcViewWithParallelAndEnd() {
        long b = saveBill(T);
        JSONObject r = json(call(S, "executeSchemaByBillId", b, T, "p17"));
        assertEquals(true, r.get("parallel"));
        assertEquals(true, r.get("end"));
        assertEquals("finish", r.get("status"));
        assertEquals("P1", r.get("schemaNumber"));
        assertEquals(ALL, st(r));
        assertEquals("finish", live(b)[0].getString("status"));
    }

    @Test
    public void runningRecordAnswersEndFalseAndNoMatchEnds() {
        long b = saveBill(T);
        // A prestored running record for page pr is answered as running with end false, and no
        // second record is created.
        saveRow("idi_schemaexeresult", "schema", schemaId, "billid", b, "billtype", T, "pageid", "pr", "status", "running");
        JSONObject r = json(call(S, "executeSchemaByBillId", b, T, "pr"));
        assertEquals(false, r.get("end"));
        assertEquals("running", r.get("status"));
        assertEquals(false, run(b, "pr", map()).get("end"));
        assertEquals(false, json(call(S, "querySchemaResult", b, T, "pr")).get("end"));
        assertEquals(1, live(b).length);
        // An unknown schema number ends at once with status nomatch.
        r = json(call(S, "executeSchema", b, T, "NONE", "pr"));
        assertEquals("nomatch", r.get("status"));
        assertEquals(true, r.get("end"));
    }

    @Test
    public void parallelRunWithExtParams() {
        long b = saveBill(T);
        // The string task id 1801 is stored on the record as a long, and adjustable is true while
        // no archive exists.
        JSONObject r = json(call(S, "executeSchemaByList", b, T, Arrays.asList("P1"), "p18",
                map("isApproval", true, "workFlowTaskId", "1801", "needAiAttachment", true)));
        assertEquals(ALL, st(r));
        assertEquals(2, r.getJSONObject("count").getIntValue("error"));
        assertEquals(true, r.get("adjustable"));
        assertEquals(1801L, live(b)[0].getLong("workflowtaskid"));
    }

    @Test
    public void approvalAnswersFromArchiveFirstAndSchemaIdNarrows() {
        long b = saveBill(T);
        Map<String, Object> p = map("isApproval", true, "workFlowTaskId", "1802");
        run(b, "pa", p);
        // After archiving, a repeat execution for the same workflow task is answered from the
        // archive: it is not adjustable and no second live record appears.
        assertEquals(true, call(F, "tempDataToFile", "" + b, T, "pa", p));
        JSONObject r = json(call(S, "executeSchema", b, T, "P1", "pa", p));
        assertEquals(false, r.get("adjustable"));
        assertEquals(ALL, st(r));
        assertEquals(1, live(b).length);
        long s2 = saveSchema(T, "P2", false);
        // A schemaId parameter picks P2 over P1 for the same bill.
        assertEquals("P2", run(b, "pb", map("schemaId", "" + s2)).get("schemaNumber"));
    }

    @Test
    public void queryStoredResultLiveArchivedByIdTaskPage() {
        long b = saveBill(T);
        call(S, "executeSchemaByBillId", b, T, "p19");
        JSONObject r = json(call(S, "querySchemaResult", b, T, "p19"));
        assertEquals("finish", r.get("status"));
        assertEquals(true, r.get("end"));
        assertEquals(ALL, st(r));
        String id = live(b)[0].getString("id");
        // A query by schemaResultId finds the record even under the unrelated page x.
        assertEquals(ALL, st(json(call(S, "querySchemaResult", b, T, "x", map("schemaResultId", id)))));
    }

    @Test
    public void queryReadsArchiveByIdTaskAndIsomerism() {
        long b = saveBill(T);
        run(b, "pq", map("isApproval", true, "workFlowTaskId", "1901", "isomerismBillId", "X9", "isomerismTaskId", "1902"));
        call(F, "tempDataToFile", "" + b, T, "pq", map("isApproval", true, "workFlowTaskId", "1901"));
        String arc = BusinessDataServiceHelper.load("idi_schemaresultfile", null,
                new QFilter[]{new QFilter("billid", "=", b)})[0].getString("id");
        Function<Map<String, Object>, Object> q = p -> json(call(S, "querySchemaResult", b, T, "pq", p)).get("status");
        // The archive id resolves only with isFile true; without it, the id finds nothing and the
        // status is null.
        assertEquals("finish", q.apply(map("isFile", true, "schemaResultId", arc)));
        assertNull(q.apply(map("schemaResultId", arc)));
        // A workflow task id with no archive, 1999, gives no status; the isomerism ids find the
        // stored result only when both ids match.
        assertEquals("finish", q.apply(map("isFile", true, "isApproval", true, "workFlowTaskId", "1901")));
        assertNull(q.apply(map("isFile", true, "isApproval", true, "workFlowTaskId", "1999")));
        assertEquals("finish", q.apply(map("isApproval", true, "isomerismBillId", "X9", "isomerismTaskId", "1902")));
        assertNull(q.apply(map("isApproval", true, "isomerismBillId", "X9", "isomerismTaskId", "1999")));
        // With isFile and all ids given, the answer is not adjustable and still holds all four
        // decisions.
        JSONObject r = json(call(S, "querySchemaResult", b, T, "pq", map("isFile", true, "isApproval", true,
                "isomerismBillId", "X9", "isomerismTaskId", "1902", "workFlowTaskId", "1901")));
        assertEquals(false, r.get("adjustable"));
        assertEquals(ALL, st(r));
    }

    @Test
    public void notPassDecisionsOfArchivedTask() {
        long b = saveBill(T);
        Map<String, Object> p = map("isApproval", true, "workFlowTaskId", "2001");
        run(b, "p20", p);
        call(F, "tempDataToFile", "" + b, T, "p20", p);
        // Only the error decisions of the archived workflow task are returned, and their messages
        // are collected in headPopover.
        JSONObject r = json(call(S, "queryNotPassSchemaResult", "WFApprove", "2001"));
        assertEquals("error error", st(r));
        assertEquals("[\"AI识别不符\"]", r.getString("headPopover"));
        assertEquals(true, r.get("end"));
    }

    @Test
    public void notPassSceneSelectsSscOrWorkflowTask() {
        long b = saveBill(T);
        Map<String, Object> p = map("isApproval", true, "isSSCTask", true, "sscSpecialTaskId", "2002");
        run(b, "ps", p);
        call(F, "tempDataToFile", "" + b, T, "ps", p);
        assertEquals("error error", st(json(call(S, "queryNotPassSchemaResult", "SSCApprove", "2002"))));
        // The SSC task id does not match under the workflow scene, so only the parallel and end
        // keys are left.
        JSONObject r = json(call(S, "queryNotPassSchemaResult", "WFApprove", "2002"));
        assertEquals(new HashSet<>(Arrays.asList("parallel", "end")), r.keySet());
    }
}
