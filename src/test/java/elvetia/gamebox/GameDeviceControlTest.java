/*
 * Robolectric tests of GameDeviceControl running a game against a stub server and a recording
 * native player: setUp takes the device for game 1, and each test starts the game into a
 * FrameLayout of a bare activity, then checks the player calls, the captured request output and
 * the callbacks. Native events are injected through TestSupport.nativeEvent to see what reaches
 * the listeners. tearDown leaves the queue, stops a running control, disconnects the device and
 * clears the mock properties; the queued test swaps holder and waiting so that this last step is
 * made as the device's final holder.
 */
package elvetia.gamebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.FrameLayout;

import com.brivitor.playsdk.fragment.PlayFragment;
import com.gc.brivitor.Player;
import com.yd.elvetia.gameboxlib.DeviceControl;
import com.yd.elvetia.gameboxlib.GameBoxManager;
import com.yd.elvetia.gameboxlib.QueueRankInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameDeviceControlTest {
    /**
     * The container is created in code and given this id before setContentView, so any fixed id
     * works for placing and finding the fragment.
     */
    private static final int CONTAINER_ID = 0x7f0a0001;
    private Application app;
    private Activity activity;
    private GameData game;
    private DeviceInfo device;
    private GameDeviceControl control;
    /**
     * Holds "message/code" strings from the start callback; synchronized because callbacks may
     * come from other threads.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<>());
    /** The installs holding the device and waiting for it, when a test has two. */
    private String holder;
    private String waiting;

    @Before
    public void setUp() throws Exception {
        TestSupport.useStubServer();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(CONTAINER_ID);
        activity.setContentView(container);
        game = GameRequest.queryGameInfoById(app, 1);
        // An array cell lets the anonymous callback hand the device back to setUp.
        final DeviceInfo[] got = new DeviceInfo[1];
        new GameConnector(app).connect(DeviceInfo.DeviceType.ANDROID, "1", false, new GameConnector.ConnectCallback() {
            public void onSuccess(DeviceInfo deviceInfo) { got[0] = deviceInfo; }
            public void onFail(int errorCode) { }
            public void onQueue(DeviceInfo deviceInfo) { }
        });
        // Every test fails early if no device is granted within the limit.
        assertTrue(TestSupport.idleUntil(() -> got[0] != null, 10000));
        device = got[0];
    }

    @After
    public void tearDown() throws Exception {
        QueueManager.getInstance().exitQueue();
        // The waiting user leaves the queue as itself, then the test switches back to the holder
        // for the disconnect below.
        if (waiting != null) {
            TestSupport.actAs(waiting);
            QueueApi.exitQueue(app, 1);
            TestSupport.actAs(holder);
        }
        // A still-running control is stopped, and its release awaited, before the device is
        // disconnected.
        if (control != null && !control.isReleased()) {
            control.stopGame();
            TestSupport.idleUntil(() -> control.isReleased(), 5000);
        }
        DeviceRequest.operateDevice(app, "/disconnect", device, "1");
        // Clears the mock properties that one test sets, so the next test starts without them.
        GameBoxManager.getInstance(app).setDeviceMockInfo(Collections.emptyMap());
    }

    private boolean has(String result) {
        return results.contains(result);
    }

    /** Starts the game and idles until the native player has been told to play. */
    private void start(GameDeviceControl gameControl) throws Exception {
        control = gameControl;
        // Only calls recorded after this point count, so a play( from an earlier start cannot
        // satisfy the wait.
        int calls = TestSupport.playerCalls().size();
        control.startGame(activity, CONTAINER_ID, (msg, code) -> results.add(msg + "/" + code));
        assertTrue(TestSupport.idleUntil(() -> TestSupport.playerCalls().subList(calls, TestSupport.playerCalls().size())
                .stream().anyMatch(line -> line.startsWith("play(")), 20000));
    }

    /** Posts an event as the native player would. */
    private static boolean calledSince(int from, String prefix) throws Exception {
        // Waits up to the limit for a player call after index from that starts with prefix,
        // returning false instead of failing.
        return TestSupport.idleUntil(() -> {
            List<String> calls = TestSupport.playerCalls();
            return calls.subList(from, calls.size()).stream().anyMatch(line -> line.startsWith(prefix));
        }, 5000);
    }

    @Test
    public void startsTheGameOnItsDeviceAndStops() throws Exception {
        // Set before start, so the property mock goes out with the pad code as the
        // /device/baseinfo line checked below.
        GameBoxManager.getInstance(app).setDeviceMockInfo(Collections.singletonMap("model", "Mock-Pad"));
        try (TestSupport.Output out = new TestSupport.Output()) {
            start(new GameDeviceControl(app, game, device, false));
            // The player fragment sits in the container, and PlaySdkManager.padCode names the
            // device in play.
            assertTrue(activity.getFragmentManager().findFragmentById(CONTAINER_ID) instanceof PlayFragment);
            assertEquals(device.getPadCode(), PlaySdkManager.padCode);
            assertTrue(out.text().contains("/device/baseinfo {\"padCode\":\"" + device.getPadCode() + "\",\"model\":\"Mock-Pad\"}"));

            control.stopGame();
            // Stopping reports "Release Success" with code 1011 through the start callback; the
            // disconnect and a request carrying "key":"grt" then appear in the captured output.
            assertTrue(TestSupport.idleUntil(() -> has("Release Success/1011"), 5000));
            assertTrue(control.isReleased());
            assertTrue(TestSupport.idleUntil(() -> out.text().contains("/device/disconnect {\"cuid\""), 5000));
            assertTrue(TestSupport.idleUntil(() -> out.text().contains("\"key\":\"grt\""), 5000));
        }
        // The player was also told to stop, as the recorded calls show after the output is closed.
        assertTrue(TestSupport.playerCalls().stream().anyMatch(line -> line.startsWith("stop(")));
    }

    @Test
    public void failuresReachTheCallbackWithTheirCodes() throws Exception {
        // A control constructed with true answers "waiting device queue" and -1008 without any
        // idling, so the check runs at once.
        new GameDeviceControl(app, game, device, true).startGame(activity, CONTAINER_ID, (msg, code) -> results.add(msg + "/" + code));
        assertTrue(has("waiting device queue/-1008"));

        // Saved so the finally block restores the URL for later tests.
        String serviceUrl = System.getProperty("gamebox.serviceUrl");
        TestSupport.newProcess();
        // After TestSupport.newProcess, the service points at port 1 on the loopback address,
        // where nothing is expected to listen, so SDK init fails with -1006.
        System.setProperty("gamebox.serviceUrl", "http://127.0.0.1:1/service");
        try {
            new GameDeviceControl(app, game, device, false).startGame(activity, CONTAINER_ID, (msg, code) -> results.add(msg + "/" + code));
            assertTrue(TestSupport.idleUntil(() -> has("SDK init failed/-1006"), 10000));
        } finally {
            System.setProperty("gamebox.serviceUrl", serviceUrl);
        }

        DeviceInfo broken = new DeviceInfo();
        broken.setPadCode(device.getPadCode());
        broken.setDeviceList("{\"sessionId\":\"s\"}");
        // Assigned to control so tearDown stops it.
        control = new GameDeviceControl(app, game, broken, false);
        control.startGame(activity, CONTAINER_ID, (msg, code) -> results.add(msg + "/" + code));
        // A device list holding only a sessionId fails later in the start, with a result that ends
        // in code 10000.
        assertTrue(TestSupport.idleUntil(() -> results.stream().anyMatch(r -> r.endsWith("/10000")), 20000));
    }

    @Test
    public void countsDownWithinTheLastSecondsAndStopsWhenTimeIsUp() throws Exception {
        // 63 seconds in total and none used: the 60-second threshold is crossed about 3 seconds
        // in, so the first value told lies in 1 to 60.
        game.setTotalTime(63);
        game.setUsedTime(0);
        start(new GameDeviceControl(app, game, device, false));
        List<Integer> told = Collections.synchronizedList(new ArrayList<>());
        control.setTimeCountDownListener(60, told::add);
        assertTrue(TestSupport.advanceUntil(() -> !told.isEmpty(), 10000));
        assertTrue(told.get(0) <= 60 && told.get(0) > 0);

        control.stopGame();
        // One second in total makes the next game run out almost at once, which the stop( call
        // after calls shows.
        game.setTotalTime(1);
        int calls = TestSupport.playerCalls().size();
        // A listener set before the game starts is told too.
        GameDeviceControl early = new GameDeviceControl(app, game, device, false);
        List<Integer> toldEarly = Collections.synchronizedList(new ArrayList<>());
        early.setTimeCountDownListener(60, toldEarly::add);
        start(early);
        assertTrue(calledSince(calls, "stop("));
        assertTrue(TestSupport.idleUntil(() -> !toldEarly.isEmpty(), 5000));
    }

    @Test
    public void idleTimeoutFinishesTheActivityAndPingsArePassedOn() throws Exception {
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        control = new GameDeviceControl(app, game, device, false);
        // With these values, six seconds of main-looper time bring type 2 with 5000 to the
        // listener and leave the activity finishing.
        control.setNoOpsTimeout(30, 5);
        control.setPlayListener(new DeviceControl.PlayListener() {
            public void onScreenChange(int landscape) { heard.add("screen " + landscape); }
            public void onPingUpdate(int delay) { heard.add("ping " + delay); }
            public boolean onNoOpsTimeout(int type, long timeout) { heard.add("idle " + type + " " + timeout); return false; }
        });
        start(control);
        // Injected as the native player would send them: a control delay of 42 reaches
        // onPingUpdate and a screen status of 1 reaches onScreenChange.
        TestSupport.nativeEvent(Player.EventCode.EVENT_CONTROL_DELAY, 42, 0, null);
        TestSupport.nativeEvent(Player.EventCode.EVENT_SCREEN_STATUS, 1, 0, null);
        assertTrue(TestSupport.idleUntil(() -> heard.contains("ping 42") && heard.contains("screen 1"), 3000));
        // Not finishing yet, since no idle time has passed.
        assertFalse(activity.isFinishing());

        // Moving the main looper six seconds on passes the idle limit set above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(TestSupport.idleUntil(() -> heard.contains("idle 2 5000"), 3000));
        assertTrue(activity.isFinishing());

        // An idle timeout that reaches the main thread after the release finishes nothing.
        PlayListener sdkListener = PlaySdkManager.getInstance().getPlayListener();
        control.stopGame();
        // The control's listener still hears this second timeout, so the count reaches two.
        sdkListener.onNoOpsTimeout(2, 5000);
        assertTrue(TestSupport.idleUntil(() -> heard.stream().filter("idle 2 5000"::equals).count() == 2, 3000));
    }

    @Test
    public void messagesGoToTheDeviceAndOnlyDecodableRepliesReachTheListener() throws Exception {
        start(new GameDeviceControl(app, game, device, false));
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        control.registerDataTransferListener(new DeviceControl.DataTransferListener() {
            public void onReceiveData(Map<String, String> data) { heard.add("data " + data); }
            public void onSendFailed(int code) { heard.add("failed " + code); }
        });
        int calls = TestSupport.playerCalls().size();
        control.sendMessageToDevice(Collections.singletonMap("score", "12"));
        // The map goes out as sendTransparentMsg to the device's pad with 1 as the second
        // argument.
        assertTrue(calledSince(calls, "sendTransparentMsg(" + device.getPadCode() + ", 1, "));

        // A transparent message whose data is not a signed reply yields no onReceiveData, while
        // the reply event passes its first value, 7, to onSendFailed.
        TestSupport.nativeEvent(Player.EventCode.EVENT_CONTROL_TRANSPARENT_MSG, 2, 0,
                new JSONObject().put("data", "not-a-signed-reply").put("binder", "svc").toString());
        TestSupport.nativeEvent(Player.EventCode.EVENT_CONTROL_TRANSPARENT_MSG_R, 7, 3, "svc");
        // The list holds exactly one entry, so the undecodable message reached the listener
        // neither as data nor as a failure.
        assertEquals(Collections.singletonList("failed 7"), heard);
    }

    @Test
    public void inputReachesThePlayerAndSamplesComeBack() throws Exception {
        control = new GameDeviceControl(app, game, device, false);
        // Orientation 1, set before start, shows up as ClientState mode 1 and as setPlayType(pad,
        // 1).
        control.setVideoOrientation(1);
        start(control);
        assertEquals(1, ClientState.getMode());
        List<String> samples = Collections.synchronizedList(new ArrayList<>());
        control.registerSensorSamplerListener((type, state) -> samples.add(type + ":" + state));
        int calls = TestSupport.playerCalls().size();

        // Each input becomes a player call: the eight-float input goes to sendInputLocation, the
        // gyro one to sendInputGyro, the two byte inputs to sendAudio and sendVideo, and
        // switchQuality to setupPlay with 2.
        control.sendSensorInputData(201, 0, 1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f);
        control.sendSensorInputData(202, Player.SENSOR_TYPE_GYRO, 0.5f, 0.25f, 0.125f);
        control.sendSensorInputData(211, 3, new byte[]{1, 2, 3});
        control.sendSensorInputData(212, 2, new byte[]{4, 5});
        control.switchQuality("GRADE_LEVEL_HS");
        control.setAudioSwitch(false);
        assertTrue(calledSince(calls, "sendInputLocation("));
        assertTrue(calledSince(calls, "sendInputGyro("));
        assertTrue(calledSince(calls, "sendAudio("));
        assertTrue(calledSince(calls, "sendVideo("));
        assertTrue(calledSince(calls, "setupPlay(" + device.getPadCode() + ", 2, "));
        assertTrue(calledSince(calls, "setPlayType(" + device.getPadCode() + ", 1)"));

        // A sensor-info event with 4 and 1 reaches the sampler listener as "4:1" before
        // nativeEvent returns.
        TestSupport.nativeEvent(Player.EventCode.EVENT_SENSOR_INFO, 4, 1, null);
        assertEquals(Collections.singletonList("4:1"), samples);
    }

    @Test
    public void tokenNamesTheGameAndTheDevice() throws Exception {
        // The token is JSON naming game 1 as gid and the device's own token; no start is needed.
        JSONObject token = new JSONObject(new GameDeviceControl(app, game, device, false).getDeviceToken());
        assertEquals(1, token.getInt("gid"));
        assertEquals(device.getDeviceToken(), token.getString("token"));
    }

    @Test
    public void aQueuedControlHearsTheQueueAndPlaysOnceItHasTheDevice() throws Exception {
        // The install's own id holds the device from setUp, and a new user waits for it.
        holder = DeviceIdentity.getDeviceId(app);
        waiting = TestSupport.newUser();
        final DeviceInfo[] queuedDevice = new DeviceInfo[1];
        // Connecting with queuing allowed while the device is held answers through onQueue.
        new GameConnector(app).connect(DeviceInfo.DeviceType.ANDROID, "1", true, new GameConnector.ConnectCallback() {
            public void onSuccess(DeviceInfo deviceInfo) { }
            public void onFail(int errorCode) { }
            public void onQueue(DeviceInfo deviceInfo) { queuedDevice[0] = deviceInfo; }
        });
        assertTrue(TestSupport.idleUntil(() -> queuedDevice[0] != null, 10000));

        // The queued control is itself a queue listener and turns queue notices into codes for the
        // registered queue callback.
        GameDeviceControl queued = new GameDeviceControl(app, game, queuedDevice[0], true);
        List<Integer> codes = Collections.synchronizedList(new ArrayList<>());
        queued.registerQueueCallback((QueueRankInfo rank, int code) -> codes.add(code));
        QueueManager queue = QueueManager.getInstance();
        queue.attachContext(app);
        queue.registerQueueQueryCallback(queued);
        PlayInfo playInfo = new PlayInfo();
        playInfo.queueUpdateInterval = 1;
        playInfo.gameInfo = game;
        playInfo.deviceInfo = queuedDevice[0];
        queue.joinQueue(playInfo, queuedDevice[0].getRankInfo());
        // Code 1004 arrives once the one-second polling runs.
        assertTrue(TestSupport.advanceUntil(() -> codes.contains(1004), 10000));

        TestSupport.actAs(holder);
        assertTrue(DeviceRequest.operateDevice(app, "/disconnect", device, "1"));
        TestSupport.actAs(waiting);
        // The waiting user now holds the device, and device points at the one QueueManager stored
        // in playInfo, so tearDown disconnects the right device as the right user.
        holder = waiting;
        device = playInfo.deviceInfo;
        // Code 1007 follows once the freed device is handed over.
        assertTrue(TestSupport.advanceUntil(() -> codes.contains(1007), 10000));
        // The queue is left before the queued control starts its game.
        queue.exitQueue();

        start(queued);
        // The handed-over device is the one in play.
        assertEquals(device.getPadCode(), PlaySdkManager.padCode);
    }
}
