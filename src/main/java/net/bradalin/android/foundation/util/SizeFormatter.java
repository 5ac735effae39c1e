package net.bradalin.android.foundation.util;

public class SizeFormatter {

    /**
     * A short human size: 512 gives "512 B", 1536 gives "1.5 KB".
     */
    public static String format(long bytes) {
        if (bytes < 1024)
            return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format("%.1f %cB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
    }
}
