package kd.data.idi.data;

import java.util.List;

/**
 * 方案执行结果：状态（finish、running、nomatch、noexecute）与各区域的决策结果。
 */
public class SchemaResult {
    private Schema schema;
    private String status;
    private boolean end = true;
    private List<AreaResult> areaResults;

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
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
