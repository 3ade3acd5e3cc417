package elvetia.gamebox;

/**
 * Nothing here checks that length fits within data.
 */
public class Payload {
    public byte[] data;
    public int length;

    public Payload(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }
}
