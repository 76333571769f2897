/*
 * Carries a check schema's identity, its bill-control flag and its areas, as read from a schema
 * record.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 检查方案：编码、名称、是否单据控制，以及其下的检查区域（idi_schema.rule_tag 中的 JSON）。
 */
public class Schema {
    private long id;
    private String number;
    private String name;
    /**
     * isControl and hasControl both return this same flag.
     */
    private boolean control;
    /**
     * May be null when the schema has no areas.
     */
    private List<SchemaArea> areas;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isControl() {
        return control;
    }

    public void setControl(boolean control) {
        this.control = control;
    }

    public boolean hasControl() {
        return control;
    }

    public List<SchemaArea> getAreas() {
        return areas;
    }

    public void setAreas(List<SchemaArea> areas) {
        this.areas = areas;
    }
}
