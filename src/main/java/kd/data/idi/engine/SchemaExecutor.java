/*
 * Judges one bill against a schema. Areas map to area results, and each item inside an area
 * becomes one decision. execute runs in a fixed order: it merges the given bill with the stored
 * copy, saves the execution record as running, computes the result, saves the item rows linked to
 * that record, then saves the record again as finish.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaArea;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.SchemaItem;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.mserviceparam.ExecuteParam;
import kd.data.idi.engine.courier.service.CourierParam;
import kd.data.idi.util.DynamicObjectCopyMergeUtil;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 方案执行器：按检查项规则逐项判断单据，execute 同时保存执行记录（idi_schemaexeresult）及每项决策
 * （idi_itemexeresult），executeSchema 只计算不保存。
 */
public class SchemaExecutor {
    /**
     * When true, areas are evaluated on a parallel stream. Items inside one area stay sequential
     * either way.
     */
    private final boolean parallel;

    public SchemaExecutor() {
        this(false);
    }

    /**
     * Package-private, so only classes in this package, such as SchemaParallelExecutor, can turn
     * parallel mode on.
     */
    SchemaExecutor(boolean parallel) {
        this.parallel = parallel;
    }

    /**
     * schema and billType are not used; the context just wraps the given object.
     */
    public SchemaContext buildContext(Schema schema, String billType, DynamicObject bizObj) {
        return new SchemaContext(bizObj);
    }

    /**
     * Only billId and billType are used, to load the bill; pageId, isBackstage and schema are
     * ignored.
     */
    public SchemaContext buildContext(Schema schema, String billType, Object billId, String pageId, boolean isBackstage) {
        return new SchemaContext(BusinessDataServiceHelper.loadSingle(billId, billType));
    }

    public SchemaResult executeSchema(Schema schema, SchemaContext context) {
        // A schema with null areas yields a result with an empty area list rather than an
        // exception.
        Stream<SchemaArea> areas = schema.getAreas() == null ? Stream.empty()
                : parallel ? schema.getAreas().parallelStream() : schema.getAreas().stream();
        // In parallel mode several threads call decide at once with the same context object.
        List<AreaResult> areaResults = areas.map(area -> {
            AreaResult areaResult = new AreaResult();
            areaResult.setArea(area);
            List<DecisionResult> decisions = new ArrayList<>();
            if (area.getItems() != null) {
                for (SchemaItem item : area.getItems()) {
                    decisions.add(decide(area, item, context));
                }
            }
            areaResult.setDecisionResults(decisions);
            return areaResult;
        }).collect(Collectors.toList());
        SchemaResult schemaResult = new SchemaResult();
        schemaResult.setSchema(schema);
        schemaResult.setStatus("finish");
        schemaResult.setAreaResults(areaResults);
        return schemaResult;
    }

    public SchemaResult execute(Schema schema, String billType, Object billId, DynamicObject bizObj, String pageId,
                                boolean isBackstage) {
        // Wraps the arguments into an ExecuteParam, with its last two flags set to false, so both
        // entry points share one path.
        return execute(new ExecuteParam(schema, billType, billId, bizObj, pageId, isBackstage, false, false));
    }

    public SchemaResult execute(ExecuteParam executeParam) {
        // The stored bill is loaded by id and type. Merging lets fields the caller left null fall
        // back to the stored values, and if either side is null the other is used alone.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(executeParam.getBillId(), executeParam.getBillType());
        DynamicObject bill = DynamicObjectCopyMergeUtil.mergeDynamicObject(executeParam.getBizObj(), stored);

        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("idi_schemaexeresult");
        record.set("schema", executeParam.getSchema().getId());
        record.set("billid", executeParam.getBillId());
        record.set("billtype", executeParam.getBillType());
        record.set("pageid", executeParam.getPageId());
        // The record is saved before evaluation. Its id and primary key are read afterwards to
        // link the result and the item rows, so this save must come first.
        record.set("status", "running");
        record.set("workflowtaskid", executeParam.getWorkflowTaskId());
        record.set("ssctaskid", executeParam.getSscTaskId());
        record.set("isssctask", executeParam.isSSCTask());
        record.set("issscspecialtask", executeParam.isSSCSpecialTask());
        record.set("isomerismbillid", executeParam.getIsomerismBillId());
        record.set("isomerismtaskid", executeParam.getIsomerismTaskId());
        record.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{record});

        // An exception escaping evaluation leaves the saved record in running status, because the
        // finish save below is then never reached.
        SchemaResult schemaResult = executeSchema(executeParam.getSchema(), new SchemaContext(bill));
        schemaResult.setSchemaResultId(record.getLong("id"));
        List<DynamicObject> itemRows = new ArrayList<>();
        for (AreaResult areaResult : schemaResult.getAreaResults()) {
            for (DecisionResult decision : areaResult.getDecisionResults()) {
                DynamicObject itemRow = BusinessDataServiceHelper.newDynamicObject("idi_itemexeresult");
                // Each item row points back to this run's record through its primary key.
                itemRow.set("schemaresultid", record.getPkValue());
                itemRow.set("areaid", decision.getAreaId());
                itemRow.set("itemid", decision.getItemId());
                itemRow.set("matchtype", decision.getMatchType());
                // The whole decision is kept as JSON. toJsonString writes repeated objects in
                // full, not as references.
                itemRow.set("result_tag", IDIJSONUtils.toJsonString(decision));
                // New item rows start as not adjusted.
                itemRow.set("isupdate", false);
                itemRows.add(itemRow);
            }
        }
        // All item rows go in one save call; with no decisions an empty array is passed.
        SaveServiceHelper.save(itemRows.toArray(new DynamicObject[0]));
        record.set("status", "finish");
        SaveServiceHelper.save(new DynamicObject[]{record});
        return schemaResult;
    }

    /**
     * 取值：有该检查项的信使参数时取参数中的字段，否则取单据字段。空值为 empty（empty 运算符除外），
     * 命中规则为检查项的级别与提示，未命中为 pass，出错为 exception。
     */
    private DecisionResult decide(SchemaArea area, SchemaItem item, SchemaContext context) {
        DecisionResult decision = new DecisionResult();
        decision.setAreaId(area.getId());
        decision.setItemId(item.getId());
        decision.setName(item.getName());
        decision.setMatchType(item.getMatchType());
        decision.setField(item.getField());
        try {
            // The courier parameter is looked up by item id. With no courier map, or no entry for
            // this item, the bill's field is read instead.
            CourierParam courierParam = context.getCourierParam() == null ? null : context.getCourierParam().get(item.getId());
            // When a courier parameter exists, the bill is not read at all. A field missing from
            // the parameter's map therefore reads as null.
            Object value = courierParam != null ? courierParam.getParams().get(item.getField()) : context.getBill().get(item.getField());
            boolean hit;
            // empty is tested before the null guard, so a null value counts as a hit rather than
            // as status empty. An empty string is also a hit.
            if ("empty".equals(item.getOperator())) {
                hit = value == null || String.valueOf(value).isEmpty();
            } else if (value == null) {
                decision.setStatus("empty");
                return decision;
            } else {
                // The value is compared as text through String.valueOf, so a BigDecimal 100.00
                // becomes "100.00".
                hit = compare(String.valueOf(value), item.getOperator(), item.getValue());
            }
            // A hit takes the item's level as its status and the item's message; a miss gives pass
            // with a null message.
            decision.setStatus(hit ? item.getLevel() : "pass");
            decision.setMessage(hit ? item.getMessage() : null);
        } catch (Exception e) {
            decision.setStatus("exception");
            decision.setMessage(e.getMessage());
        }
        return decision;
    }

    private static boolean compare(String actual, String operator, String expected) {
        // contains is a plain substring test; a null expected value makes it throw
        // NullPointerException.
        if ("contains".equals(operator)) {
            return actual.contains(expected);
        }
        int order;
        try {
            // If both sides parse as numbers, the order is numeric. So 10 > 9, and 1.0 equals 1.00
            // because compareTo ignores scale.
            order = new BigDecimal(actual).compareTo(new BigDecimal(expected));
        } catch (NumberFormatException e) {
            // If either side is not numeric, the order is lexical. "10" against "9a" gives order <
            // 0, because '1' sorts before '9'.
            order = actual.compareTo(expected);
        }
        switch (operator) {
            case "=":
                return order == 0;
            case "!=":
                return order != 0;
            case ">":
                return order > 0;
            case ">=":
                return order >= 0;
            case "<":
                return order < 0;
            case "<=":
                return order <= 0;
            default:
                throw new IllegalArgumentException("unknown operator: " + operator);
        }
    }
}
