/*
 * Wraps Android Base64 with default flags, and builds an RSA public key from an int exponent and a
 * hex modulus. encrypt and decrypt each rebuild the key and a fresh RSA/ECB/PKCS1Padding cipher on
 * every call, using that public key in the matching cipher mode.
 */
package elvetia.gamebox;

import android.util.Base64;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaUtils {
    public static byte[] base64Decode(String base64String) {
        return Base64.decode(base64String, Base64.DEFAULT);
    }

    public static String base64Encode(byte[] bytes) {
        // Base64.DEFAULT wraps long output in lines and ends it with a newline.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }
    public static PublicKey createPublicKey(int e, String modulus) {
        try {
            // The modulus is read as hex: "ff" gives 255; a non-hex string throws, which is caught
            // and yields a null key.
            BigInteger modulusBigInteger = new BigInteger(modulus, 16);
            BigInteger eBigInteger = BigInteger.valueOf(e);
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulusBigInteger, eBigInteger);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            return keyFactory.generatePublic(keySpec);
        } catch (Exception ignored) {
            return null;
        }

    }
    public static byte[] encrypt(byte[] data, int e, String modulus) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        PublicKey publicKey = createPublicKey(e, modulus);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, publicKey);
        // PKCS#1 padding takes 11 bytes of each block: with a 2048-bit (256-byte) modulus at most
        // 245 bytes of data fit, and longer input fails.
        return rsa.doFinal(data);
    }
    public static byte[] decrypt(byte[] data, int e, String modulus) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        PublicKey publicKey = createPublicKey(e, modulus);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, publicKey);
        return rsa.doFinal(data);
    }
}
