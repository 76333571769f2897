/*
 * Groups the check items of one area under an id and name, and is referenced back by AreaResult.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 方案中的检查区域及其检查项。
 */
public class SchemaArea {
    /**
     * Copied into each DecisionResult as areaId, and shown by the PC view as areaId.
     */
    private String id;
    private String name;
    private List<SchemaItem> items;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<SchemaItem> getItems() {
        return items;
    }

    public void setItems(List<SchemaItem> items) {
        this.items = items;
    }
}
