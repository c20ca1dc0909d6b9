/*
 * Formats durations as mm:ss or hh:mm:ss and byte counts as readable sizes, using the default
 * locale.
 */
package cz.dorlevik.fastshare.storage;

import java.util.Locale;

public class FormatUtils {

    public static String formatDuration(long milliseconds) {
        boolean negativeSeconds = (milliseconds < 0);
        // The sign is taken before abs and shown as a leading minus: -75000 ms gives -01:15, and
        // 3725000 ms gives 01:02:05.
        long totalSeconds = Math.abs(milliseconds / 1000);
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        if (hours == 0)
            return String.format(Locale.getDefault(), ("%s%02d:%02d"), (negativeSeconds ? "-" : ""), minutes, seconds);
        else
            return String.format(Locale.getDefault(), ("%s%02d:%02d:%02d"), (negativeSeconds ? "-" : ""), hours, minutes, seconds);
    }

    public static String formatSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // The exponent picks the prefix: 1536 bytes in binary units gives exp 1, so 1.5 KB; a
        // whole value drops the decimal, so 2048 gives 2 KB.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";


        double real = bytes / Math.pow(unit, exp);

        if (real - (int) real == 0) {
            return String.format(Locale.getDefault(), "%d %sB", (int) real, pre);
        } else {
            return String.format(Locale.getDefault(), "%.1f %sB", real, pre);
        }
    }
}
