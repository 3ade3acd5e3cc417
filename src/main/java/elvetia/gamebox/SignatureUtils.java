/*
 * sign hashes the UTF-8 bytes of its input, so the digest does not depend on the platform's
 * default charset; toHexString hex-encodes raw bytes with the same Md5Util flag.
 */
package elvetia.gamebox;

import java.nio.charset.StandardCharsets;

/**
 * Request signature: the lowercase hex MD5 of the string to sign.
 */
public class SignatureUtils {

    public static String sign(String data) {
        return Md5Util.md5Hex(data.getBytes(StandardCharsets.UTF_8), false);
    }

    /**
     * Returns null for null bytes.
     */
    public static String toHexString(byte[] bytes) {
        return bytes == null ? null : Md5Util.toHex(bytes, "", false);
    }
}
