/*
 * One eagerly made, process-wide instance holds these settings as plain fields. Callers set them
 * through the setters and the SDK reads them back through the getters.
 */
package com.yd.elvetia.gameboxlib;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings the SDK's caller gives for its games: the member level sent with queue requests, the
 * mock properties sent to a device before play, and the play SDK's log path.
 */
public class GameBoxManager {

    public enum MemberLevel {
        NORMAL,
        VIP
    }

    /**
     * Made when the class loads, so every getInstance call, with any Context, returns this same
     * object.
     */
    private static final GameBoxManager instance = new GameBoxManager();

    /**
     * NORMAL until the caller sets VIP.
     */
    private MemberLevel memberLevel = MemberLevel.NORMAL;
    /**
     * Starts empty; setDeviceMockInfo stores the given map itself and the getter returns that live
     * map.
     */
    private Map<String, String> deviceMockInfo = new HashMap<>();
    /**
     * Null until set; the example points it at a playsdk path under the app's files directory.
     */
    private String logFilePath;

    public static GameBoxManager getInstance(Context context) {
        return instance;
    }

    public MemberLevel getMemberLevel() {
        return memberLevel;
    }

    public void setMemberLevel(MemberLevel memberLevel) {
        this.memberLevel = memberLevel;
    }

    public Map<String, String> getDeviceMockInfo() {
        return deviceMockInfo;
    }

    public void setDeviceMockInfo(Map<String, String> deviceMockInfo) {
        this.deviceMockInfo = deviceMockInfo;
    }

    public String getLogFilePath() {
        return logFilePath;
    }

    public void setLogFilePath(String logFilePath) {
        this.logFilePath = logFilePath;
    }
}
