/*
 * Looks up the bill's latest stored schema result and rebuilds it. It keeps only the decisions
 * whose match type is one of the two attachment types and renders them as a three-column table
 * with localized headers.
 */
package kd.data.idi.dataconverter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.util.SchemaExeResultHelper;

/**
 * 单据最新执行结果中附件检查（attachment、aiattachment）的 Markdown 表格；没有时为空串。
 */
public class IDIAttachmentResultMarkdownDataConvert {

    public String convertObject(Object billId, String billType) {
        // The first and last arguments are passed as null; a null return means the bill has no
        // stored result.
        DynamicObject schemaResultRecord = SchemaExeResultHelper.queryLastSchemaResult(null, billId, billType, null);
        if (schemaResultRecord == null) {
            return "";
        }
        StringBuilder rows = new StringBuilder();
        // The key of what buildOriginal returns is flattened, area by area, through decisionsOf.
        for (DecisionResult decision : IDISchemaResultDataConvert.decisionsOf(SchemaExeResultHelper.buildOriginal(schemaResultRecord).getKey())) {
            if ("attachment".equals(decision.getMatchType()) || "aiattachment".equals(decision.getMatchType())) {
                // Each row shows name, status and message, and a null message becomes an empty
                // cell; one decision named X with status pass gives "| X | pass |  |".
                rows.append("| ").append(decision.getName()).append(" | ").append(decision.getStatus()).append(" | ")
                        .append(decision.getMessage() == null ? "" : decision.getMessage()).append(" |\n");
            }
        }
        // Returning early here means a header is never produced without any rows.
        if (rows.length() == 0) {
            return "";
        }
        // The header and separator lines go before the collected rows, and each header text is
        // loaded through ResManager.
        return "| " + ResManager.loadKDString("检查项", "IDIAttachmentResultMarkdownDataConvert_0", "data-idi-core")
                + " | " + ResManager.loadKDString("结果", "IDIAttachmentResultMarkdownDataConvert_1", "data-idi-core")
                + " | " + ResManager.loadKDString("说明", "IDIAttachmentResultMarkdownDataConvert_2", "data-idi-core")
                + " |\n| --- | --- | --- |\n" + rows;
    }
}
