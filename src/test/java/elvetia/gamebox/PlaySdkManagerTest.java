/*
 * Checks the play SDK's start-up against the stub server. The first init in a process sends a
 * version-check POST, downloads lib.zip, unpacks the library and reports onComplete. A second init
 * in the same process answers at once. A new process, simulated by dropping the singleton, checks
 * again but keeps the library when its MD5 matches. Failures are reported as 1002 when the port
 * refuses, 1001 when resultCode is not 0, and 1003 when the MD5 differs.
 */
package elvetia.gamebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaySdkManagerTest {
    private static final String SERVICE_URL = System.getProperty("gamebox.serviceUrl");
    private TestSupport.Calls calls = new TestSupport.Calls();

    @Before
    public void setUp() throws Exception {
        TestSupport.useStubServer();
        // Each test starts as a fresh process, so init really runs instead of answering at once.
        TestSupport.newProcess();
    }

    private static int count(String text, String part) {
        // The -1 limit keeps trailing empty pieces, so pieces minus one counts every occurrence,
        // including one at the very end; "a" in "aba" splits into three pieces, giving 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void firstStartDownloadsTheLibraryLaterStartsLoadWhatIsThere() throws Exception {
        // Skips player calls left by earlier tests, so the final take holds only this test's
        // onInit calls.
        TestSupport.takePlayerCalls();
        try (TestSupport.Output out = new TestSupport.Output()) {
            TestSupport.initPlaySdk(SERVICE_URL, calls);
            assertTrue(TestSupport.idleUntil(() -> !calls.list.isEmpty(), 10000));
            assertEquals(Collections.singletonList("onComplete()"), calls.list);
            // Both counts come from the request lines the stub server prints while Output captures
            // System.out.
            assertEquals(1, count(out.text(), "GET /service/lib.zip"));
            File dir = RuntimeEnvironment.getApplication().getDir("BriviTorSdk", Context.MODE_PRIVATE);
            assertTrue(new File(dir, "libredfinger_qn.so").isFile());

            // The same process again: answered at once, no request.
            TestSupport.initPlaySdk(SERVICE_URL, calls);
            assertEquals(Arrays.asList("onComplete()", "onComplete()"), calls.list);
            assertEquals(1, count(out.text(), "POST /service "));

            // A new process: the version check again, the library's MD5 matches, no download.
            TestSupport.newProcess();
            TestSupport.Calls again = new TestSupport.Calls();
            TestSupport.initPlaySdk(SERVICE_URL, again);
            assertTrue(TestSupport.idleUntil(() -> again.has("onComplete()"), 10000));
            assertEquals(2, count(out.text(), "POST /service "));
            assertEquals(1, count(out.text(), "GET /service/lib.zip"));
        }
        // Only the two inits that really ran reached the player; the one answered at once did not.
        assertEquals(Arrays.asList("onInit(null, null)", "onInit(null, null)"), TestSupport.takePlayerCalls());
    }

    @Test
    public void failedVersionChecksReportTheirCodes() throws Exception {
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there
        // when init connects.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        TestSupport.initPlaySdk("http://127.0.0.1:" + closedPort + "/service", calls);
        assertTrue(TestSupport.idleUntil(() -> !calls.list.isEmpty(), 10000));
        assertTrue(calls.list.toString(), calls.list.get(0).startsWith("onFailure(1002, "));

        // A service that answers, but not with resultCode 0.
        String[] reply = {"{\"resultCode\":3}"};
        HttpServer service = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        service.createContext("/", exchange -> {
            byte[] body = reply[0].getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        service.start();
        try {
            calls = new TestSupport.Calls();
            TestSupport.initPlaySdk("http://127.0.0.1:" + service.getAddress().getPort() + "/service", calls);
            assertTrue(TestSupport.idleUntil(() -> !calls.list.isEmpty(), 10000));
            assertTrue(calls.list.toString(), calls.list.get(0).startsWith("onFailure(1001, "));

            // A library whose MD5 is not the one the check gave is not loaded.
            reply[0] = new JSONObject().put("resultCode", 0).put("resultInfo", "0123456789abcdef0123456789abcdef")
                    .put("zipAddress", SERVICE_URL + "/lib.zip").toString();
            calls = new TestSupport.Calls();
            TestSupport.initPlaySdk("http://127.0.0.1:" + service.getAddress().getPort() + "/service", calls);
            assertTrue(TestSupport.idleUntil(() -> !calls.list.isEmpty(), 10000));
            assertTrue(calls.list.toString(), calls.list.get(0).startsWith("onFailure(1003, "));
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            service.stop(0);
        }
    }
}
