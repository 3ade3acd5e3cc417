/*
 * Reads a stream to its end into a byte array, and closes resources while ignoring IOException.
 */
package elvetia.gamebox;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
    public static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
        int chunkSize = 1024;
        byte[] buffer = new byte[1024];

        int read;
        // Reads 1024-byte chunks until read returns -1. It does not close the input, and it blocks
        // for as long as the stream does.
        while((read = input.read(buffer, 0, chunkSize)) != -1) {
            output.write(buffer, 0, read);
        }

        return output.toByteArray();
    }

    public static void closeQuietly(Closeable closeable) {
        // A null is skipped and close errors are swallowed, so a call in a finally block cannot
        // replace the exception already being thrown.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
