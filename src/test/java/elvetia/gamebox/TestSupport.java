package elvetia.gamebox;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import stub.StubServer;

/**
 * Starts the stand-in server, sets the app's credentials and drives the main looper.
 */
final class TestSupport {
    static final String APP_KEY = "demo-app";
    static final String SIGN_KEY = "demo-sign-key-0123456789abcdef";

    static void useStubServer() {
        StubServer.ensureStarted();
        ApiConfig.setAuthConfig(APP_KEY, SIGN_KEY, "dc-test");
    }

    /** Idles the main looper until the condition holds; false after timeoutMs. */
    static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return true;
    }

    /** Captures what is printed to System.out, by the stand-in server among others. */
    static final class Output implements AutoCloseable {
        private final PrintStream original = System.out;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Output() {
            System.setOut(new PrintStream(bytes, true));
        }

        synchronized String text() {
            return bytes.toString();
        }

        @Override
        public void close() {
            System.setOut(original);
            original.print(bytes);
        }
    }
}
