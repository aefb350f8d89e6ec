package app.speedtest.model;

/**
 * A ping's reading: the latest try's round trip and the mean of the tries so far, in milliseconds.
 */
public class PingResult {

    public final String server;
    public final double instantRtt;
    public final double avgRtt;

    public PingResult(String server, double instantRtt, double avgRtt) {
        this.server = server;
        this.instantRtt = instantRtt;
        this.avgRtt = avgRtt;
    }
}
