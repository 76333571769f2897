/*
 * A SchemaExecutor that evaluates areas in parallel. Its extra execute passes a null business
 * object, so the merge uses only the stored bill.
 */
package kd.data.idi.engine;

import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;

/**
 * 并行方案执行器：与 SchemaExecutor.execute 相同，各检查区域并行计算；单据由执行器自行加载。
 */
public class SchemaParallelExecutor extends SchemaExecutor {

    SchemaParallelExecutor() {
        super(true);
    }

    public SchemaResult execute(Schema schema, String billType, Object billId, String pageId, boolean isBackstage) {
        return execute(schema, billType, billId, null, pageId, isBackstage);
    }
}
