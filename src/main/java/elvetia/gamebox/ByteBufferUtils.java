/*
 * Copies a buffer's remaining bytes into a new array, consuming them.
 */
package elvetia.gamebox;

import java.nio.ByteBuffer;

public class ByteBufferUtils {
    public static byte[] toByteArray(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }
}
