/*
 * Shared helpers for Robolectric tests of the app: getting the application, signing in, opening
 * settings screens, finding the settings fragment, waiting for background work and blocking
 * System.exit. Helpers that look up the fragment idle the main looper first, so posted work such
 * as fragment transactions has finished.
 */
package net.bradalin.android.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.security.Permission;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import net.bradalin.android.app.account.LoginActivity;
import net.bradalin.android.app.settings.SettingsActivity;
import net.bradalin.android.app.settings.SettingsFragment;

/**
 * Test helpers.
 */
public class TestApp {

    public static BradalinApp app() {
        return (BradalinApp) RuntimeEnvironment.getApplication();
    }

    /**
     * Signs in through the server stand-in, then starts the launcher, which opens the settings.
     */
    public static SettingsActivity startSignedIn() throws Exception {
        // The login goes straight through the api before the login screen starts, so that screen
        // finds a user and moves on to settings.
        app().setUser(app().api().login("ann@example.com", "secret"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Building SettingsActivity with the exact intent LoginActivity started passes it that
        // intent's extras.
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    public static SettingsFragment fragment(SettingsActivity activity) {
        // Runs pending main-thread work so any fragment transaction has committed before the
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Opens a nested screen by tapping its entry. */
    public static SettingsFragment open(SettingsActivity activity, String key) {
        // The fragment is looked up again after the click, so the caller gets whatever fragment
        // the click left in the content container.
        fragment(activity).findPreference(key).performClick();
        return fragment(activity);
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about 5 seconds. It idles the main looper
        // between checks so callbacks posted by background threads get to run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition is still false after the last try.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * restart() ends the process; this turns System.exit into a SecurityException instead.
     */
    public static void refuseExit() {
        // Replaces the security manager for the whole JVM. checkPermission allows everything else,
        // so only exits are refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
    }
}
