/*
 * Hosts the remote-device stream. onCreateView builds a surface view and a hidden countdown
 * banner, and wires a VideoDecoder to the surface's texture. It also pulls listeners from the
 * PlaySdkManager singleton, so it must run before Connect, which relies on playSDKManager and
 * mContext. Connect starts a PlayTask on a background thread; the player's events and start result
 * return to the main thread through playMessageHandler, which calls the listener callbacks. Video
 * and audio buffers go straight to the decoder and audio player. A shared retry budget,
 * reconnectionCount, runs from 3 down to 0 and decides between reconnecting and reporting failure.
 * Touch and key input are mapped into the remote video's coordinates and sent back through the
 * same Player.
 */
package com.brivitor.playsdk.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gc.brivitor.Player;
import com.gc.brivitor.Player.EventCode;
import com.brivitor.playsdk.widget.PlayerEventHandler;

import java.nio.ByteBuffer;

import elvetia.gamebox.AudioPlayer;
import elvetia.gamebox.ByteBufferUtils;
import elvetia.gamebox.ClientState;
import elvetia.gamebox.DecoderListener;
import elvetia.gamebox.ErrorInfo;
import elvetia.gamebox.IntCallback;
import elvetia.gamebox.Logger;
import elvetia.gamebox.NetworkUtils;
import elvetia.gamebox.PlayListener;
import elvetia.gamebox.PlaySdkManager;
import elvetia.gamebox.PlayerSurfaceView;
import elvetia.gamebox.QueueListener;
import elvetia.gamebox.ScreenUtils;
import elvetia.gamebox.ToastUtils;
import elvetia.gamebox.VideoDecoder;

/**
 * Fragment that renders the remote device stream and forwards touch and key input to it.
 */
@SuppressWarnings("unused")
public final class PlayFragment extends Fragment implements View.OnSystemUiVisibilityChangeListener {

    boolean startFlag = false;
    /**
     * Guards Connect and stopPlay so that each acts once per session, and stops onEventPI from
     * passing media on after a stop.
     */
    boolean connectFlag = false;
    protected Context mContext;

    /**
     * Remote video size from the latest EVENT_VIDEO_UPDATE_INFO_W_H. It stays 0 until the first
     * report. It drives the letterbox layout in mHandler and the touch scaling in
     * playerEventHandler.
     */
    private int origWidth = 0;
    private int origHeight = 0;
    private PlayerSurfaceView playerSurfaceView = null;
    private FrameLayout rootLayout;
    private PlaySdkManager playSDKManager;


    private DownstageTimer downstageTimer;
    private BackstageTimer backstageTimer;

    /**
     * Shared with PlaySdkManager. Connect reuses the manager's instance when it has one, so
     * reconnects keep the same Player object.
     */
    private Player fingerPlayer = null;
    private PlayListener playCallback;
    private IntCallback countdownListener;
    private QueueListener onSwitchQualityListener;
    private DecoderListener decodingAbnormalListener;
    private PlayTask playTask = null;
    private FrameLayout countDownLayout;
    private TextView countDownTextView;
    /**
     * Set when the first texture frame arrives, so onPlayReady fires only once. Audio is not
     * enqueued until it is set. Nothing in this class clears it again.
     */
    private boolean isCallbacked = false;
    /**
     * Makes sure a decoder failure is reported only once; nothing here clears it.
     */
    private boolean isReport = false;
    private Player.EventHandler eventHandler;
    /**
     * Set by a configuration change and consumed by the next successful connect, which then
     * reports status 2 instead of 0 or 1.
     */
    private boolean isChangeScreenDir = false;
    /**
     * Retry budget. 3 means a first connection; each reconnect attempt takes one away, and 0 means
     * failures are reported instead of retried. It goes back to 3 when the first media buffer of a
     * session arrives, on EVENT_VIDEO_FRAME_INFO, and in resetValue.
     */
    private int reconnectionCount = 3;
    /**
     * Counts reconnect attempts, while disConnectNum counts reconnect-worthy drops. Both are
     * copied into every ErrorInfo built here.
     */
    private int reConnectNum;
    private int disConnectNum;
    private AudioPlayer audioPlayerHandler;
    private VideoDecoder videoPlayerHandler;
    /**
     * True while no session is running; both main-thread dispatchers drop queued events while it
     * is set.
     */
    private boolean isStoped = true;
    private SurfaceTexture surfaceTexture;
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * The first audio packet only creates and starts the AudioPlayer, and that packet itself is
     * not enqueued.
     */
    private boolean isAudioFirstFrame = true;
    /**
     * Re-armed by resetValue, so the first buffer of a new session restores the retry budget.
     */
    private boolean isFirstBuffer = true;

    // Use to set screen adjustment based on fragment width and height rather than screen width and height
    private int mFragmentWidth;
    private int mFragmentHeight;
    private boolean isResumedStatus;

    /**
     * Size and level applied by the last relayout in mHandler, which skips redundant work. The -1
     * orientation forces the first pass to apply.
     */
    private int mLastSurfaceWidth;
    private int mLastSurfaceHeight;
    private int mLastVideoOrientation = -1;

    /**
     * Main-thread dispatcher for PLAY_FINISH from PlayTask, ON_EVENT_II from the player's event
     * handler, and FIRST_FRAME_CALLBACK from the texture listener; it is also handed to the
     * VideoDecoder. releaseData nulls it, which is why every poster checks it for null first.
     */
    @SuppressLint("HandlerLeak")
    Handler playMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_WHAT.PLAY_FINISH:
                    showPlayResultCode(msg.obj);
                    break;
                case MESSAGE_WHAT.PLAY_EVENT_HANDLER_ON_EVENT_II:
                    showPlayEventHandlerOnEventII(msg.obj);
                    break;
                case MESSAGE_WHAT.TIPS_NETWORK_EVENT:
                    ToastUtils.show(mContext,
                            "\u60a8\u73b0\u5728\u7528\u7684\u662f\u975eWIFI\uff0c\u4f1a\u4ea7\u751f\u5f88\u591a\u6d41\u91cf");
                    break;
                case MESSAGE_WHAT.FIRST_FRAME_CALLBACK:
                    if (playCallback != null) {
                        Logger.debug("FIRST_FRAME_CALLBACK");
                        playCallback.onPlayReady();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * A square display counts as portrait, because only a strictly wider width returns true.
     */
    private boolean isLandscape(DisplayMetrics dm) {
        return dm.widthPixels > dm.heightPixels;
    }

    /**
     * Builds the whole view tree in code: a frame with the player surface, and a banner layered
     * above it. It then wires the decoder, the layout and UI listeners, and the SDK listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootLayout = new FrameLayout(getActivity().getApplicationContext());
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        playerSurfaceView = new PlayerSurfaceView(getActivity());
        playerSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        countDownLayout = new FrameLayout(getActivity().getApplicationContext());
        countDownLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // 0xAF alpha gives a translucent black banner over the video.
        countDownLayout.setBackgroundColor(Color.parseColor("#AF000000"));
        countDownLayout.setPadding(7, 0, 7, 0);
        countDownLayout.setVisibility(View.GONE);

        countDownTextView = new TextView(getActivity().getApplicationContext());
        countDownTextView.setText("\u8fd4\u56de\u8bbe\u5907\u5217\u8868\u754c\u9762");
        countDownTextView.setTextColor(Color.WHITE);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        countDownTextView.setLayoutParams(layoutParams);
        countDownLayout.addView(countDownTextView);
        rootLayout.addView(playerSurfaceView);
        rootLayout.addView(countDownLayout);
        // The application context outlives the activity. It is used later for shared preferences,
        // network checks and toasts.
        mContext = getActivity().getApplicationContext();
        startFlag = false;
        Window window = getActivity().getWindow();
        if (window != null) {
            window.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        }
        playerSurfaceView.setPlayerEventHandler(playerEventHandler);
        // Keeping the EGL context means the GL surface survives onPause/onResume without
        // rebuilding its texture.
        playerSurfaceView.setPreserveEGLContextOnPause(true);//Sets whether to save the EGL context on pause
        surfaceTexture = playerSurfaceView.getSurfaceTexture();
        // Runs for every decoded frame. The first one queues FIRST_FRAME_CALLBACK once, and every
        // frame asks the surface view to redraw.
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                if (playMessageHandler != null && !isCallbacked) {
                    Logger.info("Call back first frame...");
                    playMessageHandler.sendEmptyMessage(MESSAGE_WHAT.FIRST_FRAME_CALLBACK);
                    isCallbacked = true;
                }
                playerSurfaceView.requestRender();
            }
        });
        // The decoder renders into this Surface, which wraps the view's own texture, so decoded
        // frames reach the frame-available listener above.
        Surface surface = new Surface(surfaceTexture);
        // Control button display time
        downstageTimer = new DownstageTimer(PlaySdkManager.connectTimeOut, 1000);
        backstageTimer = new BackstageTimer(PlaySdkManager.disconnectTimeOut, 1000);

        // Runs after every layout pass. It refreshes display metrics and resizes the surface only
        // when the root's size changes. For example, a root going from 1080x2340 to 1080x1170 sets
        // the surface params to 1080x1170 once.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (null != window) {
                    window.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                }
                if (null != playerSurfaceView) {
                    if (mFragmentWidth != rootLayout.getWidth() || mFragmentHeight != rootLayout.getHeight()) {
                        mFragmentWidth = rootLayout.getWidth();
                        mFragmentHeight = rootLayout.getHeight();
                        // Reset playerSurfaceView to fragment width and height
                        Logger.debug("onCreateView mFragmentWidth = " + mFragmentWidth + " , mFragmentHeight = " + mFragmentHeight);
                        ViewGroup.LayoutParams surfaceParams = playerSurfaceView.getLayoutParams();
                        surfaceParams.width = mFragmentWidth;
                        surfaceParams.height = mFragmentHeight;
                        playerSurfaceView.setLayoutParams(surfaceParams);
                    }
                }
            }
        });
        // Keeps displayMetrics current when system bars show or hide, because touch mapping reads
        // it.
        if (null != window) {
            window.getDecorView().setOnSystemUiVisibilityChangeListener(this);
        }
        videoPlayerHandler = new VideoDecoder(surface, playMessageHandler);
        // A decoder failure stops the session and the decoder before it is reported to the
        // listener as a failed play with the decoder's error code.
        videoPlayerHandler.setCallback(decodingAbnormalListener = new DecoderListener() {
            @Override
            public void decoderAbnormal(int errorEvent) {
                if (!isReport) {
                    isReport = true;
                    Logger.warn("Decoder abnormal, status : " + errorEvent);
                    stopPlay();
                    if (videoPlayerHandler != null) {
                        videoPlayerHandler.stop();
                    }
                    dealConnectOrPlayingFailed(errorEvent, "Decoding failure " + errorEvent);
                }
            }
        });
        // Seeds the listeners from the singleton; the public setters further down can replace them
        // later.
        playSDKManager = PlaySdkManager.getInstance();
        playSDKManager.setPlayFragment(this);
        if (null != playSDKManager.getPlayListener()) {
            playCallback = playSDKManager.getPlayListener();
        }
        if (null != playSDKManager.getCountdownListener()) {
            countdownListener = playSDKManager.getCountdownListener();
        }
        if (null != playSDKManager.getOnSwitchQualityListener()) {
            onSwitchQualityListener = playSDKManager.getOnSwitchQualityListener();
        }
        if (ClientState.getMode() == 1) {
            ScreenUtils.setFullScreen(getActivity(), false);
        }
        return rootLayout;
    }

    /**
     * Start the connection server
     */
    public void Connect() {
        // A second Connect while a session is active does nothing; stopPlay clears the flag.
        if (connectFlag) {
            return;
        }
        connectFlag = true;

        if (playSDKManager.getPlayer() != null) {
            fingerPlayer = playSDKManager.getPlayer();
        } else {
            // With no pad code in memory, it falls back to the stored one, or to the default
            // literal when none is stored. The second check therefore trips only when an empty
            // string was stored.
            if (TextUtils.isEmpty(PlaySdkManager.padCode)) {
                SharedPreferences sharedPreferences = mContext.getSharedPreferences("PADCODE", Context.MODE_PRIVATE);
                PlaySdkManager.padCode = sharedPreferences.getString("mPadCode", "defaultCode");
            }

            if (TextUtils.isEmpty(PlaySdkManager.padCode)) {
                playCallback.onPlayError(new ErrorInfo(10006,
                        "App Exception", true,
                        NetworkUtils.getNetworkType(mContext), disConnectNum, reConnectNum));
                return;
            } else {
                fingerPlayer = new Player(PlaySdkManager.padCode);
                playSDKManager.setPlayer(fingerPlayer);
            }
        }
        // The handler is built once and reused across reconnects. releaseData is the only place
        // that drops it.
        if (null == eventHandler) {
            createEventHandler();
        }

        fingerPlayer.setEventHandler(eventHandler);
        // Cleared before the task starts so that its PLAY_FINISH result is not dropped by
        // showPlayResultCode.
        isStoped = false;
        playTask = new PlayTask();
        // The thread-pool executor keeps the blocking start call from queuing behind other
        // AsyncTasks on the default serial executor.
        playTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        isChangeScreenDir = true;
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }

    /**
     * Stop play game
     */
    public void stopPlay() {
        // Acts only while a session is flagged. It cancels the connect task with interruption and
        // stops the player. isStoped is set only when a player exists.
        if (!connectFlag) {
            return;
        }
        connectFlag = false;
        startFlag = false;

        if (playTask != null) {
            playTask.cancel(true);
            playTask = null;
        }
        if (null != fingerPlayer) {
            fingerPlayer.stop();
            isStoped = true;
        }
    }

    /**
     * Builds the callback the player uses for events and media. Resolution info is applied at
     * once; other int events are packed as {what, arg1, arg2} and sent to the main thread.
     */
    public void createEventHandler() {
        this.eventHandler = new Player.EventHandler() {
            @Override
            public void onEventII(int what, int arg1, int arg2) {
                // Handled directly rather than through playMessageHandler. resolutionChanged
                // itself posts the relayout to mHandler, and the decoder gets the new size
                // straight away.
                if (what == EventCode.EVENT_VIDEO_UPDATE_INFO_W_H) {
                    resolutionChanged(arg1, arg2);
                    if (null != videoPlayerHandler) {
                        videoPlayerHandler.setVideoSize(origWidth, origHeight);
                    }
                    if (playSDKManager != null) {
                        playSDKManager.logResolution(arg1, arg2);
                    }
                    Logger.debug("EVENT_VIDEO_UPDATE_INFO_W_H");
                } else {
                    Message message = new Message();
                    message.what = MESSAGE_WHAT.PLAY_EVENT_HANDLER_ON_EVENT_II;
                    message.obj = new int[]{what, arg1, arg2};
                    if (null != playMessageHandler) {
                        playMessageHandler.sendMessage(message);
                    }
                }
            }

            @Override
            public void onEventPI(int nType, ByteBuffer buffer, int nSize) {
                if (!connectFlag) {
                    return;
                }
                // The first buffer after a (re)connect restores the full budget, so a successful
                // reconnect earns three fresh retries.
                if (isFirstBuffer) {
                    reconnectionCount = 3;
                    isFirstBuffer = false;
                }
                if (nType == EventCode.EVENT_VIDEO_UPDATE_DATA) {
                    if (videoPlayerHandler != null) {
                        videoPlayerHandler.putVideoData(buffer, nSize);
                    }
                } else if (nType == EventCode.EVENT_AUDIO_UPDATE_DATA) {
                    if (isAudioFirstFrame) {
                        isAudioFirstFrame = false;
                        audioPlayerHandler = new AudioPlayer();
                        audioPlayerHandler.start();
                    } else if (audioPlayerHandler != null) {
                        // Audio is only queued while the fragment is resumed and video has shown
                        // its first frame; packets arriving while paused are discarded.
                        synchronized (audioPlayerHandler) {
                            if (isResumedStatus && isCallbacked) {
                                audioPlayerHandler.enqueue(ByteBufferUtils.toByteArray(buffer));
                            }
                        }
                    }
                }
                // Resets position and limit so the player can refill the same buffer; the contents
                // are not erased.
                buffer.clear();
            }

            @Override
            public void onTransparentMsg(int errcode, String resultInfo, String serviceName) {
                Log.d("RendfingerTest", "onTransparentMsg type = " + errcode + ", data = " + resultInfo + " ,serviceName = " + serviceName);
                if (null != playCallback) {
                    playCallback.onTransparentMsg(errcode, resultInfo, serviceName);
                }
            }

            @Override
            public void onTransparentMsgFail(int errcode, int reqId, String serviceName) {
                Log.d("onTransparentMsgFail", "onTransparentMsg type = " + reqId + ", errcode = " + errcode + " ,serviceName = " + serviceName);
                if (null != playCallback) {
                    playCallback.onTransparentMsgFail(errcode, reqId, serviceName);
                }
            }
        };
    }

    /**
     * Teardown, called from onDestroy after stopPlay. Nulling playMessageHandler stops PlayTask
     * results and any delayed reconnect or time-limit runnables from being posted or run later.
     */
    private void releaseData() {
        if (null != fingerPlayer) {
            fingerPlayer.destory();
        }
        if (playerSurfaceView != null) {
            playerSurfaceView.setHandler(null);
            playerSurfaceView.release();
        }

        if (null != playMessageHandler) {
            playMessageHandler.removeCallbacksAndMessages(null);
            playMessageHandler = null;
        }

        if (playCallback != null) {
            playCallback = null;
        }
        if (countdownListener != null) {
            countdownListener = null;
        }
        if (onSwitchQualityListener != null) {
            onSwitchQualityListener = null;
        }
        if (audioPlayerHandler != null) {
            audioPlayerHandler.stop();
            audioPlayerHandler = null;
        }
        if (playerEventHandler != null) {
            playerEventHandler = null;
        }
        if (videoPlayerHandler != null) {
            videoPlayerHandler.stop();
        }
        if (decodingAbnormalListener != null) {
            decodingAbnormalListener = null;
        }
        if (downstageTimer != null) {
            downstageTimer.cancel();
        }
        if (backstageTimer != null) {
            backstageTimer.cancel();
        }

        if (null != eventHandler) {
            eventHandler = null;
        }
    }

    /**
     * Main-thread dispatch of player int events. It drops events once stopped, and writes quality
     * and resolution values into PlaySdkManager's static fields before telling the quality
     * listener.
     */
    private void showPlayEventHandlerOnEventII(final Object obj) {
        if (isStoped) {
            return;
        }
        int[] params = (int[]) obj;
        if (params != null && params.length != 3) {
            return;
        }
        Logger.info("showPlayEventHandlerOnEventII:" + params[0] + " , " + params[1] + " , " + params[2]);
        switch (params[0]) {
            case EventCode.EVENT_CONTROL_RESOLUTION_CHANGE:
                Logger.verbose("EVENT_CONTROL_RESOLUTION_CHANGE:w=" + params[1] + " h=" + params[2]);
                PlaySdkManager.resolutionWidth = params[1];
                PlaySdkManager.resolutionHeight = params[2];
                if (onSwitchQualityListener != null) {
                    onSwitchQualityListener.onResolutionChange(PlaySdkManager.resolutionWidth, PlaySdkManager.resolutionHeight);
                }
                break;
            case EventCode.EVENT_CONTROL_ENCODE_CHANGE:
                Logger.verbose("EVENT_CONTROL_ENCODE_CHANGE:" + params[0] + ",params[1]:" + params[1] + ",params[2]:" + params[2]);
                PlaySdkManager.encodeType = params[1];
                if (onSwitchQualityListener != null) {
                    onSwitchQualityListener.onEncodeChange(PlaySdkManager.encodeType);
                }
                break;
            // Repeated reports of the current size are ignored, so the decoder and layout are not
            // reset needlessly.
            case EventCode.EVENT_VIDEO_UPDATE_INFO_W_H:
                Logger.warn("EVENT_VIDEO_UPDATE_INFO_W_H origWidth ==  " + params[1] + "origHeight=" + params[2]);
                if (origWidth == params[1] && origHeight == params[2]) {
                    Logger.warn("Already set wide information");
                    return;
                }
                resolutionChanged(params[1], params[2]);
                if (null != videoPlayerHandler) {
                    videoPlayerHandler.setVideoSize(origWidth, origHeight);
                }
                break;
            case EventCode.EVENT_CONTROL_CONNECT_FAILED:
                stopPlay();
                dealConnectOrPlayingFailed(EventCode.EVENT_CONTROL_CONNECT_FAILED, "\u8fde\u63a5\u63a7\u5236\u5931\u8d25");
                break;
            case EventCode.EVENT_CONTROL_FPS_CHANGE:
                Logger.verbose("EVENT_CONTROL_FPS_CHANGE:" + params[1]);
                PlaySdkManager.fps = params[1];

                if (onSwitchQualityListener != null) {
                    onSwitchQualityListener.onFpsChange(PlaySdkManager.fps);
                }
                break;
            case EventCode.EVENT_CONTROL_BITRATE_CHANGE:
                Logger.verbose("EVENT_CONTROL_BITRATE_CHANGE:" + params[1]);
                PlaySdkManager.bitrate = params[1];

                if (onSwitchQualityListener != null) {
                    onSwitchQualityListener.onBitrateChange(PlaySdkManager.bitrate);
                }
                break;
            case EventCode.EVENT_CONTROL_MAXIDR_CHANGE:
                Logger.verbose("EVENT_CONTROL_MAXIDR_CHANGE:idr=" + params[1]);
                PlaySdkManager.maxIdr = params[1];
                if (onSwitchQualityListener != null) {
                    onSwitchQualityListener.onMaxIdrChange(PlaySdkManager.maxIdr);
                }
                break;
            case EventCode.EVENT_CONTROL_DELAY:
                Logger.debug("\u5ef6\u8fdf:" + params[1]);
                if (null != playCallback) {
                    playCallback.onNetworkDelay(params[1]);
                }
                break;

            case EventCode.EVENT_SENSOR_INFO:
                if (playCallback != null && null != params) {
                    playCallback.onSensorInfo(params[1], params[2]);
                }
                break;

            // params[1] is the seconds left. Zero reports an error, and in every case a stopPlay
            // is scheduled: time 30 stops after 30000 ms, while 0 or less stops immediately. The
            // 1000L multiply keeps large values from overflowing int.
            case EventCode.EVENT_CONTROL_CTL_TIME_LIMITED:
                int time = params[1];
                if (countdownListener != null) {
                    countdownListener.onResult(time);
                }
                Logger.debug("Residual control time:" + time + " s");
                if (time == 0 && playCallback != null) {
                    playCallback.onPlayError(new ErrorInfo(EventCode.EVENT_CONTROL_CTL_TIME_LIMITED,
                            "\u63a7\u5236\u65f6\u95f4\u4e0d\u8db3", isFirstConnect(),
                            NetworkUtils.getNetworkType(mContext), disConnectNum, reConnectNum));
                }
                if (playMessageHandler == null) {
                    return;
                }
                playMessageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopPlay();
                    }
                }, time <= 0 ? 0 : time * 1000L);
                break;
            // In auto mode the listener gets the AUTO ordinal rather than the actual level.
            // gradeLevel follows the reported ordinal, and an unmatched level leaves it unchanged.
            case EventCode.EVENT_VIDEO_QUALITYLEVEL_CHANGE: {
                Logger.debug("QualityChange:" + params[1]);
                PlaySdkManager.currentLevel = params[1];

                if (onSwitchQualityListener != null) {
                    if (PlaySdkManager.autoQuality) {
                        onSwitchQualityListener.onQualityChange(PlaySdkManager.GradeLevel.GRADE_LEVEL_AUTO.ordinal());
                    } else {
                        onSwitchQualityListener.onQualityChange(params[1]);
                    }
                }
                if (params[1] == PlaySdkManager.GradeLevel.GRADE_LEVEL_HD.ordinal()) {
                    PlaySdkManager.gradeLevel = PlaySdkManager.GradeLevel.GRADE_LEVEL_HD;
                } else if (params[1] == PlaySdkManager.GradeLevel.GRADE_LEVEL_LS.ordinal()) {
                    PlaySdkManager.gradeLevel = PlaySdkManager.GradeLevel.GRADE_LEVEL_LS;
                } else if (params[1] == PlaySdkManager.GradeLevel.GRADE_LEVEL_HS.ordinal()) {
                    PlaySdkManager.gradeLevel = PlaySdkManager.GradeLevel.GRADE_LEVEL_HS;
                } else if (params[1] == PlaySdkManager.GradeLevel.GRADE_LEVEL_ORDINARY.ordinal()) {
                    PlaySdkManager.gradeLevel = PlaySdkManager.GradeLevel.GRADE_LEVEL_ORDINARY;
                }
            }
            break;
            case EventCode.EVENT_VIDEO_FRAME_INFO:
                Logger.debug("\u5e27\u6570:" + params[1] + " \u5927\u5c0f:" + params[2]);
                // Frame statistics show media is flowing, so any partly used retry budget is
                // refilled.
                if (reconnectionCount < 3) {
                    reconnectionCount = 3;
                }

                if (playCallback != null) {
                    playCallback.onFrameInfo(params[1], params[2]);
                }
                break;
            case EventCode.EVENT_SCREEN_STATUS: {
                // Odd values mean vertical: 1 gives true and 2 gives false. The relayout is queued
                // even while paused, but fullscreen is only toggled when resumed.
                boolean isVertical = params[1] % 2 != 0;
                if (isResumedStatus) {
                    ScreenUtils.setFullScreen(getActivity(), isVertical);
                }
                if (null != mHandler) {
                    mHandler.sendEmptyMessage(1);
                }
                if (null != playCallback) {
                    playCallback.onScreenChange(params[1]);
                }
                break;
            }
            case EventCode.EVENT_PLAY_FAILED: {
                // When params[2] is 1, the code retries until the budget is spent, and at 0 it
                // stops and reports only when a listener is set. Otherwise, codes outside
                // isNeedReconnect fail at once; reconnectable codes count a disconnect and retry
                // while budget remains.
                if (params[2] == 1) {
                    if (reconnectionCount == 0) {
                        if (null != playCallback) {
                            stopPlay();
                            ErrorInfo errorInfo = getErrMessage(params[1]);
                            dealConnectOrPlayingFailed(params[1], errorInfo.getMessage());
                        }
                        return;
                    } else {
                        reConnect();
                    }
                } else {
                    ErrorInfo errorInfo = getErrMessage(params[1]);
                    if (!isNeedReconnect(params[1])) {
                        stopPlay();
                        dealConnectOrPlayingFailed(params[1], errorInfo.getMessage());
                        return;
                    } else {
                        disConnectNum++;
                        if (!isHasReconnectCount()) {
                            if (null != errorInfo) {
                                stopPlay();
                                dealConnectOrPlayingFailed(params[1], errorInfo.getMessage());
                            }
                            return;
                        } else {
                            reConnect();
                        }
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Reconnectable codes: the inclusive range 131073..131079 (seven values), two further
     * literals, and four Player connect-failure constants.
     */
    private boolean isNeedReconnect(int code) {
        return (code >= 131073 && code <= 131079)
                || code == 196628
                || code == 65541
                || code == Player.CONTROL_SERVICE_CONNECT_FAILED
                || code == Player.PLAYING_ALL_CONTROL_CONNECT_FAILED
                || code == Player.CHECK_CONTROL_CONNECT_FAILED
                || code == Player.CHECK_CONTROL_CONNECTFD_NOTMATCH;
    }


    /**
     * Handles the start result that PlayTask sends as PLAY_FINISH. A -1 result from an exception
     * in startPlay falls through to the default failure branch.
     */
    private void showPlayResultCode(final Object obj) {
        if (isStoped) {
            return;
        }
        int code = (Integer) obj;
        Logger.debug("onEvent:" + code + "\tHex:0x" + Integer.toHexString(code));
        // CONTROL_SERVICE_CONNECT_SUCCESS is the success result. Status 2 is sent after a
        // configuration change, 0 on a first connect, and 1 after a reconnect. When the budget is
        // at 0, no status is sent.
        if (Player.CONTROL_SERVICE_CONNECT_SUCCESS == code) {
            Logger.info("connect controll service success!");
            if (null != playCallback) {
                if (isChangeScreenDir) {
                    isChangeScreenDir = false;
                    playCallback.onStatus("\u8fde\u63a5\u548c\u63e1\u624b\u6210\u529f", 2);
                } else if (reconnectionCount == 3) {
                    playCallback.onStatus("\u8fde\u63a5\u6210\u529f", 0);
                } else if (reconnectionCount < 3 && reconnectionCount > 0) {
                    playCallback.onStatus("\u91cd\u8fde\u6210\u529f", 1);//Reconnect successfully
                }
            }
        } else {
            // Any non-success result closes the session first, so both the failure report and a
            // retry through reConnect start from a stopped state.
            stopPlay();
            switch (code) {

                case Player.CONTROL_SERVICE_WRONG_PAD_INFO:
                    dealConnectOrPlayingFailed(Player.CONTROL_SERVICE_WRONG_PAD_INFO, "\u8bbe\u5907\u4fe1\u606f\u627e\u4e0d\u5230");
                    break;
                case Player.CONTROL_SERVICE_WRONG_SERVER_INFO:
                    dealConnectOrPlayingFailed(Player.CONTROL_SERVICE_WRONG_SERVER_INFO, "\u8fde\u63a5\u63a7\u5236\u670d\u52a1\u5668\u5931\u8d25");
                    break;
                case Player.CONTROL_SERVICE_CONNECT_FAILED:
                    if (!isHasReconnectCount()) {
                        dealConnectOrPlayingFailed(Player.CONTROL_SERVICE_CONNECT_FAILED, "\u8fde\u63a5\u63a7\u5236\u670d\u52a1\u5668\u5931\u8d25");
                        return;
                    } else {
                        reConnect();
                    }
                    break;

                case Player.CHECK_CONTROL_CREATE_SOCKET_ERROR:
                    dealConnectOrPlayingFailed(Player.CHECK_CONTROL_CREATE_SOCKET_ERROR, "\u521b\u5efasocket\u53e5\u67c4\u5931\u8d25");
                    break;
                case Player.CHECK_CONTROL_CONNECT_FAILED:
                    if (!isHasReconnectCount()) {
                        dealConnectOrPlayingFailed(Player.CHECK_CONTROL_CONNECT_FAILED, "\u68c0\u6d4b\u63a7\u5236\u670d\u52a1\u8fde\u63a5\u5931\u8d25");
                        return;
                    } else {
                        reConnect();
                    }
                    break;

                case Player.CHECK_CONTROL_CONNECTFD_NOTMATCH:
                    if (!isHasReconnectCount()) {
                        dealConnectOrPlayingFailed(Player.CHECK_CONTROL_CONNECTFD_NOTMATCH, "\u68c0\u6d4b\u8fde\u63a5\u4e0d\u5339\u914d");
                        return;
                    } else {
                        reConnect();
                    }
                    break;

                case Player.PLAYING_SERVICE_WRONG_PAD_INFO:
                    dealConnectOrPlayingFailed(Player.PLAYING_SERVICE_WRONG_PAD_INFO, "\u9519\u8bef\u7684\u8bbe\u5907\u4fe1\u606f");
                    break;

                case Player.PLAYING_SERVICE_ALREADY_PLAYING:
                    dealConnectOrPlayingFailed(Player.PLAYING_SERVICE_ALREADY_PLAYING, "\u9519\u8bef\u7684\u670d\u52a1\u4fe1\u606f");
                    break;

                case Player.PLAYING_ALL_CONTROL_CONNECT_FAILED:
                    if (!isHasReconnectCount()) {
                        dealConnectOrPlayingFailed(Player.PLAYING_ALL_CONTROL_CONNECT_FAILED, "\u6240\u6709\u63a7\u5236\u8fde\u63a5\u5931\u8d25");
                        return;
                    } else {
                        reConnect();
                    }
                    break;
                default:
                    dealConnectOrPlayingFailed(code, "\u8fde\u63a5\u63a7\u5236\u670d\u52a1\u5931\u8d25!");
                    break;
            }
        }
    }

    /**
     * True only before any reconnect attempt has used up budget, or after the budget has been
     * refilled.
     */
    private boolean isFirstConnect() {
        return reconnectionCount == 3;
    }

    private boolean isHasReconnectCount() {
        return reconnectionCount > 0;
    }

    /**
     * Returns null without a player. Otherwise it looks up the player's message and notes whether
     * this is still the first connection.
     */
    ErrorInfo getErrMessage(int code) {
        if (fingerPlayer != null) {
            String errMsg = fingerPlayer.getErrorMsg(code);
            Logger.info("getErrMessage:Hex:" + Integer.toHexString(code) + "  Dec:" + code);
            boolean isFirst = reconnectionCount == 3;
            int networkState = NetworkUtils.getNetworkType(mContext);
            return new ErrorInfo(code, errMsg, isFirst, networkState, disConnectNum, reConnectNum);
        }
        return null;
    }

    /**
     * Unlike getErrMessage, this always marks the error as happening on the first connection,
     * whatever budget remains.
     */
    public void dealConnectOrPlayingFailed(int errCode, String message) {
        int networkState = NetworkUtils.getNetworkType(mContext.getApplicationContext());
        if (playCallback != null) {
            playCallback.onPlayError(new ErrorInfo(errCode, message, true, networkState, disConnectNum, reConnectNum));
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        isResumedStatus = false;
        if (playerSurfaceView != null) {
            playerSurfaceView.onPause();
        }
        resetTimer(isResumedStatus);
        if (null != getActivity()) {
            boolean isNeedStop = getActivity().isFinishing();
            if (isNeedStop) {
                stopPlay();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumedStatus = true;
        if (null != playerSurfaceView) {
            playerSurfaceView.onResume();
        }
        resetTimer(isResumedStatus);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
    }

    @Override
    public void onDestroy() {
        stopPlay();
        releaseData();
        super.onDestroy();
    }

    /**
     * Three cases. While the network is connecting, or absent, it retries after 1500 ms; with no
     * network it also shows a toast, but only on the first attempt. With a connection it
     * reconnects at once. Each path uses one unit of budget, for example 3 becomes 2, and the next
     * PlayTask then sends no package name.
     */
    private void reConnect() {
        Logger.debug("reConnect");
        int delay = 1500;
        // State of the network
        if (NetworkUtils.isConnecting(mContext)) {
            Logger.info("reConnect networkState :Connecting");
            reConnectNum++;
            onDelayOperation(delay);
        } else if (NetworkUtils.getNetworkType(mContext) == NetworkUtils.NET_TYPE_UNKNOWN) {
            Logger.info("reConnect networkState :No network");
            if (reconnectionCount == 3) {
                ToastUtils.show(mContext, "\u65e0\u7f51\u7edc\u53ef\u7528\uff0c\u8bf7\u8fde\u63a5!");
            }
            reConnectNum++;
            onDelayOperation(delay);
        } else {
            Logger.info("reConnect networkState :Connected");
            reconnectionCount--;
            reConnectNum++;
            stopPlay();
            Connect();
        }
    }

    /**
     * The delayed retry takes its unit of budget when it runs, not when it is scheduled. After
     * releaseData there is no handler, so no retry is scheduled.
     */
    private void onDelayOperation(final long delay) {
        Logger.debug("onDelayOperation:" + delay + "ms");
        Logger.info("delay " + delay + "ms reconnection!");
        if (playMessageHandler == null) {
            return;
        }
        playMessageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                reconnectionCount--;
                stopPlay();
                Connect();
            }
        }, delay);
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }

    /**
     * Message codes spaced 4096 apart, starting at 21504. playMessageHandler handles PLAY_FINISH,
     * PLAY_EVENT_HANDLER_ON_EVENT_II, TIPS_NETWORK_EVENT and FIRST_FRAME_CALLBACK.
     */
    public static class MESSAGE_WHAT {
        public final static int BASE_MESSAGE_BASE = 21504;

        public final static int PLAY_FINISH = 25600;

        public final static int PLAY_EVENT_HANDLER_ON_EVENT = 29696;
        public final static int PLAY_EVENT_HANDLER_ON_EVENT_II = 33792;
        public final static int PLAY_EVENT_HANDLER_ON_EVENT_PI = 37888;
        public final static int TIPS_NETWORK_EVENT = 41984;
        public final static int TIPS_ADVERTISEMENT_EVENT = 46080;
        public final static int TIPS_PLAYING_MESSAGE = 50176;
        public final static int FIRST_FRAME_CALLBACK = 54272;
    }


    /**
     * Replaces the listener that onCreateView took from PlaySdkManager.
     */
    public void setOnRemotePlayFailedListener(PlayListener callback) {
        playCallback = callback;
    }

    public void setCountdownListener(IntCallback listener) {
        this.countdownListener = listener;
    }

    public void setOnSwitchQualityListener(QueueListener listener) {
        this.onSwitchQualityListener = listener;
    }

    /**
     * Counters for the current session; resetValue sets them back to zero.
     */
    public int getReconnectNumber() {
        return reConnectNum;
    }

    public int getDisconnectNumber() {
        return disConnectNum;
    }


    /**
     * Message 1 re-fits the surface. In mode 1 with a known video size, level 1 letterboxes the
     * surface to the video's aspect ratio, and any other level fills the parent.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (ClientState.getMode() == 1 && null != playerSurfaceView && origWidth > 0 && origHeight > 0) {
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) playerSurfaceView.getLayoutParams();
                        // Record LayoutParams for later conditional judgment
                        int tempLayoutParamsWidth = layoutParams.width;
                        int tempLayoutParamsHeight = layoutParams.height;
                        Logger.debug("mHandler lastWidth = " + tempLayoutParamsWidth + " , lastHeight = " + tempLayoutParamsHeight);
                        // MATCH_PARENT (-1) or WRAP_CONTENT (-2) carry no real size, so the
                        // measured fragment size is used instead.
                        if (tempLayoutParamsWidth <= 0 || tempLayoutParamsHeight <= 0) {
                            tempLayoutParamsWidth = mFragmentWidth;
                            tempLayoutParamsHeight = mFragmentHeight;
                        }
                        int minWidth = tempLayoutParamsWidth < tempLayoutParamsHeight ? tempLayoutParamsWidth : tempLayoutParamsHeight;
                        if (mLastSurfaceWidth != tempLayoutParamsWidth
                                || mLastSurfaceHeight != tempLayoutParamsHeight
                                || mLastVideoOrientation != ClientState.getLevel()) {
                            if (ClientState.getLevel() == 1) {
                                // Keep the video aspect ratio, centred in the root layout
                                layoutParams.height = minWidth;
                                // Height takes the shorter side and width follows the aspect
                                // ratio. For a 2340x1080 fragment and 720x1280 video: min 1080,
                                // width 1080*720/1280 = 607 after integer division.
                                layoutParams.width = minWidth * origWidth / origHeight;
                                layoutParams.gravity = Gravity.CENTER;
                                // Fill both sides of the black background
                                rootLayout.setBackgroundColor(Color.BLACK);
                                Logger.debug("mHandler layoutParams.width = " + layoutParams.width + " , layoutParams.height = " + layoutParams.height);
                                playerSurfaceView.setLayoutParams(layoutParams);
                            } else {
                                playerSurfaceView.setLayoutParams(new FrameLayout.LayoutParams
                                        (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                            }
                            // Records what was actually applied; after the fill branch this is -1
                            // and -1, so a later pass compares against those values.
                            layoutParams = (FrameLayout.LayoutParams) playerSurfaceView.getLayoutParams();
                            mLastSurfaceWidth = layoutParams.width;
                            mLastSurfaceHeight = layoutParams.height;
                        }
                    }
                    // Hands the surface view this handler so that relayout messages can reach it
                    // through the view as well.
                    playerSurfaceView.setHandler(mHandler);
                    mLastVideoOrientation = ClientState.getLevel();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Countdown while the fragment is in the foreground
     */
    protected class DownstageTimer extends CountDownTimer {
        public DownstageTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Fires when no touch has restarted the countdown in time. It hides the banner and reports
         * no-op timeout type 2 with the connect timeout.
         */
        @Override
        public void onFinish() {
            countDownLayout.setVisibility(View.GONE);
            Logger.debug("ControlTimer onFinish");
            if (null != playCallback) {
                playCallback.onNoOpsTimeout(2, PlaySdkManager.connectTimeOut);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    /**
     * Countdown while the fragment is in the background
     */

    protected class BackstageTimer extends CountDownTimer {
        public BackstageTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Fires when the fragment has stayed paused for the full disconnect timeout, and reports
         * no-op timeout type 1.
         */
        @Override
        public void onFinish() {
            if (null != playCallback) {
                playCallback.onNoOpsTimeout(1, PlaySdkManager.disconnectTimeOut);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }


    public void resetValue() {
        // Prepares a fresh session: the full retry budget, zeroed counters, and a re-armed
        // first-buffer refill.
        reconnectionCount = 3;
        reConnectNum = 0;
        disConnectNum = 0;
        isFirstBuffer = true;
    }

    private void resolutionChanged(int width, int height) {

        // Only an actual size change is stored and triggers a relayout through mHandler.
        if (origWidth == width && origHeight == height) {
            return;
        }
        origWidth = width;
        origHeight = height;

        mHandler.sendEmptyMessage(1);
    }

    /**
     * Restarts the foreground countdown or starts the background countdown
     *
     * @param resume true when the fragment is resumed, false when it is paused
     */
    private void resetTimer(boolean resume) {
        // Resumed restarts the foreground countdown (cancel, then start, from full time), hides
        // the banner and cancels the background timer. Paused cancels the foreground timer and
        // starts the background one.
        if (resume) {
            if (downstageTimer != null) {
                downstageTimer.cancel();
                downstageTimer.start();
            }
            if (countDownLayout != null && countDownLayout.getVisibility() == View.VISIBLE) {
                countDownLayout.setVisibility(View.GONE);
            }
            if (backstageTimer != null) {
                backstageTimer.cancel();
            }

        } else {
            if (downstageTimer != null) {
                downstageTimer.cancel();
            }
            if (backstageTimer != null) {
                backstageTimer.start();
            }
        }

    }

    /**
     * Turns local touch and key input into remote coordinates and scan codes, sent through
     * fingerPlayer.
     */
    private PlayerEventHandler playerEventHandler = new PlayerEventHandler() {
        int[] mX;
        int[] mY;
        float[] force;
        int mCountPoint;

        public void setOnTouchEvent(MotionEvent event) {
            // Every touch counts as activity and restarts the inactivity countdown that matches
            // the current resume state.
            resetTimer(isResumedStatus);
            float ratioWidth = 1;
            float ratioHeight = 1;
            int nAction = event.getAction() & MotionEvent.ACTION_MASK;// action without the pointer index
            // In the letterboxed layout the surface has the video's aspect ratio, so each axis
            // scales directly. For example, a 607x1080 surface with 720x1280 video gives ratios of
            // about 0.843, and a touch at (303,540) maps to about (359,640).
            if (ClientState.getLevel() == 1 && ClientState.getMode() == 1) {
                ratioWidth = playerSurfaceView.getWidth() * (1.0f) / (origWidth * 1.0f);
                ratioHeight = playerSurfaceView.getHeight() * (1.0f) / (origHeight * 1.0f);
            } else {
                // With portrait video on a landscape display, the axes are swapped. A 2340x1080
                // surface with 720x1280 video gives ratioWidth 2340/1280 = 1.828 and ratioHeight
                // 1080/720 = 1.5.
                if (origWidth < origHeight) {
                    if (isLandscape(displayMetrics)) {
                        ratioWidth = playerSurfaceView.getWidth() * 1.0f / (origHeight * 1.0f);
                        ratioHeight = playerSurfaceView.getHeight() * 1.0f / (origWidth * 1.0f);
                    } else {
                        ratioWidth = playerSurfaceView.getWidth() * 1.0f / (origWidth * 1.0f);
                        ratioHeight = playerSurfaceView.getHeight() * 1.0f / (origHeight * 1.0f);
                    }
                } else {
                    if (isLandscape(displayMetrics)) {
                        ratioWidth = playerSurfaceView.getWidth() * 1.0f / (origWidth * 1.0f);
                        ratioHeight = playerSurfaceView.getHeight() * 1.0f / (origHeight * 1.0f);
                    } else {
                        ratioWidth = playerSurfaceView.getWidth() * 1.0f / (origHeight * 1.0f);
                        ratioHeight = playerSurfaceView.getHeight() * 1.0f / (origWidth * 1.0f);
                    }
                }
            }
            // The arrays are rebuilt for each event and sized to its pointer count.
            mCountPoint = event.getPointerCount();
            mX = new int[mCountPoint];
            mY = new int[mCountPoint];
            force = new float[mCountPoint];
            if (ClientState.getLevel() == 1 && ClientState.getMode() == 1) {
                for (int i = 0; i < mCountPoint; i++) {
                    if (i < event.getPointerCount()) {
                        force[i] = event.getPressure(i);
                        mX[i] = (int) (event.getX(i) / ratioWidth);
                        mY[i] = (int) (event.getY(i) / ratioHeight);
                    } else {
                        mX[i] = -1;
                        mY[i] = -1;
                        force[i] = 0;
                    }
                }
            } else {
                for (int i = 0; i < mCountPoint; i++) {
                    if (i < event.getPointerCount()) {
                        force[i] = event.getPressure(i);
                        if (origWidth < origHeight) {
                            if (isLandscape(displayMetrics)) {
                                // Rotates into the portrait video frame. For the 1.828/1.5 ratios
                                // above, a touch at (1170,540) maps to x = 720 - 540/1.5 = 360 and
                                // y = 1170/1.828 = 640.
                                mX[i] = (int) (origWidth - (event.getY(i) / ratioHeight));
                                mY[i] = (int) (event.getX(i) / ratioWidth);
                            } else {
                                mX[i] = (int) (event.getX(i) / ratioWidth);
                                mY[i] = (int) (event.getY(i) / ratioHeight);
                            }
                        } else {
                            mX[i] = (int) (event.getX(i) / ratioWidth);
                            mY[i] = (int) (event.getY(i) / ratioHeight);
                        }
                    } else {
                        mX[i] = -1;
                        mY[i] = -1;
                        force[i] = 0;
                    }
                }
            }
            //When a finger lifts up, its position on the coordinates is set to -1
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP || event.getActionMasked() == MotionEvent.ACTION_UP) {
                // The lifted pointer's slot is picked by pointer id, clamped to the last slot. Its
                // coordinates become -1 and its force becomes -1 as the lift marker.
                int rIndex = event.getActionIndex();
                int rId = event.getPointerId(rIndex);
                if (rId >= mCountPoint) {
                    rId = mCountPoint - 1;
                }
                if (rId >= 0 && rId < mCountPoint) {
                    mX[rId] = -1;
                    mY[rId] = -1;
                    force[rId] = -1;
                }
            }
            // Action codes sent to the player: SEND_PAD_TOUCH_DOWN for any finger down,
            // SEND_PAD_MOVE for move, and SEND_PAD_TOUCH_UP for the last finger up. The
            // last-finger-up event carries a count of 0 and all coordinates at -1.
            // ACTION_POINTER_UP sends nothing by itself.
            switch (nAction) {
                case MotionEvent.ACTION_DOWN:
                    if (fingerPlayer != null) {
                        fingerPlayer.sendPadTouchEvent(Player.SEND_PAD_TOUCH_DOWN, mCountPoint, mX, mY, force);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (fingerPlayer != null) {
                        fingerPlayer.sendPadTouchEvent(Player.SEND_PAD_TOUCH_DOWN, mCountPoint, mX, mY, force);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // all touches are invalid
                    for (int i = 0; i < mCountPoint; i++) {
                        mX[i] = -1;
                        mY[i] = -1;
                    }
                    if (fingerPlayer != null) {
                        fingerPlayer.sendPadTouchEvent(Player.SEND_PAD_TOUCH_UP, 0, mX, mY, force);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (fingerPlayer != null) {
                        fingerPlayer.sendPadTouchEvent(Player.SEND_PAD_MOVE, mCountPoint, mX, mY, force);
                    }
                    break;
                default:
                    break;
            }
        }


        public void setOnKeyUp(int keyCode, KeyEvent event) {
            if (fingerPlayer != null) {
                // Any exception from sending is printed and swallowed, so key handling in the host
                // view keeps running.
                try {
                    // Sends the hardware scan code, not keyCode.
                    fingerPlayer.sendKeyEvent(Player.SEND_KEY_UP, event.getScanCode());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void setOnKeyDown(int keyCode, KeyEvent event) {
            if (fingerPlayer != null) {
                try {
                    fingerPlayer.sendKeyEvent(Player.SEND_KEY_DOWN, event.getScanCode());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Background connect. It turns the static PlaySdkManager settings into startPlay arguments and
     * posts the result code as PLAY_FINISH.
     */
    class PlayTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            Logger.info("start to connect!");
            if (fingerPlayer != null) {
                int startResult = -1;
                Message message = new Message();
                message.what = MESSAGE_WHAT.PLAY_FINISH;
                int grade = PlaySdkManager.gradeLevel.ordinal();
                // DEFAULT codec becomes VPU and default resolution becomes LEVEL_720_1280. A
                // non-positive screen size or audio mode becomes -1; for example screenWidth 0 is
                // sent as -1.
                int codecType = PlaySdkManager.CodecType.DEFAULT == PlaySdkManager.codecType ? PlaySdkManager.CodecType.VPU.ordinal() : PlaySdkManager.codecType.ordinal();
                int resolution = PlaySdkManager.ResolutionLevel.LEVEL_DEFAULT == PlaySdkManager.resolution ? PlaySdkManager.ResolutionLevel.LEVEL_720_1280.ordinal() : PlaySdkManager.resolution.ordinal();
                int screenWidth = PlaySdkManager.screenWidth > 0 ? PlaySdkManager.screenWidth : -1;
                int audioMode = PlaySdkManager.audioMode > 0 ? PlaySdkManager.audioMode : -1;
                int screenHeight = PlaySdkManager.screenHeight > 0 ? PlaySdkManager.screenHeight : -1;
                try {
                    // Automatic quality starts as ordinary quality
                    grade = PlaySdkManager.gradeLevel == PlaySdkManager.GradeLevel.GRADE_LEVEL_AUTO ? PlaySdkManager.GradeLevel.GRADE_LEVEL_ORDINARY.ordinal() : PlaySdkManager.gradeLevel.ordinal();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Only the first attempt, with the budget at 3, passes the package name;
                    // reconnect attempts pass null.
                    if (reconnectionCount == 3) {
                        startResult = fingerPlayer.startPlay(grade, PlaySdkManager.autoChangeMode ? 1 : 0, PlaySdkManager.packageName,
                                PlaySdkManager.playType, PlaySdkManager.useTcp, codecType, screenWidth, resolution, audioMode, screenHeight);
                        Logger.warn("reconnectionCount:" + reconnectionCount + ", package:" + PlaySdkManager.packageName);
                    } else {
                        Logger.warn("reconnectionCount:" + reconnectionCount + ", package:NULL");
                        startResult = fingerPlayer.startPlay(grade, PlaySdkManager.autoChangeMode ? 1 : 0, null,
                                PlaySdkManager.playType, PlaySdkManager.useTcp, codecType, screenWidth, resolution, audioMode, screenHeight);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Logger.info("start to connect:" + startResult);
                message.obj = startResult;
                // The start result is handed to the main thread as PLAY_FINISH, where
                // showPlayResultCode decides between success, retry and failure. If startPlay
                // threw, the result is still -1. After releaseData there is no handler to tell.
                Handler handler = playMessageHandler;
                if (handler != null) {
                    handler.sendMessage(message);
                }
            }
            return null;
        }
    }
}
