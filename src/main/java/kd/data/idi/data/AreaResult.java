/*
 * Pairs one check area with the decisions made for its items, and is the unit that SchemaResult
 * lists.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 一个检查区域的决策结果。
 */
public class AreaResult {
    private SchemaArea area;
    /**
     * May be null; IDISchemaResultDataConvert.decisionsOf treats a null list as empty.
     */
    private List<DecisionResult> decisionResults;

    public SchemaArea getArea() {
        return area;
    }

    public void setArea(SchemaArea area) {
        this.area = area;
    }

    public List<DecisionResult> getDecisionResults() {
        return decisionResults;
    }

    public void setDecisionResults(List<DecisionResult> decisionResults) {
        this.decisionResults = decisionResults;
    }
}
