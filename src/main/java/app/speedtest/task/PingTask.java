package app.speedtest.task;

import app.speedtest.model.PingResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Times pingTryCount HTTP(S) GETs of serverUrl, one after another, on its own thread.
 */
public class PingTask {

    private final String serverUrl;
    private final int pingTryCount;
    /** Never null: the ping receiver reads it without a check. */
    private volatile PingResult result;
    private volatile boolean finished;

    public PingTask(String serverUrl, int pingTryCount) {
        this.serverUrl = serverUrl;
        this.pingTryCount = pingTryCount;
        this.result = new PingResult(serverUrl, 0, 0);
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ping();
            }
        }).start();
    }

    private void ping() {
        double totalRtt = 0;
        int answered = 0;
        for (int i = 0; i < pingTryCount; i++) {
            long startTime = System.nanoTime();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    while (in.read() != -1) {
                        // The whole answer is part of the round trip.
                    }
                }
                double rtt = (System.nanoTime() - startTime) / 1e6;
                totalRtt += rtt;
                answered++;
                result = new PingResult(serverUrl, rtt, totalRtt / answered);
            } catch (IOException e) {
                // A try that fails counts no time.
            }
        }
        finished = true;
    }

    public PingResult getResult() {
        return result;
    }

    public boolean isFinished() {
        return finished;
    }
}
