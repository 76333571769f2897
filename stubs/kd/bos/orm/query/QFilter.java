package kd.bos.orm.query;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Platform stand-in: one condition of a query, "=" or "in". Values are compared by their text, so
 * a Long id matches its numeric text. A property "a.b" reads b of the entity held in a.
 */
public class QFilter {
    private final String property;
    private final String compare;
    private final Object value;

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare;
        this.value = value;
    }

    /** Stand-in only: whether a stored entity meets this condition. */
    public boolean test(DynamicObject row) {
        Object actual = row;
        for (String name : property.split("\\.")) {
            actual = actual instanceof DynamicObject ? ((DynamicObject) actual).get(name) : null;
        }
        String text = String.valueOf(actual);
        if ("in".equals(compare)) {
            for (Object element : (Collection<?>) value) {
                if (String.valueOf(element).equals(text)) {
                    return true;
                }
            }
            return false;
        }
        if ("=".equals(compare)) {
            return String.valueOf(value).equals(text);
        }
        throw new UnsupportedOperationException("compare " + compare);
    }
}
