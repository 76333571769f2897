package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Platform stand-in: the database, held in memory. Entity name -> (id -> row). Loads hand out
 * copies; only save writes. Ids come from one rising sequence, so the newest row has the highest id.
 */
public class EntityStore {
    private static final AtomicLong SEQUENCE = new AtomicLong(100000L);
    private static Map<String, TreeMap<Long, DynamicObject>> tables = new HashMap<>();

    private EntityStore() {
    }

    /** Rows of the entity that meet every filter (null filters: all rows), in id order, copied. */
    public static synchronized List<DynamicObject> query(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entityName).values()) {
            boolean match = true;
            for (int i = 0; filters != null && i < filters.length && match; i++) {
                match = filters[i] == null || filters[i].test(row);
            }
            if (match) {
                rows.add(copy(row, selectFields));
            }
        }
        return rows;
    }

    /** The row of that primary key, copied, or null. */
    public static synchronized DynamicObject find(String entityName, Object pk, String selectFields) {
        if (pk == null || !String.valueOf(pk).matches("-?\\d+")) {
            return null;
        }
        DynamicObject row = table(entityName).get(Long.parseLong(String.valueOf(pk)));
        return row == null ? null : copy(row, selectFields);
    }

    /** Stores a copy of each entity; one without a positive id first gets the next id. */
    public static synchronized void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            long id = object.getLong("id");
            if (id <= 0) {
                id = SEQUENCE.incrementAndGet();
                object.set("id", id);
            } else if (id > SEQUENCE.get()) {
                SEQUENCE.set(id);
            }
            table(object.getDataEntityType().getName()).put(id, copy(object, null));
        }
    }

    /** A copy of every table, for a transaction to put back. */
    public static synchronized Map<String, TreeMap<Long, DynamicObject>> snapshot() {
        Map<String, TreeMap<Long, DynamicObject>> copy = new HashMap<>();
        tables.forEach((name, rows) -> copy.put(name, new TreeMap<>(rows)));
        return copy;
    }

    public static synchronized void restore(Map<String, TreeMap<Long, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    private static TreeMap<Long, DynamicObject> table(String entityName) {
        return tables.computeIfAbsent(entityName, name -> new TreeMap<>());
    }

    private static DynamicObject copy(DynamicObject row, String selectFields) {
        DynamicObject copy = new DynamicObject(row.getDataEntityType());
        if (selectFields == null || selectFields.trim().isEmpty()) {
            copy.getValues().putAll(row.getValues());
        } else {
            copy.set("id", row.get("id"));
            for (String field : selectFields.split(",")) {
                copy.set(field.trim(), row.get(field.trim()));
            }
        }
        return copy;
    }
}
