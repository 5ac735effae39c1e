/*
 * Reads image and video rows from the device MediaStore, turns them into upload candidates and
 * hands the ones that pass the user's filters to the app's upload queue. Each public scan first
 * checks READ_EXTERNAL_STORAGE and, when it is missing, asks MediaUploadProxyActivity to request
 * it and returns an empty result. Scans fill a list of MediaData through processUploadCursor, and
 * enqueueMediaForUpload then filters that list by enabled media type, existing uploads and
 * excluded buckets, starts the upload worker and stores the newest timestamp it saw. That stored
 * time bounds the next recent scan, and the excluded-bucket set is seeded once from the buckets
 * found on the device.
 */
package net.bradalin.android.app.media;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.util.MediaUploadProxyActivity;

public class MediaStoreUtils {

    private static final String TAG = MediaStoreUtils.class.getName();

    /**
     * Broadcast by onMediaAccessGranted once media access has been granted.
     */
    public static final String ACTION_MEDIA_PERMISSION_GRANTED
            = MediaStoreUtils.class.getName() + ".ACTION_MEDIA_PERMISSION_GRANTED";

    private static final String CAMERA_BUCKET_NAME = "Camera";

    /**
     * In milliseconds; recent scans start this far before the last auto-upload time, so the scan
     * windows overlap by this amount.
     */
    public static final long LATE_PHOTO_INTERVAL = 300000; // 5 minutes

    private static final String[] IMAGE_BUCKETS_PROJECTION = new String[] {
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME
    };

    private static final String[] VIDEO_BUCKETS_PROJECTION = new String[] {
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME
    };

    /**
     * Column order matters: processUploadCursor and printExtCursor read by index, 0 as the row id,
     * 2 as the date added in seconds, 3 as the file path and 5 as the bucket, and VIDEO_PROJECTION
     * keeps the same order.
     */
    public static final String[] IMAGE_PROJECTION = new String[] {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.TITLE,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME
    };

    public static final String[] VIDEO_PROJECTION = new String[] {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME
    };

    /**
     * Adds each non-null bucket name from column 0, skipping names that start with IMG_;
     * duplicates collapse in the set, a null cursor is ignored and a non-null cursor is closed
     * even if reading fails.
     */
    private static void processBucketsCursor(Cursor c, Set<String> buckets) {
        if (c == null) {
            return;
        }

        try {
            while (c.moveToNext()) {
                String b = c.getString(0);
                if (b != null && !b.startsWith("IMG_")) {
                    buckets.add(b);
                }
            }
        } finally {
            c.close();
        }
    }

    private static void printExtCursor(Cursor c) {
        if (c == null) {
            return;
        }

        try {
            while (c.moveToNext()) {
                long ts = c.getLong(2);
                String data = c.getString(3);
                String bucket = c.getString(5);

                Log.i(TAG, "Got image " + data + " @ " + new Date(ts * 1000) + " in " + bucket);
            }
        } finally {
            c.close();
        }
    }

    /**
     * A zero exclude-buckets timestamp is taken to mean the set was never initialized, so the
     * device scan seeds it only in that case.
     */
    public static void onMediaAccessGranted(BradalinApp app) {
        if (app.prefs().getMediaUploadExcludeBucketsTimestamp() == 0) {
            initMediaUploadExcludeBuckets(app);
        }

        app.broadcastImmediate(ACTION_MEDIA_PERMISSION_GRANTED);
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private static Uri getImageUriOnQ() {
        return MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
    }

    /**
     * From Android Q the external-volume collection comes through the Q-only helper; older
     * releases use the fixed EXTERNAL_CONTENT_URI. Videos follow the same split.
     */
    public static Uri getImageRootUri() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return getImageUriOnQ();
        } else {
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private static Uri getVideoUriOnQ() {
        return MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
    }

    public static Uri getVideoRootUri() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return getVideoUriOnQ();
        } else {
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
    }

    /**
     * Returns the union of bucket names across images and videos. If the image query throws, the
     * video query is skipped; on any failure the error is logged and the set holds only what was
     * read before it.
     */
    public static Set<String> scanAllMediaForBuckets(BradalinApp app) {
        HashSet<String> buckets = new HashSet<>();
        ContentResolver cr = app.getContentResolver();

        int res = ContextCompat.checkSelfPermission(app, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (res != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "No permissions to access media: attempting to reauthorize.");
            MediaUploadProxyActivity.requestPermissionsForMediaUpload(app);
            return buckets;
        }

        try {
            Cursor c = cr.query(getImageRootUri(), IMAGE_BUCKETS_PROJECTION, null, null, null);
            processBucketsCursor(c, buckets);
            c = cr.query(getVideoRootUri(), VIDEO_BUCKETS_PROJECTION, null, null, null);
            processBucketsCursor(c, buckets);
        } catch (Exception e) {
            Log.w(TAG, "Failed to scan media.", e);
        }

        return (buckets);
    }

    public static void initMediaUploadExcludeBuckets(BradalinApp app) {
        Set<String> excludeBuckets = scanAllMediaForBuckets(app);

        Log.i(TAG, "Initializing media upload exclude buckets.");

        // Example: device buckets {Camera, Screenshots, Download} store {Screenshots, Download} as
        // excluded, so only Camera items are uploaded; buckets {Screenshots, Download} without
        // Camera store an empty set, so every bucket is uploaded. A scan that found nothing, as
        // when permission is missing, also stores an empty set.
        if (excludeBuckets.contains(CAMERA_BUCKET_NAME)) {
            Log.i(TAG, "Camera bucket found: excluding all others.");
            excludeBuckets.remove(CAMERA_BUCKET_NAME);
        } else {
            Log.i(TAG, "Camera bucket not found: excluding none.");
            excludeBuckets.clear();
        }

        app.prefs().setPrefMediaUploadExcludeBuckets(excludeBuckets);
    }

    /**
     * One upload candidate: time is in milliseconds, type is MEDIA_IMAGE or MEDIA_VIDEO, and the
     * content URI is kept as a string, so the uri argument must be non-null.
     */
    public static class MediaData {
        public static int MEDIA_IMAGE = 0;
        public static int MEDIA_VIDEO = 1;

        String path;
        String uri;
        String bucket;
        long time;
        int type;

        public MediaData(String path, Uri uri, String bucket, long time, int type) {
            this.path = path;
            this.uri = uri.toString();
            this.bucket = bucket;
            this.time = time;
            this.type = type;
        }
    }

    /**
     * Appends one MediaData per row in cursor order and closes the cursor even when a row fails; a
     * null cursor adds nothing.
     */
    public static void processUploadCursor(Context context, Uri root_uri, Cursor c, ArrayList<MediaData> mda, int type) {
        if (c == null) {
            return;
        }

        try {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                Uri uri = ContentUris.withAppendedId(root_uri, id);
                String path = c.getString(3);
                String bucket = c.getString(5);
                // DATE_ADDED is in seconds; 1700000000 becomes 1700000000000 ms to match the times
                // kept in MediaData.
                long timestamp = c.getLong(2) * 1000;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // With ACCESS_MEDIA_LOCATION on Q and later, setRequireOriginal asks the
                        // provider for the unredacted original so location metadata is kept when
                        // the file is read.
                        uri = MediaStore.setRequireOriginal(uri);
                    }
                }

                mda.add(new MediaData(path, uri, bucket, timestamp, type));
            }
        } finally {
            c.close();
        }
    }

    public static ArrayList<MediaData> scanRecentMediaForUploadCandidates(BradalinApp app) {
        // Example: a stored time of 1000000000 ms scans from 999700000 ms, which the query turns
        // into DATE_ADDED > 999700 seconds; a stored 0 gives -300000 ms, so DATE_ADDED > -300
        // matches every row.
        long last = app.prefs().getMediaAutouploadLast();
        return scanMediaForUploadCandidatesSince(app, last - MediaStoreUtils.LATE_PHOTO_INTERVAL);
    }

    public static ArrayList<MediaData> scanAllMediaForUploadCandidates(BradalinApp app) {
        return scanMediaForUploadCandidatesSince(app, 0);
    }

    /**
     * Queries only the media types enabled in preferences, images first, so images precede videos
     * in the list; unlike the other scans, query errors are not caught here and reach the caller.
     */
    private static ArrayList<MediaData> scanMediaForUploadCandidatesSince(BradalinApp app, long last) {
        ArrayList<MediaData> candidates = new ArrayList<>();
        ContentResolver cr = app.getContentResolver();

        int res = ContextCompat.checkSelfPermission(app, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (res != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "No permissions to access media: attempting to reauthorize.");
            MediaUploadProxyActivity.requestPermissionsForMediaUpload(app);
            return candidates;
        }

        if (app.prefs().isMediaUploadImagesEnabled()) {
            // Integer division turns the millisecond bound into seconds, dropping the remainder,
            // to compare with DATE_ADDED.
            Cursor c = cr.query(getImageRootUri(), IMAGE_PROJECTION, MediaStore.Images.ImageColumns.DATE_ADDED + " > " + (last / 1000), null, null);
            processUploadCursor(app, getImageRootUri(), c, candidates, MediaData.MEDIA_IMAGE);
        }

        if (app.prefs().isMediaUploadVideosEnabled()) {
            Cursor c = cr.query(getVideoRootUri(), VIDEO_PROJECTION, MediaStore.Video.VideoColumns.DATE_ADDED + " > " + (last / 1000), null, null);
            processUploadCursor(app, getVideoRootUri(), c, candidates, MediaData.MEDIA_VIDEO);
        }

        return candidates;
    }

    /**
     * Queries each given item URI on its own and reuses processUploadCursor, so the result has the
     * same shape as a MediaStore scan; a failing query is logged and the remaining URIs are still
     * processed.
     */
    public static ArrayList<MediaData> scanUrisForUploadCandidates(BradalinApp app, List<Uri> uris) {
        ArrayList<MediaData> candidates = new ArrayList<>();
        ContentResolver cr = app.getContentResolver();

        int res = ContextCompat.checkSelfPermission(app, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (res != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "No permissions to access media: attempting to reauthorize.");
            MediaUploadProxyActivity.requestPermissionsForMediaUpload(app);
            return candidates;
        }

        for (Uri uri : uris) {
            String[] projection = IMAGE_PROJECTION;
            int type = MediaData.MEDIA_IMAGE;
            Uri root = null;

            // A URI is classed by string prefix against the image and video collection roots; one
            // matching neither keeps root null and is skipped.
            if (uri.toString().startsWith(getImageRootUri().toString())) {
                type = MediaData.MEDIA_IMAGE;
                root = getImageRootUri();
            } else if (uri.toString().startsWith(getVideoRootUri().toString())) {
                type = MediaData.MEDIA_VIDEO;
                root = getVideoRootUri();
                projection = VIDEO_PROJECTION;
            }

            if (root == null) {
                Log.w(TAG, "Unknown upload candidate URI: " + uri.toString());
                continue;
            }

            try {
                Cursor c = cr.query(uri, projection, null, null, null);
                // item URIs are built from the collection root and the row id
                processUploadCursor(app, root, c, candidates, type);
            } catch (Exception e) {
                Log.w(TAG, "Failed to upload candidate URIs.", e);
            }
        }

        return candidates;
    }

    /**
     * Each candidate must be of an enabled type, readable as a file before Q, not already recorded
     * by hasMediaUpload for its path, and outside the excluded buckets. The worker starts only if
     * at least one item was queued.
     */
    public static void enqueueMediaForUpload(BradalinApp app, ArrayList<MediaData> mda) {
        long queued = 0;
        long last = 0;

        boolean mu_images = app.prefs().isMediaUploadImagesEnabled();
        boolean mu_videos = app.prefs().isMediaUploadVideosEnabled();
        Set<String> excludeBuckets = app.prefs().getMediaUploadExcludeBuckets();

        for (MediaData md : mda) {
            boolean exclude = false;

            if ((md.type == MediaData.MEDIA_IMAGE && mu_images) || (md.type == MediaData.MEDIA_VIDEO && mu_videos)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    if (!new File(md.path).canRead()) {
                        Log.w(TAG, "Inaccessible file " + md.path + ", not enqueueing for upload.");
                        continue;
                    }
                }

                if (app.hasMediaUpload(md.path)) {
                    continue;
                }

                // A null bucket matches nothing, so items without a bucket are never excluded.
                for (String eb : excludeBuckets) {
                    if (md.bucket != null && md.bucket.equals(eb)) {
                        exclude = true;
                        break;
                    }
                }

                if (!exclude) {
                    app.addMediaUpload(md.path, md.uri, MediaUploadWorker.CONSTRAINT_MEDIA_UPLOAD);
                    queued++;
                }
            }

            // The newest time is tracked for excluded items and items of disabled types as well,
            // but not for items skipped by the continue statements above.
            if (md.time > last) {
                last = md.time;
            }
        }

        if (queued > 0) {
            MediaUploadWorker.start(app);
        }

        // An empty list, or one whose items were all skipped by those continue statements, leaves
        // the stored time unchanged.
        if (last > 0) {
            app.prefs().setMediaAutouploadLast(last);
        }
    }
}
