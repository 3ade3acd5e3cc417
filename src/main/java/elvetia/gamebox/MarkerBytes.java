/*
 * Holds a fixed two-byte marker sequence as a shared public constant.
 */
package elvetia.gamebox;

public class MarkerBytes {
    public static final byte[] MARKER =
        new byte[]{(byte)0xFF, (byte)0x7C};
}
