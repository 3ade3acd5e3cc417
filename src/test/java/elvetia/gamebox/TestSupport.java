/*
 * Helpers shared by the Robolectric tests. They start the stub server, set credentials and switch
 * the stored install identity. They idle the main looper until a condition holds, read the
 * player's call log from the file named by GAMEBOX_PLAYER_LOG, post native player events, capture
 * System.out and record SDK callbacks as strings. takePlayerCalls keeps a static position in that
 * log, so tests take once at set-up to skip earlier calls.
 */
package elvetia.gamebox;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.gc.brivitor.Player;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stub.StubServer;

/**
 * Starts the stand-in server, sets the app's credentials and drives the main looper.
 */
final class TestSupport {
    static final String APP_KEY = "demo-app";
    /**
     * GameRequestTest shows that replacing this signing key makes requests come back null.
     */
    static final String SIGN_KEY = "demo-sign-key-0123456789abcdef";

    static void useStubServer() {
        StubServer.ensureStarted();
        // Setting the auth config on every call restores a key that an earlier test may have
        // replaced.
        ApiConfig.setAuthConfig(APP_KEY, SIGN_KEY, "dc-test");
    }

    /** Makes the next requests come from another install: a new cuid, which it returns. */
    static String newUser() {
        // commit writes synchronously, so getDeviceId reads the already cleared preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("gamebox_identity", Context.MODE_PRIVATE).edit().clear().commit();
        return DeviceIdentity.getDeviceId(RuntimeEnvironment.getApplication());
    }

    /** Makes the next requests come from the install with this cuid. */
    static void actAs(String cuid) {
        // commit, not apply, so the cuid is in place before the next request reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("gamebox_identity", Context.MODE_PRIVATE).edit().putString("cuid", cuid).commit();
    }

    /** Idles the main looper until the condition holds; false after timeoutMs. */
    static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // nanoTime is monotonic, so a wall-clock change neither shortens nor stretches the wait.
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        // The condition is checked before any idling, so one already true returns at once without
        // running the looper.
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            // idle runs only messages due now without moving the looper clock; the 5 ms sleep lets
            // worker threads post their results.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return true;
    }

    /** Like idleUntil, moving the main looper's clock on 100 ms each turn (for delayed messages). */
    static boolean advanceUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        return idleUntil(() -> {
            // Looper time jumps 100 ms per turn while real time moves about 5 ms, so timeoutMs
            // bounds real time, not looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        }, timeoutMs);
    }

    /** The calls the native player stand-in has logged so far (GAMEBOX_PLAYER_LOG), without "player: ". */
    static List<String> playerCalls() {
        // With the variable unset, Paths.get receives null and throws.
        Path log = Paths.get(System.getenv("GAMEBOX_PLAYER_LOG"));
        List<String> calls = new ArrayList<>();
        try {
            // A missing file counts as no calls yet; a line shorter than the prefix would make
            // substring throw.
            for (String line : Files.exists(log) ? Files.readAllLines(log) : Collections.<String>emptyList()) {
                calls.add(line.substring("player: ".length()));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return calls;
    }

    /** Hands an event to the current player as its native library does, then runs the main looper. */
    static void nativeEvent(int event, int arg1, int arg2, Object obj) throws Exception {
        Method post = Player.class.getDeclaredMethod("postEventFromNative", Object.class, int.class, int.class, int.class, Object.class);
        post.setAccessible(true);
        // The player is taken from the manager at call time, so an event sent after destroy goes
        // to a null player.
        post.invoke(null, PlaySdkManager.getInstance().getPlayer(), event, arg1, arg2, obj);
        // Idling delivers whatever the event posted, so the caller sees its callbacks at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Captures what is printed to System.out, by the stand-in server among others. */
    static final class Output implements AutoCloseable {
        /**
         * Kept so close can restore it and replay the captured text, leaving the output visible
         * after the test.
         */
        private final PrintStream original = System.out;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Output() {
            // Autoflush pushes each println into bytes at once, so text() sees it while threads
            // are still printing.
            System.setOut(new PrintStream(bytes, true));
        }

        synchronized String text() {
            return bytes.toString();
        }

        @Override
        public void close() {
            // Restoring first keeps the replayed text out of the buffer.
            System.setOut(original);
            original.print(bytes);
        }
    }

    /** Starts the play SDK as GameDeviceControl.initSdk does, with the given service URL. */
    static void initPlaySdk(String serviceUrl, ResultListener listener) {
        // Only the service URL and listener vary; the debug flag, config values and environment
        // check match the app's own start-up.
        PlaySdkManager.getInstance().init(RuntimeEnvironment.getApplication(), "Baidu", DebugConfig.debug, listener,
                serviceUrl, ApiConfig.dcValue, ApiConfig.scValue, EnvironmentChecker.check(), null);
    }

    /**
     * The play SDK as a new process sees it: PlaySdkManager keeps `initialized` in its singleton and
     * has no reset, so the singleton is dropped by reflection (the tests' only such step).
     */
    static void newProcess() throws Exception {
        Field instance = PlaySdkManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Static, so the position carries over between tests run in the same JVM.
     */
    private static int playerCallsTaken;

    /** The calls logged since the last take (or since the log was cleared). */
    static List<String> takePlayerCalls() {
        List<String> all = playerCalls();
        List<String> calls = new ArrayList<>(all.subList(all.size() < playerCallsTaken ? 0 : playerCallsTaken, all.size()));
        playerCallsTaken = all.size();
        return calls;
    }

    /** Records the play SDK's callbacks as "name(args)", in the order they came. */
    static final class Calls implements ResultListener, PlayListener, QueueListener {
        /**
         * CopyOnWriteArrayList because callbacks may arrive on worker threads while the test
         * thread reads or clears the list.
         */
        final List<String> list = new CopyOnWriteArrayList<>();

        private void add(String name, Object... args) {
            // Arguments are joined with ", " and null prints as null, so a call compares as a
            // plain string such as onFailure(1002, msg).
            StringBuilder sb = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++) {
                sb.append(i > 0 ? ", " : "").append(args[i]);
            }
            list.add(sb.append(')').toString());
        }

        boolean has(String call) {
            // Exact match only; a partial string finds nothing.
            return list.contains(call);
        }

        long count(String call) {
            return list.stream().filter(call::equals).count();
        }

        @Override public void onComplete() { add("onComplete"); }
        @Override public void onFailure(int code, String msg) { add("onFailure", code, msg); }
        @Override public void onPlayError(ErrorInfo e) { add("onPlayError", e.getCode(), e.getMessage()); }
        @Override public void onStatus(String msg, int status) { add("onStatus", msg, status); }
        @Override public void onPlayReady() { add("onPlayReady"); }
        @Override public void onScreenChange(int landscape) { add("onScreenChange", landscape); }
        @Override public void onNetworkDelay(int delay) { add("onNetworkDelay", delay); }
        @Override public void onFrameInfo(int frameCount, int size) { add("onFrameInfo", frameCount, size); }
        @Override public void onNoOpsTimeout(int type, long timeout) { add("onNoOpsTimeout", type, timeout); }
        @Override public void onTransparentMsg(int what, String data, String binder) { add("onTransparentMsg", what, data, binder); }
        @Override public void onTransparentMsgFail(int code, int reqId, String serviceName) { add("onTransparentMsgFail", code, reqId, serviceName); }
        @Override public void onSensorInfo(int type, int state) { add("onSensorInfo", type, state); }
        @Override public void onFpsChange(int fps) { add("onFpsChange", fps); }
        @Override public void onBitrateChange(int bitrate) { add("onBitrateChange", bitrate); }
        @Override public void onQualityChange(int quality) { add("onQualityChange", quality); }
        @Override public void onEncodeChange(int encodeType) { add("onEncodeChange", encodeType); }
        @Override public void onResolutionChange(int width, int height) { add("onResolutionChange", width, height); }
        @Override public void onMaxIdrChange(int maxIdr) { add("onMaxIdrChange", maxIdr); }
    }
}
