/*
 * Holds one reading of the device's up and down traffic speeds as two display strings, fixed at
 * construction.
 */
package app.speedtest.model;

/**
 * The device's traffic speeds, already formatted.
 */
public class TrafficSpeed {

    public final String upStreamSpeed;
    public final String downStreamSpeed;

    public TrafficSpeed(String upStreamSpeed, String downStreamSpeed) {
        this.upStreamSpeed = upStreamSpeed;
        this.downStreamSpeed = downStreamSpeed;
    }
}
