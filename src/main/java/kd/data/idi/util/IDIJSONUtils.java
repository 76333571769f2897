package kd.data.idi.util;

import com.alibaba.fastjson.JSON;

import kd.bos.util.StringUtils;

/**
 * JSON 工具（fastjson）。
 */
public class IDIJSONUtils {

    public static String toJsonString(Object object) {
        return JSON.toJSONString(object);
    }

    /**
     * 空文本得到 null，格式错误的文本抛出异常。
     */
    public static <T> T cast(String text, Class<T> type) {
        return StringUtils.isEmpty(text) ? null : JSON.parseObject(text, type);
    }
}
