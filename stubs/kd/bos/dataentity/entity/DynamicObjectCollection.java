package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * Platform stand-in: a list of data entities.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
}
