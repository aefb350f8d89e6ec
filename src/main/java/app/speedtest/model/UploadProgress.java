package app.speedtest.model;

/**
 * An upload's reading: rates in bytes per second, elapsedTime in milliseconds since the start.
 */
public class UploadProgress {

    public final double instantRate;
    public final double finalRate;
    public final long elapsedTime;

    public UploadProgress(double instantRate, double finalRate, long elapsedTime) {
        this.instantRate = instantRate;
        this.finalRate = finalRate;
        this.elapsedTime = elapsedTime;
    }
}
