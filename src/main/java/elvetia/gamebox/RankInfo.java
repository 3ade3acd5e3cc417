/*
 * Holds a player's queue state for a cloud device: position, expected wait, queue size and whether
 * queuing is supported.
 */
package elvetia.gamebox;

public class RankInfo {
	
	/** 
	 * 排队队列中更新
	 * -1 不在队列中
	 * 正数：玩家在队列中的位置
	 */
	public int queueRanking;
	
	/**
	 * 排队队列中更新
	 * 玩家预计等待排队的时间
	 */
	public int queueWaitTime;
	
	/**
	 * Set from playQueueCount in the device reply, -1 when that key is absent.
	 */
	public int playQueueCount;
	
	public GameData gameInfo;
	
	 /**
     * 设备是否支持排队功能
     */
    public boolean supportPlayQueue;
    
    public RankInfo() {
    }
    
    public RankInfo(int queueRanking, int queueWaitTime) {
    	this.queueRanking = queueRanking;
    	this.queueWaitTime = queueWaitTime;
    }

	@Override
	public String toString() {
		return "RankInfo{" +
				"queueRanking=" + queueRanking +
				", queueWaitTime=" + queueWaitTime +
				", gameInfo=" + gameInfo +
				'}';
	}
}
