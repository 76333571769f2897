package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Platform stand-in: loads entities from the in-memory store. A missing row gives null. A null or
 * empty field list loads every field; a field list loads those fields and the id.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return EntityStore.query(entityName, selectFields, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> rows = new ArrayList<>(pks.length);
        for (Object pk : pks) {
            DynamicObject row = EntityStore.find(type.getName(), pk, null);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return EntityStore.find(entityName, pk, null);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return EntityStore.find(entityName, pk, selectFields);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return EntityStore.find(type.getName(), pk, null);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return EntityStore.find(entityName, pk, null);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(new DynamicObjectType(entityName));
    }
}
