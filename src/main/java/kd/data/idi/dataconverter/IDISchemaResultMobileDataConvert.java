/*
 * Builds the mobile card for one schema result. Empty decisions are skipped; the others are
 * counted, and those not judged as passed are listed in detail. The header card's color becomes
 * red for any failed decision, or orange otherwise. Without a schema, the header shows only a
 * no-match text and the detail list is empty.
 */
package kd.data.idi.dataconverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.show.CardRowModel;
import kd.data.idi.data.show.ItemModel;
import kd.data.idi.data.show.TextItemModel;
import kd.data.idi.util.SchemaExeResultHelper;

/**
 * 移动端视图：表头卡片为 [得分, 摘要]（得分为非空检查项中通过的百分比，颜色取最差状态），明细为未通过的决策。
 */
public class IDISchemaResultMobileDataConvert extends IDISchemaResultDataConvert<Map<String, Object>> {

    @Override
    public Map<String, Object> convertObject(SchemaResult schemaResult, Schema schema) {
        List<ItemModel> mainDesc = new ArrayList<>(2);
        List<Map<String, Object>> detailList = new ArrayList<>();
        // In this branch, decisions are not read even when schemaResult has them.
        if (schema == null) {
            mainDesc.add(new TextItemModel(ResManager.loadKDString("未匹配到检查方案", "IDISchemaResultMobileDataConvert_1", "data-idi-core")));
        } else {
            int checked = 0;
            int passed = 0;
            String color = "green";
            for (DecisionResult decision : decisionsOf(schemaResult)) {
                // Empty decisions count neither toward checked nor passed.
                if ("empty".equals(decision.getStatus())) {
                    continue;
                }
                checked++;
                if (SchemaExeResultHelper.judgeDecisionIsPass(decision)) {
                    passed++;
                    continue;
                }
                detailList.add(decisionMap(decision));
                // A failed decision sets red. A warn keeps red if already set and otherwise sets
                // orange, so green survives only when every checked decision passes.
                color = isFailed(decision.getStatus()) ? "red" : "red".equals(color) ? color : "orange";
            }
            // Integer division truncates, so 2 passed out of 3 gives 66; with nothing checked the
            // score is 100. Three passes and one warn give 75 in orange.
            TextItemModel score = new TextItemModel(String.valueOf(checked == 0 ? 100 : passed * 100 / checked));
            score.setItemStyle(Collections.singletonMap("color", color));
            mainDesc.add(score);
            mainDesc.add(new TextItemModel(ResManager.loadKDString("点击查看洞察明细", "IDISchemaResultMobileDataConvert_2", "data-idi-core")));
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("headerList", Collections.singletonList(new CardRowModel(mainDesc)));
        map.put("detailList", detailList);
        return map;
    }
}
