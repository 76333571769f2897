/*
 * Holds one item's verdict, copied from the item's area, id, name, match type and field, plus the
 * status and message produced for it.
 */
package kd.data.idi.data;

/**
 * 一个检查项的决策：status 为 pass、warn、error、exception 或 empty。
 */
public class DecisionResult {
    private String areaId;
    /**
     * The converters key manual adjustments by this id and join it with areaId to form
     * highLightAttr, so "a1" and "i1" give "a1_i1".
     */
    private String itemId;
    private String name;
    /**
     * The converters filter on "attachment" and "aiattachment" here, and on "aiattachment" alone
     * when AI attachment results are not wanted.
     */
    private String matchType;
    private String field;
    /**
     * Only "error" and "exception" count as failed in IDISchemaResultDataConvert.isFailed.
     */
    private String status;
    private String message;

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
