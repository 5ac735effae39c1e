/*
 * Asks the user for read access to shared storage, and on Android 10 (API 29) and later also for
 * media location access, then finishes. It is started from the application rather than an
 * activity. onCreate makes the request once, and onRequestPermissionsResult decides only by the
 * first grant result. A grant hands over to MediaStoreUtils.onMediaAccessGranted, and a refusal
 * turns media upload off in the app's prefs.
 */
package net.bradalin.android.app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.media.MediaStoreUtils;

/**
 * A screen without a view that asks for media access on behalf of media upload, then finishes.
 */
public class MediaUploadProxyActivity extends Activity {
    /**
     * The request code passed to requestPermissions; onRequestPermissionsResult does not check it.
     */
    private static final int REQ_MEDIA = 1;

    public static void requestPermissionsForMediaUpload(BradalinApp app) {
        // FLAG_ACTIVITY_NEW_TASK is required because the starting context is the application,
        // which has no task of its own.
        app.startActivity(new Intent(app, MediaUploadProxyActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null state means the activity was recreated, for example after rotation, with the
        // request already pending, so asking again is skipped.
        if (savedInstanceState == null) {
            String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION }
                    : new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
            ActivityCompat.requestPermissions(this, permissions, REQ_MEDIA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The cast assumes the manifest's application class is BradalinApp. An empty grantResults,
        // which Android delivers when the request is interrupted, falls to the else branch and
        // disables upload.
        BradalinApp app = (BradalinApp) getApplication();

        // READ_EXTERNAL_STORAGE comes first; media location is optional.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            MediaStoreUtils.onMediaAccessGranted(app);
        else
            app.prefs().setMediaUploadEnabled(false);
        finish();
    }
}
