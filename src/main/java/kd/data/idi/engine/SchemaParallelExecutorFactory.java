/*
 * Returns one static instance, created when the class loads and shared by every caller and thread.
 */
package kd.data.idi.engine;

/**
 * 并行方案执行器工厂：共用一个执行器。
 */
public class SchemaParallelExecutorFactory {
    private static final SchemaParallelExecutor EXECUTOR = new SchemaParallelExecutor();

    public static SchemaParallelExecutor getSchemaParallelExecutor() {
        return EXECUTOR;
    }
}
