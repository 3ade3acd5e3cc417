/*
 * Runs one remote game session: if queued, it first waits for the queue to hand it a device, then
 * initialises the streaming SDK, adds a play fragment, starts playback and enforces the session's
 * remaining time. Control goes from startGame to initSdk, whose success callback posts handler
 * message 1 (initDevice); that posts message 2 (play) from a task run through ThreadPoolManager.
 * stopGame posts message 3 to release, and the timer posts message 4 each second for the
 * countdown. The inner SdkListener turns SDK events into startCallback results, ping, queue,
 * sensor and transparent-message notifications. startTime, taken in the constructor, anchors both
 * the forced stop and the countdown, so the remaining time counts from construction and not from
 * the start of playback.
 */
package elvetia.gamebox;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.brivitor.playsdk.fragment.PlayFragment;
import com.yd.elvetia.gameboxlib.APICallback;
import com.yd.elvetia.gameboxlib.APIConstants;
import com.yd.elvetia.gameboxlib.DeviceControl;
import com.yd.elvetia.gameboxlib.GameBoxManager;
import com.yd.elvetia.gameboxlib.QueueRankInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import elvetia.gamebox.QueueManager.QueueOperateType;
import elvetia.gamebox.QueueManager.QueueStatus;

public class GameDeviceControl extends DeviceControl {

    private static final String TAG = "DeviceControl";

    /**
     * Created in initDevice and started by the first play result. It gathers ping delays while
     * started, and doRelease stops it and reports them.
     */
    private DelayQueue delayQueue;
    /**
     * Created only by startGame, so stopGame reports a duration only when a game was actually
     * started.
     */
    private ElapsedTimer stopwatch;
    /**
     * Rebuilt from config by initDeviceToken whenever config changes: in the constructor and when
     * the queue supplies a device.
     */
    private DeviceToken deviceToken;
    private Activity activity;
    /**
     * View id in the activity that playFragment is added to in initDevice.
     */
    private int containerId;
    private Context context;
    //true 表示播放过，仅供播放成功事件事用，如果播放成功了，中间又发生播放失败后者较慢的情况以此来区分
    private boolean playStarted = false;
    //游戏数据
    private GameData gameData;
    //设备信息
    protected DeviceInfo config;
    private GameConnector gameConnector;

    /**
     * Receives play results (1001, 1002), SDK errors, -1006 on SDK init failure and 1011 on
     * release; doRelease nulls it after the 1011 call.
     */
    private APICallback<String> startCallback;

    private PlayFragment playFragment;
    /**
     * Threshold for countdown reports: at 0 or below every tick is reported, otherwise only the
     * ticks inside the last countDownSeconds.
     */
    private int countDownSeconds = 0;
    /**
     * Wall-clock milliseconds at construction, used as the zero point for the remaining time.
     */
    private long startTime;
    private TimeCountDownListener timeCountDownListener;
    private DataTransferListener dataTransferListener;
    private Timer timer;
    /**
     * Set only at the end of doRelease and read by isReleased.
     */
    private AtomicBoolean released = new AtomicBoolean(false);
    private SdkListener sdkListener;
    /**
     * Guarded by its own monitor in register and notify; entries are compared by identity, so one
     * instance is held once.
     */
    private final List<APICallback<QueueRankInfo>> queueCallbacks = new ArrayList<>();
    /**
     * Set when SDK init begins, so the "grtt" duration reported in onPlayReady spans SDK init,
     * device setup and first playback.
     */
    private volatile long queueStartTime;
    /**
     * While true, startGame is refused and doRelease skips SDK and device teardown; onQueueStatus
     * clears it when a device arrives.
     */
    private volatile boolean queued = false;
    private PlayListener playListener;
    /**
     * Read only when message 2 runs, so it must be set before play starts to affect the stream.
     */
    private int videoOrientation = 0;
    private SensorSamplerListener sensorSamplerListener;

   /**
    * Bound to the main looper, so init, play, release and countdown all run in turn on the UI
    * thread, whichever thread posted them.
    */
   private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    initDevice();
                    break;
                }
                case 2: {
                    //播放
                    PlaySdkManager.getInstance().setOrientation(videoOrientation);
                    // Plays on config's device list, so by this point config must be the device
                    // that was assigned, not a queue placeholder.
                    PlaySdkManager.getInstance().play(config.getDeviceList(), PlaySdkManager.gradeLevel, pkgName,
                            PlaySdkManager.playType, PlaySdkManager.useTcp, PlaySdkManager.codecType,
                            PlaySdkManager.resolution, PlaySdkManager.screenWidth, PlaySdkManager.audioMode,
                            PlaySdkManager.screenHeight);
                    break;
                }
                case 3: {
                    //destroy
                    doRelease();
                    break;
                }
                case 4: {
                    //倒计时
                    notifyCountDown();
                    break;
                }
            }
        }
    };

    /**
     * Sets up the play SDK listeners before any play request, so early events reach sdkListener.
     * Fragment and play happen only if the activity is still alive; the end-of-session timer is
     * scheduled either way.
     */
    private void initDevice() {

        if (DebugConfig.debug) {
            Logger.debug(TAG, "DeviceControl doInit");
        }
        //初始化延迟队列
        delayQueue = new DelayQueue();
        playFragment = new PlayFragment();
        sdkListener = new SdkListener();
        PlaySdkManager.getInstance().setPlayListener(sdkListener);
        PlaySdkManager.getInstance().setPlayType(true);
        PlaySdkManager.getInstance().setQualityListener(sdkListener);
        if (activity != null && !activity.isFinishing()) {
            // commitAllowingStateLoss lets the fragment be added even after the activity's state
            // has been saved, where a plain commit would throw.
            activity.getFragmentManager().beginTransaction().add(containerId, playFragment).commitAllowingStateLoss();
            ThreadPoolManager.getInstance().executeUi(new Runnable() {
                @Override
                public void run() {
                    // Mock device info, if any, is applied for config's pad before play is
                    // requested.
                    Map<String, String> mockInfo = GameBoxManager.getInstance(context).getDeviceMockInfo();
                    if (!mockInfo.isEmpty()) {
                        DeviceRequest.mockDeviceInfo(context, config.getPadCode(), mockInfo);
                    }
                    // Hands play back to the handler so it runs on the main thread after the mock
                    // step.
                    handler.sendEmptyMessage(2);
                }
            });
        }
        // The timer must exist before startCountDown, which does nothing while it is null.
        timer = new Timer();
        // A listener set before the timer existed is scheduled now
        if (timeCountDownListener != null) {
            startCountDown();
        }
        // Absolute end of the session; for example startTime 1,000,000 ms and 300 s remaining give
        // 1,300,000 ms.
        final long endTs = startTime + gameData.getRemainingTime() * 1000;
        if (DebugConfig.debug) {
            Logger.debug(TAG, "DeviceControl scheduleTimer endTime = " + new Date(endTs).toString());
        }
        // One-shot task that stops play and cancels the whole timer, which also ends the
        // per-second countdown task. If endTs is already past, java.util.Timer runs it at once.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                PlaySdkManager.getInstance().stopPlay();
                timer.cancel();
            }
        }, new Date(endTs));
    }

    /**
     * When still queued, only the listeners and the release flag are reset, because no SDK session
     * or device connection was started.
     */
    private void doRelease() {
        if (DebugConfig.debug)
            Logger.debug(TAG, "DeviceControl doRelease");
        if (!queued) {
            // Clearing the activity keeps a later idle-timeout event from finishing it.
            activity = null;
            PlaySdkManager.getInstance().destroy();
            if (gameConnector != null && config != null && gameData != null) {
                // Disconnect needs config, gameData and gameConnector together; if any is null the
                // step is skipped.
                gameConnector.disconnect(config, String.valueOf(gameData.getGid()));
            }
            if (timer != null) {
                timer.cancel();
            }

            if (delayQueue != null) {
                delayQueue.stop();
                List<?> ds = delayQueue.getDelayList();
                // Upper bound handed to the reporter for the number of delay entries sent.
                int reportLength = 600;
                Logger.debug(TAG, String.format("tryCleanUp() delayListSize = %d, maxReportLen = %d", ds.size(), reportLength));
                if (!ds.isEmpty()) {
                    // A delay report is sent only when at least one ping was recorded.
                    EventReporter.reportList(context, "grdl", gameData.getPkgName(), ds, reportLength);
                }
            }
        }
        // With these cleared, later countdown ticks and incoming transparent messages reach no
        // listener.
        dataTransferListener = null;
        timeCountDownListener = null;
        sdkListener = null;
        released.set(true);
        // The start callback hears 1011 once and is then dropped, so a second release does not
        // call it again.
        if (startCallback != null) {
            startCallback.onAPICallback("Release Success", 1011);
            startCallback = null;
        }
    }

    /**
     * Takes startTime here, so time spent waiting in the queue uses up remaining time. queueConfig
     * must be non-null, because initDeviceToken reads its token at once.
     */
    public GameDeviceControl(Context context, GameData gameData, DeviceInfo queueConfig, boolean queued) {
        super(gameData.getPkgName());
        this.context = context;
        this.config = queueConfig;
        startTime = System.currentTimeMillis();
        this.gameData = gameData;
        this.gameConnector = new GameConnector(this.context);
        initDeviceToken();
        this.queued = queued;
    }

    @Override
    public void startGame(@NonNull Activity activity, @IdRes int containerId, @NonNull APICallback<String> callback) {
        // A queued session is refused with -1008 and nothing is stored; the caller must call again
        // after the queue reports 1007.
        if (queued) {
            callback.onAPICallback("waiting device queue", -1008);
            return;
        }
        this.activity = activity;
        this.containerId = containerId;
        this.startCallback = callback;
        // Measures the whole played session, from this call until stopGame reports it as "grt".
        stopwatch = new ElapsedTimer();
        initSdk();
    }

    @Override
    public void setPlayListener(PlayListener listener) {
        this.playListener = listener;
    }

    @Override
    public void stopGame() {
        if (stopwatch != null) {
            EventReporter.reportDuration(context, "grt", gameData.getPkgName(), stopwatch.getElapsedMillis());
        }
        // Release runs later on the main thread, so isReleased stays false until message 3 has
        // been handled.
        handler.sendEmptyMessage(3);
    }

    @Override
    public void setTimeCountDownListener(int countDownSeconds, TimeCountDownListener listener) {
        // If the timer does not exist yet, startCountDown schedules nothing; initDevice schedules
        // the ticks once it creates the timer.
        this.timeCountDownListener = listener;
        this.countDownSeconds = countDownSeconds;
        startCountDown();
    }

    @Override
    public void setNoOpsTimeout(long pingInterval, long idleTimeout) {
        // Both values must be positive to reach the SDK; otherwise the call is ignored.
        if (pingInterval > 0 && idleTimeout > 0) {
            PlaySdkManager.getInstance().setTimeouts(pingInterval, idleTimeout);
        }
    }

    @Override
    protected DeviceInfo getConfig() {
        return config;
    }

    @Override
    protected GameData getDeviceInfo() {
        return gameData;
    }

    @Override
    public boolean isReleased() {
        return released.get();
    }

    @Override
    public void sendMessageToDevice(Map<String, String> paramMap) {
        // Wraps the map as a CUSTOM_DATA request for this package; replies arrive through
        // onTransparentMsg, which handles only type 2.
        String msg = MessageCodec.buildRequest(gameData.getPkgName(), BoxAction.CUSTOM_DATA, paramMap);
        PlaySdkManager.getInstance().sendTransparentMsg(1, msg, MessageCodec.serviceComponent(gameData.getPkgName()));
    }

    @Override
    public void registerDataTransferListener(DataTransferListener listener) {
        this.dataTransferListener = listener;
    }

    /**
     * 定时回调CountDown
     */
    private void startCountDown() {
        // Repeats every 1000 ms starting at once; the tick only posts message 4 so that
        // notifyCountDown runs on the main thread.
        if (timer != null) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(4);
                }
            }, 0, 1000);
        }
    }

    private void notifyCountDown() {
        // Remaining ms = allowance minus elapsed; for example 300 s allowed and 280,000 ms elapsed
        // gives 20,000. With countDownSeconds 30, 20,000 <= 30,000, so countDown(20) is sent. The
        // value goes negative after expiry, and integer division truncates -500 to 0.
        long millis = gameData.getRemainingTime() * 1000 - (System.currentTimeMillis() - startTime);
        if (millis <= countDownSeconds * 1000L || countDownSeconds <= 0) {
            if (timeCountDownListener != null) {
                timeCountDownListener.countDown((int) (millis / 1000));
            }
        }
    }

    private void initDeviceToken() {
        deviceToken = new DeviceToken();
        deviceToken.setGid(gameData.getGid());
        deviceToken.setToken(config.getDeviceToken());
    }

    @Override
    public String getDeviceToken() {
        // Serialises the gid and the device token that are current at the time of the call.
        return DeviceToken.toJson(deviceToken);
    }

    private void initSdk() {
        final ElapsedTimer initSdkTimer = new ElapsedTimer();
        if (DebugConfig.debug) {
            Logger.debug(TAG, "initSDK() ");
        }
        queueStartTime = System.currentTimeMillis();
        final String filePath = GameBoxManager.getInstance(context).getLogFilePath();
        // The context is cast to Application, so it must be one or a ClassCastException is thrown.
        // The service URL can be set through a system property, and an empty log path is passed as
        // null.
        PlaySdkManager.getInstance().init((Application) context, "Baidu", DebugConfig.debug, new ResultListener() {
            @Override
            public void onComplete() {
                if (DebugConfig.debug) {
                    Logger.debug(TAG, "initSDK() success! timeUsed = " + initSdkTimer);
                }
                // Success continues on the main thread through message 1.
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onFailure(int code, String msg) {
                if (DebugConfig.debug) {
                    Logger.debug(TAG, String.format("initSDK() fail! code = %d, msg = %s, timeUsed = %s", code, msg, initSdkTimer));
                }
                // Failure is reported once with -1006, and initDevice never runs.
                startCallback.onAPICallback("SDK init failed", -1006);
            }
        }, System.getProperty("gamebox.serviceUrl", "https://service.example"), ApiConfig.dcValue, ApiConfig.scValue, EnvironmentChecker.check(), TextUtils.isEmpty(filePath) ? null : filePath);
    }

    @Override
    public void registerQueueCallback(APICallback<QueueRankInfo> callback) {
        // Null callbacks are ignored, and an instance already present is not added twice.
        if (callback != null) {
            synchronized (queueCallbacks) {
                for (APICallback<QueueRankInfo> queueCallback : queueCallbacks) {
                    if (queueCallback == callback) {
                        return;
                    }
                }
                queueCallbacks.add(callback);
            }
        }
    }

    private void notifyQueueCallbacks(QueueRankInfo rankInfo, int type) {
        if (DebugConfig.debug) {
            Logger.debug(TAG, "notifyQueueQueryCallback rankInfo: " + rankInfo + ", QueueOperateType: " + type);
        }
        synchronized (queueCallbacks) {
            // Callbacks run while the lock is held, and null entries are dropped instead of
            // called.
            for (int i = 0; i < queueCallbacks.size(); i++) {
                APICallback<QueueRankInfo> callback = queueCallbacks.get(i);
                if (callback != null) {
                    callback.onAPICallback(rankInfo, type);
                } else {
                    queueCallbacks.remove(queueCallbacks.get(i));
                }
            }
        }
    }

    @Override
    public void registerSensorSamplerListener(SensorSamplerListener listener) {
        this.sensorSamplerListener = listener;
    }

    @Override
    public void sendSensorInputData(int sensorType, int length, byte[] data) {
        switch (sensorType) {
            // Raw audio and video bytes are forwarded only for these two types; any other type is
            // dropped silently.
            case 211: {
                PlaySdkManager.getInstance().sendAudio(length, data);
                break;
            }
            case 212: {
                PlaySdkManager.getInstance().sendVideo(length, data);
                break;
            }
        }
    }

    @Override
    public void sendSensorInputData(int sensorType, int action, float... data) {
        switch (sensorType) {
            case 201: {
                // Type 201 needs exactly eight floats, stamped with the current time in ms; any
                // other count is dropped.
                if (data.length == 8) {
                    PlaySdkManager.getInstance().sendInputLocation(data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7],
                            String.valueOf(System.currentTimeMillis()));
                }
                break;
            }
            case 202:
            case 203:
            case 204:
            case 205:
            case 213: {
                // These types need exactly three floats, passed with the action; any other count
                // is dropped.
                if (data.length == 3) {
                    PlaySdkManager.getInstance().sendInputSensor(action, data[0], data[1], data[2]);
                }
                break;
            }
        }
    }

    @Override
    public void setVideoOrientation(int orientation) {
        videoOrientation = orientation;
    }

    @Override
    public void switchQuality(@APIConstants.VideoQuality String resolution) {
        // resolution must name a GradeLevel constant, or valueOf throws IllegalArgumentException;
        // the constant's ordinal is passed as the bitrate mode.
        PlaySdkManager.getInstance().setVideoBitrateMode(PlaySdkManager.GradeLevel.valueOf(resolution).ordinal(), false);
    }

    @Override
    public void setAudioSwitch(boolean on) {
        // Uses the same SDK switch that initDevice turns on before play.
        PlaySdkManager.getInstance().setPlayType(on);
    }

    @Override
    public void onQueueStatus(QueueStatus status, QueueOperateType operateType) {
        // While queuing, each update is passed on with 1004, 1005 or 1006 according to the operate
        // type; with no rank info nothing is sent.
        if (status == QueueStatus.MSG_QUEUE_IS_QUEUING) {
            RankInfo rankInfo = QueueManager.getInstance().getQueueInfo();
            if (rankInfo == null) return;
            QueueRankInfo queueRankInfo = new QueueRankInfo();
            queueRankInfo.gameInfo = gameData.toGameInfo();
            queueRankInfo.queueRanking = rankInfo.queueRanking;
            queueRankInfo.queueWaitTime = rankInfo.queueWaitTime;
            if (operateType == QueueOperateType.INTERVAL_UPDATE) {
                if (DebugConfig.debug) {
                    Logger.debug(TAG, "onQueueQueryResult interval update: " + rankInfo);
                }
                notifyQueueCallbacks(queueRankInfo, 1004);
            } else if (operateType == QueueOperateType.ACCELERATE_BEFORE) {
                if (DebugConfig.debug) {
                    Logger.debug(TAG, "onQueueQueryResult accelerate before: " + rankInfo);
                }
                notifyQueueCallbacks(queueRankInfo, 1005);
            } else if (operateType == QueueOperateType.ACCELERATE_AFTER) {
                if (DebugConfig.debug) {
                    Logger.debug(TAG, "onQueueQueryResult accelerate after: " + rankInfo);
                }
                notifyQueueCallbacks(queueRankInfo, 1006);
            }
        } else if (status == QueueStatus.MSG_QUEUE_HAS_DEVICE) {
            if (DebugConfig.debug) {
                Logger.debug(TAG, "onQueueQueryResult has device");
            }
            // A supplied device replaces config, lifts the queued state and renews the token
            // before 1007 tells callers startGame will now work; without a device, 1009 is sent.
            DeviceInfo info = QueueManager.getInstance().getDeviceInfo();
            if (info != null) {
                this.config = info;
                this.queued = false;
                initDeviceToken();
                notifyQueueCallbacks(null, 1007);
            } else {
                notifyQueueCallbacks(null, 1009);
            }
            // The queue is finished in this state and the later ones, so the callbacks are dropped
            // after their final notice.
            queueCallbacks.clear();
        } else if (status == QueueStatus.MSG_QUEUE_NO_QUEUE) {
            notifyQueueCallbacks(null, 1010);
            queueCallbacks.clear();
        } else if (status == QueueStatus.MSG_QUEUE_EXIT_SUCCESS) {
            notifyQueueCallbacks(null, 1008);
            queueCallbacks.clear();
        }
    }

    /**
     * One instance serves as the SDK's play, quality and queue listener. The quality and frame
     * events are only logged; the rest are passed on to the start callback or the registered
     * listeners.
     */
    private class SdkListener implements elvetia.gamebox.PlayListener, QueueListener {

        @Override
        public void onQualityChange(int quality) {
            if (DebugConfig.debug) {
                Logger.debug(TAG, "BriviTorSDKListener onQualityChange quality = " + quality);
            }

        }

        @Override
        public void onFpsChange(int fps) {
            if (DebugConfig.debug) {
                Logger.debug(TAG, "onFPSChange: i = " + fps);
            }
        }

        @Override
        public void onBitrateChange(int bitrate) {
            if (DebugConfig.debug) {
                Logger.debug(TAG, "onBitrateChange: i = " + bitrate);
            }
        }

        @Override
        public void onEncodeChange(int encodeType) {
            if (DebugConfig.debug) {
                Logger.debug(TAG, "onEncodeChange: i = " + encodeType);
            }
        }

        @Override
        public void onResolutionChange(int width, int height) {
            if (DebugConfig.debug) {
                Logger.debug(TAG, "onResolutionChange: i = " + width + ", i1 = " + height);
            }

        }

        @Override
        public void onMaxIdrChange(int maxIdr) {
            if (DebugConfig.debug) {
                Logger.debug(TAG, "onMaxIdrChange: i = " + maxIdr);
            }

        }

        @Override
        public void onPlayError(ErrorInfo errinfo) {
            if (DebugConfig.debug) {
                Logger.debug(TAG, "BriviTorSDKListener onPlayFailed errinfo = " + errinfo.toString() + ", timeused = " + stopwatch);
            }
            // The error is tagged "prgpb" once play has started and "prgcf" before that, then
            // forwarded to the start callback with its own code.
            if (playStarted) {
                EventReporter.reportError(context, "game", "prgpb", gameData.getPkgName(),
                        config.getDeviceToken(), errinfo);
            } else {
                EventReporter.reportError(context, "game", "prgcf", gameData.getPkgName(), config.getDeviceToken(), errinfo);
            }
            startCallback.onAPICallback(errinfo.getMessage(), errinfo.getCode());
        }

        @Override
        public void onStatus(String msg, int type) {
            if (DebugConfig.debug) {
                Logger.debug(TAG, "BriviTorSDKListener onConnectSuccess msg = " + msg + "  type = " + type + ", timeused = " + stopwatch);
            }
            // Status type 1 counts as a play result (1002) only before play has started;
            // notifyPlayResult then sets playStarted, so later statuses are ignored.
            if (!playStarted) {
                if (type == 1) {
                    notifyPlayResult(msg, 1002);
                }
            }
        }

        @Override
        public void onPlayReady() {
            if (DebugConfig.debug) {
                Logger.debug(TAG, "BriviTorSDKListener onReceiverBuffer, timeused = " + stopwatch);
            }
            // Reported every time the SDK signals ready, together with the time since SDK init
            // began.
            notifyPlayResult("Play Success", 1001);
            EventReporter.reportDuration(context, "grtt", gameData.getPkgName(), System.currentTimeMillis() - queueStartTime);
        }

        @Override
        public void onScreenChange(int landscape) {
            if (playListener != null) {
                playListener.onScreenChange(landscape);
            }
        }

        @Override
        public void onFrameInfo(int frameCount, int size) {

        }

        @Override
        public void onNetworkDelay(final int delay) {
            // Moved to the main thread. A delay is recorded only while delayQueue is started and a
            // play listener is set.
            MainThread.post(new Runnable() {
                @Override
                public void run() {
                    if (playListener != null) {
                        if (delayQueue != null && delayQueue.isStarted()) {
                            delayQueue.addDelay(delay);
                        }
                        playListener.onPingUpdate(delay);
                    }
                }
            });
        }

        @Override
        public void onNoOpsTimeout(final int type, final long timeout) {
            MainThread.post(new Runnable() {
                @Override
                public void run() {
                    if (playListener != null) {
                        // After release there is no activity left to finish
                        if (!playListener.onNoOpsTimeout(type, timeout) && activity != null) {
                            activity.finish();
                        }
                    }
                }
            });
        }

        @Override
        public void onTransparentMsg(int type, String data, String service) {
            // Only type 2 is handled. The action must name a BoxAction; an unknown name throws and
            // is swallowed, and only CUSTOM_DATA reaches the data listener.
            if (type == 2) {
                Map<String, String> msgData = MessageCodec.parseResponse(data);
                if (DebugConfig.debug) {
                    Logger.debug(TAG, String.format("onTransparentMsgSuccess: type = %d data = %s  service = %s ", type, msgData.toString(), service));
                }
                String action = msgData.get("action");
                if (!TextUtils.isEmpty(action)) {
                    try {
                        BoxAction boxAction = BoxAction.valueOf(action);
                        if (boxAction == BoxAction.CUSTOM_DATA && dataTransferListener != null) {
                            dataTransferListener.onReceiveData(msgData);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        @Override
        public void onTransparentMsgFail(int code, int reqId, String serviceName) {
            // Send failures are passed on with the SDK's code only; reqId and service are not
            // forwarded.
            if (dataTransferListener != null) {
                dataTransferListener.onSendFailed(code);
            }
        }

        @Override
        public void onSensorInfo(int type, int state) {
            Logger.debug(TAG, "onSensorInput = " + type + "  " + "state = " + state);
            // Sensor state changes reach the sampler listener only if one is registered.
            if (sensorSamplerListener != null) {
                sensorSamplerListener.onSensorSamper(type, state);
            }
        }
    }

    /**
     * Called from onStatus and onPlayReady, so it may run more than once per session. delayQueue
     * exists here because play only starts after initDevice created it.
     */
    private void notifyPlayResult(String msg, int type) {
        EventReporter.reportEvent(context, "game", "prgc", gameData.getPkgName());
        playStarted = true;
        delayQueue.start();
        startCallback.onAPICallback(msg, type);
    }
}
