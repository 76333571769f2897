package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Platform stand-in: read-only queries on the in-memory store, in id order.
 */
public class QueryServiceHelper {

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = EntityStore.query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Ignores orderBys, giving id order, unlike the platform, which sorts by it.
     */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : EntityStore.query(entityName, "id", filters)) {
            if (top < 0 || pks.size() < top) {
                pks.add(row.getPkValue());
            }
        }
        return pks;
    }
}
