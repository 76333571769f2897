package kd.data.idi.engine;

/**
 * 执行辅助。
 */
public class ExecutorHelper {

    /**
     * 单据 id 为数字文本时转为 Long，否则保持文本。
     */
    public static Object castId(String entityNumber, String id) {
        return id != null && id.matches("-?\\d+") ? Long.valueOf(id) : id;
    }
}
