/*
 * Compresses a byte array into gzip format in memory and returns the compressed bytes; checked
 * exceptions are rethrown unchecked through SneakyThrows.
 */
package elvetia.gamebox;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import lombok.SneakyThrows;

/**
 * Gzip压缩工具
 *
 */
public class GzipUtil {

    @SneakyThrows
    public static byte[] gzip(byte[] bytes) {
        ByteArrayOutputStream bos = null;
        GZIPOutputStream gzip = null;
        byte[] returnBytes = null;
        try {
            bos = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(bos);
            gzip.write(bytes);
            gzip.flush();
            // finish writes the gzip trailer, so toByteArray has to come after it or the returned
            // data would be truncated.
            gzip.finish();
            returnBytes = bos.toByteArray();
        } finally {
            StreamUtils.closeQuietly(gzip);
        }
        return returnBytes;
    }
}
