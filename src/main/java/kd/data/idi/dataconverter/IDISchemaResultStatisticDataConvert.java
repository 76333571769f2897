/*
 * Builds the statistics-table view. It holds the head map, one row for each decision that survives
 * the type and AI filters, and a count of those rows by status. It can also hold a list of
 * messages from AI attachment checks that did not pass. The popover list is filled before the
 * filters run, so AI checks dropped by filterAI still give their messages.
 */
package kd.data.idi.dataconverter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.util.SchemaExeResultHelper;

/**
 * 统计表格视图：决策行（filterType 只保留该检查类型，filterAI 去掉 AI 附件检查）、各状态数量，
 * 需要时附表头提示（未通过的 AI 附件检查的提示）。
 */
public class IDISchemaResultStatisticDataConvert extends IDISchemaResultDataConvert<Map<String, Object>> {
    /**
     * A null or empty value keeps every match type; otherwise only decisions whose match type
     * equals it become rows.
     */
    private final String filterType;
    private final boolean filterAI;
    private final boolean needHeadPopover;

    public IDISchemaResultStatisticDataConvert(boolean needHeadPopover) {
        this(null, false, needHeadPopover);
    }

    public IDISchemaResultStatisticDataConvert(String filterType, boolean filterAI, boolean needHeadPopover) {
        this.filterType = filterType;
        this.filterAI = filterAI;
        this.needHeadPopover = needHeadPopover;
    }

    @Override
    public Map<String, Object> convertObject(SchemaResult schemaResult, Schema schema) {
        Map<String, Object> map = head(schemaResult, schema);
        List<Map<String, Object>> rows = new ArrayList<>();
        // A LinkedHashMap keeps statuses in the order first met. Rows with statuses pass, error,
        // pass give {pass=2, error=1}.
        Map<String, Integer> count = new LinkedHashMap<>();
        List<String> headPopover = new ArrayList<>();
        for (DecisionResult decision : decisionsOf(schemaResult)) {
            boolean ai = "aiattachment".equals(decision.getMatchType());
            if (ai && !SchemaExeResultHelper.judgeDecisionIsPass(decision)) {
                headPopover.add(decision.getMessage());
            }
            if ((StringUtils.isNotEmpty(filterType) && !filterType.equals(decision.getMatchType())) || (filterAI && ai)) {
                continue;
            }
            rows.add(decisionMap(decision));
            count.merge(decision.getStatus(), 1, Integer::sum);
        }
        map.put("rows", rows);
        map.put("count", count);
        // Without the flag the key is left out entirely rather than set to an empty list.
        if (needHeadPopover) {
            map.put("headPopover", headPopover);
        }
        return map;
    }
}
