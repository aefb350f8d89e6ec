package app.speedtest.model;

/**
 * A download's reading: rates in bytes per second, elapsedTime in milliseconds since the start.
 */
public class DownloadProgress {

    public final double instantRate;
    public final double finalRate;
    public final long elapsedTime;

    public DownloadProgress(double instantRate, double finalRate, long elapsedTime) {
        this.instantRate = instantRate;
        this.finalRate = finalRate;
        this.elapsedTime = elapsedTime;
    }
}
