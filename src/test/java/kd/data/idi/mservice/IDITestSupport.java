package kd.data.idi.mservice;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Test data saved through the platform stand-in, and calls through the service dispatch.
 * The standard schema has area a1 (i1: amount > 1000 error, alarm; i2: remark contains 加急 warn,
 * keyword) and area a2 (i3: attachcount < 1 error, attachment; i4: aiscore < 60 error, aiattachment).
 */
public final class IDITestSupport {
    public static final String RULES = "{\"control\":%s,\"areas\":["
            + "{\"id\":\"a1\",\"name\":\"基本\",\"items\":["
            + "{\"id\":\"i1\",\"name\":\"金额\",\"matchType\":\"alarm\",\"field\":\"amount\",\"operator\":\">\",\"value\":\"1000\",\"level\":\"error\",\"message\":\"金额超限\"},"
            + "{\"id\":\"i2\",\"name\":\"摘要\",\"matchType\":\"keyword\",\"field\":\"remark\",\"operator\":\"contains\",\"value\":\"加急\",\"level\":\"warn\",\"message\":\"加急\"}]},"
            + "{\"id\":\"a2\",\"name\":\"附件\",\"items\":["
            + "{\"id\":\"i3\",\"name\":\"附件数\",\"matchType\":\"attachment\",\"field\":\"attachcount\",\"operator\":\"<\",\"value\":\"1\",\"level\":\"error\",\"message\":\"缺少附件\"},"
            + "{\"id\":\"i4\",\"name\":\"AI识别\",\"matchType\":\"aiattachment\",\"field\":\"aiscore\",\"operator\":\"<\",\"value\":\"60\",\"level\":\"error\",\"message\":\"AI识别不符\"}]}]}";

    private IDITestSupport() {
    }

    public static Object call(String service, String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("data", "idi", service, method, args);
    }

    /** A map of the keys and values given in turn, such as an extParamMap. */
    public static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** The stored rows of the entity whose field equals the value. */
    public static DynamicObject[] rows(String entityName, String field, Object value) {
        return BusinessDataServiceHelper.load(entityName, null, new QFilter[]{new QFilter(field, "=", value)});
    }

    public static JSONObject json(Object text) {
        return JSON.parseObject((String) text);
    }

    /** Saves the standard schema for the bill entity and returns its id. */
    public static long saveSchema(String entityName, String number, boolean control) {
        return saveSchema(entityName, number, String.format(RULES, control));
    }

    public static long saveSchema(String entityName, String number, String ruleTag) {
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entity.set("number", entityName);
        DynamicObject schema = BusinessDataServiceHelper.newDynamicObject("idi_schema");
        schema.set("number", number);
        schema.set("name", "方案" + number);
        schema.set("sourceentitynumber", entity);
        schema.set("modifytime", new Date());
        schema.set("rule_tag", ruleTag);
        return save(schema);
    }

    /** Saves a bill: amount 1500 fails i1 and aiscore 50 fails i4; i2 and i3 pass. */
    public static long saveBill(String entityName) {
        return saveRow(entityName, "amount", 1500, "remark", "差旅", "attachcount", 2, "aiscore", 50);
    }

    public static long saveRow(String entityName, Object... fieldValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entityName);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return save(row);
    }

    private static long save(DynamicObject row) {
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row.getLong("id");
    }
}
