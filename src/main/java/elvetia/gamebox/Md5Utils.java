/*
 * Hashes a string's bytes, taken in the platform default charset, with MD5 and turns the digest
 * into hex via SignatureUtils.toHexString.
 */
package elvetia.gamebox;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    public static String md5(String data) {
        return digestToHex("MD5", data.getBytes());
    }
    
    private static byte[] digest(String algorithm, byte[] data) {
        try {
            final MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.reset();
            digest.update(data);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
        }
        // Returned when MD5 is unavailable, and passed straight to toHexString.
        return null;
    }

    private static String digestToHex(String algorithm, byte[] data) {
        return SignatureUtils.toHexString(digest(algorithm, data));
    }
}
