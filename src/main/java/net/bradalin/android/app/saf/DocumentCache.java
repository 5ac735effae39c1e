package net.bradalin.android.app.saf;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Map;

/**
 * The files kept offline, in the app's storage under offline/<mount id>/<path>, and the offline
 * roots they come from: folders kept offline, each stored as "mount id:path" with whether syncing
 * ignores it.
 */
public class DocumentCache {
    private static DocumentCache instance;

    private final Context context;
    private final File dir;
    private final SharedPreferences roots;

    private DocumentCache(Context context) {
        this.context = context;
        this.dir = new File(context.getFilesDir(), "offline");
        this.roots = context.getSharedPreferences("offline_roots", Context.MODE_PRIVATE);
    }

    public static synchronized DocumentCache getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new DocumentCache(context.getApplicationContext());
        return instance;
    }

    /**
     * "mount id:path" to whether the root is ignored.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Boolean> getOfflineRoots() {
        return (Map<String, Boolean>) roots.getAll();
    }

    public void setOfflineRootIgnored(String root, boolean ignored) {
        roots.edit().putBoolean(root, ignored).commit();
    }

    public File getOfflineFolder(String mountId, String path) {
        return new File(new File(dir, mountId), path);
    }

    public long getOfflineFilesCount() {
        return walk(dir, false);
    }

    public long getOfflineFilesSize() {
        return walk(dir, true);
    }

    /**
     * The files under f, counted or their bytes added up.
     */
    private static long walk(File f, boolean size) {
        File[] children = f.listFiles();
        if (children == null)
            return f.isFile() ? (size ? f.length() : 1) : 0;
        long n = 0;
        for (File child : children)
            n += walk(child, size);
        return n;
    }
}
