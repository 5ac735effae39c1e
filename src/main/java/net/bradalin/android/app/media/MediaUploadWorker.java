/*
 * Drains the upload queue kept in BradalinApp on a single background thread, so passes never
 * overlap. Each queued item is either skipped while it waits for Wi-Fi, or opened by its content
 * URI and sent. A sent item is removed from the queue on the main thread. If any item waited, a
 * connectivity receiver restarts the whole pass once Wi-Fi is up.
 */
package net.bradalin.android.app.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.Prefs;
import net.bradalin.api.rest.v2.RestClient;

/**
 * Uploads the media upload queue in the background, one item at a time, to the upload destination
 * (the first mount when none was chosen). Each sent item leaves the queue.
 */
public class MediaUploadWorker {
    private static final String TAG = MediaUploadWorker.class.getName();

    /**
     * Items with this constraint wait for Wi-Fi while Wi-Fi only is on.
     */
    public static final int CONSTRAINT_MEDIA_UPLOAD = 1;

    /**
     * A single thread means a start during a running pass queues behind it rather than running
     * alongside it.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void start(final BradalinApp app) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                upload(app);
            }
        });
    }

    private static void upload(final BradalinApp app) {
        Prefs prefs = app.prefs();
        RestClient api = app.api();
        Handler main = new Handler(Looper.getMainLooper());
        boolean waiting = false;

        for (Map.Entry<String, String> item : app.getMediaUploads().entrySet()) {
            // stored as "constraint;content URI"
            String[] value = item.getValue().split(";", 2);
            final String path = item.getKey();

            // Only items with constraint 1 can wait; any other constraint is sent on any network.
            if (Integer.parseInt(value[0]) == CONSTRAINT_MEDIA_UPLOAD && prefs.isMediaUploadWifiOnly() && !isOnWifi(app)) {
                waiting = true;
                continue;
            }

            try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(value[1]))) {
                String mount = prefs.getMediaUploadMount();
                if (mount == null)
                    mount = api.getMounts().mounts.get(0).id;
                // The file name comes from the queued path; for example, /sdcard/DCIM/a.jpg
                // uploads as a.jpg into the upload path.
                api.upload(mount, prefs.getMediaUploadPath(), new File(path).getName(), in);

                // Removal is posted to the main thread so the synchronous ACTION_MEDIA_UPLOAD
                // broadcast reaches its receivers there.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        app.finishMediaUpload(path);
                    }
                });
            } catch (Exception e) {
                // A failed item stays queued and is retried only on a later start.
                Log.w(TAG, "Failed to upload " + path, e);
            }
        }

        if (waiting) {
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (isOnWifi(context)) {
                        // The receiver removes itself before restarting, so it triggers at most
                        // one new pass.
                        context.unregisterReceiver(this);
                        start(app);
                    }
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @SuppressWarnings("deprecation")
    private static boolean isOnWifi(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
