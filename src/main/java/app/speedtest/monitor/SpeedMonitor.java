package app.speedtest.monitor;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Samples the device's traffic counters once a second on the main looper and gives every listener
 * the bytes per second since the sample before.
 */
public class SpeedMonitor {

    public enum MonitorMode {
        /** The device's total traffic. */
        ALL
    }

    private static final long SAMPLE_INTERVAL_MS = 1000;

    private final List<SpeedListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean sampled;
    private long lastTxBytes;
    private long lastRxBytes;
    private long lastSampleTime;

    private final Runnable sampler = new Runnable() {
        @Override
        public void run() {
            long txBytes = TrafficStats.getTotalTxBytes();
            long rxBytes = TrafficStats.getTotalRxBytes();
            long now = SystemClock.elapsedRealtime();
            if (sampled && now > lastSampleTime) {
                double seconds = (now - lastSampleTime) / 1000.0;
                double upSpeed = (txBytes - lastTxBytes) / seconds;
                double downSpeed = (rxBytes - lastRxBytes) / seconds;
                for (SpeedListener listener : listeners) {
                    listener.onSpeed(upSpeed, downSpeed);
                }
            }
            lastTxBytes = txBytes;
            lastRxBytes = rxBytes;
            lastSampleTime = now;
            sampled = true;
            handler.postDelayed(this, SAMPLE_INTERVAL_MS);
        }
    };

    /** ALL, the one mode, reads the device's total counters. */
    public SpeedMonitor(MonitorMode mode) {
    }

    /** Takes the first sample now; the first speeds come one interval later. */
    public void start() {
        sampler.run();
    }

    public void stop() {
        handler.removeCallbacks(sampler);
        sampled = false;
    }

    public void addListener(SpeedListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SpeedListener listener) {
        listeners.remove(listener);
    }
}
