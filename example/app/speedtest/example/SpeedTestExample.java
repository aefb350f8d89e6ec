package app.speedtest.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import app.speedtest.server.SpeedTestServer;

import java.time.Duration;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * Plays the Flutter app against the server stand-in: every call of "speed_test", with the events
 * that each one sends. Started by: mvn -q test -Dtest=SpeedTestExample
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestExample {

    private final FlutterHost app = new FlutterHost();

    @Test
    public void run() throws Exception {
        SpeedTestServer server = new SpeedTestServer();
        server.start();
        try {
            app.listen();
            show("handleSetShowSpeed", app.call("handleSetShowSpeed", Map.of("showSpeedInBits", false)));
            show("handleGetConfig", app.call("handleGetConfig", null));
            Object servers = app.call("handleGetStaticServer", null);
            show("handleGetStaticServer", servers);

            // Like the speed test clients, the server's other paths stand beside its upload path.
            String uploadAddr = new JSONArray((String) servers).getJSONObject(0).getString("url");
            String base = uploadAddr.substring(0, uploadAddr.lastIndexOf('/') + 1);
            show("handlePing", app.call("handlePing", Map.of("serverUrl", base + "latency.txt", "pingTryCount", 3)));
            show("handleDownload", app.call("handleDownload", Map.of("downloadAddr", base + "download?size=33554432")));
            show("handleUpload", app.call("handleUpload", Map.of("uploadAddr", uploadAddr)));

            show("handleRunSpeedTraffic", app.call("handleRunSpeedTraffic", null));
            for (int second = 1; second <= 3; second++) {
                // The device's part: its traffic counters rise by 16 KB up and 256 KB down a second.
                ShadowTrafficStats.setTotalTxBytes(second * 16 * 1024);
                ShadowTrafficStats.setTotalRxBytes(second * 256 * 1024);
                shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
                shadowOf(getMainLooper()).idle();
            }
            app.stream().onCancel(null);
            show("onCancel", null);
        } finally {
            server.stop();
        }
    }

    private void show(String method, Object result) {
        for (Map<String, String> event : app.events) {
            System.out.println("  event " + event.get("type") + " " + event.get("data"));
        }
        app.events.clear();
        System.out.println(method + " -> " + result);
    }
}
