/*
 * Keeps the app's process-wide state: the settings wrapper, the signed-in account and the media
 * upload queue (each of the last two in its own preference file), plus a media store observer.
 * onCreate builds these, registers the app as a settings listener and calls watchMedia. From then
 * on, flipping the media upload switch re-registers the observer. Each change to the upload queue
 * sends ACTION_MEDIA_UPLOAD synchronously through the local broadcast manager. api() builds a
 * client for whichever user id the account file holds at that moment.
 */
package net.bradalin.android.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.Map;

import net.bradalin.android.app.media.MediaStoreUtils;
import net.bradalin.api.rest.v2.RestClient;
import net.bradalin.api.rest.v2.data.User;

public class BradalinApp extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Broadcast whenever the media upload queue changes.
     */
    public static final String ACTION_MEDIA_UPLOAD = BradalinApp.class.getName() + ".ACTION_MEDIA_UPLOAD";

    private Prefs prefs;
    /** The signed-in user, kept across restarts. */
    private SharedPreferences account;
    /** The media upload queue: path to "constraint;content URI". */
    private SharedPreferences uploads;
    private ContentObserver mediaObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new Prefs(this);
        account = getSharedPreferences("account", MODE_PRIVATE);
        uploads = getSharedPreferences("uploads", MODE_PRIVATE);

        // The observer's callbacks arrive through a main-looper handler, so the scan and enqueue
        // run on the main thread; any change under the watched roots triggers a scan of recent
        // media.
        mediaObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                MediaStoreUtils.enqueueMediaForUpload(BradalinApp.this, MediaStoreUtils.scanRecentMediaForUploadCandidates(BradalinApp.this));
            }
        };
        prefs.registerListener(this);
        watchMedia();
    }

    /**
     * New media is looked for on every change of the media store while media upload is enabled.
     */
    private void watchMedia() {
        // Unregistering first means a repeated call never leaves the observer registered twice,
        // and turning upload off leaves it registered on neither root.
        getContentResolver().unregisterContentObserver(mediaObserver);
        if (prefs.isMediaUploadEnabled()) {
            // The true flag also reports changes to descendants, so single items below each root
            // are seen.
            getContentResolver().registerContentObserver(MediaStoreUtils.getImageRootUri(), true, mediaObserver);
            getContentResolver().registerContentObserver(MediaStoreUtils.getVideoRootUri(), true, mediaObserver);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the media upload switch matters here; changes to other settings are ignored.
        if ("media.upload.enabled".equals(key))
            watchMedia();
    }

    public Prefs prefs() {
        return prefs;
    }

    public Prefs getPrefs() {
        return prefs;
    }

    /**
     * Sends a local broadcast whose receivers run before this returns.
     */
    public void broadcastImmediate(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(new Intent(action));
    }

    /**
     * The server, as the signed-in user.
     */
    public RestClient api() {
        // A new client is built on each call, so a sign-in or logout takes effect on the next
        // call; while signed out, the user id passed is null.
        return new RestClient(new File(getFilesDir(), "server"), getSignedInUserId());
    }

    public void setUser(User user) {
        // commit writes before returning, so getSignedInUserId sees the new id at once, which
        // LoginActivity relies on when it opens settings right after.
        account.edit().putString("id", user.id).putString("name", user.name).putString("email", user.email).commit();
    }

    public String getUserName() {
        return account.getString("name", null);
    }

    public String getUserEmail() {
        return account.getString("email", null);
    }

    /**
     * null while signed out.
     */
    public String getSignedInUserId() {
        return account.getString("id", null);
    }

    public void logout() {
        // Clearing removes the id too, so getSignedInUserId returns null afterwards.
        account.edit().clear().commit();
    }

    public void addMediaUpload(String path, String uri, int constraint) {
        // The path is the key, so queueing the same path again replaces its entry rather than
        // adding one; with constraint 1 the value becomes "1;" followed by the URI, which
        // MediaUploadWorker splits at the first ";".
        uploads.edit().putString(path, constraint + ";" + uri).commit();
        broadcastImmediate(ACTION_MEDIA_UPLOAD);
    }

    public boolean hasMediaUpload(String path) {
        return uploads.contains(path);
    }

    public long getMediaUploadCount() {
        return uploads.getAll().size();
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getMediaUploads() {
        // The cast holds as long as addMediaUpload is the only writer of this file, since it
        // stores only strings.
        return (Map<String, String>) uploads.getAll();
    }

    public void finishMediaUpload(String path) {
        uploads.edit().remove(path).commit();
        broadcastImmediate(ACTION_MEDIA_UPLOAD);
    }

    /**
     * Cancels every queued upload.
     */
    public void finishAllMediaUploads() {
        uploads.edit().clear().commit();
        broadcastImmediate(ACTION_MEDIA_UPLOAD);
    }

    public void toast(Activity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }
}
