/*
 * Shows the settings as a stack of SettingsFragment screens, each built from this activity's
 * extras plus a root key: null for the top screen, or a nested screen's key. The top screen
 * replaces the content without a back stack entry, while nested screens add one. A back stack
 * listener restores the title on return to the top. The activity also gives SettingsFragment two
 * actions: confirming a full backup, and turning media upload on after asking for media access if
 * needed.
 */
package net.bradalin.android.app.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.media.MediaStoreUtils;
import net.bradalin.android.app.util.MediaUploadProxyActivity;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.app.R;

/**
 * Hosts SettingsFragment with this activity's extras as its arguments. A nested screen opens as a
 * new SettingsFragment rooted at its key; back returns.
 */
public class SettingsActivity extends BradalinActivity<BradalinApp> implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    /** A Map<String, Object>, Serializable. */
    public static final String ARG_APPCONFIG = SettingsActivity.class.getName() + ".ARG_APPCONFIG";
    /** The user's Mounts. */
    public static final String ARG_MOUNTS = SettingsActivity.class.getName() + ".ARG_MOUNTS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager restores the shown screens, so adding one again
        // would stack a duplicate.
        if (savedInstanceState == null)
            showFragment(null);

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Back on the root screen, which sets its title only when created.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0)
                    getSupportActionBar().setTitle(R.string.settings_title);
            }
        });
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        showFragment(pref.getKey());
        // Returning true tells the caller that this activity has shown the nested screen.
        return true;
    }

    private void showFragment(String rootKey) {
        // Copying the extras keeps ARG_APPCONFIG and ARG_MOUNTS available to every screen.
        Bundle args = new Bundle(getIntent().getExtras());
        // A null root key makes the fragment show the whole top-level hierarchy.
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, rootKey);

        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);

        // Only nested screens join the back stack, so back from the top screen leaves the activity
        // instead of emptying it.
        if (rootKey == null)
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        else
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).addToBackStack(rootKey).commit();
    }

    /**
     * Asks before queueing all media for upload.
     */
    public void confirmStartBackup() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.settings_media_upload_backup_confirm)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlike the observer in BradalinApp, this scans all media, not just
                        // recent items.
                        MediaStoreUtils.enqueueMediaForUpload(app(), MediaStoreUtils.scanAllMediaForUploadCandidates(app()));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * With media access held, turns media upload on at once; else the proxy asks for it.
     */
    public void requestEnableAutoUpload() {
        // With the permission already held, the switch is set and media access handling runs at
        // once; the setter's apply also makes BradalinApp start watching the media store.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            app().prefs().setMediaUploadEnabled(true);
            MediaStoreUtils.onMediaAccessGranted(app());
        } else {
            // Without the permission, this method leaves the switch unchanged.
            MediaUploadProxyActivity.requestPermissionsForMediaUpload(app());
        }
    }
}
