package net.bradalin.android.app.files;

import java.io.Serializable;

public class FilesProvider {

    /**
     * A file or folder on the server: its mount and its path in that mount.
     */
    public static class FFile implements Serializable {
        public final String mountId;
        public final String path;

        public FFile(String mountId, String path) {
            this.mountId = mountId;
            this.path = path;
        }
    }
}
