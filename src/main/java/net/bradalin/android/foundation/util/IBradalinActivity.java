package net.bradalin.android.foundation.util;

import android.app.Application;

/**
 * An activity that hands out its application, typed by the app.
 */
public interface IBradalinActivity {
    Application app();
}
