/*
 * Finds candidate schemas for a bill and turns each idi_schema row into a Schema. The match
 * variants then pick one schema from that list sorted by number: the first one, the one with a
 * given number, the first hit from a preference list, or the first with bill control. Each variant
 * returns its pick wrapped by result, as a two-element array.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.mserviceparam.ExecuteParam;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 方案匹配：候选方案为适用于单据实体的 idi_schema（按编码排序），执行参数带方案 id 时只取该方案。
 * 匹配结果为 {SchemaResult, Schema}；未匹配时 Schema 为空，SchemaResult 状态为 nomatch。
 */
public class SchemaSearcher {
    private static final String SCHEMA_ENTITY = "idi_schema";

    /**
     * Null with the no-argument constructor, so the query is not narrowed to one schema id.
     */
    private final ExecuteParam executeParam;

    public SchemaSearcher() {
        this(null);
    }

    public SchemaSearcher(ExecuteParam executeParam) {
        this.executeParam = executeParam;
    }

    public List<Schema> matchAll(DynamicObject bizObj) {
        List<QFilter> filters = new ArrayList<>(2);
        // The bill's entity type name must equal the schema's source entity number.
        filters.add(new QFilter("sourceentitynumber.number", "=", bizObj.getDataEntityType().getName()));
        if (executeParam != null && StringUtils.isNotEmpty(executeParam.getSchemaIdStr())) {
            filters.add(new QFilter("id", "=", executeParam.getSchemaIdStr()));
        }
        List<Schema> schemas = new ArrayList<>();
        // Loads number, name and rule_tag, and each row becomes a Schema through toSchema.
        for (DynamicObject row : BusinessDataServiceHelper.load(SCHEMA_ENTITY, "number,name,rule_tag",
                filters.toArray(new QFilter[0]))) {
            schemas.add(toSchema(row));
        }
        // Sorting by number makes first-match choices stable. A schema with a null number makes
        // this comparator throw NullPointerException.
        schemas.sort(Comparator.comparing(Schema::getNumber));
        return schemas;
    }

    public Object[] match(DynamicObject bizObj) {
        List<Schema> schemas = matchAll(bizObj);
        // With schemas numbered B and A, A is returned because of the sort.
        return result(schemas.isEmpty() ? null : schemas.get(0));
    }

    public Object[] match(DynamicObject bizObj, String schemaNumber) {
        for (Schema schema : matchAll(bizObj)) {
            // Numbers must be equal exactly; a null schemaNumber matches nothing and gives the
            // no-match result.
            if (schema.getNumber().equals(schemaNumber)) {
                return result(schema);
            }
        }
        return result(null);
    }

    /**
     * 按列表顺序取第一个可匹配的编码；空列表等同于不指定编码。
     */
    public Object[] match(DynamicObject bizObj, List<String> schemaNumbers) {
        // A null list and an empty list both fall back to the first schema.
        if (schemaNumbers == null || schemaNumbers.isEmpty()) {
            return match(bizObj);
        }
        List<Schema> schemas = matchAll(bizObj);
        // The outer loop follows the caller's order, not the sort order. For the list [B, A] with
        // both present, B wins.
        for (String number : schemaNumbers) {
            for (Schema schema : schemas) {
                if (schema.getNumber().equals(number)) {
                    return result(schema);
                }
            }
        }
        return result(null);
    }

    /**
     * 优先取启用单据控制的方案，否则取第一个方案。
     */
    public Object[] billControlMatch(DynamicObject bizObj) {
        List<Schema> schemas = matchAll(bizObj);
        for (Schema schema : schemas) {
            // The first schema with control, in number order, wins even when later ones also have
            // control.
            if (schema.hasControl()) {
                return result(schema);
            }
        }
        return result(schemas.isEmpty() ? null : schemas.get(0));
    }

    /**
     * 由 idi_schema 行构建方案：规则取自 rule_tag，id、编码、名称取自行本身。
     */
    public static Schema toSchema(DynamicObject row) {
        // An empty rule_tag gives a bare Schema. Malformed JSON throws from cast and is not caught
        // here.
        Schema schema = IDIJSONUtils.cast(row.getString("rule_tag"), Schema.class);
        if (schema == null) {
            schema = new Schema();
        }
        // The row's id, number and name replace whatever the rule JSON held for them.
        schema.setId(row.getLong("id"));
        schema.setNumber(row.getString("number"));
        schema.setName(row.getString("name"));
        return schema;
    }

    private static Object[] result(Schema schema) {
        // A found schema is paired with a null SchemaResult; only the no-match case creates one,
        // with status nomatch.
        SchemaResult schemaResult = null;
        if (schema == null) {
            schemaResult = new SchemaResult();
            schemaResult.setStatus("nomatch");
        }
        return new Object[]{schemaResult, schema};
    }
}
