/*
 * A settings screen built on the androidx preference library: it inflates R.xml.settings, then on
 * every onStart finds preferences by key and attaches click listeners, titles and summaries to
 * them. While started it also registers three local broadcast receivers to keep upload counts,
 * offline counts and media bucket choices current, and onStop unregisters them. Changes to the
 * app's shared preferences reach onSharedPreferenceChanged, which is registered in onCreate and
 * removed in onDestroy, and it routes each key to a small handler that writes through app.prefs()
 * or calls into SettingsActivity. The app and activity fields come from onAttach, so every later
 * step depends on attach having run. Logout and a language change both relaunch the app through
 * restart(), which schedules LoginActivity and then exits the process.
 */
package net.bradalin.android.app.settings;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.account.LoginActivity;
import net.bradalin.android.app.browser.SelectorActivity;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.media.MediaStoreUtils;
import net.bradalin.android.app.saf.DocumentCache;
import net.bradalin.android.app.saf.OfflineSyncManager;
import net.bradalin.android.app.util.ProfilePicture;
import net.bradalin.android.foundation.ui.CircularImageView;
import net.bradalin.android.foundation.util.AndroidCompatibility;
import net.bradalin.android.foundation.util.IBradalinActivity;
import net.bradalin.android.foundation.util.SizeFormatter;
import net.bradalin.android.foundation.util.TaskManager;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

/**
 * The fragment is both the preference UI and a listener on the app's shared preferences. The on...
 * handlers are reached either from onSharedPreferenceChanged or from click listeners set up in
 * initialize().
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = SettingsFragment.class.getName();

    /**
     * Request code passed to SelectorActivity and matched again in onActivityResult.
     */
    private static final int REQ_LOCATION = 1;
    /**
     * Size passed to ProfilePicture for the account icon, alongside a fallback drawable.
     */
    private static final int ICON_SIZE = 64;

    /**
     * These paths are joined to the server base URL by plain string concatenation, with no
     * separator added, so the leading slash is what splits host and path.
     */
    public static final String URL_TOS = "/legal/tos";
    public static final String URL_PRIVACY = "/legal/privacy";
    public static final String URL_HELP = "/help/android";

    /**
     * Assigned in onAttach and used by nearly every method, including onCreate.
     */
    protected BradalinApp app;
    protected Activity activity;
    protected Handler handler;

    protected Map<String, Object> appConfig;
    /**
     * Read from the fragment arguments in onCreate and handed to the usage preference at the end
     * of initialize().
     */
    protected Mounts mounts;

    /**
     * refresh() notifies this adapter only when it is non-null.
     */
    protected PreferenceGroupAdapter adapter;
    /**
     * Created in onCreate and cancelled before each new profile picture load and in onStop, so
     * image work does not outlive the visible screen.
     */
    TaskManager tasks;

    /**
     * The relaunch is scheduled 100 ms ahead and every activity in the task is finished.
     * System.exit(0) sits outside the try, so the process exits even when scheduling failed, and
     * then nothing is relaunched.
     */
    private void restart() {
        // Schedule the login activity to start shortly after the process exits
        try {
            Intent intent = new Intent(this.getActivity(), LoginActivity.class);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code
            // and target, so repeated restarts leave a single alarm.
            PendingIntent mPendingIntent = PendingIntent.getActivity(this.getActivity(), 123456, intent, AndroidCompatibility.mutablePendingIntent() | PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager mgr = (AlarmManager) this.getActivity().getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME counts from boot, so wall clock changes cannot move the alarm, and
            // it does not wake a sleeping device.
            mgr.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 100, mPendingIntent);

            // Kill all activities and finish
            this.getActivity().finishAffinity();
        } catch (Exception e) {
            Log.w(TAG, "Failed to schedule language change restart.", e);
        }

        System.exit(0);
    }

    /**
     * The chosen folder comes back through onActivityResult under REQ_LOCATION.
     */
    public void onLocationClicked() {
        SelectorActivity.startForResult(this, REQ_LOCATION, R.string.settings_select_location_ok, R.string.settings_select_location_cancel,
                getResources().getString(R.string.settings_select_location_title));
    }

    /**
     * The new set is ignored. The choices are rebuilt from the stored preference, which already
     * holds the new value.
     */
    public void onExcludeBucketsChanged(Set<String> newval) {
        initExcludeFolderPrefs();
    }

    public void onWifiOnlyChanged(boolean val) {
        app.prefs().setMediaUploadWifiOnly(val);
    }

    public void onBackupClicked() {
        ((SettingsActivity) getActivity()).confirmStartBackup();
    }

    public void onRemoveAllClicked() {
        app.finishAllMediaUploads();
    }

    BroadcastReceiver mediaUploadReceiver;

    /**
     * Enabling stores a last-upload time of now plus LATE_PHOTO_INTERVAL and then defers to the
     * activity to complete the request. Disabling writes the flag straight back as false.
     */
    public void onAutoUploadChanged(boolean val) {
        if (val) {
            app.prefs().setMediaAutouploadLast(new Date().getTime() + MediaStoreUtils.LATE_PHOTO_INTERVAL);
            ((SettingsActivity) getActivity()).requestEnableAutoUpload();
        } else {
            app.prefs().setMediaUploadEnabled(false);
        }
    }

    public void onDownloadLinkProtectionChanged(boolean val) {
        app.prefs().setSecurityDlPassword(val);
    }

    public void onUploadLinkProtectionChanged(boolean val) {
        app.prefs().setSecurityUlPassword(val);
    }

    /**
     * The host must be both an Activity and an IBradalinActivity. Any other host fails here with a
     * ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
        app = (BradalinApp) ((IBradalinActivity) context).app();
    }

    /**
     * This older overload repeats the assignment only below API 23 (M). From M on, the Context
     * overload sets the fields.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this.activity = activity;
            app = (BradalinApp) ((IBradalinActivity) activity).app();
        }
    }

    /**
     * Pairs a display name with a language code. An empty code stands for the system default.
     */
    private class LanguageInfo {
        String name;
        String code;

        /**
         * Parses "name;code". For example, "English;en" gives name English and code en, and
         * "English" alone gives code "". Extra parts after the second are ignored.
         */
        public LanguageInfo(String entry) {
            String[] tmp = entry.split(";");
            name = tmp[0];
            if (tmp.length >= 2)
                code = tmp[1];
            else
                code = "";
        }

        public LanguageInfo(String name, String code) {
            this.name = name;
            this.code = code;
        }
    }

    /**
     * Index 0 is always the system-default choice, with code "". Config entries use the opposite
     * order, "code;name": "de;Deutsch" gives name Deutsch and code de. Entries with any part count
     * other than two, such as "de" or "a;b;c", are skipped silently.
     */
    private LanguageInfo[] getLanguageChoices() {
        String[] conf = getResources().getStringArray(R.array.net_bradalin_app_config_languages);
        ArrayList<LanguageInfo> languages = new ArrayList<LanguageInfo>(conf.length);
        languages.add(new LanguageInfo(getResources().getString(R.string.settings_language_system), ""));
        // Each entry is "code;name"
        for (String lang : conf) {
            String[] parts = lang.split(";");
            if (parts.length == 2)
                languages.add(new LanguageInfo(parts[1], parts[0]));
        }
        return languages.toArray(new LanguageInfo[languages.size()]);
    }

    /**
     * Display names, in the same index order as getValues, because ListPreference pairs entries
     * and values by position.
     */
    private String[] getEntries(LanguageInfo[] languages) {
        String[] entries = new String[languages.length];
        for (int i = 0; i < entries.length; i++)
            entries[i] = languages[i].name;
        return entries;
    }

    /**
     * Language codes stored when the matching entry at the same index is chosen.
     */
    private String[] getValues(LanguageInfo[] languages) {
        String[] values = new String[languages.length];
        for (int i = 0; i < values.length; i++)
            values[i] = languages[i].code;
        return values;
    }

    /**
     * Skips quietly when the screen has no bucket preference. With upload disabled, the entries,
     * values and selection are all emptied.
     */
    private void initExcludeFolderPrefs() {
        MultiSelectListPreference excludeBucketsPref = (MultiSelectListPreference) findPreference("media.upload.exclude.buckets");
        if (excludeBucketsPref != null) {
            if (app.prefs().isMediaUploadEnabled()) {
                Set<String> excluded = app.prefs().getMediaUploadExcludeBuckets();

                // Buckets that are currently excluded are merged into the scanned set, so an
                // excluded bucket stays listed and can be un-excluded even when the scan no longer
                // finds media in it.
                Set<String> buckets = MediaStoreUtils.scanAllMediaForBuckets(app);
                buckets.addAll(excluded);

                String[] bucketNames = new String[buckets.size()];
                buckets.toArray(bucketNames);
                // Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
                Arrays.sort(bucketNames);

                excludeBucketsPref.setEntries(bucketNames);
                excludeBucketsPref.setEntryValues(bucketNames);

                excludeBucketsPref.setValues(excluded);
            } else {
                excludeBucketsPref.setEntries(new CharSequence[0]);
                excludeBucketsPref.setEntryValues(new CharSequence[0]);
                excludeBucketsPref.setValues(new HashSet<String>());
            }
        }
    }

    /**
     * Runs on every onStart. Most sections first check that their preference key exists, so the
     * XML can leave a section out. Listeners are set again on each run, replacing the earlier
     * ones.
     */
    private void initialize() {
        // Account
        {
            Preference profileInfo = findPreference("profile.info");

            if (profileInfo != null) {
                // initialize() runs again on each start, so any picture load still pending from
                // the previous run is cancelled before a new one begins.
                tasks.cancel();

                profileInfo.setTitle(app.getUserName());
                profileInfo.setSummary(app.getUserEmail());

                // The asynchronous picture callback holds the preference only weakly. If the
                // preference has been collected, the bitmap is dropped.
                final WeakReference<Preference> preferenceRef = new WeakReference<>(profileInfo);
                ProfilePicture.ProfilePictureSetter setter = new ProfilePicture.ProfilePictureSetter() {
                    @Override
                    public void set(Bitmap bitmap) {
                        Preference pref = preferenceRef.get();
                        if (pref != null)
                            pref.setIcon(new BitmapDrawable(getResources(), CircularImageView.createCircularBitmap(bitmap)));
                    }
                };

                ProfilePicture.getInstance().setImageViewBitmap(app, tasks, setter, app.getSignedInUserId(), ICON_SIZE, R.drawable.ic_profile_account);
            }
        }

        ListPreference language = (ListPreference) this.findPreference("language");
        if (language != null) {
            LanguageInfo[] languages = getLanguageChoices();
            language.setEntries(getEntries(languages));
            language.setEntryValues(getValues(languages));
            setLanguageSummary(app.prefs().getLanguage());
        }

        Preference about = this.findPreference("info.about");
        if (about != null)
            about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                // A hidden toggle. The first tap starts a 10 second timer that resets the count,
                // and a seventh tap inside that window flips the power-user flag. For example,
                // taps at seconds 0 through 6 trigger it, while taps 8 and later do nothing until
                // the timer clears the count.
                int count = 0;

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    count += 1;
                    if (count == 1)
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                count = 0;
                            }
                        }, 10 * 1000);
                    else if (count == 7) {
                        Log.i(TAG, "Woohoo!");
                        // val is true when becoming a power user and false when leaving that mode.
                        boolean val = true;
                        if (!app.prefs().isPowerUser())
                            app.toast(getActivity(), "Woohoo!");
                        else {
                            app.toast(getActivity(), "Boohoo...");
                            val = false;
                        }
                        app.prefs().setPowerUser(val);
                        // The activity is recreated from its own intent so the screen is rebuilt
                        // with the new flag, for example so that media.upload.base appears or
                        // disappears.
                        getActivity().finish();
                        startActivity(getActivity().getIntent());
                    }
                    return true;
                }
            });
        {
            PreferenceScreen ps = (PreferenceScreen) findPreference("security.password");
            // Local security settings are shown only when the config boolean enables them.
            // Otherwise the whole sub-screen is removed from the root.
            if (ps != null && !getResources().getBoolean(R.bool.net_bradalin_app_config_enablelocalsecurity)) {

                getPreferenceScreen().removePreference(ps);
            }
        }

        {
            Preference tos = this.findPreference("info.tos");
            if (tos != null)
                tos.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Opens the terms page in whatever app handles ACTION_VIEW for that URI.
                        Uri tosUri = Uri.parse(app.getPrefs().getBaseUrl() + URL_TOS);
                        Intent i = new Intent(Intent.ACTION_VIEW, tosUri);
                        startActivity(i);
                        return true;
                    }
                });
        }

        {
            Preference pp = this.findPreference("info.pp");
            if (pp != null)
                pp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Uri ppUri = Uri.parse(app.getPrefs().getBaseUrl() + URL_PRIVACY);
                        Intent i = new Intent(Intent.ACTION_VIEW, ppUri);
                        startActivity(i);
                        return true;
                    }
                });
        }

        {
            Preference help = this.findPreference("info.help");
            if (help != null)
                help.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Uri helpUri = Uri.parse(app.getPrefs().getBaseUrl() + URL_HELP);
                        Intent i = new Intent(Intent.ACTION_VIEW, helpUri);
                        startActivity(i);
                        return true;
                    }
                });
        }

        {
            Preference help = this.findPreference("info.bug");
            if (help != null)
                help.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        // SENDTO with a mailto: URI limits handlers to email apps. If no app can
                        // handle it, the exception is swallowed and the click still counts as
                        // handled.
                        Intent send = new Intent(Intent.ACTION_SENDTO);
                        String uriText = "mailto:" + getResources().getString(R.string.bug_report_recipient);
                        send.setData(Uri.parse(uriText));
                        send.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.bug_report_subject));

                        try {
                            startActivity(send);
                        } catch (ActivityNotFoundException ex) {}
                        return true;
                    }
                });
        }

        Preference logout = this.findPreference("logout");
        if (logout != null)
            logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The app logs out first, then restart() relaunches at LoginActivity and kills
                    // the process.
                    app.logout();
                    restart();
                    return true;
                }
            });

        PreferenceScreen autoUpload = (PreferenceScreen) this.findPreference("media.upload");
        if (autoUpload != null) {
            Preference location = autoUpload.findPreference("media.upload.base");
            if (location != null) {
                // Only power users may pick an upload destination. Everyone else has the
                // preference removed.
                if (!app.prefs().isPowerUser())
                    autoUpload.removePreference(location);
                else {
                    location.setSummary(app.prefs().getMediaUploadPath());
                    location.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            onLocationClicked();
                            return true;
                        }
                    });
                }
            }

            Preference backup = autoUpload.findPreference("media.upload.backup");
            backup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    onBackupClicked();
                    return true;
                }
            });

            final Preference cancel = autoUpload.findPreference("media.upload.cancel");
            cancel.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    onRemoveAllClicked();
                    return true;
                }
            });

            // The count is cast to int for the plural lookup. n selects the plural form and also
            // fills the text. With zero uploads the button is disabled.
            int n = (int) app.getMediaUploadCount();
            cancel.setTitle(getResources().getQuantityString(R.plurals.settings_cancel_all_media_uploads, n, n));
            cancel.setEnabled(n > 0);

            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
            IntentFilter intentFilter = new IntentFilter(BradalinApp.ACTION_MEDIA_UPLOAD);

            // The assignment inside the call keeps the receiver reference so onStop can unregister
            // it. Each broadcast re-reads the count, because the one computed above is only a
            // snapshot.
            localBroadcastManager.registerReceiver(this.mediaUploadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Preference cancel = findPreference("media.upload.cancel");
                    int n = (int) app.getMediaUploadCount();
                    cancel.setTitle(getResources().getQuantityString(R.plurals.settings_cancel_all_media_uploads, n, n));
                    cancel.setEnabled(n > 0);
                    refresh();
                }
            }, intentFilter);

            // When media permission is granted later, the bucket choices are rebuilt, because the
            // scan can now return results.
            IntentFilter perms = new IntentFilter(MediaStoreUtils.ACTION_MEDIA_PERMISSION_GRANTED);
            localBroadcastManager.registerReceiver(this.mediaPermissionsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    initExcludeFolderPrefs();
                }
            }, perms);
        }

        PreferenceScreen offline = (PreferenceScreen) this.findPreference("offline");
        if (offline != null) {

            Preference offlineCount = offline.findPreference("offline.count");

            // Both singletons are captured as finals for use by the listeners and the receiver
            // below.
            final OfflineSyncManager sync = OfflineSyncManager.getInstance(app);
            final DocumentCache cache = DocumentCache.getInstance(app);

            if (offlineCount != null) {
                int n = (int) cache.getOfflineFilesCount();
                long size = cache.getOfflineFilesSize();
                // n selects the plural form. The format receives n and a human-readable total
                // size.
                offlineCount.setTitle(getResources().getQuantityString(R.plurals.settings_offline_count, n, n, SizeFormatter.format(size)));
            }

            Preference offlineSync = offline.findPreference("offline.sync");
            if (offlineSync != null) {
                offlineSync.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        sync.requestOfflineSync();
                        return true;
                    }
                });
            }

            Preference offlineRefresh = offline.findPreference("offline.refresh");

            // A config boolean decides whether the refresh action exists. When shown, it purges
            // ignored offline roots before asking for a sync, so those roots are included again.
            if (getResources().getBoolean(R.bool.net_bradalin_app_config_offlinepush)) {
                offlineRefresh.setVisible(true);

                offlineRefresh.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        sync.purgeIgnoredOfflineRoots();
                        sync.requestOfflineSync();
                        return true;
                    }
                });
            } else {
                offlineRefresh.setVisible(false);
            }

            // Refreshes the offline count and size after each sync update broadcast. It is
            // unregistered in onStop.
            offlineSyncedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Preference offlineCount = findPreference("offline.count");
                    if (offlineCount != null) {
                        int n = (int) cache.getOfflineFilesCount();
                        long size = cache.getOfflineFilesSize();
                        offlineCount.setTitle(getResources().getQuantityString(R.plurals.settings_offline_count, n, n, SizeFormatter.format(size)));
                        refresh();
                    }
                }
            };
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

            IntentFilter filter = new IntentFilter(OfflineSyncManager.ACTION_OFFLINE_SYNC_UPDATE);
            localBroadcastManager.registerReceiver(offlineSyncedReceiver, filter);

        }

        Preference aboutSummary = this.findPreference("info.about");
        if (aboutSummary != null) {
            Context context = this.getActivity().getApplicationContext();

            try {
                // The title is built from the package label, description, versionName and server
                // base URL. If the package cannot be found, the title and icon keep their XML
                // values.
                String product = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.loadLabel(context.getPackageManager()).toString();
                String productDescription = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.loadDescription(context.getPackageManager()).toString();
                String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                String baseUrl = app.getPrefs().getBaseUrl();

                Drawable icon = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.loadIcon(context.getPackageManager());
                aboutSummary.setIcon(icon);

                aboutSummary.setTitle(getResources().getString(R.string.settings_about, product, version, productDescription, baseUrl));
            } catch (PackageManager.NameNotFoundException ignore) {
            }
        }

        // Runs on every start so the bucket list reflects media added since the last visit.
        initExcludeFolderPrefs();

        UsagePreference usage = (UsagePreference) findPreference("usage");
        // Mounts come from the fragment arguments read in onCreate.
        if (usage != null)
            usage.setMounts(mounts.mounts);
    }

    /**
     * These are null whenever nothing is registered, which lets onStop skip unregistering.
     */
    BroadcastReceiver offlineSyncedReceiver = null;
    BroadcastReceiver mediaPermissionsReceiver = null;

    @Override
    public void onStart() {
        super.onStart();
        // Registrations made here are paired with the unregistrations in onStop.
        initialize();
    }

    /**
     * Forces the list to redraw after a title, summary or enabled state changes outside normal
     * preference binding.
     */
    private void refresh() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        // Every receiver registered in initialize() is unregistered and cleared, so the next
        // onStart can register fresh ones without duplicates.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        if (mediaUploadReceiver != null) {
            localBroadcastManager.unregisterReceiver(mediaUploadReceiver);
            mediaUploadReceiver = null;
        }
        if (offlineSyncedReceiver != null) {
            localBroadcastManager.unregisterReceiver(offlineSyncedReceiver);
            offlineSyncedReceiver = null;
        }
        if (mediaPermissionsReceiver != null) {
            localBroadcastManager.unregisterReceiver(mediaPermissionsReceiver);
            mediaPermissionsReceiver = null;
        }
        tasks.cancel();
        super.onStop();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The action bar takes the root screen's title when there is one and falls back to the
        // generic settings title. It is left alone if the fragment is detached or the activity has
        // no action bar.
        setPreferencesFromResource(R.xml.settings, rootKey);
        CharSequence title = getPreferenceScreen().getTitle();

        FragmentActivity activity = getActivity();
        if (activity == null) return;
        // The host is assumed to be a SettingsActivity.
        ActionBar actionBar = ((SettingsActivity) activity).getSupportActionBar();
        if (actionBar == null) return;

        if (title != null) actionBar.setTitle(title);
        else actionBar.setTitle(R.string.settings_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both values come from the fragment arguments under SettingsActivity keys. Missing
        // arguments would make getArguments() return null.
        this.appConfig = (Map<String, Object>) getArguments().getSerializable(SettingsActivity.ARG_APPCONFIG);
        this.mounts = (Mounts) getArguments().getSerializable(SettingsActivity.ARG_MOUNTS);

        // The no-argument Handler binds to the Looper of the thread calling onCreate, which is
        // where the about-tap reset timer runs.
        this.handler = new Handler();
        this.tasks = new TaskManager();

        // The listener stays registered from onCreate to onDestroy, so preference changes are
        // handled even while the fragment is stopped.
        app.prefs().registerListener(this);
    }

    @Override
    public void onDestroy() {
        app.prefs().unregisterListener(this);
        super.onDestroy();
    }

    /**
     * Shows the name of the language whose code matches. If none matches, for example a stored
     * "fr" that the config does not list, the system-default label at index 0 is shown.
     */
    private void setLanguageSummary(String code) {
        ListPreference lang = (ListPreference) this.findPreference("language");
        if (lang == null)
            return; // Menu has not been initialized
        LanguageInfo[] languages = getLanguageChoices();
        String name = languages[0].name;
        for (LanguageInfo choice : languages) {
            if (choice.code.equals(code)) {
                name = choice.name;
                break;
            }
        }
        lang.setSummary(name);
        refresh();
    }

    @Override

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("language")) {
            // The summary is updated and an empty edit is committed synchronously before restart()
            // kills the process.
            setLanguageSummary(sharedPreferences.getString(key, ""));
            sharedPreferences.edit().commit();
            restart();
        } else if (key.equals("media.upload.enabled")) {
            this.onAutoUploadChanged(sharedPreferences.getBoolean(key, false));
        } else if (key.equals("media.upload.wifi")) {
            // Defaults differ by key: Wi-Fi-only and upload link protection default to true, and
            // the others to false.
            this.onWifiOnlyChanged(sharedPreferences.getBoolean(key, true));
        } else if (key.equals("security.password.dl")) {
            this.onDownloadLinkProtectionChanged(sharedPreferences.getBoolean(key, false));
        } else if (key.equals("security.password.ul")) {
            this.onUploadLinkProtectionChanged(sharedPreferences.getBoolean(key, true));
        } else if (key.equals("media.upload.exclude.buckets")) {
            // An absent bucket set is read as empty.
            this.onExcludeBucketsChanged(sharedPreferences.getStringSet(key, new HashSet<String>()));
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_LOCATION:
                if (resultCode == Activity.RESULT_OK) {
                    // The selected file arrives as a serializable extra under
                    // SelectorActivity.ARG_SELECTED.
                    FilesProvider.FFile selected = (FilesProvider.FFile) data.getSerializableExtra(SelectorActivity.ARG_SELECTED);
                    app.prefs().setMediaUploadDestination(selected.mountId, selected.path);
                    Preference location = findPreference("media.upload.base");
                    if (app.prefs().getMediaUploadMount() != null)
                        location.setSummary(app.prefs().getMediaUploadPath());
                    else
                        location.setSummary("-");
                    refresh();

                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
