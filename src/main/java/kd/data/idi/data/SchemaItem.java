/*
 * Describes one check item: the field to test, the operator, the comparison value, and the level
 * and message used when the item is hit.
 */
package kd.data.idi.data;

/**
 * 检查项：字段 field 与 value 按 operator 比较，命中时按 level（error、warn）给出 message。
 */
public class SchemaItem {
    private String id;
    private String name;
    /**
     * The sample schema uses "alarm" and "keyword", and the converters also look for "attachment"
     * and "aiattachment".
     */
    private String matchType;
    private String field;
    /**
     * The sample schema uses ">" and "contains".
     */
    private String operator;
    /**
     * Kept as text even for numeric comparisons, as in the sample "1000".
     */
    private String value;
    private String level;
    private String message;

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

    public String getMatchType() {
        return matchType;
    }

    public void setMatchType(String matchType) {
        this.matchType = matchType;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
