/*
 * Tests archiving and batch adjustment through the archive service on schema F1. run executes a
 * fresh bill on page pf and returns its id as a string, which file and adjust pass on with the
 * same page. msg builds one adjustment whose reason is r plus the item id. Each test then reads
 * back rows of the live, archive and adjustment entities.
 */
package kd.data.idi.mservice;

import static kd.data.idi.mservice.IDITestSupport.*;
import static org.junit.Assert.*;

import java.util.*;

import org.junit.*;

import kd.bos.dataentity.entity.DynamicObject;

public class IDISchemaResultFileServiceTest {
    static final String T = "t_file_bill", F = "IDISchemaResultFileService";
    static final String LIVE = "idi_schemaexeresult", ARC = "idi_schemaresultfile", ADJ = "idi_adjustitemexeresult";

    @BeforeClass
    public static void init() {
        saveSchema(T, "F1", false);
    }

    static String run(Map<String, Object> p) {
        long b = saveBill(T);
        call("IDISchemaParallelService", "executeSchemaByBillId", b, T, "pf", p);
        return "" + b;
    }

    static Object file(String b, Map<String, Object> p) {
        return call(F, "tempDataToFile", b, T, "pf", p);
    }

    static Object adjust(String b, List<?> l, Map<String, Object> p) {
        return call(F, "batchAdjustItemResult", b, T, "pf", l, p);
    }

    static Map<String, Object> msg(String area, String item, String status) {
        return map("areaid", area, "itemid", item, "status", status, "reason", "r" + item);
    }

    @Test
    public void archiveTemporaryResult() {
        String b = run(map());
        assertEquals(true, file(b, map()));
        DynamicObject a = rows(ARC, "billid", b)[0];
        // The archive points back to the live record, and outside approval its workflow task id is
        // 0.
        assertEquals(rows(LIVE, "billid", b)[0].getLong("id"), a.getLong("schemaresultid"));
        assertEquals(0L, a.getLong("workflowtaskid"));
        // With no needAiAttachmentResult parameter, the flag is stored as true.
        assertEquals(true, a.get("needaiattachmentresult"));
        assertEquals("finish", json(a.get("result_tag")).get("status"));
        assertEquals("F1", json(a.get("result_tag")).getJSONObject("schema").get("number"));
    }

    @Test
    public void tempDataToFileRefusesArchivedOrMissingRecord() {
        String b = run(map());
        // An already archived result (isFile), an approval task with no run (2499) and a bill
        // never executed are all refused, and no archive row is left.
        assertEquals(false, file(b, map("isFile", true)));
        assertEquals(false, file(b, map("isApproval", true, "workFlowTaskId", "2499")));
        assertEquals(false, file("" + saveBill(T), map()));
        assertEquals(0, rows(ARC, "billid", b).length);
    }

    @Test
    public void tempDataToFileInApprovalStoresTaskIds() {
        // Every task id and flag from the approval parameters is copied onto the archive.
        Map<String, Object> p = map("isApproval", true, "workFlowTaskId", "2401", "isSSCTask", true,
                "isSSCSpecialTask", true, "sscSpecialTaskId", "2402", "needAiAttachmentResult", false);
        String b = run(p);
        assertEquals(true, file(b, p));
        DynamicObject a = rows(ARC, "billid", b)[0];
        assertEquals(2401L, a.getLong("workflowtaskid"));
        assertEquals(2402L, a.getLong("ssctaskid"));
        assertEquals(true, a.get("isssctask"));
        assertEquals(true, a.get("issscspecialtask"));
        assertEquals(false, a.get("needaiattachmentresult"));
    }

    @Test
    public void applyBatchOfItemAdjustments() {
        Map<String, Object> p = map("isApproval", true, "workFlowTaskId", "2501");
        String b = run(p);
        // Adjusting both error items, i1 and i4, to 1 makes adjustispass true; only those two
        // items get isupdate true, and i1's adjustment links to its item row.
        assertEquals(true, adjust(b, Arrays.asList(msg("a1", "i1", "1"), msg("a2", "i4", "1")), p));
        DynamicObject rec = rows(LIVE, "billid", b)[0];
        assertEquals(true, rec.get("adjustispass"));
        DynamicObject[] items = rows("idi_itemexeresult", "schemaresultid", rec.getPkValue());
        DynamicObject[] adj = rows(ADJ, "taskid", "2501");
        assertEquals(2, adj.length);
        // A workflow task gives source 2.
        assertEquals("2", adj[0].getString("source"));
        assertEquals("1", adj[0].getString("status"));
        assertEquals("ri1", adj[0].getString("reason"));
        StringBuilder s = new StringBuilder();
        for (DynamicObject i : items) {
            s.append(i.getString("itemid")).append(i.get("isupdate"));
            if ("i1".equals(i.getString("itemid"))) assertEquals(i.getPkValue(), adj[0].get("itemresultid"));
        }
        assertEquals("i1truei2falsei3falsei4true", s.toString());
    }

    @Test
    public void batchAdjustRefusesEmptyArchivedOrOutsideApproval() {
        Map<String, Object> p = map("isApproval", true, "workFlowTaskId", "2502");
        String b = run(p);
        List<?> l = Arrays.asList(msg("a1", "i1", "1"));
        // Refused for an empty list, an archived result, a call outside approval and an unknown
        // task; in every case adjustispass is never written.
        assertEquals(false, adjust(b, new ArrayList<>(), p));
        assertEquals(false, adjust(b, l, map("isApproval", true, "workFlowTaskId", "2502", "isFile", true)));
        assertEquals(false, adjust(b, l, map("workFlowTaskId", "2502")));
        assertEquals(false, adjust(b, l, map("isApproval", true, "workFlowTaskId", "2599")));
        assertNull(rows(LIVE, "billid", b)[0].get("adjustispass"));
    }

    @Test
    public void batchAdjustSscFailKeepsRecordFailing() {
        Map<String, Object> p = map("isApproval", true, "isSSCTask", true, "sscSpecialTaskId", "2503");
        String b = run(p);
        // An SSC task gives source 1, and a failing status of 0 on i4 keeps the record failing.
        assertEquals(true, adjust(b, Arrays.asList(msg("a2", "i4", "0")), p));
        DynamicObject a = rows(ADJ, "taskid", "2503")[0];
        assertEquals("1", a.getString("source"));
        assertEquals("0", a.getString("status"));
        assertEquals(false, rows(LIVE, "billid", b)[0].get("adjustispass"));
    }

    @Test
    public void laterBatchKeepsEarlierAdjustmentsOfTheTask() {
        Map<String, Object> p = map("isApproval", true, "workFlowTaskId", "2504");
        String b = run(p);
        // The first batch leaves i4 failing; the second batch is combined with the first, so the
        // record passes.
        adjust(b, Arrays.asList(msg("a1", "i1", "1")), p);
        assertEquals(false, rows(LIVE, "billid", b)[0].get("adjustispass"));
        adjust(b, Arrays.asList(msg("a2", "i4", "1")), p);
        assertEquals(true, rows(LIVE, "billid", b)[0].get("adjustispass"));
    }
}
