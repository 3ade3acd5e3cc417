/*
 * Plain holder; toString prints only the ranking and the wait time and leaves out gameInfo.
 */
package com.yd.elvetia.gameboxlib;

/**
 * The caller's place in the play queue for a game.
 */
public class QueueRankInfo {
    public GameInfo gameInfo;
    public int queueRanking;
    public int queueWaitTime;

    @Override
    public String toString() {
        return "QueueRankInfo{queueRanking=" + queueRanking + ", queueWaitTime=" + queueWaitTime + '}';
    }
}
