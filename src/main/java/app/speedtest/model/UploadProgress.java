package app.speedtest.model;

/**
 * An upload's reading: the bytes moved so far, rates in bytes per second, elapsedTime in
 * milliseconds since the start.
 */
public class UploadProgress {

    public final long uploadedBytes;
    public final double instantRate;
    public final double finalRate;
    public final long elapsedTime;

    public UploadProgress(long uploadedBytes, double instantRate, double finalRate, long elapsedTime) {
        this.uploadedBytes = uploadedBytes;
        this.instantRate = instantRate;
        this.finalRate = finalRate;
        this.elapsedTime = elapsedTime;
    }
}
