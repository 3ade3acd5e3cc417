package elvetia.gamebox;

/**
 * A frame that waits for the decoder: its bytes and its frame type.
 */
public class Payload {
    public byte[] data;
    public int frameType;

    public Payload(byte[] data, int frameType) {
        this.data = data;
        this.frameType = frameType;
    }
}
