package app.speedtest.monitor;

import java.util.Locale;

/**
 * Writes sizes and speeds with two decimals and a unit, 1024 a step, in bytes or in bits.
 */
public class SpeedFormatter {

    private static final String[] BYTE_UNITS = {"B", "KB", "MB", "GB"};
    private static final String[] BIT_UNITS = {"b", "Kb", "Mb", "Gb"};

    public static String formatSpeed(double bytesPerSecond, boolean inBits) {
        return formatBytes(bytesPerSecond, inBits) + (inBits ? "ps" : "/s");
    }

    public static String formatBytes(double bytes, boolean inBits) {
        String[] units = inBits ? BIT_UNITS : BYTE_UNITS;
        double value = inBits ? bytes * 8 : bytes;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f %s", value, units[unit]);
    }
}
