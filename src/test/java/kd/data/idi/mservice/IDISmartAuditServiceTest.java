/*
 * Checks the smart audit service through the dispatch: the engine's request is read back from the
 * last message logged under the service class. A static handler puts those messages into LOG
 * instead of printing them. smartAudit checks the fields passed on, sceneChoice the scene chosen
 * for each task type and auto flag, and errorCodes the codes for empty, malformed and incomplete
 * parameters.
 */
package kd.data.idi.mservice;

import static kd.data.idi.mservice.IDITestSupport.*;
import static org.junit.Assert.*;

import java.util.*;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

/** IDISmartAuditService: a smart audit asked of the pre-audit engine; its reply is observed through the log. */
@SuppressWarnings("rawtypes")
public class IDISmartAuditServiceTest {
    private static final String E = "t_sa_bill";
    private static final List<String> LOG = new ArrayList<>();
    /**
     * LogFactory.getLog names its logger after the class, so this is the logger the service writes
     * through.
     */
    private static final Logger LOGGER = Logger.getLogger(IDISmartAuditServiceImpl.class.getName());

    static {
        LOGGER.setLevel(Level.INFO);
        // Keeps captured messages off the root console handler.
        LOGGER.setUseParentHandlers(false);
        LOGGER.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                LOG.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    private static Map audit(String params) {
        // Clearing first means the last entry of LOG afterwards comes from this call alone.
        LOG.clear();
        return (Map) call("IDISmartAuditService", "executeSmartAudit", params);
    }

    /** The request the engine accepted, as it logged it after a 2000 answer. */
    private static JSONObject request(String params) {
        assertEquals("2000", audit(params).get("errCode"));
        String line = LOG.get(LOG.size() - 1);
        // Drops the text before the first '{'; a message without one makes substring(-1) throw.
        return json(line.substring(line.indexOf('{')));
    }

    @Test
    public void smartAudit() {
        saveSchema(E, "SA1", false);
        long bill = saveBill(E);
        JSONObject req = request("{\"entityNumber\":\"" + E + "\",\"billId\":" + bill
                + ",\"taskId\":3401,\"taskType\":\"ssc\",\"schemaNumbers\":[\"SA1\"],\"executePreAudit\":true}");
        assertEquals(E, req.getString("entityNumber"));
        // The billId parameter comes back as entityId.
        assertEquals(bill, req.getLongValue("entityId"));
        assertEquals(3401L, req.getLongValue("taskId"));
        assertEquals(Arrays.asList("SA1"), req.getJSONArray("schemaNumbers"));
        assertTrue(req.getBooleanValue("executePreAudit"));
        // ssc with no auto flag gives AuditTask, while ssc with auto true gives SSCApprove in
        // sceneChoice.
        assertEquals("AuditTask", req.getString("scene"));
    }

    @Test
    public void sceneChoice() {
        // Each case is taskType, auto and expected scene; image gives imageReady whether auto is
        // true or false.
        String[][] cases = {{"image", "true", "imageReady"}, {"image", "false", "imageReady"},
                {"workflow", "true", "IDIAutoSmartApprove"}, {"ssc", "true", "SSCApprove"},
                {"workflow", "false", "AuditTask"}};
        for (String[] c : cases) {
            String params = "{\"entityNumber\":\"" + E + "\",\"billId\":3402,\"taskId\":3403,\"taskType\":\""
                    + c[0] + "\",\"auto\":" + c[1] + "}";
            // The failure message names the case, such as "workflow/false".
            assertEquals(c[0] + "/" + c[1], c[2], request(params).getString("scene"));
        }
    }

    @Test
    public void errorCodes() {
        // Empty text gives 5000, cut-off JSON 5501, and a missing entityNumber or billId 5502.
        assertEquals("5000", audit("").get("errCode"));
        assertEquals("5501", audit("{\"entityNumber\":").get("errCode"));
        Map refused = audit("{\"billId\":3404,\"taskId\":3405}");
        assertEquals("5502", refused.get("errCode"));
        assertTrue(String.valueOf(refused.get("errMsg")).contains("entityNumber"));
        assertEquals("5502", audit("{\"entityNumber\":\"" + E + "\",\"taskId\":3406}").get("errCode"));
    }
}
