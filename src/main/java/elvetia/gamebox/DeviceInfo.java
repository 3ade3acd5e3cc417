/*
 * Plain holder filled from a server reply. Most of the stream settings, from gop to sound, have
 * setters but no getters here.
 */
package elvetia.gamebox;

/**
 * A cloud device as the server hands it out. status is the server's answer: 0 got a device, 1
 * queued. deviceList is the server's whole reply, the node list PlaySdkManager.play reads.
 */
public class DeviceInfo {

    /**
     * getValue gives 1 for ANDROID and 2 for IOS; the deviceType field keeps such a number as a
     * plain int rather than as this enum.
     */
    public enum DeviceType {
        ANDROID(1),
        IOS(2);

        private final int value;

        DeviceType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Names the device; the example logs it once a device is got.
     */
    private String padCode;
    private String deviceToken;
    private int status;
    private int usedTime;
    private int totalTime;
    private int deviceType;
    /**
     * Set for a queued answer; the example reads queueRanking from it and hands it to
     * QueueManager.joinQueue.
     */
    private RankInfo rankInfo;
    /**
     * Kept as the raw reply text; nothing here parses it.
     */
    private String deviceList;
    /**
     * Stream settings from the server, written through the setters and never read in this class.
     */
    private int gop;
    private int bitRate;
    private int compressionType;
    private int maxDescentFrame;
    private int minDescentFrame;
    private int maxFrameRate;
    private int minFrameRate;
    private int picQuality;
    private int resolution;
    private int sound;

    public String getPadCode() {
        return padCode;
    }

    public void setPadCode(String padCode) {
        this.padCode = padCode;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUsedTime(int usedTime) {
        this.usedTime = usedTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public RankInfo getRankInfo() {
        return rankInfo;
    }

    public void setRankInfo(RankInfo rankInfo) {
        this.rankInfo = rankInfo;
    }

    public String getDeviceList() {
        return deviceList;
    }

    public void setDeviceList(String deviceList) {
        this.deviceList = deviceList;
    }

    public void setGop(int gop) {
        this.gop = gop;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setCompressionType(int compressionType) {
        this.compressionType = compressionType;
    }

    public void setMaxDescentFrame(int maxDescentFrame) {
        this.maxDescentFrame = maxDescentFrame;
    }

    public void setMinDescentFrame(int minDescentFrame) {
        this.minDescentFrame = minDescentFrame;
    }

    public void setMaxFrameRate(int maxFrameRate) {
        this.maxFrameRate = maxFrameRate;
    }

    public void setMinFrameRate(int minFrameRate) {
        this.minFrameRate = minFrameRate;
    }

    public void setPicQuality(int picQuality) {
        this.picQuality = picQuality;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public void setSound(int sound) {
        this.sound = sound;
    }
}
