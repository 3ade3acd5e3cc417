/*
 * Starts the StubServer, clears the player log named by GAMEBOX_PLAYER_LOG and launches
 * ExampleActivity through Robolectric. It then spins the main looper with idleUntil: first until
 * the player log shows a play( call, then for one more second, then after clicking Stop until the
 * screen shows code 1011. Last, it prints the screen text and the play SDK's connect lines taken
 * from ShadowLog.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stub.StubServer;

/**
 * Runs the example app under Robolectric against the stand-ins in stubs/: drives the main looper
 * until the game is playing, presses Stop, and prints what the screen showed and what the play SDK
 * logged of its connection. Not a test: only the README's example command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        StubServer.ensureStarted();
        // getenv gives null when the variable is unset, and Paths.get then throws, so the run
        // needs GAMEBOX_PLAYER_LOG set.
        Path playerLog = Paths.get(System.getenv("GAMEBOX_PLAYER_LOG"));
        // Deleted first, so a log left by an earlier run cannot satisfy the first wait.
        Files.deleteIfExists(playerLog);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

        idleUntil(() -> Files.exists(playerLog) && read(playerLog).contains("play("), 60000);
        // A condition that is never true just idles the looper for the full second.
        idleUntil(() -> false, 1000);
        activity.stop.performClick();
        // The example's game callback logs its code in parentheses, so this waits for code 1011 to
        // come back after Stop.
        idleUntil(() -> activity.log.getText().toString().contains("(1011)"), 10000);

        System.out.println("== the example's screen ==");
        System.out.print(activity.log.getText());
        System.out.println("== the play SDK's log of its connection ==");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameBoxSDK")) {
            // Only the play SDK's own lines, which Logger prefixes with [PlaySDK], that mention
            // connect are printed.
            if (item.msg.startsWith("[PlaySDK]") && item.msg.contains("connect")) {
                System.out.println(item.msg);
            }
        }
    }

    private static String read(Path path) {
        // Uses the default charset; any read error counts as an empty log, so the wait simply
        // tries again on its next pass.
        try {
            return new String(Files.readAllBytes(path));
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Idles the main looper about every 5 ms until the condition holds or the time runs out; it
     * returns either way without saying which.
     */
    private static void idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
