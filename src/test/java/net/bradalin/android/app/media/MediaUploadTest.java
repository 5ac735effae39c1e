package net.bradalin.android.app.media;

import static android.Manifest.permission.ACCESS_MEDIA_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static net.bradalin.android.app.TestApp.await;
import static net.bradalin.android.app.TestApp.fragment;
import static net.bradalin.android.app.TestApp.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.TestApp;
import net.bradalin.android.app.browser.SelectorActivity;
import net.bradalin.android.app.settings.SettingsActivity;
import net.bradalin.android.app.settings.SettingsFragment;
import net.bradalin.android.app.util.MediaUploadProxyActivity;
import net.bradalin.app.R;

@RunWith(RobolectricTestRunner.class)
public class MediaUploadTest {
    private final BradalinApp app = TestApp.app();
    /**
     * Its path must follow the shape FakeMediaStore parses, with the table as the second segment.
     */
    private final Uri images = MediaStoreUtils.getImageRootUri();

    @Before
    public void mediaStore() throws Exception {
        // A newly set-up provider has a new in-memory database, so each test starts with only the
        // media added below.
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        // Tests that check the request for access deny this again before they start.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        add(images, "Camera", "IMG_1.jpg", 1000);
        add(images, "Screenshots", "S_1.png", 1000);
        add(MediaStoreUtils.getVideoRootUri(), "Download", "V_1.mp4", 1000);
    }

    /** Adds a medium, DATE_ADDED in seconds; its file holds its name. */
    private Uri add(Uri root, String bucket, String name, long added) throws Exception {
        // Each file lives under the cache directory in a folder named after its bucket. For
        // example, cache/Camera/IMG_1.jpg holds the bytes of "IMG_1.jpg".
        File file = new File(app.getCacheDir(), bucket + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), name.getBytes());
        ContentValues values = new ContentValues();
        values.put("_display_name", name);
        values.put("date_added", added);
        values.put("_data", file.getPath());
        values.put("bucket_display_name", bucket);
        // Inserting through the content resolver makes the fake store notify observers, just as
        // new media would.
        return app.getContentResolver().insert(root, values);
    }

    private MediaUploadProxyActivity proxy() {
        // The next activity started on the application must be the permission proxy.
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaUploadProxyActivity.class.getName(), ask.getComponent().getClassName());
        MediaUploadProxyActivity proxy = Robolectric.buildActivity(MediaUploadProxyActivity.class, ask).setup().get();
        // Expecting both permissions means the test runs at API 29 or above, where the proxy also
        // asks for media location.
        assertArrayEquals(new String[] { READ_EXTERNAL_STORAGE, ACCESS_MEDIA_LOCATION }, shadowOf(proxy).getLastRequestedPermission().requestedPermissions);
        return proxy;
    }

    @Test
    public void autoUploadAsksForAccessThenExcludesAllButCamera() throws Exception {
        // Access is denied first, so turning upload on has to ask for it.
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE);
        SettingsActivity activity = TestApp.startSignedIn();
        open(activity, "media.upload").findPreference("media.upload.enabled").performClick();
        MediaUploadProxyActivity proxy = proxy();
        // Access is granted in the shadow before the callback, so any permission check that
        // follows it succeeds.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        // The callback is called directly with code 1, the proxy's request code, because no real
        // dialog is shown.
        proxy.onRequestPermissionsResult(1, new String[] { READ_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(proxy.isFinishing());

        // Once access is granted, every bucket except Camera is excluded. The store holds Camera,
        // Download and Screenshots, so two buckets are excluded.
        Set<String> others = new HashSet<>(Arrays.asList("Download", "Screenshots"));
        assertEquals(others, app.prefs().getMediaUploadExcludeBuckets());
        MultiSelectListPreference exclude = fragment(activity).findPreference("media.upload.exclude.buckets");
        // The preference lists every bucket found, in name order, with the excluded two
        // preselected.
        assertArrayEquals(new CharSequence[] { "Camera", "Download", "Screenshots" }, exclude.getEntries());
        assertEquals(others, exclude.getValues());
    }

    @Test
    public void withoutAccessScansFindNothingAndAskAndARefusalTurnsUploadOff() throws Exception {
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE);
        // Upload is turned on while access is denied. Both scans return nothing, and the proxy
        // must be the next activity started.
        app.prefs().setMediaUploadEnabled(true);
        assertTrue(MediaStoreUtils.scanAllMediaForBuckets(app).isEmpty());
        assertTrue(MediaStoreUtils.scanRecentMediaForUploadCandidates(app).isEmpty());
        MediaUploadProxyActivity proxy = proxy();
        // A refusal reported to the proxy turns upload off.
        proxy.onRequestPermissionsResult(1, new String[] { READ_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
        assertFalse(app.prefs().isMediaUploadEnabled());
    }

    @Test
    public void newCameraPhotoIsUploadedOnWifiAndOneInAnExcludedBucketIsNot() throws Exception {
        // Setup granted access, so turning upload on here asks nothing and sets the last-upload
        // mark used below.
        open(TestApp.startSignedIn(), "media.upload").findPreference("media.upload.enabled").performClick();
        // The mark is divided by 1000 because DATE_ADDED is in seconds. The two new media
        // therefore count as added at the mark, while the setup media at 1000 s are older.
        long now = app.prefs().getMediaAutouploadLast() / 1000;
        add(images, "Camera", "IMG_2.jpg", now);
        add(images, "Screenshots", "S_2.png", now);
        // Idling runs the observer triggered by the inserts. Only IMG_2 is queued, since
        // Screenshots is an excluded bucket.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, app.getMediaUploadCount());

        // Wi-Fi only is on and the network is mobile: the worker waits for Wi-Fi.
        await(() -> shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)));
        assertEquals(1, app.getMediaUploadCount());
        // Switching the active network to connected Wi-Fi and broadcasting the change wakes the
        // worker, and the queue then empties.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> app.getMediaUploadCount() == 0);
        // The photo lands in "/Camera Uploads" on the "Home" mount, and it is the only file there.
        assertEquals("IMG_2.jpg", app.api().getFiles("Home", "/Camera Uploads").get(0).name);
        assertEquals(1, app.api().getFiles("Home", "/Camera Uploads").size());
    }

    @Test
    public void backupQueuesAllMediaOfEnabledTypesAndCancelEmptiesTheQueue() throws Exception {
        SettingsFragment upload = open(TestApp.startSignedIn(), "media.upload");
        upload.findPreference("media.upload.videos").performClick();
        // The backup asks for confirmation first; pressing the positive button queues media of the
        // enabled types, counted once the main looper is idle.
        upload.findPreference("media.upload.backup").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, app.getMediaUploadCount());

        Preference cancel = upload.findPreference("media.upload.cancel");
        // The cancel entry's title carries the queue size, and the entry is enabled only while
        // something is queued.
        assertEquals("Cancel all 2 uploads", cancel.getTitle());
        assertTrue(cancel.isEnabled());
        cancel.performClick();
        // Cancelling empties the queue at once and disables the entry.
        assertEquals(0, app.getMediaUploadCount());
        assertFalse(cancel.isEnabled());
    }

    @Test
    public void powerUserChoosesTheUploadLocationAndUploadsLandThere() throws Exception {
        // Power user mode is set before settings start; the test expects the upload location entry
        // to open a folder selector.
        app.prefs().setPowerUser(true);
        SettingsActivity activity = TestApp.startSignedIn();
        app.api().upload("Home", "/Photos", "old.jpg", new ByteArrayInputStream(new byte[1]));
        open(activity, "media.upload").findPreference("media.upload.base").performClick();

        Intent select = shadowOf(activity).getNextStartedActivity();
        SelectorActivity selector = Robolectric.buildActivity(SelectorActivity.class, select).setup().get();
        ((ListView) selector.findViewById(R.id.list)).setItemChecked(1, true);
        selector.findViewById(R.id.btn_ok).performClick();
        // The selector's result is handed back to settings by hand, as Robolectric does not
        // deliver it.
        shadowOf(activity).receiveResult(select, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        assertEquals("/Photos", fragment(activity).findPreference("media.upload.base").getSummary());

        // Turning Wi-Fi only off lets the upload run on the current network without waiting.
        app.prefs().setMediaUploadWifiOnly(false);
        Uri photo = add(images, "Camera", "IMG_3.jpg", 1000);
        // The scan of a single URI feeds enqueueMediaForUpload directly, without going through the
        // observer.
        MediaStoreUtils.enqueueMediaForUpload(app, MediaStoreUtils.scanUrisForUploadCandidates(app, Collections.singletonList(photo)));
        await(() -> app.getMediaUploadCount() == 0);
        // /Photos now holds old.jpg and IMG_3.jpg.
        assertEquals(2, app.api().getFiles("Home", "/Photos").size());
    }

    @Test
    public void excludeAndEnqueueRules() throws Exception {
        app.prefs().setPrefMediaUploadExcludeBuckets(Collections.singleton("Screenshots"));
        MediaStoreUtils.onMediaAccessGranted(app);
        // An exclusion the user already chose is left as it is when access is granted.
        assertEquals(Collections.singleton("Screenshots"), app.prefs().getMediaUploadExcludeBuckets());

        ArrayList<MediaStoreUtils.MediaData> media = new ArrayList<>();
        // The arguments are path, root URI, bucket, time and media type; the third item below has
        // no bucket.
        media.add(new MediaStoreUtils.MediaData("/m/IMG_1.jpg", images, "Camera", 5000, MediaStoreUtils.MediaData.MEDIA_IMAGE));
        media.add(new MediaStoreUtils.MediaData("/m/S_1.png", images, "Screenshots", 9000, MediaStoreUtils.MediaData.MEDIA_IMAGE));
        media.add(new MediaStoreUtils.MediaData("/m/N.jpg", images, null, 1000, MediaStoreUtils.MediaData.MEDIA_IMAGE));
        // The same list is enqueued twice and an empty list once. A count of 2 means duplicate
        // paths are queued once and the empty list adds nothing. The Screenshots item is kept out,
        // and the bucketless one is queued.
        MediaStoreUtils.enqueueMediaForUpload(app, media);
        MediaStoreUtils.enqueueMediaForUpload(app, media);
        MediaStoreUtils.enqueueMediaForUpload(app, new ArrayList<MediaStoreUtils.MediaData>());
        assertEquals(2, app.getMediaUploadCount());
        assertFalse(app.hasMediaUpload("/m/S_1.png"));
        // The mark becomes the newest time in the list, 9000, even though that item was excluded.
        assertEquals(9000, app.prefs().getMediaAutouploadLast());

        // Setting the provider up again gives an empty store, which then gets a single Screenshots
        // image.
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        add(images, "Screenshots", "S_1.png", 1000);
        // With no Camera bucket present, initialising the exclusions excludes nothing.
        MediaStoreUtils.initMediaUploadExcludeBuckets(app);
        assertTrue("no Camera bucket, nothing excluded", app.prefs().getMediaUploadExcludeBuckets().isEmpty());
    }
}
