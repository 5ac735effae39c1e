/*
 * Shows a swipeable intro whose pages are layouts listed in the intro_frags array, with dot
 * indicators taken from intro_dots, and ends with a sign-in or create-account choice. onCreate
 * obtains both typed arrays, which the pager adapter and the page-change listener read for as long
 * as the activity lives, and onDestroy recycles them. Leaving the first page fades the background
 * out and runs the button text animation, and returning to it plays the same animators backwards.
 * Sign-in and internal account creation finish the activity with a result code for the caller.
 */
package net.bradalin.android.app.intro;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.account.LoginActivity;
import net.bradalin.android.app.account.ProfileSwitchActivity;
import net.bradalin.android.foundation.ui.DotsIndicator;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.app.R;

public class IntroActivity extends BradalinActivity<BradalinApp> {
    private static final String TAG = IntroActivity.class.getName();

    /**
     * Obtained in onCreate and recycled in onDestroy; the adapter and page listener index both by
     * page position, so each page reads one entry from each array.
     */
    private TypedArray fragIds, dotIds;

    /**
     * Maps progress v to 1 - v, so an animator runs from its end state back to its start: at v =
     * 0.25 it reports 0.75. This lets the fade-to-transparent and light-to-dark animators also
     * serve as fade-in and dark-to-light.
     */
    private static class ReverseInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float v) {
            return Math.abs(1.0f - v);
        }
    }

    /**
     * Page fragment that inflates the layout id passed under ARG_LAYOUT_ID; the arguments must be
     * set before the view is created, which the pager adapter does for every page.
     */
    public static class IntroFragment extends Fragment {

        @Override
        public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = getArguments();
            View v = inflater.inflate(args.getInt(ARG_LAYOUT_ID), null);

            View logo = v.findViewById(R.id.logo);

            if (logo != null) {
                // The long-press shortcut to profile switching is wired only when the
                // profileswitch config flag is true and the page layout has a logo view.
                if (getResources().getBoolean(R.bool.net_bradalin_app_config_profileswitch)) {
                    logo.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            ProfileSwitchActivity.start(getActivity());

                            return true;
                        }
                    });
                }
            }

            return v;
        }

        public static final String ARG_LAYOUT_ID = IntroFragment.class.getName() + ".ARG_LAYOUT_ID";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        fragIds.recycle();
        dotIds.recycle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);

        fragIds = getResources().obtainTypedArray(R.array.intro_frags);
        dotIds = getResources().obtainTypedArray(R.array.intro_dots);

        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                // Any exception while reading the length, such as one from an array already
                // recycled in onDestroy, yields zero pages instead of a crash.
                try {
                    return (fragIds.length());
                } catch (Exception e) {
                    return (0);
                }
            }

            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                Fragment f = new IntroFragment();

                args.putInt(IntroFragment.ARG_LAYOUT_ID, fragIds.getResourceId(position, 0));
                f.setArguments(args);

                return (f);
            }
        };

        final ImageView background = (ImageView) findViewById(R.id.background);

        Button signInButton = (Button) findViewById(R.id.btn_sign_in);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sign-in result code goes back to whichever activity started this one for a
                // result.
                setResult(LoginActivity.RESULT_SIGN_IN);
                finish();
            }
        });

        final Animator fadeOutAnimator = AnimatorInflater.loadAnimator(this, R.animator.fade_to_transparent);
        fadeOutAnimator.setTarget(background);

        final Animator lightToDarkAnimator = AnimatorInflater.loadAnimator(this, R.animator.text_light_to_dark);
        lightToDarkAnimator.setTarget(signInButton);

        final Animator fadeInAnimator = AnimatorInflater.loadAnimator(this, R.animator.fade_to_transparent);
        fadeInAnimator.setInterpolator(new ReverseInterpolator());
        fadeInAnimator.setTarget(background);

        final Animator darkToLightAnimator = AnimatorInflater.loadAnimator(this, R.animator.text_light_to_dark);
        darkToLightAnimator.setInterpolator(new ReverseInterpolator());
        darkToLightAnimator.setTarget(signInButton);

        final DotsIndicator dots = (DotsIndicator)findViewById(R.id.dots);

        // Starts the indicator on the first entry of intro_dots, matching page 0 before any page
        // change.
        dots.setIndicators(dotIds.getResourceId(0, 0), dotIds.getResourceId(0, 0));

        final ViewPager pager = (ViewPager) findViewById(R.id.pager);

        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Previously selected page; starts at 0 because the pager opens on the first page.
            int last = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                int oldId = dotIds.getResourceId(last, 0);
                int newId = dotIds.getResourceId(position, 0);

                // Only crossings of page 0 animate: going from 0 to any later page fades the
                // background out, going from a later page back to 0 fades it in, and moves such as
                // 2 to 3 leave the animators alone. All four are cancelled first so a
                // half-finished opposite transition does not keep running alongside the new one.
                if ((last == 0) && (position > 0)) {
                    fadeOutAnimator.cancel();
                    fadeInAnimator.cancel();
                    lightToDarkAnimator.cancel();
                    darkToLightAnimator.cancel();

                    fadeOutAnimator.start();
                    lightToDarkAnimator.start();
                } else if ((last > 0) && (position == 0)) {
                    fadeOutAnimator.cancel();
                    fadeInAnimator.cancel();
                    lightToDarkAnimator.cancel();
                    darkToLightAnimator.cancel();

                    fadeInAnimator.start();
                    darkToLightAnimator.start();
                }

                // The indicator is reset only when the old and new pages use different dot
                // resources.
                if (oldId != newId) {
                    dots.setIndicators(newId, newId);
                }

                last = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        dots.setViewPager(pager);

        Button createAccountButton = (Button) findViewById(R.id.btn_create_account);

        // The create-account button is optional in the layout, so the listener is attached only if
        // the view exists.
        if (createAccountButton != null) {
            createAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With internal account creation the caller receives the result code;
                    // otherwise the configured sign-up URL opens in a viewing app and this
                    // activity stays open.
                    if (getResources().getBoolean(R.bool.net_bradalin_app_config_createaccountinternal)) {
                        // result code: create account
                        setResult(101);
                        finish();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getResources().getString(R.string.net_bradalin_app_config_create_account_url)));
                        startActivity(intent);
                    }
                }
            });
        }
    }
}
