/*
 * Runs the plugin end to end through FlutterHost, with a started SpeedTestServer and a listening
 * host for each test and the server stopped afterwards. Calls go through FlutterHost.call, which
 * idles the main looper until the result arrives, so a call's events are in app.events by the time
 * it returns. Event data comes as JSON strings under types prefixed with com.example.speed_test.,
 * which events and last filter and parse. Several tests also stop the server or use an address
 * with no listener and check that the call still completes.
 */
package app.speedtest;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.speedtest.example.FlutterHost;
import app.speedtest.monitor.SpeedFormatter;
import app.speedtest.server.SpeedTestServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestPluginTest {

    private static final String SERVER = "https://www.speedtest.net/";
    /** An address where nothing listens. */
    private static final String NOWHERE = "https://localhost:1/";

    /**
     * JUnit makes a new instance for each test, so each test starts and stops a server of its own.
     */
    private final SpeedTestServer server = new SpeedTestServer();
    private FlutterHost app;

    /**
     * Each test gets a fresh host and sink, so app.events holds only that test's events.
     */
    @Before
    public void startServerAndRegister() throws Exception {
        server.start();
        app = new FlutterHost();
        app.listen();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The data of the events of one type, in order. */
    private List<JSONObject> events(String type) throws Exception {
        List<JSONObject> data = new ArrayList<>();
        for (Map<String, String> event : app.events) {
            // The full type is compared, so events("PING_RECEIVE") matches only
            // com.example.speed_test.PING_RECEIVE; each match's data string is parsed as a JSON
            // object.
            if (event.get("type").equals("com.example.speed_test." + type)) {
                data.add(new JSONObject(event.get("data")));
            }
        }
        return data;
    }

    private JSONObject last(String type) throws Exception {
        List<JSONObject> data = events(type);
        // Fails with the type in the message when no event of that type came, instead of an index
        // error on get.
        assertFalse(type + " events", data.isEmpty());
        return data.get(data.size() - 1);
    }

    @Test
    public void unknownMethodIsNotImplementedAndCancelledStreamGetsNoEvents() throws Exception {
        // An unknown method is answered through notImplemented, which FlutterHost turns into its
        // NOT_IMPLEMENTED marker, compared by identity.
        assertSame(FlutterHost.NOT_IMPLEMENTED, app.call("handleSomethingElse", null));

        // A ping where nothing listens still completes: its tries count no time.
        assertNull(app.call("handlePing", Map.of("serverUrl", NOWHERE, "pingTryCount", 2)));
        // With no try answering, the PingResult the task starts with is never replaced, so the
        // mean it reports is 0.
        assertEquals("0.0", last("PING_RECEIVE").getString("avgRtt"));

        app.stream().onCancel(null);
        // Cleared so that only events after the cancel are counted.
        app.events.clear();
        // A PING_RECEIVE broadcast sent by hand, then run by idling the looper, must add no event
        // once the stream is cancelled.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.example.speed_test.PING_RECEIVE"));
        shadowOf(getMainLooper()).idle();
        assertTrue(app.events.isEmpty());
    }

    @Test
    public void configCarriesCallerAddressAndDataFileValues() throws Exception {
        JSONObject config = new JSONObject((String) app.call("handleGetConfig", null));
        assertEquals("127.0.0.1", config.getString("ip"));
        assertEquals("Loopback Networks", config.getString("isp"));
        assertEquals("DE", config.getString("country"));
        // lat, lon and isprating are cast to Double and compared with a delta of 0, so they must
        // be JSON numbers, unlike loggedin, which is read as a string.
        assertEquals(52.52, (Double) config.get("lat"), 0);
        assertEquals(13.405, (Double) config.get("lon"), 0);
        assertEquals(3.7, (Double) config.get("isprating"), 0);
        assertEquals("0", config.getString("loggedin"));

        // With the server gone the call still completes.
        server.stop();
        // The answer is then null, not an empty JSON object.
        assertNull(app.call("handleGetConfig", null));
    }

    @Test
    public void serverListHoldsEveryServerWithItsNineFields() throws Exception {
        JSONArray servers = new JSONArray((String) app.call("handleGetStaticServer", null));
        assertEquals(2, servers.length());
        // Index 1 is checked field by field, all nine read as strings, lat, lon and id included.
        JSONObject paris = servers.getJSONObject(1);
        assertEquals(SERVER + "upload.php", paris.getString("url"));
        assertEquals("48.8566", paris.getString("lat"));
        assertEquals("2.3522", paris.getString("lon"));
        assertEquals("Paris", paris.getString("name"));
        assertEquals("France", paris.getString("country"));
        assertEquals("FR", paris.getString("cc"));
        assertEquals("Local Fibre", paris.getString("sponsor"));
        assertEquals("www.speedtest.net:443", paris.getString("host"));
        assertEquals("1002", paris.getString("id"));

        server.stop();
        // Without the server the list is "[]", an empty JSON array, where the config call answers
        // null.
        assertEquals("[]", app.call("handleGetStaticServer", null));
    }

    @Test
    public void pingSendsResultsUntilTheLastTry() throws Exception {
        // Every PING_RECEIVE event must name the pinged address.
        assertNull(app.call("handlePing", Map.of("serverUrl", SERVER + "latency.txt", "pingTryCount", 3)));
        for (JSONObject ping : events("PING_RECEIVE")) {
            assertEquals(SERVER + "latency.txt", ping.getString("server"));
        }
        JSONObject last = last("PING_RECEIVE");
        // Positive times show that at least one try answered, since a try that fails leaves both
        // at 0.
        assertTrue(last.getDouble("instantRtt") > 0);
        assertTrue(last.getDouble("avgRtt") > 0);
    }

    @Test
    public void downloadSendsProgressInTheChosenUnit() throws Exception {
        assertNull(app.call("handleDownload", Map.of("downloadAddr", SERVER + "download")));
        JSONObject inBytes = last("DOWNLOAD_RECEIVE");
        // 8.00 MB means 8 * 1024 * 1024 bytes arrived, in bytes because this test has not switched
        // to bits.
        assertEquals("8.00 MB", inBytes.getString("downloadedByte"));
        assertTrue(inBytes.getString("finalDownloadRate").endsWith("B/s"));
        // A nonzero final rate shows that this event came after the task ended, since finalRate is
        // 0 until then.
        assertFalse(inBytes.getString("finalDownloadRate").startsWith("0.00"));
        assertTrue(inBytes.has("downloadElapsedTime") && inBytes.has("instantDownloadRate"));

        app.call("handleSetShowSpeed", Map.of("showSpeedInBits", true));
        // Bits apply to the download that follows; clearing first makes last() see only that
        // download's events.
        app.events.clear();
        app.call("handleDownload", Map.of("downloadAddr", SERVER + "download"));
        assertTrue(last("DOWNLOAD_RECEIVE").getString("finalDownloadRate").endsWith("bps"));
        assertTrue(last("DOWNLOAD_RECEIVE").getString("instantDownloadRate").endsWith("bps"));

        // A download from where nothing listens still completes.
        assertNull(app.call("handleDownload", Map.of("downloadAddr", NOWHERE + "download")));
        // No bytes move, so the final rate is 0, written in bits from the earlier setting.
        assertEquals("0.00 bps", last("DOWNLOAD_RECEIVE").getString("finalDownloadRate"));
    }

    @Test
    public void uploadSendsProgressUntilDone() throws Exception {
        assertNull(app.call("handleUpload", Map.of("uploadAddr", SERVER + "upload.php")));
        JSONObject last = last("UPLOAD_RECEIVE");
        // 8.00 MB equals UploadTask's payload of 8 * 1024 * 1024 bytes, every chunk counted.
        assertEquals("8.00 MB", last.getString("uploadedByte"));
        assertFalse(last.getString("finalUploadRate").startsWith("0.00"));
        assertTrue(last.has("uploadElapsedTime") && last.has("instanceUploadRate"));
    }

    @Test
    public void trafficSpeedFollowsTheDeviceCountersUntilCancelled() throws Exception {
        // The first sample, taken when handleRunSpeedTraffic starts the monitor, reads these zeros
        // as the base.
        ShadowTrafficStats.setTotalTxBytes(0);
        ShadowTrafficStats.setTotalRxBytes(0);
        app.call("handleRunSpeedTraffic", null);
        for (int second = 1; second <= 2; second++) {
            // The counters rise by 3000 bytes up and 512 * 1024 down each second, so each sample
            // one second on gives 3000 and 524288 bytes per second.
            ShadowTrafficStats.setTotalTxBytes(second * 3000);
            ShadowTrafficStats.setTotalRxBytes(second * 512 * 1024);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            shadowOf(getMainLooper()).idle();
        }
        List<JSONObject> speeds = events("TRAFFIC_SPEED");
        // Two seconds give two events, because the first sample only sets the base and reports
        // nothing.
        assertEquals(2, speeds.size());
        for (JSONObject speed : speeds) {
            // The expected strings come from SpeedFormatter in bytes, so the test follows its
            // format.
            assertEquals(SpeedFormatter.formatSpeed(3000, false), speed.getString("upStreamSpeed"));
            assertEquals(SpeedFormatter.formatSpeed(512 * 1024, false), speed.getString("downStreamSpeed"));
        }

        app.stream().onCancel(null);
        // The counters still rise and three more seconds pass, yet the count stays at two once the
        // stream is cancelled.
        ShadowTrafficStats.setTotalRxBytes(4 * 512 * 1024);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, events("TRAFFIC_SPEED").size());
    }
}
