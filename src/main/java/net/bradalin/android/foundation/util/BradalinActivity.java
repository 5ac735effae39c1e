/*
 * Base activity that gives subclasses their application already cast to T. It also applies the
 * language chosen in the settings before the activity is created.
 */
package net.bradalin.android.foundation.util;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import java.util.Locale;

public class BradalinActivity<T extends Application> extends AppCompatActivity implements IBradalinActivity {

    @Override
    @SuppressWarnings("unchecked")
    public T app() {
        // The cast is unchecked. If T does not match the running application class, the
        // ClassCastException surfaces where the result is used.
        return (T) getApplication();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        // The language chosen in the settings ("language", empty for the system's) applies to
        // every screen from its start.
        String language = PreferenceManager.getDefaultSharedPreferences(this).getString("language", "");
        if (!language.isEmpty()) {
            Configuration config = getResources().getConfiguration();
            // A stored value such as "de" becomes new Locale("de").
            config.setLocale(new Locale(language));
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
        // super.onCreate runs after the configuration change, so anything created or restored
        // during it already uses the chosen locale.
        super.onCreate(savedInstanceState);
    }
}
