/*
 * Abstract contract for a game session on a cloud device: subclasses start play into an Activity's
 * container, stop it, and pass events to the registered listeners. It implements
 * QueueManager.QueueQueryCallback, so one object can be registered with QueueManager while the
 * device is queued and then started once one is free, as ExampleActivity does. Only pkgName is
 * kept by the base class; all behaviour lives in subclasses.
 */
package com.yd.elvetia.gameboxlib;

import android.app.Activity;

import java.util.Map;

import elvetia.gamebox.DeviceInfo;
import elvetia.gamebox.GameData;
import elvetia.gamebox.QueueManager;

/**
 * A game session on a cloud device, as an app drives it. It hears the play queue through
 * QueueManager while the device is still queued.
 */
public abstract class DeviceControl implements QueueManager.QueueQueryCallback {

    /**
     * Set only by the constructor and kept for subclasses.
     */
    protected String pkgName;

    public interface PlayListener {
        void onScreenChange(int landscape);

        void onPingUpdate(int delay);

        /**
         * Return false to finish the Activity.
         */
        boolean onNoOpsTimeout(int type, long timeout);
    }

    public interface TimeCountDownListener {
        void countDown(int secondsLeft);
    }

    public interface DataTransferListener {
        void onReceiveData(Map<String, String> data);

        void onSendFailed(int code);
    }

    public interface SensorSamplerListener {
        void onSensorSamper(int type, int state);
    }

    public DeviceControl(String pkgName) {
        this.pkgName = pkgName;
    }

    /**
     * The example passes the id of a FrameLayout in its own layout and gets each message and code
     * through the callback.
     */
    public abstract void startGame(Activity activity, int containerId, APICallback<String> callback);

    public abstract void setPlayListener(PlayListener listener);

    public abstract void stopGame();

    public abstract void setTimeCountDownListener(int countDownSeconds, TimeCountDownListener listener);

    public abstract void setNoOpsTimeout(long pingInterval, long idleTimeout);

    /**
     * Note the return types: getConfig gives the DeviceInfo and getDeviceInfo the GameData.
     */
    protected abstract DeviceInfo getConfig();

    protected abstract GameData getDeviceInfo();

    public abstract boolean isReleased();

    public abstract void sendMessageToDevice(Map<String, String> paramMap);

    public abstract void registerDataTransferListener(DataTransferListener listener);

    public abstract String getDeviceToken();

    /**
     * The example's callback is handed a QueueRankInfo that can be null, together with the code.
     */
    public abstract void registerQueueCallback(APICallback<QueueRankInfo> callback);

    public abstract void registerSensorSamplerListener(SensorSamplerListener listener);

    /**
     * Two overloads: raw bytes with their length, or an action with float values.
     */
    public abstract void sendSensorInputData(int sensorType, int length, byte[] data);

    public abstract void sendSensorInputData(int sensorType, int action, float... data);

    public abstract void setVideoOrientation(int orientation);

    public abstract void switchQuality(@APIConstants.VideoQuality String quality);

    public abstract void setAudioSwitch(boolean on);
}
