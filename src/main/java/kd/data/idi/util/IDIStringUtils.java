/*
 * Turns Base64 text holding GZIP-compressed data back into raw bytes; turning the bytes into
 * characters is left to the caller.
 */
package kd.data.idi.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

/**
 * 文本工具。
 */
public class IDIStringUtils {

    /**
     * Base64 解码后再 GZIP 解压。
     */
    public static byte[] decompressTextFromBase64(String text) throws IOException {
        // Invalid Base64 throws IllegalArgumentException, and data that is not GZIP throws
        // IOException. The stream is closed in both cases.
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4096-byte chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
