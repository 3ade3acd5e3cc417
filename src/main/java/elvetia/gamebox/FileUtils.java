/*
 * Reads a whole file into a byte array, giving an empty array when the file is null, absent, not a
 * regular file, or reading throws.
 */
package elvetia.gamebox;

import java.io.File;
import java.io.FileInputStream;

public class FileUtils {
    public static byte[] readFileBytes(File f) {
        if (f == null || !f.exists() || !f.isFile()) {
            return new byte[0];
        }

        // The array is sized from the file's length when this line runs.
        byte[] bytes = new byte[(int)f.length()];

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            fis.read(bytes);

        } catch (Throwable t) {
            return new byte[0];
        } finally {
            StreamUtils.closeQuietly(fis);
        }
        return bytes;
    }

    public static byte[] readFileBytes(String path) {
        return readFileBytes(new File(path));
    }
}
