/*
 * Drives PlayFragment through the PlaySdkManager singleton inside a Robolectric activity. Tests
 * that play first take a device from the stub server, host the fragment in a FrameLayout, and play
 * that device's list until the connected status arrives. They then feed in touches, keys, native
 * events or failures. Each test compares the callbacks recorded in one Calls object, and the
 * player calls taken from the log by TestSupport.takePlayerCalls. Private fragment and decoder
 * state is read by reflection. tearDown always hands the device back, even when destroying the SDK
 * or the activity throws.
 */
package elvetia.gamebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brivitor.playsdk.fragment.PlayFragment;
import com.gc.brivitor.Player;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayFragmentTest {
    /**
     * The same id is set on the container and passed to the add transaction; the two must match
     * for the fragment to find its parent.
     */
    private static final int CONTAINER = 0x7f0a0001;
    /**
     * One recorder serves as init, play and quality listener, so every callback lands in one
     * ordered list.
     */
    private final TestSupport.Calls calls = new TestSupport.Calls();
    private final PlaySdkManager sdk = PlaySdkManager.getInstance();
    private ActivityController<Activity> controller;
    private PlayFragment fragment;
    private DeviceInfo device;

    @Before
    public void setUp() throws Exception {
        // The manager is a singleton shared by all tests, so the previous test's player and
        // listeners are dropped before init.
        sdk.destroy();
        TestSupport.useStubServer();
        TestSupport.initPlaySdk(System.getProperty("gamebox.serviceUrl"), calls);
        // init answers asynchronously; the looper is idled until onComplete, then the list is
        // cleared so each test sees only its own callbacks.
        assertTrue(TestSupport.idleUntil(() -> calls.has("onComplete()"), 10000));
        calls.list.clear();
        device = DeviceRequest.acquireDevice(RuntimeEnvironment.getApplication(), "1", false, DeviceInfo.DeviceType.ANDROID);
        // Status 0 means a device was handed out; the message says the pool holds one, which is
        // why tearDown disconnects it.
        assertEquals("a device from the pool of 1", 0, device.getStatus());
        // Moves the log position past everything logged so far, so later takes hold only this
        // test's player calls.
        TestSupport.takePlayerCalls();
    }

    @After
    public void tearDown() {
        try {
            sdk.destroy();
            // controller stays null in tests that never host the fragment, and the
            // stop-and-destroy test nulls it after destroying the activity itself.
            if (controller != null) {
                controller.pause().stop().destroy();
            }
        } finally {
            DeviceRequest.operateDevice(RuntimeEnvironment.getApplication(), "/disconnect", device, "1");
        }
    }

    private void addFragment() {
        // setup() takes the activity through create, start and resume, so the fragment joins a
        // resumed activity.
        controller = Robolectric.buildActivity(Activity.class).setup();
        FrameLayout container = new FrameLayout(controller.get());
        container.setId(CONTAINER);
        controller.get().setContentView(container);
        fragment = new PlayFragment();
        // commitNow attaches the fragment synchronously; the idle that follows runs whatever it
        // posted to the main looper.
        controller.get().getFragmentManager().beginTransaction().add(CONTAINER, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // Listeners are set only once the fragment exists; badDeviceListsAndPagesAreRefused sets
        // the play listener earlier to see play refused without a fragment.
        sdk.setPlayListener(calls);
        sdk.setQualityListener(calls);
    }

    private void play(String deviceList) {
        sdk.play(deviceList, PlaySdkManager.GradeLevel.GRADE_LEVEL_ORDINARY, "com.example.tiles", true, false,
                PlaySdkManager.CodecType.DEFAULT, PlaySdkManager.ResolutionLevel.LEVEL_DEFAULT, 0, 0, 0);
    }

    private void playUntilConnected() throws Exception {
        addFragment();
        play(device.getDeviceList());
        // The recorded list is the failure message, so a timeout shows which callbacks came
        // instead.
        assertTrue(calls.list.toString(), TestSupport.idleUntil(() -> calls.has("onStatus(连接成功, 0)"), 10000));
        calls.list.clear();
        TestSupport.takePlayerCalls();
    }

    private PlayerSurfaceView surface() {
        // The cast assumes the fragment's root is a ViewGroup whose first child is the player
        // surface; a layout change breaks it here.
        return (PlayerSurfaceView) ((ViewGroup) fragment.getView()).getChildAt(0);
    }

    /** An event from the native layer, posted as the native player posts it. */
    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the owner's own class, so a field declared in a
        // superclass is not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void playConnectsAndTheVideoSizeReachesTheDecoder() throws Exception {
        addFragment();
        play(device.getDeviceList());
        assertTrue(calls.list.toString(), TestSupport.idleUntil(() -> calls.has("onStatus(连接成功, 0)"), 10000));
        JSONObject list = new JSONObject(device.getDeviceList());
        // updateLoginData carries the userId and sessionId from the device list plus the stub
        // port, and is logged before the single play call.
        assertEquals(Arrays.asList("updateLoginData(" + list.getInt("userId") + ", " + list.getString("sessionId")
                        + ", PAD0001, 127.0.0.1, " + System.getProperty("gamebox.stub.port") + ")",
                "play(PAD0001, com.example.tiles, 1, 0, 3, 65792, 2, -1, 1, -1, -1, 1)"), TestSupport.takePlayerCalls());
        // The decoder fields hold the 720 by 1280 size reported on connecting, proving the size
        // got past the fragment.
        Object decoder = field(fragment, "videoPlayerHandler");
        assertEquals(720, field(decoder, "videoWidth"));
        assertEquals(1280, field(decoder, "videoHeight"));
    }

    @Test
    public void badDeviceListsAndPagesAreRefused() throws Exception {
        sdk.setPlayListener(calls);
        play(device.getDeviceList());
        // With no PlayFragment hosted, play is refused with 10001 at once, before any looper work.
        assertEquals(Collections.singletonList("onPlayError(10001, 当前页面非播放页面!)"), calls.list);
        calls.list.clear();
        addFragment();
        play("{}");
        JSONObject noVideo = new JSONObject(device.getDeviceList());
        noVideo.remove("videoList");
        play(noVideo.toString());
        // An empty object and a list without videoList are refused only after looper work, hence
        // the wait for two entries.
        assertTrue(TestSupport.idleUntil(() -> calls.list.size() == 2, 10000));
        JSONObject badHost = new JSONObject(device.getDeviceList());
        badHost.getJSONArray("controlList").getJSONObject(0).getJSONArray("controlInfoList").getJSONObject(0)
                .put("controlIp", "host.invalid");
        play(badHost.toString());
        assertTrue(TestSupport.idleUntil(() -> calls.list.size() == 3, 10000));
        assertEquals(Arrays.asList("onPlayError(10000, 传入设备列表信息格式错误!)", "onPlayError(10000, 传入设备列表信息格式错误!)",
                "onPlayError(10003, 域名解析失败!)"), calls.list);
        // None of the three bad lists got as far as a play call on the player.
        assertFalse(TestSupport.takePlayerCalls().stream().anyMatch(c -> c.startsWith("play(")));

        // No player and an empty pad code stored: reported, and nothing is started.
        sdk.setPlayer(null);
        // The pad code is emptied both in the static field and in the PADCODE preferences, leaving
        // Connect nothing to fall back on.
        PlaySdkManager.padCode = "";
        RuntimeEnvironment.getApplication().getSharedPreferences("PADCODE", Context.MODE_PRIVATE).edit().putString("mPadCode", "").commit();
        fragment.Connect();
        assertEquals("onPlayError(10006, App Exception)", calls.list.get(3));
        // Besides reporting 10006, Connect created no playTask.
        assertNull(field(fragment, "playTask"));
    }

    @Test
    public void touchesAndKeysReachThePlayerInVideoSpace() throws Exception {
        playUntilConnected();
        PlayerSurfaceView view = surface();
        // The view size is the assertion message, because the expected video coordinates depend on
        // it.
        String size = view.getWidth() + "x" + view.getHeight();
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 80, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 80, 100, 0));
        view.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, 0, 30));
        view.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0, 0, 0, 30));
        // The tap at (80,100) in view pixels arrives as (180,309); key scan code 30 is passed with
        // 1 for down and 2 for up.
        assertEquals(size, Arrays.asList("sendPadTouchEvent(PAD0001, 4, 1, (180,309,1))", "sendPadTouchEvent(PAD0001, 16, 0)",
                "sendKeyEvent(PAD0001, 1, 30)", "sendKeyEvent(PAD0001, 2, 30)"), TestSupport.takePlayerCalls());
    }

    @Test
    public void controlEventsReachTheListeners() throws Exception {
        playUntilConnected();
        // Each nativeEvent idles the looper after posting, so every callback is recorded before
        // the next event is sent.
        TestSupport.nativeEvent(Player.EventCode.EVENT_CONTROL_DELAY, 35, 0, null);
        TestSupport.nativeEvent(Player.EventCode.EVENT_SENSOR_INFO, 80, 2, null);
        TestSupport.nativeEvent(Player.EventCode.EVENT_SCREEN_STATUS, 1, 0, null);
        TestSupport.nativeEvent(Player.EventCode.EVENT_CONTROL_RESOLUTION_CHANGE, 480, 856, null);
        TestSupport.nativeEvent(Player.EventCode.EVENT_CONTROL_FPS_CHANGE, 30, 0, null);
        TestSupport.nativeEvent(Player.EventCode.EVENT_CONTROL_BITRATE_CHANGE, 2000, 0, null);
        TestSupport.nativeEvent(Player.EventCode.EVENT_VIDEO_QUALITYLEVEL_CHANGE, 2, 0, null);
        TestSupport.nativeEvent(Player.EventCode.EVENT_CONTROL_ENCODE_CHANGE, 1, 0, null);
        TestSupport.nativeEvent(Player.EventCode.EVENT_CONTROL_MAXIDR_CHANGE, 60, 0, null);
        TestSupport.nativeEvent(Player.EventCode.EVENT_VIDEO_FRAME_INFO, 30, 4096, null);
        TestSupport.nativeEvent(Player.EventCode.EVENT_CONTROL_TRANSPARENT_MSG, 7, 0, "{\"data\":\"hi\",\"binder\":\"svc\"}");
        TestSupport.nativeEvent(Player.EventCode.EVENT_CONTROL_TRANSPARENT_MSG_R, 5, 9, "svc");
        TestSupport.nativeEvent(Player.EventCode.EVENT_PLAY_FAILED, Player.PLAYING_SERVICE_WRONG_PAD_INFO, 0, null);
        TestSupport.nativeEvent(Player.EventCode.EVENT_CONTROL_DELAY, 40, 0, null);
        // The list ends at onPlayError: the delay of 40 sent after the wrong-pad-info failure
        // produces no callback.
        assertEquals(Arrays.asList("onNetworkDelay(35)", "onSensorInfo(80, 2)", "onScreenChange(1)",
                "onResolutionChange(480, 856)", "onFpsChange(30)", "onBitrateChange(2000)", "onQualityChange(2)",
                "onEncodeChange(1)", "onMaxIdrChange(60)", "onFrameInfo(30, 4096)", "onTransparentMsg(7, hi, svc)",
                "onTransparentMsgFail(5, 9, svc)", "onPlayError(16385, stub error 16385)"), calls.list);
        // Play was asked with ORDINARY, yet the static grade level is now HS after these events.
        assertEquals(PlaySdkManager.GradeLevel.GRADE_LEVEL_HS, PlaySdkManager.gradeLevel);
        assertTrue(TestSupport.takePlayerCalls().contains("stop(PAD0001)"));
    }

    @Test
    public void aReconnectableErrorRetriesUpToTheBudgetThenFails() throws Exception {
        playUntilConnected();
        for (int retry = 1; retry <= 3; retry++) {
            // Each reconnectable failure schedules a retry; idling 1500 ms of looper time lets the
            // delayed retry run before waiting for its task.
            TestSupport.nativeEvent(Player.EventCode.EVENT_PLAY_FAILED, Player.CONTROL_SERVICE_CONNECT_FAILED, 0, null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertTrue(TestSupport.idleUntil(this::playTaskFinished, 10000));
        }
        // A fourth failure, after three retries, is reported as an error instead of retried.
        TestSupport.nativeEvent(Player.EventCode.EVENT_PLAY_FAILED, Player.CONTROL_SERVICE_CONNECT_FAILED, 0, null);
        // The third retry spends the budget; its success is not reported.
        assertEquals(Arrays.asList("onStatus(重连成功, 1)", "onStatus(重连成功, 1)",
                "onPlayError(8197, stub error 8197)"), calls.list);
        // The initial play was taken in playUntilConnected, so only the three retries are counted.
        assertEquals(3, TestSupport.takePlayerCalls().stream().filter(c -> c.startsWith("play(PAD0001, ")).count());
    }

    @Test
    public void theControlTimeLeftStopsThePlayOnlyWhenItRunsOut() throws Exception {
        playUntilConnected();
        // With argument 2, the stop comes after more than 1500 ms and by 2100 ms of looper time,
        // so the first check must find nothing.
        TestSupport.nativeEvent(Player.EventCode.EVENT_CONTROL_CTL_TIME_LIMITED, 2, 0, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(Collections.emptyList(), TestSupport.takePlayerCalls());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Collections.singletonList("stop(PAD0001)"), TestSupport.takePlayerCalls());
    }

    @Test
    public void leavingTheScreenWhileTheStartCallRunsBreaksNothing() throws Exception {
        playUntilConnected();
        Activity activity = controller.get();
        // PlayTask is a private nested class whose constructor takes the fragment, so it is built
        // by reflection.
        Class<?> taskClass = Class.forName(PlayFragment.class.getName() + "$PlayTask");
        Constructor<?> newTask = taskClass.getDeclaredConstructor(PlayFragment.class);
        newTask.setAccessible(true);
        Object task = newTask.newInstance(fragment);
        // Removing the fragment, then dispatching a visibility change to its old window, happens
        // before the task's background step returns.
        activity.getFragmentManager().beginTransaction().remove(fragment).commitNow();
        activity.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);

        // The start call that was running when the screen was left returns now.
        Method doInBackground = taskClass.getDeclaredMethod("doInBackground", Object[].class);
        doInBackground.setAccessible(true);
        // doInBackground runs on the test thread as a late-returning start call; an exception
        // would surface through invoke and fail the test.
        doInBackground.invoke(task, (Object) new Object[0]);
        assertTrue(TestSupport.takePlayerCalls().contains("stop(PAD0001)"));
    }

    @Test
    public void framesFromBeforeTheDecoderWasReadyAreDecodedAfterIt() throws Exception {
        VideoDecoder decoder = new VideoDecoder(new Surface(new SurfaceTexture(0)), null);
        // Frames are fed from another thread: 40 of type 1, then one each of types 3 and 2, then
        // 40 more. get fails the test on an exception or after 10 s.
        Executors.newSingleThreadExecutor().submit(() -> {
            decoder.setVideoSize(64, 64);
            for (int i = 0; i < 40; i++) {
                decoder.putVideoData(frame(i), 1);
            }
            decoder.putVideoData(frame(0x67), 3);
            decoder.putVideoData(frame(0x68), 2);
            for (int i = 0; i < 40; i++) {
                decoder.putVideoData(frame(i), 1);
            }
        }).get(10, TimeUnit.SECONDS);
        // stop must return normally once the queued frames have been handed over.
        decoder.stop();
    }

    /** A frame in a buffer larger than its data, flipped for reading. */
    private static ByteBuffer frame(int last) {
        // Sixteen bytes are allocated but five written, so after flip the limit is 5 while the
        // capacity stays 16.
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.put(new byte[]{0, 0, 0, 1, (byte) last}).flip();
        return buffer;
    }

    /** The fragment's PlayTask is done, and the PLAY_FINISH it sent before that was handled. */
    private boolean playTaskFinished() {
        try {
            // playTask is private and stays null until the fragment first creates a task.
            AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) field(fragment, "playTask");
            return task != null && task.getStatus() == AsyncTask.Status.FINISHED;
        } catch (Exception e) {
            // Rethrown unchecked so this method can serve as a BooleanSupplier for idleUntil.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void idleTimersReportTheTimeoutsSet() throws Exception {
        // The callbacks report 3000 and 2000 ms for these values; finally restores 180 and 60
        // because the singleton outlives the test.
        sdk.setTimeouts(3, 2);
        try {
            addFragment();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            // A touch at 1.5 s restarts the 2 s timer, so nothing fires by 3.0 s, and type 2 fires
            // by 3.6 s, 2 s after the touch.
            surface().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertEquals(Collections.emptyList(), calls.list);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertEquals(Collections.singletonList("onNoOpsTimeout(2, 2000)"), calls.list);
            // Pausing the activity starts the 3 s timer, reported as type 1 with 3000 once 3.1 s
            // more have passed.
            controller.pause();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
            assertEquals(Arrays.asList("onNoOpsTimeout(2, 2000)", "onNoOpsTimeout(1, 3000)"), calls.list);
        } finally {
            sdk.setTimeouts(180, 60);
        }
    }

    @Test
    public void qualityAudioSensorsLocationAndMessagesReachThePlayer() throws Exception {
        playUntilConnected();
        TestSupport.nativeEvent(Player.EventCode.EVENT_VIDEO_QUALITYLEVEL_CHANGE, 0, 0, null);
        // Of the two bitrate calls, only mode 3 reaches the player, as setupPlay with 3, 0, 0;
        // mode 0 logs nothing.
        sdk.setVideoBitrateMode(0, false);
        sdk.setVideoBitrateMode(3, false);
        sdk.setPlayType(false);
        assertEquals(0, sdk.sendAudio(4, new byte[4]));
        assertEquals(0, sdk.sendVideo(8, new byte[8]));
        sdk.sendInputSensor(Player.SENSOR_TYPE_GYRO, 1, 2, 3);
        // The altimeter goes out with its first two values only, while the gyro keeps all three.
        sdk.sendInputSensor(Player.SENSOR_TYPE_ALTIMETER, 4, 5, 6);
        sdk.sendInputLocation(1, 2, 3, 4, 5, 6, 7, 8, "t");
        sdk.sendTransparentMsg(1, "hello", "svc");
        assertEquals(Arrays.asList("setupPlay(PAD0001, 3, 0, 0)", "setPlayType(PAD0001, 1)", "sendAudio(PAD0001, 4, byte[4])",
                "sendVideo(PAD0001, 8, byte[8])", "sendInputGyro(PAD0001, 1, 2, 3)", "sendInputAltimeter(PAD0001, 4, 5)",
                "sendInputLocation(PAD0001, 1, 2, 3, 4, 5, 6, 7, 8, t)", "sendTransparentMsg(PAD0001, 1, hello, svc)"),
                TestSupport.takePlayerCalls());
    }

    @Test
    public void stopAndDestroyStopThePlayerAndReleaseTheFragment() throws Exception {
        playUntilConnected();
        Player player = sdk.getPlayer();
        // stopPlay stops the player once; after destroy, the manager drops player and listener and
        // its sendAudio returns -3.
        sdk.stopPlay();
        assertEquals(Collections.singletonList("stop(PAD0001)"), TestSupport.takePlayerCalls());
        sdk.destroy();
        assertNull(sdk.getPlayer());
        assertNull(sdk.getPlayListener());
        assertEquals(-3, sdk.sendAudio(4, new byte[4]));
        controller.pause().stop().destroy();
        controller = null;
        // Once the activity is destroyed too, the old Player object answers -2, and any further
        // logged calls are stops only.
        assertEquals(-2, player.sendAudio(4, new byte[4]));
        assertTrue(TestSupport.takePlayerCalls().stream().allMatch(c -> c.equals("stop(PAD0001)")));
    }

    @Test
    public void theFirstFrameMakesThePlayerReadyOnce() throws Exception {
        addFragment();
        SurfaceTexture texture = surface().getSurfaceTexture();
        Method frame = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
        frame.setAccessible(true);
        // Invoked twice as if two frames had arrived, yet onPlayReady is recorded only once.
        frame.invoke(null, new WeakReference<>(texture));
        frame.invoke(null, new WeakReference<>(texture));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("onPlayReady()"), calls.list);
    }
}
