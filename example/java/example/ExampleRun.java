package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/**
 * Runs the example app under Robolectric against the stand-ins in stubs/: drives the main looper
 * until the game is playing, presses Stop, and prints what the screen showed and what the native
 * player stand-in was told. Not a test: only the README's example command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        StubServer.ensureStarted();
        Path playerLog = Paths.get(System.getenv("GAMEBOX_PLAYER_LOG"));
        Files.deleteIfExists(playerLog);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

        idleUntil(() -> Files.exists(playerLog) && read(playerLog).contains("play("), 60000);
        idleUntil(() -> false, 1000);
        activity.stop.performClick();
        idleUntil(() -> activity.log.getText().toString().contains("(1011)"), 10000);

        System.out.println("== the example's screen ==");
        System.out.print(activity.log.getText());
        System.out.println("== what the native player stand-in was told ==");
        System.out.print(read(playerLog));
    }

    private static String read(Path path) {
        try {
            return new String(Files.readAllBytes(path));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    private static void idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
