/*
 * Computes an MD5 digest of the given bytes and renders it as hex in upper or lower case. toHex
 * writes two digits per byte and puts the separator after every byte, including the last.
 */
package elvetia.gamebox;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Util {
    public static String md5Hex(byte[] data, boolean uppercase) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(data);
            byte[] digest = md.digest();
            return toHex(digest, "", uppercase);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static String toHex(byte[] bytes, String separator, boolean uppercase) {
        // 转换为十六进制
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF gives 0-255, so negative bytes don't expand to "ffffff..". Values
            // below 16 get a leading zero, so 0x0A becomes "0a".
            String s = Integer.toHexString(b & 0xFF);
            if (uppercase) s = s.toUpperCase();
            if (s.length() == 1) sb.append("0");
            sb.append(s).append(separator);
        }
        return sb.toString();
    }
}
