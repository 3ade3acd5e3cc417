/*
 * Plain public fields with no checks, filled by whoever builds it; QueueRankInfo carries one.
 */
package com.yd.elvetia.gameboxlib;

/**
 * A game as the SDK's caller sees it.
 */
public class GameInfo {
    public int gid;
    public String downloadUrl;
    public String name;
    public String pkgName;
    public String iconUrl;
    public int playCount;
    public int totalTime;
    public int usedTime;
    public int size;
}
