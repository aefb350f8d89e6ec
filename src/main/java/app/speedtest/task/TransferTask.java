package app.speedtest.task;

import java.io.IOException;

/**
 * What DownloadTask and UploadTask share: a transfer on its own thread that counts its bytes and
 * reports an instant rate over intervals of about the plugin's 100 ms poll, and all bytes over all
 * seconds as the final rate once the transfer has ended (0 before). Rates are in bytes per second.
 */
abstract class TransferTask {

    private static final long INSTANT_INTERVAL_NS = 100_000_000L;

    private long startTime;
    private long markTime;
    private long bytes;
    private long markBytes;
    private double instantRate;
    private volatile boolean finished;

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                startTime = System.nanoTime();
                markTime = startTime;
                try {
                    transfer();
                } catch (IOException e) {
                    // A wrong or unreachable address ends the task too, so that the Dart call completes.
                } finally {
                    long now = System.nanoTime();
                    if (bytes > markBytes && now > markTime) {
                        measureInstantRate(now);
                    }
                    report(bytes, instantRate, now > startTime ? bytes * 1e9 / (now - startTime) : 0, (now - startTime) / 1_000_000);
                    finished = true;
                }
            }
        }).start();
    }

    /** Moves the data, calling counted after each chunk. */
    abstract void transfer() throws IOException;

    /** Stores the latest reading, which the task's getProgress gives. */
    abstract void report(long bytes, double instantRate, double finalRate, long elapsedTime);

    void counted(int length) {
        bytes += length;
        long now = System.nanoTime();
        if (now - markTime >= INSTANT_INTERVAL_NS) {
            measureInstantRate(now);
        }
        report(bytes, instantRate, 0, (now - startTime) / 1_000_000);
    }

    /** The rate of the bytes since the last mark, which moves to now. */
    private void measureInstantRate(long now) {
        instantRate = (bytes - markBytes) * 1e9 / (now - markTime);
        markTime = now;
        markBytes = bytes;
    }

    public boolean isFinished() {
        return finished;
    }
}
