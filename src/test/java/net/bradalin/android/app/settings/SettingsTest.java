/*
 * Drives SettingsActivity under Robolectric with a signed-in test app. It checks what the root
 * screen shows, the seven-tap power-user switch, the outgoing link and mail intents, and the
 * link-protection switches on a subscreen. It also checks that a language change or a logout leads
 * to a restart through LoginActivity. Tests that expect the app to exit call TestApp.refuseExit
 * and assert a SecurityException. The restart target is then read from the next scheduled alarm.
 */
package net.bradalin.android.app.settings;

import static net.bradalin.android.app.TestApp.app;
import static net.bradalin.android.app.TestApp.await;
import static net.bradalin.android.app.TestApp.fragment;
import static net.bradalin.android.app.TestApp.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import net.bradalin.android.app.TestApp;
import net.bradalin.android.app.account.LoginActivity;
import net.bradalin.android.app.intro.IntroActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Runs after each test so that a security manager left in place for a refused exit doesn't
     * affect later tests.
     */
    @After
    public void allowExit() {
        System.setSecurityManager(null);
    }

    /** What LoginActivity opens when restart() has started it, as its alarm would. */
    private Intent restarted() {
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // The alarm's operation is a PendingIntent, and its saved intent is what would be
        // delivered when the alarm fires.
        Intent intent = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // Set up with that intent, LoginActivity starts its next activity. Callers check it:
        // SettingsActivity after a language change, IntroActivity after logout.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void showsProfileAboutUsageAndLanguages() throws Exception {
        SettingsActivity activity = TestApp.startSignedIn();
        SettingsFragment settings = fragment(activity);
        assertEquals("Settings", activity.getSupportActionBar().getTitle());

        final Preference profile = settings.findPreference("profile.info");
        assertEquals("ann", profile.getTitle());
        assertEquals("ann@example.com", profile.getSummary());
        // The icon isn't there as soon as title and summary are, so the test waits for it instead
        // of asserting at once.
        await(() -> profile.getIcon() != null);

        assertEquals("Bradalin 1.0\nYour files, everywhere.\nhttps://bradalin.net", settings.findPreference("info.about").getTitle());
        // A new account's Home mount has no files yet, and its quota is 5L << 30 = 5,368,709,120
        // bytes, shown as 5.0 GB.
        assertEquals("Home: 0 B of 5.0 GB", settings.findPreference("usage").getSummary());
        assertArrayEquals(new CharSequence[] { "System default", "English", "Deutsch" }, ((ListPreference) settings.findPreference("language")).getEntries());
    }

    @Test
    public void choosingALanguageRestartsIntoIt() throws Exception {
        SettingsActivity activity = TestApp.startSignedIn();
        TestApp.refuseExit();
        // With exit refused, the restart after setValue surfaces as a SecurityException, and by
        // then the activity is already finishing.
        assertThrows(SecurityException.class, () -> ((ListPreference) fragment(activity).findPreference("language")).setValue("de"));
        assertTrue(activity.isFinishing());

        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, restarted()).setup().get();
        assertEquals("Einstellungen", again.getSupportActionBar().getTitle());
        assertEquals("Deutsch", fragment(again).findPreference("language").getSummary());
    }

    @Test
    public void sevenTapsOnAboutWithinTenSecondsTogglePowerUser() throws Exception {
        assertNull(open(TestApp.startSignedIn(), "media.upload").findPreference("media.upload.base"));
        SettingsActivity activity = TestApp.startSignedIn();
        Preference about = fragment(activity).findPreference("info.about");
        // Six taps, then 10 idle seconds: the seventh tap falls outside the time window, so
        // counting starts over from that tap.
        for (int i = 0; i < 6; i++)
            about.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        about.performClick();
        assertFalse(app().prefs().isPowerUser());

        // The tap after the idle plus these six make seven within the window, which turns
        // power-user mode on, shows a toast and finishes the activity.
        for (int i = 0; i < 6; i++)
            about.performClick();
        assertTrue(app().prefs().isPowerUser());
        assertEquals("Woohoo!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // The activity started next shows media.upload.base, which was absent before power-user
        // mode.
        SettingsActivity rebuilt = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertNotNull(open(rebuilt, "media.upload").findPreference("media.upload.base"));
    }

    @Test
    public void linksOpenTheBaseUrlAndTheBugReportAMail() throws Exception {
        SettingsActivity activity = TestApp.startSignedIn();
        // The base URL is changed after the activity started, yet every link below still targets
        // it.
        app().prefs().setBaseUrl("https://staging.bradalin.net");
        String[][] links = { { "info.tos", "/legal/tos" }, { "info.pp", "/legal/privacy" }, { "info.help", "/help/android" } };
        for (String[] link : links) {
            fragment(activity).findPreference(link[0]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("https://staging.bradalin.net" + link[1], intent.getDataString());
        }

        fragment(activity).findPreference("info.bug").performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@bradalin.net", mail.getDataString());
        assertEquals("Bug report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void logoutSignsOutAndRestartsSignedOut() throws Exception {
        SettingsActivity activity = TestApp.startSignedIn();
        TestApp.refuseExit();
        // The user id is already cleared when the refused exit throws.
        assertThrows(SecurityException.class, () -> fragment(activity).findPreference("logout").performClick());
        assertNull(app().getSignedInUserId());

        assertEquals(IntroActivity.class.getName(), restarted().getComponent().getClassName());
    }

    @Test
    public void linkProtectionSwitchesReachTheSettings() throws Exception {
        SettingsActivity activity = TestApp.startSignedIn();
        SettingsFragment security = open(activity, "security.password");
        ((SwitchPreferenceCompat) security.findPreference("security.password.dl")).performClick();
        ((SwitchPreferenceCompat) security.findPreference("security.password.ul")).performClick();
        // Each getBoolean default is the opposite of the expected value, so a missing key fails
        // the check. One click each turned dl on and ul off.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("security.password.dl", false));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("security.password.ul", true));
        // Back leaves the subscreen for the root screen, whose title is Settings again.
        activity.onBackPressed();
        assertNotNull(fragment(activity).findPreference("info.about"));
        assertEquals("Settings", activity.getSupportActionBar().getTitle());
    }
}
