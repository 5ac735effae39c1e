package net.bradalin.android.foundation.util;

import android.app.PendingIntent;
import android.os.Build;

public class AndroidCompatibility {

    /**
     * FLAG_MUTABLE where Android 12 (API 31) and later require a mutability flag, else 0.
     */
    public static int mutablePendingIntent() {
        return Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
    }
}
