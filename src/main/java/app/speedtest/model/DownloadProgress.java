package app.speedtest.model;

/**
 * A download's reading: the bytes moved so far, rates in bytes per second, elapsedTime in
 * milliseconds since the start.
 */
public class DownloadProgress {

    public final long downloadedBytes;
    public final double instantRate;
    public final double finalRate;
    public final long elapsedTime;

    public DownloadProgress(long downloadedBytes, double instantRate, double finalRate, long elapsedTime) {
        this.downloadedBytes = downloadedBytes;
        this.instantRate = instantRate;
        this.finalRate = finalRate;
        this.elapsedTime = elapsedTime;
    }
}
