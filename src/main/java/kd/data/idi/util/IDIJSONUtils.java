/*
 * Wraps fastjson for writing objects as JSON text and parsing text back into a requested type.
 * Parsing errors are not caught here.
 */
package kd.data.idi.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.util.StringUtils;

/**
 * JSON 工具（fastjson）。
 */
public class IDIJSONUtils {

    /**
     * 同一对象出现多次（如方案结果中的方案与另行给出的方案）时照常写出，不写 $ref 引用。
     */
    public static String toJsonString(Object object) {
        return JSON.toJSONString(object, SerializerFeature.DisableCircularReferenceDetect);
    }

    /**
     * 空文本得到 null，格式错误的文本抛出异常。
     */
    public static <T> T cast(String text, Class<T> type) {
        return StringUtils.isEmpty(text) ? null : JSON.parseObject(text, type);
    }
}
