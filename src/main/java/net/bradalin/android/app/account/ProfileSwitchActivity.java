/*
 * Builds a single-choice list from the profile array resource and checks the entry whose URL
 * equals the current base URL. A tap stores that entry's URL through Prefs.setBaseUrl and closes
 * the screen.
 */
package net.bradalin.android.app.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.app.R;

/**
 * Lists the configured server profiles ("name;base URL"), the current one checked. A tap makes
 * that profile's URL the base URL and finishes.
 */
public class ProfileSwitchActivity extends BradalinActivity<BradalinApp> {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, ProfileSwitchActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.profile_switch_title);

        String[] profiles = getResources().getStringArray(R.array.net_bradalin_app_config_profiles);
        String[] names = new String[profiles.length];
        final String[] urls = new String[profiles.length];
        for (int i = 0; i < profiles.length; i++) {
            // Each entry needs a ';': the text before it is the shown name, and the text after it
            // is the URL.
            String[] parts = profiles[i].split(";");
            names[i] = parts[0];
            urls[i] = parts[1];
        }

        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        setContentView(list);

        String current = app().prefs().getBaseUrl();
        // If the base URL matches no profile, for example while it is still the configured default
        // with no equal entry, no row is checked.
        for (int i = 0; i < urls.length; i++)
            list.setItemChecked(i, urls[i].equals(current));

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // urls shares its indexes with names, so the tapped position picks the matching
                // URL.
                app().prefs().setBaseUrl(urls[position]);
                finish();
            }
        });
    }
}
