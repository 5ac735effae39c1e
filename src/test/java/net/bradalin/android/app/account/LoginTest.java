/*
 * Drives the login flow under Robolectric. In the first test, the login screen opens the intro,
 * and the intro's sign-in result is handed back by hand. A missing password then shows an error
 * and opens nothing. A correct one opens settings with the mounts, stores the user's email and
 * finishes login. The second test checks that any other intro result closes the login screen.
 */
package net.bradalin.android.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.intro.IntroActivity;
import net.bradalin.android.app.settings.SettingsActivity;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void signsInFromTheIntroAndOpensSettings() {
        BradalinApp app = (BradalinApp) RuntimeEnvironment.getApplication();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // Setting up LoginActivity starts the intro, which is the first recorded start.
        Intent introIntent = shadowOf(login).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), introIntent.getComponent().getClassName());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, introIntent).setup().get();
        intro.findViewById(R.id.btn_sign_in).performClick();
        // Robolectric does not pass results between activities, so the intro's result code is
        // delivered to login with the same intent.
        shadowOf(login).receiveResult(introIntent, shadowOf(intro).getResultCode(), null);

        EditText email = login.findViewById(R.id.email);
        EditText password = login.findViewById(R.id.password);
        email.setText("ann@example.com");
        login.findViewById(R.id.btn_sign_in).performClick();
        // With only the email filled in, the password field gets an error and no screen is
        // started.
        assertNotNull(password.getError());
        assertNull(shadowOf(login).getNextStartedActivity());

        password.setText("secret");
        login.findViewById(R.id.btn_sign_in).performClick();
        Intent settings = shadowOf(login).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        Mounts mounts = (Mounts) settings.getSerializableExtra(SettingsActivity.ARG_MOUNTS);
        assertEquals("Home", mounts.mounts.get(0).name);
        assertEquals("ann@example.com", app.getUserEmail());
        assertTrue(login.isFinishing());
    }

    @Test
    public void anyOtherIntroResultFinishes() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Any result code other than the one sign-in produces makes login finish.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), 101, null);
        assertTrue(login.isFinishing());
    }
}
