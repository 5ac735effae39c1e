/*
 * Turns a list of mounts into this preference's summary, one formatted line per mount.
 */
package net.bradalin.android.app.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import java.util.List;

import net.bradalin.android.foundation.util.SizeFormatter;
import net.bradalin.api.rest.v2.data.Mount;
import net.bradalin.app.R;

/**
 * Shows each mount's used and total size, a line each.
 */
public class UsagePreference extends Preference {

    public UsagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMounts(List<Mount> mounts) {
        StringBuilder summary = new StringBuilder();
        for (Mount mount : mounts) {
            // A newline goes only between entries, so two mounts give two lines with no trailing
            // break, and an empty list gives an empty summary.
            if (summary.length() > 0)
                summary.append('\n');
            // Used and quota sizes pass through SizeFormatter before filling the string resource.
            summary.append(getContext().getString(R.string.settings_usage_mount, mount.name,
                    SizeFormatter.format(mount.used), SizeFormatter.format(mount.quota)));
        }
        setSummary(summary.toString());
    }
}
