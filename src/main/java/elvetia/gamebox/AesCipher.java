/*
 * Encrypts and decrypts bytes with AES in CBC mode with PKCS5 padding, and fills arrays with
 * random bytes. The String overloads turn key and IV into bytes with the platform default charset
 * and pass checked exceptions on. The byte-array overloads wrap every failure in an unchecked
 * SecurityException. Each call builds its own Cipher, so no state is shared between calls.
 */
package elvetia.gamebox;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {
    public static byte[] encrypt(String iv, String key, byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The key bytes must number 16, 24 or 32, or init throws InvalidKeyException.
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV must come to exactly 16 bytes, or init throws InvalidAlgorithmParameterException.
        // The same key and IV always map equal plaintexts to equal ciphertexts.
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv.getBytes()));

        // Padding always adds 1 to 16 bytes, so 20 bytes of input give 32 bytes of output, and 16
        // bytes also give 32.
        return cipher.doFinal(data);
    }

    public static byte[] decrypt(String iv, String key, byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv.getBytes()));

        // The input length must be a multiple of 16, or IllegalBlockSizeException is thrown. A
        // wrong key or IV, or altered data, usually ends in BadPaddingException.
        return cipher.doFinal(data);
    }

    /**
     * The parameter order is key then iv, the reverse of the String overload, which takes iv
     * first.
     */
    public static byte[] encrypt(byte[] key, byte[] iv, byte[] content) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec seckey = new SecretKeySpec(key, "AES");
            IvParameterSpec vector = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, seckey, vector);
            return cipher.doFinal(content);
        } catch (Exception e) {
            throw new SecurityException(e);
        }
    }

    public static byte[] decrypt(byte[] key, byte[] iv, byte[] content) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec seckey = new SecretKeySpec(key, "AES");
            IvParameterSpec vector = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, seckey, vector);
            return cipher.doFinal(content);
        } catch (Exception e) {
            throw new SecurityException(e);
        }
    }

    /**
     * A negative size throws NegativeArraySizeException, and each call creates a new SecureRandom.
     */
    public static byte[] randomBytes(int size) {
        byte[] result = new byte[size];
        new SecureRandom().nextBytes(result);
        return result;
    }
}
