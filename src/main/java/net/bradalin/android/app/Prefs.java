/*
 * Wraps the default shared preferences with a typed getter for each fixed key and default, and a
 * setter for most of them. Setters use apply, which updates the in-memory values at once and
 * notifies registered listeners. Because of this, BradalinApp, registered in its onCreate, reacts
 * to the media upload switch whichever way it changes. The context is kept only to read the
 * configured base URL used as that key's default.
 */
package net.bradalin.android.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

import net.bradalin.app.R;

/**
 * The app's settings: the preferences that the settings screen writes, under the keys of
 * R.xml.settings and with its defaults, and those that the app keeps beside them.
 */
public class Prefs {
    private final Context context;
    private final SharedPreferences prefs;

    public Prefs(Context context) {
        this.context = context;
        // Listeners registered through this class attach to this same default file, so they also
        // see writes made by the settings screen.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * A language code, or "" for the system's language.
     */
    public String getLanguage() {
        return prefs.getString("language", "");
    }

    public boolean isPowerUser() {
        return prefs.getBoolean("power.user", false);
    }

    public void setPowerUser(boolean val) {
        prefs.edit().putBoolean("power.user", val).apply();
    }

    /**
     * The chosen server profile's URL, else the configured one.
     */
    public String getBaseUrl() {
        // Until a profile is picked (ProfileSwitchActivity writes this key), the default is read
        // from resources on each call.
        return prefs.getString("profile.url", context.getString(R.string.net_bradalin_app_config_base_url));
    }

    public void setBaseUrl(String url) {
        prefs.edit().putString("profile.url", url).apply();
    }

    public boolean isMediaUploadEnabled() {
        return prefs.getBoolean("media.upload.enabled", false);
    }

    public void setMediaUploadEnabled(boolean val) {
        prefs.edit().putBoolean("media.upload.enabled", val).apply();
    }

    public boolean isMediaUploadWifiOnly() {
        // Defaults to true, so uploads wait for Wi-Fi until the user turns this off.
        return prefs.getBoolean("media.upload.wifi", true);
    }

    public void setMediaUploadWifiOnly(boolean val) {
        prefs.edit().putBoolean("media.upload.wifi", val).apply();
    }

    public boolean isMediaUploadImagesEnabled() {
        return prefs.getBoolean("media.upload.images", true);
    }

    public boolean isMediaUploadVideosEnabled() {
        return prefs.getBoolean("media.upload.videos", true);
    }

    public Set<String> getMediaUploadExcludeBuckets() {
        // The default is a fresh empty set on each call, so callers get an empty set rather than
        // null when nothing is stored; per SharedPreferences, a stored set must not be modified in
        // place.
        return prefs.getStringSet("media.upload.exclude.buckets", new HashSet<String>());
    }

    /**
     * Also stamps the time, so getMediaUploadExcludeBucketsTimestamp() is 0 only until the first set.
     */
    public void setPrefMediaUploadExcludeBuckets(Set<String> buckets) {
        // Both keys go into one editor, so the set and its time are applied together.
        prefs.edit().putStringSet("media.upload.exclude.buckets", buckets)
                .putLong("media.upload.exclude.buckets.timestamp", System.currentTimeMillis()).apply();
    }

    public long getMediaUploadExcludeBucketsTimestamp() {
        return prefs.getLong("media.upload.exclude.buckets.timestamp", 0);
    }

    public long getMediaAutouploadLast() {
        // Returns 0 until setMediaAutouploadLast is first called.
        return prefs.getLong("media.upload.last", 0);
    }

    public void setMediaAutouploadLast(long last) {
        prefs.edit().putLong("media.upload.last", last).apply();
    }

    public void setMediaUploadDestination(String mountId, String path) {
        // Mount and path are written in one editor, so they always change together.
        prefs.edit().putString("media.upload.mount", mountId).putString("media.upload.path", path).apply();
    }

    /**
     * null until a destination is chosen.
     */
    public String getMediaUploadMount() {
        return prefs.getString("media.upload.mount", null);
    }

    public String getMediaUploadPath() {
        // With no stored path, uploads go to this folder of the chosen mount.
        return prefs.getString("media.upload.path", "/Camera Uploads");
    }

    public void setSecurityDlPassword(boolean val) {
        prefs.edit().putBoolean("security.password.dl", val).apply();
    }

    public void setSecurityUlPassword(boolean val) {
        prefs.edit().putBoolean("security.password.ul", val).apply();
    }
}
