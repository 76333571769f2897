/*
 * Collects the outcome of one schema run, namely its status and per-area decisions, and is the
 * input that every converter in dataconverter reads.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 方案执行结果：状态（finish、running、nomatch、noexecute）与各区域的决策结果，
 * 以及产生它的执行记录 id（没有执行记录时为 0）。
 */
public class SchemaResult {
    private Schema schema;
    private long schemaResultId;
    private String status;
    /**
     * Starts as true and only changes through setEnd.
     */
    private boolean end = true;
    /**
     * May be null; the converters then produce empty decision lists, empty areas, or zero counts.
     */
    private List<AreaResult> areaResults;

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    public long getSchemaResultId() {
        return schemaResultId;
    }

    public void setSchemaResultId(long schemaResultId) {
        this.schemaResultId = schemaResultId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isEnd() {
        return end;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }

    public List<AreaResult> getAreaResults() {
        return areaResults;
    }

    public void setAreaResults(List<AreaResult> areaResults) {
        this.areaResults = areaResults;
    }
}
