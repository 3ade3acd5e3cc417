/*
 * Plain holder; the example fills all three fields before calling QueueManager.joinQueue.
 */
package elvetia.gamebox;

/**
 * What QueueManager queues for: the game, the device it fills in once one is free, and the polling
 * interval in seconds.
 */
public class PlayInfo {
    public int queueUpdateInterval;
    public GameData gameInfo;
    public DeviceInfo deviceInfo;
}
