/*
 * Checks the offline settings screen against the in-process RestClient. Files are uploaded to the
 * Home mount and two folders are marked in the offline_roots preferences. After each tap on sync
 * or refresh, the test waits until the offline.count title shows the expected file count and byte
 * total.
 */
package net.bradalin.android.app.saf;

import static net.bradalin.android.app.TestApp.await;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.TestApp;
import net.bradalin.android.app.settings.SettingsFragment;
import net.bradalin.api.rest.v2.RestClient;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    private final BradalinApp app = TestApp.app();

    /**
     * Each file's content is its own name, so its size is the name's length: a.txt is 5 B and
     * bb.txt is 6 B, giving 11 B after the first sync.
     */
    private void put(RestClient api, String folder, String name) throws Exception {
        api.upload("Home", folder, name, new ByteArrayInputStream(name.getBytes()));
    }

    private void tap(final SettingsFragment offline, String key, final String title) throws Exception {
        offline.findPreference(key).performClick();
        await(() -> title.equals(offline.findPreference("offline.count").getTitle().toString()));
    }

    @Test
    public void syncBringsTheOfflineRootsAndRefreshRetakesIgnoredOnes() throws Exception {
        SettingsFragment offline = TestApp.open(TestApp.startSignedIn(), "offline");
        RestClient api = app.api();
        put(api, "/Docs", "a.txt");
        put(api, "/Docs", "bb.txt");
        app.getSharedPreferences("offline_roots", 0).edit().putBoolean("Home:/Docs", false).putBoolean("Home:/Gone", false).commit();
        assertEquals("0 files, 0 B", offline.findPreference("offline.count").getTitle());

        tap(offline, "offline.sync", "2 files, 11 B");
        put(api, "/Docs", "c.txt");
        put(api, "/Gone", "d.txt");
        // The second sync adds c.txt (11 + 5 = 16 B) but not d.txt in /Gone, which was absent at
        // the first sync; only refresh brings it in, reaching 21 B.
        tap(offline, "offline.sync", "3 files, 16 B");
        tap(offline, "offline.refresh", "4 files, 21 B");
    }
}
