/*
 * Checks that ApiConfig.reportDevice and EventReporter's four report kinds post to
 * /report/android. It searches the stub server's printed output for the fields each report
 * carries.
 */
package elvetia.gamebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private Context context;

    @Before
    public void setUp() {
        TestSupport.useStubServer();
        context = RuntimeEnvironment.getApplication();
    }

    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void reportsAContactAndNotAnEmptyOne() throws Exception {
        try (TestSupport.Output out = new TestSupport.Output()) {
            ApiConfig.reportDevice("");
            ApiConfig.reportDevice("player@example.com");
            // Waits for the real contact; the 200 ms pause gives any request from the empty one
            // time to show before exactly one report is counted.
            assertTrue(TestSupport.idleUntil(() -> out.text().contains("player@example.com"), 5000));
            Thread.sleep(200);
            assertEquals(1, count(out.text(), "/report/android"));
            assertTrue(out.text().contains("\"mode\":3"));
        }
    }

    @Test
    public void sendsEventsWithTheirKeysAndValues() throws Exception {
        try (TestSupport.Output out = new TestSupport.Output()) {
            EventReporter.reportEvent(context, "game", "prgc", "com.example.tiles");
            // The duration 4200 must appear unchanged in the posted body.
            EventReporter.reportDuration(context, "grt", "com.example.tiles", 4200);
            EventReporter.reportError(context, "game", "prgcf", "com.example.tiles", "token-1",
                    new ErrorInfo(10003, "no host", true, 0, 0, 0));
            // Given 30, 40, 50 and 2, the body holds [40,50].
            EventReporter.reportList(context, "grdl", "com.example.tiles", Arrays.asList(30, 40, 50), 2);
            assertTrue(TestSupport.idleUntil(() -> count(out.text(), "/report/android") == 4, 5000));
            String text = out.text();
            assertTrue(text.contains("\"key\":\"prgc\""));
            assertTrue(text.contains("\"duration\":4200"));
            assertTrue(text.contains("\"code\":10003"));
            assertTrue(text.contains("\"list\":[40,50]"));
            // The text "status":200 appears four times, once for each report.
            assertEquals(4, count(text, "\"status\":200"));
        }
    }
}
