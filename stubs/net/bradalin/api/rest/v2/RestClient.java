/*
 * Stand-in for the maker's REST API library and the server behind it, which can't be had here: a
 * small in-process server that keeps its data in a folder of the app's storage. An account is made
 * on its first sign-in, with one mount; a mount is a folder, its used bytes the sizes of its files.
 */
package net.bradalin.api.rest.v2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import net.bradalin.api.rest.v2.data.FileInfo;
import net.bradalin.api.rest.v2.data.Mount;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.User;

public class RestClient {
    public static final String DEFAULT_MOUNT = "Home";
    public static final long MOUNT_QUOTA = 5L << 30;

    private final File root;
    private final String token;

    /**
     * root is the server's data folder; token is the signed-in user's id, or null.
     */
    public RestClient(File root, String token) {
        this.root = root;
        this.token = token;
    }

    /**
     * An unknown email gets a new account with that password; a known one must give its password.
     */
    public User login(String email, String password) throws IOException {
        File account = new File(root, "accounts/" + email + ".properties");
        Properties p = new Properties();

        if (account.exists()) {
            try (InputStream in = new FileInputStream(account)) {
                p.load(in);
            }
            if (!password.equals(p.getProperty("password")))
                throw new IOException("Wrong email or password");
        } else {
            String id = UUID.randomUUID().toString();
            p.setProperty("id", id);
            p.setProperty("name", email.split("@")[0]);
            p.setProperty("password", password);
            account.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(account)) {
                p.store(out, null);
            }
            new File(root, "users/" + id + "/mounts/" + DEFAULT_MOUNT).mkdirs();
        }

        return new User(p.getProperty("id"), p.getProperty("name"), email);
    }

    public Mounts getMounts() throws IOException {
        File[] dirs = new File(root, "users/" + token + "/mounts").listFiles();
        if (dirs == null)
            throw new IOException("Not signed in");
        Arrays.sort(dirs);

        Mounts mounts = new Mounts();
        for (File dir : dirs)
            mounts.mounts.add(new Mount(dir.getName(), dir.getName(), used(dir), MOUNT_QUOTA));
        return mounts;
    }

    /**
     * Every folder of a mount, its root "/" first.
     */
    public List<String> getFolders(String mountId) throws IOException {
        List<String> folders = new ArrayList<>();
        addFolders(folder(mountId, "/"), "/", folders);
        return folders;
    }

    /**
     * The files, not folders, directly in a folder. FileNotFoundException when the folder is gone.
     */
    public List<FileInfo> getFiles(String mountId, String path) throws IOException {
        File[] files = folder(mountId, path).listFiles();
        List<FileInfo> infos = new ArrayList<>();
        for (File f : files)
            if (f.isFile())
                infos.add(new FileInfo(f.getName(), f.length(), f.lastModified()));
        return infos;
    }

    public void upload(String mountId, String path, String name, InputStream in) throws IOException {
        File dir = new File(mount(mountId), path);
        dir.mkdirs();
        Files.copy(in, new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public InputStream download(String mountId, String path) throws IOException {
        return new FileInputStream(new File(mount(mountId), path));
    }

    /**
     * The user's picture as an image file's bytes, or null when the user has none.
     */
    public byte[] getProfilePicture(String userId) throws IOException {
        File picture = new File(root, "users/" + userId + "/picture");
        return picture.exists() ? Files.readAllBytes(picture.toPath()) : null;
    }

    private File mount(String mountId) throws IOException {
        File mount = new File(root, "users/" + token + "/mounts/" + mountId);
        if (!mount.isDirectory())
            throw new FileNotFoundException("No mount " + mountId);
        return mount;
    }

    private File folder(String mountId, String path) throws IOException {
        File folder = new File(mount(mountId), path);
        if (!folder.isDirectory())
            throw new FileNotFoundException("No folder " + path);
        return folder;
    }

    private static void addFolders(File dir, String path, List<String> folders) {
        folders.add(path);
        File[] children = dir.listFiles();
        Arrays.sort(children);
        for (File child : children)
            if (child.isDirectory())
                addFolders(child, path + (path.endsWith("/") ? "" : "/") + child.getName(), folders);
    }

    private static long used(File f) {
        if (f.isFile())
            return f.length();
        long used = 0;
        for (File child : f.listFiles())
            used += used(child);
        return used;
    }
}
