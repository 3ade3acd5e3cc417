/*
 * Packs a string into an encrypted Base64 envelope and unpacks it: a random 16-byte AES key
 * encrypts the text and RSA wraps that key. The layout is a 2-byte marker, the wrapped key, two
 * big-endian 16-bit lengths (ciphertext bytes, then string chars) and the ciphertext. decode reads
 * the wrapped key as a fixed 128-byte block at offset 2 and returns an empty string on any
 * mismatch or exception.
 */
package elvetia.gamebox;

import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class PayloadCodec {

    private static byte[] iv = new byte[16];

    /**********解码**************/
    public static String decode(String value, int keyType, String publicKey) {
        try {
            if (TextUtils.isEmpty(value))
                return "";
            byte[] base64 = RsaUtils.base64Decode(value);
            // At least 131 bytes are needed: 2 for the marker and 128 for the wrapped key, with
            // the length header starting at offset 130.
            if (base64.length <= 130)
                return "";
            // 检查头部标志
            if (!checkHeader(base64))
                return "";

            byte[] rsaKey = subBytes(base64, 2, 128);
            byte[] aesKey = RsaUtils.decrypt(rsaKey, keyType, publicKey);
            short[] textHead = toShorts(subBytes(base64, 130, 4));
            // The lengths are written as 16-bit values and read back unsigned
            byte[] info = subBytes(base64, 134, textHead[0] & 0xffff);
            String str = new String(AesCipher.decrypt(aesKey, iv, info));
            // The decrypted text must have the same char count that encode stored, or an empty
            // string is returned.
            if (str.length() != (textHead[1] & 0xffff)){
                return "";
            }
            return str;
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * 检查头部标志是否一致
     */
    private static boolean checkHeader(byte[] data) {
        byte[] header = subBytes(data, 0, 2);
        return Arrays.equals(MarkerBytes.MARKER, header);
    }

    private static byte[] subBytes(byte[] source, int from, int size) {
        // Clamps the copy to the bytes left, so subBytes(data, 130, 4) on a 132-byte array gives 2
        // bytes. toShorts then yields one value, and reading textHead[1] throws, which decode
        // returns as empty.
        if (source.length < from + size) {
            size = source.length - from;
        }
        byte[] des = new byte[size];
        System.arraycopy(source, from, des, 0, size);
        return des;
    }

    /**************编码****************/
    public static String encode(String value, int keyType, String publicKey) {
        ByteBuffer byteBuffer = null;
        try {
            byte[] aesKey = AesCipher.randomBytes(16);
            byte[] info = AesCipher.encrypt(aesKey, iv, value.getBytes());
            byte[] rsaKey = RsaUtils.encrypt(aesKey, keyType, publicKey);
            byteBuffer = ByteBuffer.allocate(2 + rsaKey.length + 4 + info.length);
            //写入 头部信息
            byteBuffer.put(MarkerBytes.MARKER);
            //加密后的秘钥信息
            byteBuffer.put(rsaKey);
            //写入数据长度信息
            byteBuffer.put(toBytes(new short[]{(short) info.length, (short) value.length()}));
            //写入数据主题
            byteBuffer.put(info);
            if (byteBuffer.hasArray()) {
                byte[] srcBytes = byteBuffer.array();
                return RsaUtils.base64Encode(srcBytes);
            }
        } catch (Exception e) {
            return "";
        } finally {
            if (byteBuffer != null) {
                byteBuffer.clear();
            }
        }
        return "";
    }


    public static short[] toShorts(byte[] data) {
        short[] des = new short[data.length >> 1];
        for (int i = 0; i < des.length; i++) {
            // Big-endian: bytes 0x01 and 0x90 give (1 << 8) | 0x90 = 400. Masking the low byte
            // stops 0x90 from sign-extending into the high bits.
            des[i] = (short) (data[i * 2] << 8 | data[i * 2 + 1] & 0xff);
        }
        return des;
    }

    public static byte[] toBytes(short[] data) {
        byte[] des = new byte[data.length << 1];
        for (int i = 0; i < data.length; i++) {
            des[i * 2] = (byte) (data[i] >> 8);
            des[i * 2 + 1] = (byte) (data[i] >> 0);
        }
        return des;
    }

}
