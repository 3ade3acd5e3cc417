package elvetia.gamebox;

/**
 * Callbacks for progress through the play queue; each reports one int value.
 */
public interface QueueListener {

    /**
     * 状态变化通知
     */
    void onStatusChanged(int status);

    /**
     * 排队剩余时间变化通知
     */
    void onTimeChanged(int time);

    /**
     * 排位变化通知
     */
    void onRankingChanged(int ranking);

    /**
     * 排队结束通知
     */
    void onQueueFinished(int errorCode);

    /**
     * 排队状态进度通知
     * @param progress 进度
     */
    void onProgress(int progress, int type);

    /**
     * 在排队过程中发生错误
     */
    void onError(int type);

}
