/*
 * Encrypts text with triple DES in CBC mode with PKCS5 padding and returns it as Base64.
 * encryptToBase64 turns a millisecond time into the 8-byte IV, UTF-8 encodes the key and the body,
 * calls desEncrypt and encodes the result with Android Base64. DEFAULT adds line breaks to that
 * output. desEncrypt wraps failures in SecurityException, and encryptToBase64 rethrows them as
 * they are.
 */
package elvetia.gamebox;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesEncryptor {

    public static byte[] desEncrypt(byte[] key, byte[] iv, byte[] data) {
        byte[] encryptedData = null;
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            // DESedeKeySpec uses the first 24 key bytes, and a shorter key throws
            // InvalidKeyException, which is then wrapped.
            SecretKey secretKey = SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key));
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            encryptedData = cipher.doFinal(data);
        } catch (Exception e) {
            throw new SecurityException(e);
        }
        return encryptedData;
    }

    public static String encryptToBase64(String desKey, long timeInMs,String body) {
        try {
            // Whoever decrypts needs the same time value to rebuild the IV. Its 8 bytes match the
            // DES block size.
            byte[] iv = longToBytes(timeInMs);
            byte[] encryptedBody = desEncrypt(desKey.getBytes("utf-8"),iv, body.getBytes("utf-8"));
            return Base64.encodeToString(encryptedBody, Base64.DEFAULT);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public static byte[] longToBytes(long x) {
        // The buffer holds 8 bytes, most significant first, so 1 becomes seven zero bytes followed
        // by 01.
        ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE/8);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putLong(x);
        return buffer.array();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
