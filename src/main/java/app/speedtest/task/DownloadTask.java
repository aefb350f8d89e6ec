/*
 * Downloads a body on a background thread, passing each chunk's length to TransferTask's counting,
 * which calls report to publish a new DownloadProgress that another thread reads through
 * getProgress.
 */
package app.speedtest.task;

import app.speedtest.model.DownloadProgress;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the body of an HTTP(S) GET of downloadAddr on its own thread, counting the bytes.
 */
public class DownloadTask extends TransferTask {

    private static final int BUFFER_SIZE = 64 * 1024;

    private final String downloadAddr;
    /**
     * Volatile so a reading thread sees each new snapshot the transfer thread writes; starting at
     * all zeros keeps getProgress from returning null before the first chunk.
     */
    private volatile DownloadProgress progress = new DownloadProgress(0, 0, 0, 0);

    public DownloadTask(String downloadAddr) {
        this.downloadAddr = downloadAddr;
    }

    @Override
    void transfer() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(downloadAddr).openConnection();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                counted(read);
            }
        }
    }

    @Override
    void report(long bytes, double instantRate, double finalRate, long elapsedTime) {
        progress = new DownloadProgress(bytes, instantRate, finalRate, elapsedTime);
    }

    public DownloadProgress getProgress() {
        return progress;
    }
}
