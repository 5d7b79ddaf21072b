/*
 * Compresses UTF-8 text with gzip and encodes the bytes as Base64, and reverses both steps,
 * returning null when the text cannot be reversed.
 */
package com.quanorio.jdsf.core.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * UTF-8 text to gzip to Base64, and back.
 */
public class GzipUtil {

    public static String convertStringToGzipBase64(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The try block closes the gzip stream before the bytes are read below, because closing
        // writes the gzip trailer that decoding needs.
        try (OutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Writing to memory gives little room for IOException; it is rethrown unchecked so
            // callers need no throws clause.
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * Text that is not Base64 or not gzip gives null.
     */
    public static String convertGzipBase64ToString(String gzipBase64) {
        // The Base64 decoder throws IllegalArgumentException on text that is not Base64, and
        // GZIPInputStream throws IOException on bytes without a gzip header; both end in the null
        // below.
        try (InputStream gzip = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(gzipBase64)))) {
            return new String(gzip.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
