/*
 * Checks whether the items of a task's stored schema run were confirmed by hand, under the
 * settings held in the idi_sysparam row. Each test first sets those settings with param and runs
 * schema MC1 on a new bill for one task. It may then confirm items through saveAdjustResult, and
 * finally calls checkTaskManualCheckResult, reading the task's entry in taskResults. The
 * idi_sysparam row is kept from one test to the next, so each test sets every flag it depends on
 * before it runs.
 */
package kd.data.idi.mservice;

import static kd.data.idi.mservice.IDITestSupport.*;
import static org.junit.Assert.*;

import java.util.*;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** IDISchemaResultManualCheckService: were a task's items confirmed by hand, under the module parameters. */
@SuppressWarnings({"rawtypes", "unchecked"})
public class IDISchemaResultManualCheckServiceTest {
    // Bill entity used by every run in this class; schema MC1 is saved for it once, before any
    // test.
    private static final String E = "t_mc_bill";

    @BeforeClass
    public static void schema() {
        saveSchema(E, "MC1", false);
    }

    /** Runs the schema on a new bill for a task: taskKey sscSpecialTaskId or workFlowTaskId. */
    private static void run(String taskKey, String task) {
        Map ext = new HashMap();
        ext.put("isApproval", true);
        // The SSC flag comes from the key's prefix, so "sscSpecialTaskId" gives true and
        // "workFlowTaskId" gives false.
        ext.put("isSSCTask", taskKey.startsWith("ssc"));
        ext.put(taskKey, task);
        // Every run here uses page "p" and ignores the returned view; the checks below read only
        // the stored records of the run.
        call("IDISchemaService", "executeSchemaByList", saveBill(E), E, Arrays.asList("MC1"), "p", ext);
    }

    /** Sets fields of the one idi_sysparam row. */
    private static void param(Object... kv) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("idi_sysparam", null, null);
        // Only the first loaded row is edited, so a new row is created only when none exists yet,
        // and later calls keep changing that one row.
        DynamicObject row = rows.length > 0 ? rows[0] : BusinessDataServiceHelper.newDynamicObject("idi_sysparam");
        // kv alternates field name and value; an odd count makes kv[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) {
            row.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** A confirmation by hand of an item of an SSC task. */
    private static void confirm(String task, String attr, String reason) {
        // The arguments are task, attr as area_item, status "1", the reason and source "1"; the
        // save must report true.
        assertEquals(true, call("IDISchemaService", "saveAdjustResult", task, attr, "1", reason, "1"));
    }

    private static Map check(String scene, String operationType, String... tasks) {
        Map ext = new HashMap();
        ext.put("operationType", operationType);
        // The scene picks which parameter set applies (ssc or general), and operationType names
        // the operation being checked.
        return (Map) call("IDISchemaResultManualCheckService", "checkTaskManualCheckResult", scene, Arrays.asList(tasks), ext);
    }

    /** The task's result, after asserting the call itself succeeded. */
    private static Map task(Map result, String task) {
        // Overall success is asserted first, so a refused call fails here instead of causing a
        // NullPointerException on taskResults.
        assertEquals(true, result.get("success"));
        return (Map) ((Map) result.get("taskResults")).get(task);
    }

    private static void assertTask(Map result, String task, boolean success, String errorMsg) {
        assertEquals(success, task(result, task).get("success"));
        assertEquals(errorMsg, task(result, task).get("errorMsg"));
    }

    @Test
    public void manualCheckOfTask() {
        // Control "1" asks that failed items be confirmed, and the new run of 2601 has failed
        // items with no confirmation.
        param("sscoprequiredcontrol", "1", "sscreasonrequired", false);
        run("sscSpecialTaskId", "2601");
        assertTask(check("ssc", "consent", "2601"), "2601", false, "存在审核不通过的检查项未手工确认。");
    }

    @Test
    public void operationConclusionControlValues() {
        param("sscoprequiredcontrol", "1", "sscreasonrequired", false);
        run("sscSpecialTaskId", "2602");
        confirm("2602", "a1_i1", "已核对");
        confirm("2602", "a2_i4", "已核对");
        // The two failed items, a1_i1 and a2_i4, are confirmed, so 2602 passes; 2698 has no run
        // and passes too.
        Map r = check("ssc", "consent", "2602", "2698");
        assertTask(r, "2602", true, null);
        assertTask(r, "2698", true, null);
        // Control "2" applies the same rule to passed items, which are still unconfirmed here;
        // "1,2" covers both, with its own message.
        param("sscoprequiredcontrol", "2");
        assertTask(check("ssc", "consent", "2602"), "2602", false, "存在审核通过的检查项未手工确认。");
        param("sscoprequiredcontrol", "1,2");
        assertTask(check("ssc", "consent", "2602"), "2602", false, "存在检查项未手工确认。");
    }

    @Test
    public void reasonRequiredForConfirmedItems() {
        // A null control requires no confirmation, yet the reason rule still applies to items that
        // were confirmed with an empty reason.
        param("sscoprequiredcontrol", null, "sscreasonrequired", false);
        run("sscSpecialTaskId", "2603");
        confirm("2603", "a1_i1", "");
        param("sscreasonrequired", true);
        String msg = "存在已手工确认的检查项未录入确认原因。";
        assertTask(check("ssc", "consent", "2603"), "2603", false, msg);
        // The reason rule applies to submit as well as consent.
        assertTask(check("ssc", "submit", "2603"), "2603", false, msg);
        confirm("2603", "a1_i1", "已核对");
        assertTask(check("ssc", "consent", "2603"), "2603", true, null);
    }

    @Test
    public void sceneChoosesParametersAndOnlyConsentNeedsConfirmation() {
        param("sscoprequiredcontrol", null, "sscreasonrequired", false,
                "generaloprequiredcontrol", "1", "generalreasonrequired", false);
        run("workFlowTaskId", "2611");
        assertTask(check("workflow", "consent", "2611"), "2611", false, "存在审核不通过的检查项未手工确认。");
        // Under the general control "1", submit passes while consent fails, so only consent needs
        // the confirmations.
        assertTask(check("workflow", "submit", "2611"), "2611", true, null);
        // Neither the ssc scene, whose control is null, nor an unknown scene returns taskResults;
        // the call still succeeds.
        for (String scene : new String[]{"ssc", "other"}) {
            Map r = check(scene, "consent", "2611");
            assertEquals(true, r.get("success"));
            assertNull(r.get("taskResults"));
        }
    }

    @Test
    public void adjustmentOfTaskZeroLeavesOtherTasks() {
        param("sscreasonrequired", false);
        run("sscSpecialTaskId", "2621");
        confirm("2621", "a1_i1", "已核对");
        confirm("2621", "a2_i4", "已核对");
        // Adjusting item a1_i1 of task "0" to status "0" leaves task 2621's record alone, so its
        // verdict stays true after both of its failed items were confirmed.
        assertEquals(true, call("IDISchemaService", "saveAdjustResult", "0", "a1_i1", "0", "不符", "1"));
        DynamicObject record = rows("idi_schemaexeresult", "ssctaskid", 2621L)[0];
        assertEquals(Boolean.TRUE, record.get("adjustispass"));
    }

    @Test
    public void emptyParametersAreRefused() {
        // An empty scene, an empty task list and a null operationType are each refused with the
        // same error code.
        for (Map r : new Map[]{check("", "consent", "1"), check("ssc", "consent"), check("ssc", null, "1")}) {
            assertEquals(false, r.get("success"));
            assertEquals("data.idi.10001", r.get("errorCode"));
        }
    }
}
