/*
 * Runs offline syncs on one background thread, one pass per request. A pass reads the offline
 * roots from DocumentCache and syncs each root not marked ignored into its local folder. After all
 * roots are done, it posts ACTION_OFFLINE_SYNC_UPDATE to the main thread, whether or not any root
 * failed. A root whose folder the server reports missing is marked ignored, and
 * purgeIgnoredOfflineRoots clears those marks.
 */
package net.bradalin.android.app.saf;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.api.rest.v2.RestClient;
import net.bradalin.api.rest.v2.data.FileInfo;

/**
 * Brings the offline roots up to date from the server in the background.
 */
public class OfflineSyncManager {
    private static final String TAG = OfflineSyncManager.class.getName();

    /**
     * Broadcast after each sync.
     */
    public static final String ACTION_OFFLINE_SYNC_UPDATE = OfflineSyncManager.class.getName() + ".ACTION_OFFLINE_SYNC_UPDATE";

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static OfflineSyncManager instance;

    private final BradalinApp app;
    private final DocumentCache cache;

    private OfflineSyncManager(BradalinApp app) {
        this.app = app;
        this.cache = DocumentCache.getInstance(app);
    }

    public static synchronized OfflineSyncManager getInstance(BradalinApp app) {
        // A different app instance replaces the singleton, so it never keeps an earlier app.
        if (instance == null || instance.app != app)
            instance = new OfflineSyncManager(app);
        return instance;
    }

    /**
     * Each root that is not ignored gets the server's files of its folder and loses those gone
     * from it; a root whose folder is gone from the server becomes ignored.
     */
    public void requestOfflineSync() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                RestClient api = app.api();

                for (Map.Entry<String, Boolean> root : cache.getOfflineRoots().entrySet()) {
                    if (root.getValue())
                        continue;

                    // The limit of 2 splits at the first colon only, so a path containing ':'
                    // stays whole; for example, "m1:/Docs" gives mount m1 and path /Docs.
                    String[] parts = root.getKey().split(":", 2);
                    try {
                        sync(api, parts[0], parts[1]);
                    } catch (FileNotFoundException e) {
                        Log.i(TAG, "Offline root gone from the server, ignoring it: " + root.getKey());
                        cache.setOfflineRootIgnored(root.getKey(), true);
                    } catch (IOException e) {
                        Log.w(TAG, "Failed to sync " + root.getKey(), e);
                    }
                }

                // Posted so the synchronous broadcast runs its receivers on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        app.broadcastImmediate(ACTION_OFFLINE_SYNC_UPDATE);
                    }
                });
            }
        });
    }

    private void sync(RestClient api, String mountId, String path) throws IOException {
        File folder = cache.getOfflineFolder(mountId, path);
        folder.mkdirs();
        // names collects the server's file names for the deletion step below.
        Set<String> names = new HashSet<>();

        for (FileInfo file : api.getFiles(mountId, path)) {
            names.add(file.name);
            File local = new File(folder, file.name);
            // A missing local file has length 0 and modification time 0, so it is downloaded
            // unless the server reports both as 0; any differing size or time causes a
            // replacement.
            if (local.length() != file.size || local.lastModified() != file.modified) {
                try (InputStream in = api.download(mountId, path + "/" + file.name)) {
                    Files.copy(in, local.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                // Setting the server's time makes the next pass treat this file as current.
                local.setLastModified(file.modified);
            }
        }

        // Only files are deleted; subfolders are left alone.
        for (File local : folder.listFiles())
            if (local.isFile() && !names.contains(local.getName()))
                local.delete();
    }

    /**
     * Forgets which roots are ignored, so the next sync takes them again.
     */
    public void purgeIgnoredOfflineRoots() {
        // Entries are set to false rather than removed, so the roots stay offline and are taken up
        // again.
        for (String root : cache.getOfflineRoots().keySet())
            cache.setOfflineRootIgnored(root, false);
    }
}
