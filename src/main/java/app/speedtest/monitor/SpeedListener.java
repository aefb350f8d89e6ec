package app.speedtest.monitor;

/**
 * Receives the device's traffic speeds, both in bytes per second.
 */
public interface SpeedListener {

    void onSpeed(double upSpeed, double downSpeed);
}
