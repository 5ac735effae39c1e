/*
 * Routes the launch. With a stored user id it goes straight to settings; otherwise it runs the
 * intro for a result and, on RESULT_SIGN_IN, shows the sign-in form. A successful sign-in stores
 * the user through BradalinApp.setUser and then takes the same path to settings. That path fetches
 * the mounts, passes them and the base URL as extras, and finishes this activity.
 */
package net.bradalin.android.app.account;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.io.IOException;
import java.util.HashMap;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.intro.IntroActivity;
import net.bradalin.android.app.settings.SettingsActivity;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

/**
 * The launcher. Signed in, it opens the settings at once; signed out, it shows the intro first and
 * its sign-in form when the intro returns "sign in".
 */
public class LoginActivity extends BradalinActivity<BradalinApp> {
    private static final String TAG = LoginActivity.class.getName();

    private static final int REQ_INTRO = 1;
    public static final int RESULT_SIGN_IN = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (app().getSignedInUserId() != null)
            openSettings();
        else if (savedInstanceState == null)
            startActivityForResult(new Intent(this, IntroActivity.class), REQ_INTRO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != REQ_INTRO)
            return;
        // Any other result, such as the intro being backed out of, ends the launcher.
        if (resultCode != RESULT_SIGN_IN) {
            finish();
            return;
        }

        setContentView(R.layout.activity_login);
        findViewById(R.id.btn_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
    }

    private void signIn() {
        EditText email = (EditText) findViewById(R.id.email);
        EditText password = (EditText) findViewById(R.id.password);

        // Fields are checked in order and only the first empty one gets the error, so an empty
        // email hides a missing password until the email is filled.
        for (EditText field : new EditText[] { email, password }) {
            if (field.getText().toString().trim().isEmpty()) {
                field.setError(getString(R.string.login_error_empty));
                return;
            }
        }

        try {
            // The email is trimmed, but the password is sent exactly as typed.
            app().setUser(app().api().login(email.getText().toString().trim(), password.getText().toString()));
            openSettings();
        } catch (IOException e) {
            // A failed login shows the exception's message under the password field.
            password.setError(e.getMessage());
        }
    }

    private void openSettings() {
        Mounts mounts = new Mounts();
        try {
            // If the mounts can't be fetched, settings still open with the empty Mounts made
            // above.
            mounts = app().api().getMounts();
        } catch (IOException e) {
            Log.w(TAG, "Failed to get mounts.", e);
        }

        HashMap<String, Object> appConfig = new HashMap<>();
        appConfig.put("baseUrl", app().prefs().getBaseUrl());

        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra(SettingsActivity.ARG_APPCONFIG, appConfig);
        intent.putExtra(SettingsActivity.ARG_MOUNTS, mounts);
        startActivity(intent);
        // Finishing removes the launcher from the back stack, so back from settings leaves the
        // app.
        finish();
    }
}
