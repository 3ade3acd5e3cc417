/*
 * Callback interface that receives an integer code when decoding fails.
 */
package elvetia.gamebox;

public interface DecoderListener {
    void decoderAbnormal(int error);//解码异常
}
