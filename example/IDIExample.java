/*
 * Builds a sample check schema whose rule_tag JSON holds one area with two items, and saves it in
 * one call together with a sample expense bill. It then calls four module services by name through
 * the service dispatch and prints each answer through its toString. The bill must be saved first,
 * because its primary key is what every service call receives.
 */
import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Does the platform's part: saves a check schema and an expense bill, then calls the module's
 * services through the service dispatch and prints their answers.
 */
public class IDIExample {

    public static void main(String[] args) {
        // The schema points at the bill's entity through an entity-object record whose number
        // equals the bill's entity name, demo_expensebill.
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entity.set("number", "demo_expensebill");
        DynamicObject schema = BusinessDataServiceHelper.newDynamicObject("idi_schema");
        schema.set("number", "S001");
        schema.set("name", "报销单检查");
        schema.set("sourceentitynumber", entity);
        schema.set("modifytime", new Date());
        // The JSON sets control to true and defines area a1 with two items. i1 compares field
        // amount using > against the string "1000" at level error. i2 looks for a keyword in
        // remark at level warn.
        schema.set("rule_tag", "{\"control\":true,\"areas\":[{\"id\":\"a1\",\"name\":\"金额与摘要\",\"items\":["
                + "{\"id\":\"i1\",\"name\":\"金额上限\",\"matchType\":\"alarm\",\"field\":\"amount\",\"operator\":\">\","
                + "\"value\":\"1000\",\"level\":\"error\",\"message\":\"金额超过1000\"},"
                + "{\"id\":\"i2\",\"name\":\"加急摘要\",\"matchType\":\"keyword\",\"field\":\"remark\",\"operator\":\"contains\","
                + "\"value\":\"加急\",\"level\":\"warn\",\"message\":\"摘要含加急\"}]}]}");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("demo_expensebill");
        // The amount 1500 is above i1's threshold of 1000, and the remark does not contain i2's
        // keyword.
        bill.set("amount", 1500);
        bill.set("remark", "差旅报销");
        SaveServiceHelper.save(new DynamicObject[]{schema, bill});
        // The key is read only after the save, so the services receive the id of the stored bill.
        Object billId = bill.getPkValue();

        print("findMatchSchema", call("IDISchemaService", "findMatchSchema", billId, "demo_expensebill"));
        // The schema number list and the page id go in positionally, so their order must match the
        // target method's parameters.
        print("executeSchemaByList", call("IDISchemaService", "executeSchemaByList", billId, "demo_expensebill",
                Arrays.asList("S001"), "page-1"));
        print("getSchemaSummary", call("IDISchemaService", "getSchemaSummary", billId, "demo_expensebill",
                Arrays.asList("S001")));
        // This service gets the bill id converted to a String, while the calls above pass the key
        // object as it is.
        print("querySchemaResultByBill", call("IDISchemaResultQueryService", "querySchemaResultByBill",
                String.valueOf(billId), "demo_expensebill"));
    }

    /**
     * Every call uses the same two leading dispatch arguments, "data" and "idi", and passes the
     * varargs on unchanged.
     */
    private static Object call(String service, String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("data", "idi", service, method, args);
    }

    private static void print(String method, Object answer) {
        System.out.println(method + ": " + answer);
    }
}
