/*
 * Writes fastjson text; reads Java-serialized bytes or Base64 back, wrapping read failures in
 * KDException.
 */
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Base64;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDException;

/**
 * Platform stand-in: JSON through fastjson, and Java serialization of entities.
 */
public class SerializationUtils {

    public static String toJsonString(Object object) {
        return JSON.toJSONString(object);
    }

    public static Object fromByte(byte[] bytes) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new KDException(e, null);
        }
    }

    public static Object deSerializeFromBase64(String text) {
        return fromByte(Base64.getDecoder().decode(text));
    }
}
