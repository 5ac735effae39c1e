/*
 * Checks the intro screen under Robolectric: its pager, two buttons and logo. The pager test
 * swipes between three pages, checking the dots, the background's alpha and the sign-in button's
 * text colour. Create account must open a browser on the configured sign-up address without
 * finishing the intro. A long press on the logo must open profile switching, where choosing the
 * second entry changes the base URL and closes the switcher.
 */
package net.bradalin.android.app.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.account.ProfileSwitchActivity;
import net.bradalin.app.R;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {
    /**
     * JUnit makes a new instance for every test method, so each test gets a freshly set-up
     * activity.
     */
    private final IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();

    private void swipeTo(int page) {
        ((ViewPager) intro.findViewById(R.id.pager)).setCurrentItem(page);
        // Idling the main looper for a second lets the pager's scroll and page-change callbacks
        // complete before assertions run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void pagesSwipeWithDotsBackgroundAndSignInText() {
        ViewGroup dots = intro.findViewById(R.id.dots);
        Button signIn = intro.findViewById(R.id.btn_sign_in);
        int light = intro.getResources().getColor(R.color.intro_text_light);
        int dark = intro.getResources().getColor(R.color.intro_text_dark);
        // Three pages give three dots, and page 0 starts selected.
        assertEquals(3, dots.getChildCount());
        assertTrue(dots.getChildAt(0).isSelected());

        swipeTo(1);
        assertTrue(dots.getChildAt(1).isSelected());
        assertFalse(dots.getChildAt(0).isSelected());
        // On page 1 the background is fully transparent and the sign-in text is dark; it stays
        // dark on page 2.
        assertEquals(0f, intro.findViewById(R.id.background).getAlpha(), 0.01f);
        assertEquals(dark, signIn.getCurrentTextColor());

        swipeTo(2);
        assertEquals(dark, signIn.getCurrentTextColor());
        swipeTo(0);
        assertTrue(dots.getChildAt(0).isSelected());
        // Back on page 0 the background is opaque again and the text switches to the light colour.
        assertEquals(1f, intro.findViewById(R.id.background).getAlpha(), 0.01f);
        assertEquals(light, signIn.getCurrentTextColor());
    }

    @Test
    public void createAccountOpensTheSignupPage() {
        intro.findViewById(R.id.btn_create_account).performClick();
        Intent browser = shadowOf(intro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The expected address comes from a string resource, so the test follows the app's
        // configuration.
        assertEquals(intro.getString(R.string.net_bradalin_app_config_create_account_url), browser.getDataString());
        // Opening the browser leaves the intro running.
        assertFalse(intro.isFinishing());
    }

    @Test
    public void longPressOnTheLogoSwitchesTheProfile() {
        intro.findViewById(R.id.logo).performLongClick();
        Intent intent = shadowOf(intro).getNextStartedActivity();
        assertEquals(ProfileSwitchActivity.class.getName(), intent.getComponent().getClassName());

        ProfileSwitchActivity profiles = Robolectric.buildActivity(ProfileSwitchActivity.class, intent).setup().get();
        ListView list = (ListView) ((ViewGroup) profiles.findViewById(android.R.id.content)).getChildAt(0);
        // The first profile is checked on entry.
        assertEquals(0, list.getCheckedItemPosition());
        // Clicking position 1 selects the second profile; the last argument is the row id.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Choosing a profile stores its base URL in the app prefs and finishes the switcher.
        assertEquals("https://staging.bradalin.net", ((BradalinApp) intro.getApplication()).prefs().getBaseUrl());
        assertTrue(profiles.isFinishing());
    }
}
