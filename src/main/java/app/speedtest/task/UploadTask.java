package app.speedtest.task;

import app.speedtest.model.UploadProgress;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * Sends a generated payload in an HTTP(S) POST to uploadAddr on its own thread, counting the bytes.
 * Fixed-length streaming writes each chunk out at once, so the bytes counted are bytes sent.
 */
public class UploadTask extends TransferTask {

    /** The size of the generated payload that each upload sends. */
    private static final int PAYLOAD_SIZE = 8 * 1024 * 1024;
    private static final int CHUNK_SIZE = 64 * 1024;

    private final String uploadAddr;
    private volatile UploadProgress progress = new UploadProgress(0, 0, 0, 0);

    public UploadTask(String uploadAddr) {
        this.uploadAddr = uploadAddr;
    }

    @Override
    void transfer() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uploadAddr).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setFixedLengthStreamingMode(PAYLOAD_SIZE);
        byte[] chunk = new byte[CHUNK_SIZE];
        new Random().nextBytes(chunk);
        try (OutputStream out = connection.getOutputStream()) {
            for (int sent = 0; sent < PAYLOAD_SIZE; sent += CHUNK_SIZE) {
                int length = Math.min(CHUNK_SIZE, PAYLOAD_SIZE - sent);
                out.write(chunk, 0, length);
                counted(length);
            }
        }
        connection.getResponseCode();
    }

    @Override
    void report(long bytes, double instantRate, double finalRate, long elapsedTime) {
        progress = new UploadProgress(bytes, instantRate, finalRate, elapsedTime);
    }

    public UploadProgress getProgress() {
        return progress;
    }
}
