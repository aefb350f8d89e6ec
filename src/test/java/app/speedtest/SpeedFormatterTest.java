/*
 * Checks SpeedFormatter's steps of 1024, the times-eight conversion to bits, both speed suffixes
 * and the cap at the largest unit.
 */
package app.speedtest;

import static org.junit.Assert.assertEquals;

import app.speedtest.monitor.SpeedFormatter;

import org.junit.Test;

public class SpeedFormatterTest {

    @Test
    public void stepsBy1024InBytesOrBits() {
        assertEquals("1023.00 B", SpeedFormatter.formatBytes(1023, false));
        assertEquals("1.50 KB/s", SpeedFormatter.formatSpeed(1536, false));
        // 1536 bytes times 8 is 12288 bits; one step of 1024 gives 12.00 Kb, then the bits suffix.
        assertEquals("12.00 Kbps", SpeedFormatter.formatSpeed(1536, true));
        assertEquals("2.00 MB", SpeedFormatter.formatBytes(2 * 1024 * 1024, false));
        assertEquals("8.00 Gb", SpeedFormatter.formatBytes(1024 * 1024 * 1024, true));
        // GB is the largest unit.
        assertEquals("2048.00 GB/s", SpeedFormatter.formatSpeed(2048.0 * 1024 * 1024 * 1024, false));
    }
}
