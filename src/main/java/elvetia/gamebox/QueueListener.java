package elvetia.gamebox;

/**
 * Callbacks for the stream's quality as the device changes it (PlaySdkManager.setQualityListener);
 * each reports the new value.
 */
public interface QueueListener {

    /**
     * 帧率变化通知
     */
    void onFpsChange(int fps);

    /**
     * 码率变化通知
     */
    void onBitrateChange(int bitrate);

    /**
     * 画质档位变化通知
     */
    void onQualityChange(int quality);

    /**
     * 编码方式变化通知
     */
    void onEncodeChange(int encodeType);

    /**
     * 分辨率变化通知
     */
    void onResolutionChange(int width, int height);

    /**
     * 最大 IDR 间隔变化通知
     */
    void onMaxIdrChange(int maxIdr);

}
