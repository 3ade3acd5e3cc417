/*
 * Robolectric tests of device allocation and the waiting queue against a stub server: each test
 * acts as freshly created users, has one take the device and others wait for it, and checks what
 * GameConnector's callbacks and QueueManager's notices report. held and queued record whose device
 * and queue place must be given back, and giveBack returns them after every test, so the next one
 * starts with a free device. One test builds a private ThreadPoolManager to check pool sizing, and
 * another checks the request mockDeviceInfo sends.
 */
package elvetia.gamebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import elvetia.gamebox.QueueManager.QueueOperateType;
import elvetia.gamebox.QueueManager.QueueStatus;

@RunWith(RobolectricTestRunner.class)
public class DeviceQueueTest {
    /**
     * Sent as a string to connect and disconnect, and parsed to an int for QueueApi.exitQueue.
     */
    private static final String APP_ID = "1";
    private Context context;
    private GameConnector connector;
    /** Devices this test holds, by the cuid holding them; given back after each test. */
    private final List<Object[]> held = new ArrayList<>();
    /**
     * Users that joined the queue on the server and must leave it after the test, whether or not
     * QueueManager still tracks them.
     */
    private final List<String> queued = new ArrayList<>();

    /** What a connect call answered. */
    private static final class Answer implements GameConnector.ConnectCallback {
        /**
         * kind is set last in each callback, so once a waiting test sees it non-null, the device
         * or code written before it is visible too.
         */
        final AtomicReference<String> kind = new AtomicReference<>();
        volatile DeviceInfo device;
        volatile int code;

        public void onSuccess(DeviceInfo deviceInfo) { device = deviceInfo; kind.set("success"); }
        public void onFail(int errorCode) { code = errorCode; kind.set("fail"); }
        public void onQueue(DeviceInfo deviceInfo) { device = deviceInfo; kind.set("queue"); }
    }

    /** Queue notifications with the ranking QueueManager held at each. */
    private static final class Statuses implements QueueManager.QueueQueryCallback {
        /**
         * Synchronized because notices may arrive on other threads than the one that reads them.
         */
        final List<String> seen = Collections.synchronizedList(new ArrayList<>());

        public void onQueueStatus(QueueStatus status, QueueOperateType type) {
            // The ranking is read at notice time, giving entries like
            // "MSG_QUEUE_IS_QUEUING/JOIN_QUEUE/1", or no last part when no ranking is held.
            RankInfo rank = QueueManager.getInstance().getQueueInfo();
            seen.add(status + "/" + type + (rank == null ? "" : "/" + rank.queueRanking));
        }

        boolean has(String entry) {
            synchronized (seen) {
                // Matches a whole entry or a prefix ending at '/', so
                // has("MSG_QUEUE_EXIT_SUCCESS/EXIT") also accepts one with a ranking, while
                // ".../1" does not match ".../12".
                return seen.stream().anyMatch(s -> s.equals(entry) || s.startsWith(entry + "/"));
            }
        }
    }

    @Before
    public void setUp() {
        // Requests are pointed at the stub server before the connector is created.
        TestSupport.useStubServer();
        context = RuntimeEnvironment.getApplication();
        connector = new GameConnector(context);
    }

    @After
    public void giveBack() throws Exception {
        // The client-side queue is left first; then each queued user leaves on the server and each
        // held device is disconnected, every request made as the cuid it was recorded with.
        QueueManager.getInstance().exitQueue();
        for (String cuid : queued) {
            TestSupport.actAs(cuid);
            QueueApi.exitQueue(context, Integer.parseInt(APP_ID));
        }
        for (Object[] hold : held) {
            TestSupport.actAs((String) hold[0]);
            DeviceRequest.operateDevice(context, "/disconnect", (DeviceInfo) hold[1], APP_ID);
        }
    }

    private Answer connect(boolean playQueue) throws InterruptedException {
        Answer answer = new Answer();
        connector.connect(DeviceInfo.DeviceType.ANDROID, APP_ID, playQueue, answer);
        // Fails the test unless one of the three callbacks has answered within the limit.
        assertTrue(TestSupport.idleUntil(() -> answer.kind.get() != null, 10000));
        return answer;
    }

    private DeviceInfo holdDevice(String cuid) throws InterruptedException {
        Answer answer = connect(false);
        assertEquals("success", answer.kind.get());
        // The device is recorded with its holder at once, so giveBack disconnects it even if a
        // later assertion fails.
        held.add(new Object[]{cuid, answer.device});
        return answer.device;
    }

    /** Joins the queue for game 1 through QueueManager, polling every interval seconds. */
    private PlayInfo joinQueue(Statuses statuses, int interval, DeviceInfo device) {
        QueueManager queue = QueueManager.getInstance();
        queue.attachContext(context);
        queue.registerQueueQueryCallback(statuses);
        PlayInfo playInfo = new PlayInfo();
        playInfo.queueUpdateInterval = interval;
        // Game 1 is fetched from the stub server, matching APP_ID.
        playInfo.gameInfo = GameRequest.queryGameInfoById(context, 1);
        playInfo.deviceInfo = device;
        queue.joinQueue(playInfo, device.getRankInfo());
        return playInfo;
    }

    @Test
    public void getsAFreeDeviceAndGivesItBack() throws Exception {
        String first = TestSupport.newUser();
        DeviceInfo device = holdDevice(first);
        // A granted device carries a pad code, a token and a device list that mentions
        // controlList.
        assertFalse(device.getPadCode().isEmpty());
        assertFalse(device.getDeviceToken().isEmpty());
        assertTrue(device.getDeviceList().contains("controlList"));

        String second = TestSupport.newUser();
        // With the only free device held, a second user who does not ask to queue is refused with
        // code 2.
        assertEquals(2, connect(false).code);

        // The disconnect is made as the holder, so the test switches back before calling it.
        TestSupport.actAs(first);
        try (TestSupport.Output out = new TestSupport.Output()) {
            connector.disconnect(device, APP_ID);
            // The disconnect runs asynchronously; the test waits until its request path shows up
            // in the captured output.
            assertTrue(TestSupport.idleUntil(() -> out.text().contains("/device/disconnect"), 5000));
        }
        // Cleared because the device has already been given back; holdDevice below records it
        // again for the new holder.
        held.clear();
        TestSupport.actAs(second);
        holdDevice(second);
        // The same pad code comes back, so the device freed by the first user is the one the
        // second receives.
        assertEquals(device.getPadCode(), ((DeviceInfo) held.get(0)[1]).getPadCode());
    }

    @Test
    public void queuesWhenNoneIsFreeAndRefusesBadCredentials() throws Exception {
        holdDevice(TestSupport.newUser());
        String waiting = TestSupport.newUser();
        Answer answer = connect(true);
        // Recorded straight after the answer so giveBack takes this user out of the queue.
        queued.add(waiting);
        assertEquals("queue", answer.kind.get());
        // With nobody else waiting, the queued answer carries status 1 and ranking 1.
        assertEquals(1, answer.device.getStatus());
        assertEquals(1, answer.device.getRankInfo().queueRanking);

        // A wrong sign key makes the next connect answer -1; the right key is set again for later
        // tests.
        ApiConfig.setAuthConfig(TestSupport.APP_KEY, "wrong-sign-key-0123456789abcdef", "dc-test");
        assertEquals(-1, connect(true).code);
        ApiConfig.setAuthConfig(TestSupport.APP_KEY, TestSupport.SIGN_KEY, "dc-test");
    }

    @Test
    public void queuePollsAndHandsOverTheFreedDevice() throws Exception {
        String holder = TestSupport.newUser();
        DeviceInfo holderDevice = holdDevice(holder);
        String waiting = TestSupport.newUser();
        Answer answer = connect(true);
        queued.add(waiting);

        Statuses statuses = new Statuses();
        // A one-second interval makes interval updates come quickly.
        PlayInfo playInfo = joinQueue(statuses, 1, answer.device);
        // The join notice comes straight from joinQueue; the interval notice needs a polling
        // round, so the next wait uses advanceUntil instead.
        assertTrue(TestSupport.idleUntil(() -> statuses.has("MSG_QUEUE_IS_QUEUING/JOIN_QUEUE/1"), 5000));
        assertTrue(TestSupport.advanceUntil(() -> statuses.has("MSG_QUEUE_IS_QUEUING/INTERVAL_UPDATE/1"), 5000));

        TestSupport.actAs(holder);
        // The holder frees the device directly here, and held is cleared since nothing remains to
        // give back for it.
        assertTrue(DeviceRequest.operateDevice(context, "/disconnect", holderDevice, APP_ID));
        held.clear();
        TestSupport.actAs(waiting);
        // The next poll finds the device: the notice becomes MSG_QUEUE_HAS_DEVICE and QueueManager
        // has put the freed device into the same PlayInfo, so the pad codes match.
        assertTrue(TestSupport.advanceUntil(() -> statuses.has("MSG_QUEUE_HAS_DEVICE/INTERVAL_UPDATE/1"), 5000));
        assertEquals(holderDevice.getPadCode(), playInfo.deviceInfo.getPadCode());
        assertTrue(playInfo.deviceInfo.getDeviceList().contains("controlList"));
        // The waiting user now holds the device, so it is recorded for giveBack.
        held.add(new Object[]{waiting, playInfo.deviceInfo});
        // Unregistered so later notices stop reaching this test's list.
        QueueManager.getInstance().unregisterQueueQueryCallback(statuses);
    }

    @Test
    public void acceleratesAndExitsTheQueue() throws Exception {
        holdDevice(TestSupport.newUser());
        String ahead = TestSupport.newUser();
        assertEquals("queue", connect(true).kind.get());
        queued.add(ahead);
        String joining = TestSupport.newUser();
        // Recorded before joining so giveBack removes this user as well.
        queued.add(joining);

        Statuses statuses = new Statuses();
        // A 30-second interval keeps regular polls out of the way, so the ranking changes that
        // follow come from the acceleration.
        joinQueue(statuses, 30, new DeviceInfo());
        QueueManager queue = QueueManager.getInstance();
        // Ranking 2, because the user queued through connect is ahead.
        assertTrue(TestSupport.idleUntil(() -> statuses.has("MSG_QUEUE_IS_QUEUING/JOIN_QUEUE/2"), 5000));
        // The join goes on to start polling after that notice, on the one background thread:
        // once a later task has run there, the queue is being polled and can be accelerated.
        AtomicBoolean joined = new AtomicBoolean();
        ThreadPoolManager.getInstance().executeBkg(() -> joined.set(true));
        assertTrue(TestSupport.idleUntil(joined::get, 5000));

        // Accelerating by 1 gives a BEFORE notice that still shows ranking 2 and an AFTER notice
        // that shows 1.
        queue.accelerateQueue(1);
        assertTrue(TestSupport.idleUntil(() -> statuses.has("MSG_QUEUE_IS_QUEUING/ACCELERATE_AFTER/1"), 5000));
        assertTrue(statuses.has("MSG_QUEUE_IS_QUEUING/ACCELERATE_BEFORE/2"));

        queue.exitQueue();
        assertTrue(TestSupport.idleUntil(() -> statuses.has("MSG_QUEUE_EXIT_SUCCESS/EXIT"), 5000));
        // The notice is sent under the lock that the listeners are cleared in: wait for it.
        synchronized (queue.queryCallbacks) {
            assertTrue(queue.queryCallbacks.isEmpty());
        }
    }

    @Test
    public void thePoolsGrowToTheMachine() throws Exception {
        // A private instance is built reflectively so that resizing leaves the shared one
        // untouched.
        Constructor<ThreadPoolManager> create = ThreadPoolManager.class.getDeclaredConstructor();
        create.setAccessible(true);
        ThreadPoolManager pools = create.newInstance();
        pools.resizePools();
        Field bkgPool = ThreadPoolManager.class.getDeclaredField("bkgPool");
        bkgPool.setAccessible(true);
        // The expected core size is half the processors but at least 4: 16 cores give 8, 6 cores
        // give 4.
        int size = Math.max(4, Runtime.getRuntime().availableProcessors() / 2);
        assertEquals(size, ((ThreadPoolExecutor) bkgPool.get(pools)).getCorePoolSize());
    }

    @Test
    public void mocksDeviceProperties() throws Exception {
        DeviceInfo device = holdDevice(TestSupport.newUser());
        try (TestSupport.Output out = new TestSupport.Output()) {
            // The mock request is checked only through captured output: its path, the model pair
            // as JSON and the pad code.
            DeviceRequest.mockDeviceInfo(context, device.getPadCode(), Collections.singletonMap("model", "Mock-Pad"));
            assertTrue(out.text().contains("/device/baseinfo"));
            assertTrue(out.text().contains("\"model\":\"Mock-Pad\""));
            assertTrue(out.text().contains(device.getPadCode()));
        }
    }
}
