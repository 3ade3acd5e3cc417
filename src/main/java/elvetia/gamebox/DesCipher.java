/*
 * Builds a DES encrypt and decrypt pair from a string key, cut or zero-padded to eight bytes, plus
 * helpers that render bytes as hex. encryptToHex turns a string into platform-default charset
 * bytes, runs them through encrypt, then through toHex. fileDigest is separate from the ciphers:
 * it streams a file through a MessageDigest and returns the lowercase hex digest, or an empty
 * string on any handled failure.
 */
package elvetia.gamebox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class DesCipher {
    private Cipher encryptCipher = null;
    private Cipher decryptCipher = null;
    private static String defaultKey = "national";


    public static String toHex(byte[] bytes) {
        int count = bytes.length;
        StringBuffer sb = new StringBuffer(count * 2);
        for (int i = 0; i < count; i++) {
            int b;

            // Adds 256 to a negative byte to reach its unsigned value, so -1 becomes 255.
            for (b = bytes[i]; b < 0; b += 256);

            // Pads values below 16 with a leading zero, so every byte gives exactly two hex
            // characters.
            if (b < 16) sb.append("0");
            sb.append(Integer.toString(b, 16));
        }
        return sb.toString();
    }


    public DesCipher() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        this(defaultKey);
    }


    public DesCipher(String keyStr) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Security.addProvider(MessageDigest.getInstance("MD5").getProvider());
        Key key = makeKey(keyStr.getBytes());
        this.encryptCipher = Cipher.getInstance("DES");
        this.encryptCipher.init(Cipher.ENCRYPT_MODE, key);


        this.decryptCipher = Cipher.getInstance("DES");
        this.decryptCipher.init(Cipher.DECRYPT_MODE, key);
    }


    private Key makeKey(byte[] b) {
        byte[] des = new byte[8];
        // Copies at most eight key bytes. A shorter key leaves its trailing positions zero, so a
        // five-byte key ends in three zero bytes.
        for (int i = 0; i < b.length && i < des.length; i++) {
            des[i] = b[i];
        }
        return new SecretKeySpec(des, "DES");
    }

    public static String fileDigest(File file, String algorithm) {
        FileInputStream fileInputStream = null;
        DigestInputStream inputStream = null;
        byte[] digest;
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            fileInputStream = new FileInputStream(file);
            inputStream = new DigestInputStream(fileInputStream, md);
            byte[] buffer = new byte[1024];
            // The read loop exists only to push every byte through the digest. The buffer contents
            // are thrown away, and the loop stops when read returns -1 at end of file.
            while (inputStream.read(buffer) > 0)
                ;
            digest = inputStream.getMessageDigest().digest();

            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte d : digest) {
                // Masking with 0xFF gives the unsigned value 0 to 255 before hex formatting.
                int v = d & 0xFF;
                if (v < 0x10) {
                    builder.append("0");
                }
                builder.append(Integer.toHexString(v));
            }
            return builder.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            // Closing the digest stream also closes the file stream it wraps. The later close of
            // fileInputStream therefore has no further effect.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    public byte[] encrypt(byte[] buf) throws IllegalBlockSizeException, BadPaddingException {
        // doFinal resets the cipher after each call, so every buffer is encrypted on its own.
        return this.encryptCipher.doFinal(buf);
    }


    public String encryptToHex(String str) throws BadPaddingException, IllegalBlockSizeException {
        return toHex(encrypt(str.getBytes()));
    }
}
