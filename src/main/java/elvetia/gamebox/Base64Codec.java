/*
 * Converts between binary data and standard Base64 text that uses '+' and '/'. decode skips CR,
 * LF, space and tab anywhere in the input and counts trailing '=' as padding. It packs each four
 * 6-bit values into three bytes and returns null on any other character. encode writes four
 * alphabet characters per three input bytes, puts an LF after every 76 characters and pads the
 * last group with '='. Neither method keeps state; ALPHABET is the only shared data.
 */
package elvetia.gamebox;

import java.io.UnsupportedEncodingException;

/**
 * Base64 编码/解码实现
 */
public final class Base64Codec {
    /**
     * The array index is the 6-bit value from 0 to 63. decode inverts this mapping with arithmetic
     * instead of a lookup.
     */
    private static final byte[] ALPHABET = {
            (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F', (byte) 'G', (byte) 'H',
            (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P',
            (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X',
            (byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f',
            (byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n',
            (byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r', (byte) 's', (byte) 't', (byte) 'u', (byte) 'v',
            (byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z', (byte) '0', (byte) '1', (byte) '2', (byte) '3',
            (byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) '+', (byte) '/'
    };

    /**
     * Decodes a byte array containing characters in the Base64 alphabet.
     *
     * @param data A byte array containing Base64 character data
     * @return a byte array containing binary data, or null if the byte array could not be decoded
     */
    public static byte[] decode(final byte[] data) {
        return decode(data, data.length);
    }

    /**
     * Decodes a byte array containing characters in the Base64 alphabet.
     *
     * @param data A byte array containing Base64 character data
     * @param size Number of bytes in the data array to be decoded
     * @return a byte array containing binary data, or null if the byte array could not be decoded
     */
    public static byte[] decode(final byte[] data, int size) {
        // The capacity counts padding and whitespace too, so it is an upper bound: a size of 8
        // gives 6. Inputs shorter than 4 bytes return an empty array.
        int length = size / 4 * 3;
        if (length == 0) {
            return new byte[0];
        }
        byte[] result = new byte[length];
        int tail = 0;
        int head = 0;

        // Walks back from the end, dropping whitespace and counting '=' (61) until another
        // character appears. For "QQ==" this gives tail 2 and size 2.
        while (true) {
            byte base64Char = data[size - 1];
            if (base64Char == 10 || base64Char == 13 || base64Char == 32 || base64Char == 9) {
                // trailing whitespace is skipped
            } else {
                if (base64Char != 61) {
                    break;
                }
                ++tail;
            }
            --size;
        }

        int r = 0;
        int n = 0;
        for (int i = 0; i < size; ++i) {
            byte base64Char = data[i];
            if (base64Char == 10 || base64Char == 13 || base64Char == 32 || base64Char == 9) {
                // whitespace is skipped
            } else {
                // Maps ASCII ranges to 6-bit values: 'A'-'Z' become 0-25, 'a'-'z' minus 71 become
                // 26-51, '0'-'9' plus 4 become 52-61, and '+' and '/' become 62 and 63.
                if (base64Char >= 65 && base64Char <= 90) {
                    base64Char -= 65;
                } else if (base64Char >= 97 && base64Char <= 122) {
                    base64Char -= 71;
                } else if (base64Char >= 48 && base64Char <= 57) {
                    base64Char += 4;
                } else if (base64Char == 43) {
                    base64Char = 62;
                } else if (base64Char == 47) {
                    base64Char = 63;
                } else {
                    return null;
                }

                // r gathers 6 bits per character. After every fourth character, the low 24 bits
                // are split into three bytes by masking, so the older bits shifted higher are
                // ignored.
                r = r << 6 | base64Char;
                if (n % 4 == 3) {
                    result[head++] = (byte) ((r & 16711680) >> 16);
                    result[head++] = (byte) ((r & '\uff00') >> 8);
                    result[head++] = (byte) (r & 255);
                }

                ++n;
            }
        }

        // Leftover characters of the padded group sit in the low bits, and shifting by tail*6
        // treats the '=' as zero bits. For "QQ==", r = 16<<6|16 = 1040, and 1040<<12 = 0x410000
        // yields the single byte 0x41. A tail of 1 yields two bytes.
        if (tail > 0) {
            r <<= tail * 6;
            result[head++] = (byte) ((r & 16711680) >> 16);
            if (tail == 1) {
                result[head++] = (byte) ((r & '\uff00') >> 8);
            }
        }

        // Trims the capacity that the estimate reserved but the loop did not fill.
        byte[] copy = new byte[head];

        System.arraycopy(result, 0, copy, 0, head);
        return copy;
    }

    /**
     * Encodes a byte array into characters from the Base64 alphabet.
     *
     * @param data    The source byte array
     * @param charset charset name
     * @return a string containing characters from the Base64 alphabet
     * @throws UnsupportedEncodingException if charset unsupported
     */
    public static String encode(final byte[] data, String charset) throws UnsupportedEncodingException {

        // 4 chars per 3 bytes, plus a line break every 76 chars
        int estimateSize = (data.length * 4) / 3;
        // The size is 4/3 of the input, plus one slot per 76 characters for line breaks, plus 3
        // for the padded last group. For 10 bytes the estimate is 13 and the array holds 16,
        // exactly the 16 characters written.
        byte[] result = new byte[estimateSize + (estimateSize / 76) + 3];

        int i;
        int j = 0;
        int r = 0;
        // q is the largest multiple of 3 not above the length. The 0 to 2 bytes after it are
        // handled by the switch.
        int q = data.length - (data.length % 3);

        for (i = 0; i < q; i += 3) {
            // Splits the group into four indices: the top 6 bits of byte 0; the low 2 of byte 0
            // with the top 4 of byte 1; the low 4 of byte 1 with the top 2 of byte 2; the low 6 of
            // byte 2. The & 255 masks stop negative bytes from extending their sign.
            result[j++] = ALPHABET[(data[i] & 255) >> 2];
            result[j++] = ALPHABET[(data[i] & 3) << 4 | (data[i + 1] & 255) >> 4];
            result[j++] = ALPHABET[(data[i + 1] & 15) << 2 | (data[i + 2] & 255) >> 6];
            result[j++] = ALPHABET[data[i + 2] & 63];
            // r counts the LFs already written, so j - r counts alphabet characters only. No break
            // is written after the padded tail group.
            if ((j - r) % 76 == 0 && j != 0) {
                result[j++] = 10;
                ++r;
            }
        }

        // One leftover byte gives two characters plus "==", and two give three characters plus
        // "=". The shifts fill the missing bits with zeros.
        switch (data.length % 3) {
            case 1:
                result[j++] = ALPHABET[(data[q] & 255) >> 2];
                result[j++] = ALPHABET[(data[q] & 3) << 4];
                result[j++] = 61;
                result[j++] = 61;
                break;
            case 2:
                result[j++] = ALPHABET[(data[q] & 255) >> 2];
                result[j++] = ALPHABET[(data[q] & 3) << 4 | (data[q + 1] & 255) >> 4];
                result[j++] = ALPHABET[(data[q + 1] & 15) << 2];
                result[j++] = 61;
                break;
        }

        // Only the first j bytes are used. They are all ASCII, and charset names the encoding used
        // to read them.
        return new String(result, 0, j, charset);
    }
}
