package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

/**
 * Platform stand-in: the type of a data entity, known by its entity name.
 */
public class DynamicObjectType implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
