/*
 * Wraps a native streaming and input library for one remote pad, whose id string the instance
 * holds and passes to each native call. Public instance methods fill in that id and forward to the
 * static or private native methods. The native layer reports events through postEventFromNative,
 * which queues a Message on an EventNotifyHandler bound to a looper chosen at construction.
 * handleMessage then dispatches on that looper's thread to the registered EventHandler, parsing
 * transparent messages as JSON first. Events that arrive while no handler is set are dropped, so
 * setEventHandler should be called before playback starts; destory clears both the handler and the
 * pad id.
 */
package com.gc.brivitor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

import elvetia.gamebox.Logger;

public final class Player {
    public static final int CHECK_CONTROL_CREATE_SOCKET_ERROR = 12290;
    public static final int CHECK_CONTROL_CONNECT_FAILED = 12292;
    public static final int CHECK_CONTROL_CONNECTFD_NOTMATCH = 12293;
    public static final int CONTROL_SERVICE_CONNECT_FAILED = 8197;
    public static final int CONTROL_SERVICE_CONNECT_SUCCESS = 8192;
    public static final int CONTROL_SERVICE_WRONG_PAD_INFO = 8193;
    public static final int CONTROL_SERVICE_WRONG_SERVER_INFO = 8194;
    public static final int PLAYING_ALL_CONTROL_CONNECT_FAILED = 16388;
    public static final int PLAYING_SERVICE_ALREADY_PLAYING = 16387;
    public static final int PLAYING_SERVICE_INIT_ERROR = 16386;
    public static final int PLAYING_SERVICE_WRONG_PAD_INFO = 16385;
    /**
     * PLAY_* values are distinct bits, so they combine with OR: video plus audio is 1 | 2 = 3, the
     * value startPlay and setPlayType send when audio is enabled.
     */
    public static final int PLAY_AUDIO = 2;
    public static final int PLAY_SUBTITLE = 4;
    public static final int PLAY_VIDEO = 1;
    /**
     * These codes select the branch in sendInputSensor; only the altimeter branch ignores z.
     */
    public static final int SENSOR_TYPE_ACCELEROMETER = 4;
    public static final int SENSOR_TYPE_ALTIMETER = 3;
    public static final int SENSOR_TYPE_GRAVITY = 0;
    public static final int SENSOR_TYPE_GYRO = 2;
    public static final int SENSOR_TYPE_MAGNETOMETER = 1;
    public static final int SEND_KEY_DOWN = 1;
    public static final int SEND_KEY_UP = 2;
    public static final int SEND_PAD_MOVE = 8;
    public static final int SEND_PAD_TOUCH_DOWN = 4;
    public static final int SEND_PAD_TOUCH_UP = 16;
    /**
     * Read on the looper thread by EventNotifyHandler. It is null until setEventHandler is called
     * and is reset to null by destory.
     */
    private EventHandler eventHandler = null;
    /**
     * Set once in the constructor. If no looper was found it stays null, and postEventFromNative
     * then discards every event.
     */
    private EventNotifyHandler mEventNotifyHandler = null;
    private byte[] lock = new byte[0];
    /**
     * Passed as the first argument of each native call. When it is null or empty, the
     * TextUtils-guarded senders further down skip the native call.
     */
    private String PadId = "";
    public void setEventHandler(EventHandler event) {
        this.eventHandler = event;
    }
    private void onEvent(int what) {
        if (this.eventHandler == null) {
            Logger.debug("Must call setEventHandler first.");
        }
    }
    /**
     * Forwards to the registered handler on the caller's thread, or only logs if none is
     * registered.
     */
    private void onEventII(int what, int arg1, int arg2) {
        if (this.eventHandler == null) {
            Logger.debug("Must call setEventHandler first.");
        } else {
            this.eventHandler.onEventII(what, arg1, arg2);
        }
    }
    private void onEventPI(int what, ByteBuffer byteBuffer, int size) {
        if (this.eventHandler == null) {
            Logger.debug("Must call setEventHandler first.");
        } else {
            this.eventHandler.onEventPI(what, byteBuffer, size);
        }
    }
    /**
     * Static nested class, so it reaches its Player through an explicit field rather than an
     * implicit outer reference. handleMessage runs on the thread of the looper given to the
     * constructor.
     */
    private static class EventNotifyHandler extends Handler {
        private Player mPlayer;

        EventNotifyHandler(Player mPlayer, Looper looper) {
            super(looper);
            this.mPlayer = mPlayer;
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.what carries the native event code. Only the two transparent-message codes get
            // their own branches.
            switch (msg.what) {
                case EventCode.EVENT_CONTROL_TRANSPARENT_MSG /*21553*/:
                    Log.d("RendfingerTest", "EVENT_CONTROL_TRANSPARENT_MSG = 21553");
                    if (this.mPlayer.eventHandler != null) {
                        try {
                            // msg.obj must be a JSON string with "data" and "binder" keys. For
                            // example, {"data":"a","binder":"b"} with arg1 = 5 calls
                            // onTransparentMsg(5, "a", "b"). If a key is missing or the JSON is
                            // malformed, getString or the constructor throws JSONException, the
                            // stack trace is printed and no callback is made.
                            JSONObject object = new JSONObject((String) msg.obj);
                            this.mPlayer.eventHandler.onTransparentMsg(msg.arg1, object.getString("data"), object.getString("binder"));
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    return;
                case EventCode.EVENT_CONTROL_TRANSPARENT_MSG_R /*21554*/:
                    Log.d("RendfingerTest", "EVENT_CONTROL_TRANSPARENT_MSG_R = 21554");
                    if (this.mPlayer.eventHandler != null) {
                        // Unlike the success branch, obj is passed through as a plain string
                        // without JSON parsing.
                        this.mPlayer.eventHandler.onTransparentMsgFail(msg.arg1, msg.arg2, (String) msg.obj);
                        return;
                    }
                    return;
                default:
                    // Every other code, including the remaining EventCode values, reaches
                    // onEventII with what, arg1 and arg2; msg.obj is not passed on.
                    if (this.mPlayer.eventHandler != null) {
                        this.mPlayer.eventHandler.onEventII(msg.what, msg.arg1, msg.arg2);
                        return;
                    }
                    return;
            }
        }
    }

    /**
     * Event codes that arrive as msg.what. EVENT_SYS_SESSION_EXPIRED and NOTIFY_EVENT_BASE share
     * the value 9216, so a handler cannot tell them apart by code.
     */
    public class EventCode {
        public static final int EVENT_AUDIO_UPDATE_DATA = 46096;
        public static final int EVENT_AUDIO_UPDATE_INFO = 46097;
        public static final int EVENT_CONTROL_BITRATE_CHANGE = 21537;
        public static final int EVENT_CONTROL_CONNECT_FAILED = 13312;
        public static final int EVENT_CONTROL_CTL_TIME_LIMITED = 13316;
        public static final int EVENT_CONTROL_DELAY = 17431;
        public static final int EVENT_CONTROL_ENCODE_CHANGE = 21538;
        public static final int EVENT_CONTROL_FPS_CHANGE = 21536;
        public static final int EVENT_CONTROL_MAXIDR_CHANGE = 21540;
        public static final int EVENT_CONTROL_RESOLUTION_CHANGE = 21539;
        public static final int EVENT_CONTROL_TRANSPARENT_MSG = 21553;
        public static final int EVENT_CONTROL_TRANSPARENT_MSG_R = 21554;
        public static final int EVENT_PLAY_FAILED = 33792;
        public static final int EVENT_PLAY_RECONNECT = 33793;
        public static final int EVENT_SCREEN_STATUS = 25621;
        public static final int EVENT_SENSOR_INFO = 21541;
        public static final int EVENT_SYS_SESSION_EXPIRED = 9216;
        public static final int EVENT_VIDEO_FRAME_INFO = 21529;
        public static final int EVENT_VIDEO_QUALITYLEVEL_CHANGE = 21526;
        public static final int EVENT_VIDEO_UPDATE_DATA = 21521;
        public static final int EVENT_VIDEO_UPDATE_INFO_W_H = 21520;
        public static final int NOTIFY_EVENT_BASE = 9216;

    }

    public interface EventHandler {
        void onEventII(int what, int arg1, int arg2);

        void onEventPI(int what, ByteBuffer byteBuffer, int size);

        void onTransparentMsg(int channel, String data, String binder);

        void onTransparentMsgFail(int arg1, int arg2, String message);
    }

    /**
     * Looper.myLooper() is non-null only on a thread that has prepared a looper, such as the main
     * thread. If the constructor runs on a plain worker thread, events are delivered on the main
     * looper instead.
     */
    public Player(String padId) {
        Looper looper = Looper.myLooper();
        if (looper != null) {
            this.mEventNotifyHandler = new EventNotifyHandler(this, looper);
        } else {
            Looper mainLooper = Looper.getMainLooper();
            if (mainLooper != null) {
                this.mEventNotifyHandler = new EventNotifyHandler(this, mainLooper);
            } else {
                this.mEventNotifyHandler = null;
            }
        }
        this.PadId = padId;
    }

    // Called from native code; forwards the event to the handler's thread.
    private static void postEventFromNative(Object PlayerRef, int event, int arg1, int arg2, Object obj) {
        // PlayerRef must be a Player or the cast throws ClassCastException. A null reference sends
        // nothing.
        Player player = (Player) PlayerRef;
        if (player != null && player.mEventNotifyHandler != null) {
            // obtainMessage takes a pooled Message. sendMessage only queues it, so the callback
            // runs later on the looper thread rather than on the native caller's thread.
            Message msg = player.mEventNotifyHandler.obtainMessage(event, arg1, arg2, obj);
            player.mEventNotifyHandler.sendMessage(msg);
        }
    }

    /**
     * Static natives take the pad id explicitly and need no Player instance. Of the instance
     * natives, all except getIFrame are private and are reached through wrappers that supply
     * PadId.
     */
    public static native void RequestControlGrant(String padId, boolean isSend);

    public native void getIFrame(String padId);

    public static native int updatePadList(String padList);

    public static native void updateLoginData(int platformId, String deviceId, String appVersion, String deviceKey, int hostApiLevel);

    public static native void onInit(String domain, String serviceVersion);

    public static native String getErrMsg(int errorCode);

    public static native void showLog(String log);

    /**
     * Returns a play id; startPlay treats -1 as failure.
     */
    private native int play(String padId, String url, int videoPort, int audioPort, int playType, int encodeType, int isHardEncode, int bitrate, int resolution, int maxFps, int play_play, int decodeType);

    public static native void sendInputAccelerometer(String padId, float x, float y, float z);

    public static native void sendInputAltimeter(String padId, float x, float y);

    private static native int sendAudio(String padId, int size, byte[] buffer);

    private static native int sendVideo(String padId, int size, byte[] buffer);

    public static native void sendInputGyro(String padId, float x, float y, float z);

    public static native void sendInputGravity(String padId, float x, float y, float z);

    public static native void sendInputLocation(String padId, float latitude, float longitude, float altitude, float horizontalAccuracy, float verticalAccuracy, float speed, float course, float speedAccuracy, String timestamp);

    public static native void sendInputMagnetometer(String padId, float x, float y, float z);

    private native void sendKeyEvent(String padId, int key, int type);

    private native void sendPadTouchEvent(String padId, int type, int pointCount, int[] axisX, int[] axisY, float[] axixPressure);

    public static native void sendTransparentMsg(String padId, int channel, String padTransparentMsg, String extraInfo);

    public static native void setBitrate(String padId, int bitrate);

    public static native void setEncodeType(String padId, int encodeType);

    private native void setPlayType(String padId, int playType);

    public static native void setResolutionlevel(String padId, int resolution);

    private native void setupPlay(String padId, int width, int height, int iframeInterval);

    /**
     * Being synchronized, it locks on the Player instance, so concurrent stop calls on one Player
     * run one at a time.
     */
    private synchronized native void stop(String padId);

    private native void sendCharEvent(String padId, int key, String cottent, int type);

    public static native int telnet(String ip, int port);

    public static native int connectControlTest(String hostName, int port);

    public String getErrorMsg(int errorCode) {
        return getErrMsg(errorCode);
    }

    /**
     * Builds the native play flags and starts playback. canAudio picks playType 3 (video and
     * audio) or 1 (video only), and encodeFlag picks one of two fixed encode codes. The rotate
     * argument is passed in the play_play position, and decodeType is always 1. A native result of
     * -1 becomes 10005; any other value is returned unchanged as the play id.
     */
    public int startPlay(int videoPort, int audioPort, String ip, boolean canAudio, boolean encodeFlag, int isHardEncode, int bitrate, int resolution, int maxFps, int rotate) {
        int playType;
        int encodeType;
        if (canAudio) {
            playType = PLAY_VIDEO | PLAY_AUDIO;
        } else {
            playType = PLAY_VIDEO;
        }
        if (encodeFlag) {
            encodeType = 65793;
        } else {
            encodeType = 65792;
        }
        Logger.info("isHardEncode:" + isHardEncode + " bitrate=" + bitrate + " resolutionLevel=" + resolution + " fps=" + maxFps);
        int PlayID = play(this.PadId, ip, videoPort, audioPort, playType, encodeType, isHardEncode, bitrate, resolution, maxFps, rotate, 1);
        if (PlayID == -1) {
            return 10005;
        }
        return PlayID;
    }

    /**
     * Changes the audio and video selection without restarting playback.
     */
    public void setPlayType(boolean canAudio) {
        int playType;
        // Same mapping as startPlay.
        if (canAudio) {
            playType = PLAY_VIDEO | PLAY_AUDIO;
        } else {
            playType = PLAY_VIDEO;
        }
        Logger.debug(this.PadId + ":" + canAudio);
        setPlayType(this.PadId, playType);
    }

    public void stop() {
        stop(this.PadId);
    }

    /**
     * After this, PadId is null. sendInputSensor, sendInputLocation and sendTransparentMessage
     * then do nothing, and sendAudio and sendVideo return -2. The other wrappers pass the null id
     * on to native code, and events queued before the call are dropped because eventHandler is now
     * null.
     */
    public void destory() {
        this.eventHandler = null;
        this.PadId = null;
    }

    /**
     * actionMask goes to the native type parameter. axisX, axisY and pressure are per-point
     * arrays, and pointCount tells the native side how many entries to read.
     */
    public void sendPadTouchEvent(int actionMask, int pointCount, int[] axisX, int[] axisY, float[] pressure) {
        sendPadTouchEvent(this.PadId, actionMask, pointCount, axisX, axisY, pressure);
    }

    public void sendKeyEvent(int key, int type) {
        sendKeyEvent(this.PadId, key, type);
    }

    public void setupPlay(int TSPort, int iframeInterval, int codeRate) {
        Logger.debug("frameCount:" + codeRate);
        setupPlay(this.PadId, TSPort, iframeInterval, codeRate);
    }

    public void getIFrame() {
        getIFrame(this.PadId);
    }

    /**
     * minfs is forwarded unchanged as the bitrate value.
     */
    public void setPadBitrate(int minfs) {
        setBitrate(this.PadId, minfs);
    }

    public void setPadEncodeType(int encode) {
        setEncodeType(this.PadId, encode);
    }

    public void setPadResolutionLevel(int resolutionleve) {
        setResolutionlevel(this.PadId, resolutionleve);
    }

    /**
     * Returns without calling native code when PadId is null or empty, or when type is not one of
     * the five SENSOR_TYPE codes. For example, type 3 (altimeter) sends only x and y and ignores
     * z.
     */
    public void sendInputSensor(int type, float x, float y, float z) {
        if (!TextUtils.isEmpty(this.PadId)) {
            switch (type) {
                case SENSOR_TYPE_GRAVITY:
                    sendInputGravity(this.PadId, x, y, z);
                    return;
                case SENSOR_TYPE_MAGNETOMETER:
                    sendInputMagnetometer(this.PadId, x, y, z);
                    return;
                case SENSOR_TYPE_GYRO:
                    sendInputGyro(this.PadId, x, y, z);
                    return;
                case SENSOR_TYPE_ALTIMETER:
                    sendInputAltimeter(this.PadId, x, y);
                    return;
                case SENSOR_TYPE_ACCELEROMETER:
                    sendInputAccelerometer(this.PadId, x, y, z);
                    return;
                default:
                    return;
            }
        }
    }

    public void sendInputLocation(float latitude, float longitude, float altitude, float horizontalAccuracy, float verticalAccuracy, float speed, float course, float speedAccuracy, String timestamp) {
        if (!TextUtils.isEmpty(this.PadId)) {
            sendInputLocation(this.PadId, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, speed, course, speedAccuracy, timestamp);
        }
    }

    /**
     * Returns the native result, or -2 without calling native code when PadId is null or empty.
     */
    public int sendAudio(int size, byte[] buffer) {
        if (!TextUtils.isEmpty(this.PadId)) {
            return sendAudio(this.PadId, size, buffer);
        }
        return -2;
    }

    /**
     * Same guard and -2 return as sendAudio, but forwards the buffer to the video native.
     */
    public int sendVideo(int size, byte[] buffer) {
        if (!TextUtils.isEmpty(this.PadId)) {
            return sendVideo(this.PadId, size, buffer);
        }
        return -2;
    }

    /**
     * Silently skips the send when PadId is null or empty, so the caller gets no failure signal in
     * that case.
     */
    public void sendTransparentMessage(int type, String padTransparentMsg, String extraInfo) {
        if (!TextUtils.isEmpty(this.PadId)) {
            sendTransparentMsg(this.PadId, type, padTransparentMsg, extraInfo);
        }
    }

    // Not supported: always returns -2.
    public int setVideoRatio(float ratio) {
        TextUtils.isEmpty(this.PadId);
        return -2;
    }
}
