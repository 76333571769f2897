/*
 * Checks the result conversion service against one archived run of schema C1 made in init, plus
 * hand-written JSON for edge cases. The same result string feeds the PC view and the flat view,
 * and the bill id drives the mobile markdown of attachment decisions.
 */
package kd.data.idi.mservice;

import static kd.data.idi.mservice.IDITestSupport.*;
import static org.junit.Assert.*;

import java.util.*;

import org.junit.*;

import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.BusinessDataServiceHelper;

public class IDISchemaResultConvertServiceTest {
    static final String T = "t_conv_bill", S = "IDISchemaResultConvertService";
    static long bill;
    static String result;

    /** A real run of the standard schema, archived: its result_tag is the JSON that callers convert. */
    @BeforeClass
    public static void init() {
        saveSchema(T, "C1", false);
        bill = saveBill(T);
        call("IDISchemaParallelService", "executeSchemaByBillId", bill, T, "pc");
        call("IDISchemaResultFileService", "tempDataToFile", "" + bill, T, "pc", new HashMap<>());
        // Takes the result_tag of the first archive row, loaded with no filter.
        result = BusinessDataServiceHelper.load("idi_schemaresultfile", null, null)[0].getString("result_tag");
    }

    @Test
    public void convertResultJsonToPcView() {
        JSONObject r = json(call(S, "pcDataConvert", result));
        assertEquals("finish", r.get("status"));
        assertEquals("C1", r.get("schemaNumber"));
        // The second area is the attachment area; its second decision is the failing AI check,
        // highlighted as a2_i4.
        JSONObject a2 = r.getJSONArray("areas").getJSONObject(1);
        assertEquals("附件", a2.get("areaName"));
        JSONObject d = a2.getJSONArray("decisions").getJSONObject(1);
        assertEquals("error", d.get("status"));
        assertEquals("AI识别不符", d.get("message"));
        assertEquals("a2_i4", d.get("highLightAttr"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void convertResultJsonToJfView() {
        // This view returns a plain map with a flat list of all four decisions, starting with item
        // i1.
        Map<String, Object> r = (Map<String, Object>) call(S, "jfhtDataConvert", result);
        assertEquals("方案C1", r.get("schemaName"));
        List<Map<String, Object>> ds = (List<Map<String, Object>>) r.get("decisions");
        assertEquals(4, ds.size());
        assertEquals("i1", ds.get(0).get("itemId"));
        assertEquals("error", ds.get(0).get("status"));
        assertEquals("pass", ds.get(2).get("status"));
    }

    @Test
    public void markdownOfAttachmentDecisions() {
        // One table row per attachment decision, with an empty message cell for the passing one.
        assertEquals("| 检查项 | 结果 | 说明 |\n| --- | --- | --- |\n| 附件数 | pass |  |\n| AI识别 | error | AI识别不符 |\n",
                call(S, "workflowMobileAttachment", "" + bill, T, new HashMap<>()));
    }

    @Test
    public void areaWithoutDecisionsGivesNoDecisions() {
        // An area without decisionResults still yields an empty decisions array.
        JSONObject r = json(call(S, "pcDataConvert", "{\"status\":\"finish\",\"areaResults\":[{\"area\":{\"id\":\"a1\"}}]}"));
        assertEquals(0, r.getJSONArray("areas").getJSONObject(0).getJSONArray("decisions").size());
    }

    @Test
    public void noInputGivesNullOrEmpty() {
        // Null or empty input gives null, and a bill that was never run gives an empty markdown
        // string.
        assertNull(call(S, "pcDataConvert", (Object) null));
        assertNull(call(S, "jfhtDataConvert", ""));
        assertEquals("", call(S, "workflowMobileAttachment", "" + saveBill(T), T, new HashMap<>()));
    }
}
