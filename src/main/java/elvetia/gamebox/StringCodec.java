/*
 * Turns bytes into a String in the named charset, returns null for null bytes and rethrows an
 * unknown charset as an IllegalStateException carrying its name.
 */
package elvetia.gamebox;

import java.io.UnsupportedEncodingException;

public class StringCodec {

    private static IllegalStateException charsetError(String charset, UnsupportedEncodingException ue) {
        return new IllegalStateException(charset + ": " + ue);
    }

    public static String decode(byte[] bytes, String charSet) {
        if (bytes == null)
            return null;

        try {
            return new String(bytes, charSet);
        } catch (UnsupportedEncodingException ue) {
            throw charsetError(charSet, ue);
        }
    }

    public static String decodeUtf8(byte[] bytes) {
        return decode(bytes, "UTF-8");
    }
}
