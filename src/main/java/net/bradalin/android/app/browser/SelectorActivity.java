/*
 * Returns one folder chosen from across all mounts of the signed-in user. startForResult passes
 * the button texts and title. onCreate asks the server for each mount's folders and fills two
 * parallel lists: one of FFile values, which are returned as the result, and one of labels, which
 * are shown. The OK button reads the checked position and returns the folder at that same index.
 */
package net.bradalin.android.app.browser;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.util.ArrayList;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.api.rest.v2.RestClient;
import net.bradalin.api.rest.v2.data.Mount;
import net.bradalin.app.R;

/**
 * Lists the folders of every mount. OK returns RESULT_OK with the checked folder as an FFile in
 * ARG_SELECTED; cancel returns RESULT_CANCELED.
 */
public class SelectorActivity extends BradalinActivity<BradalinApp> {
    private static final String TAG = SelectorActivity.class.getName();

    public static final String ARG_SELECTED = SelectorActivity.class.getName() + ".ARG_SELECTED";
    private static final String ARG_OK_TEXT = SelectorActivity.class.getName() + ".ARG_OK_TEXT";
    private static final String ARG_CANCEL_TEXT = SelectorActivity.class.getName() + ".ARG_CANCEL_TEXT";
    private static final String ARG_TITLE = SelectorActivity.class.getName() + ".ARG_TITLE";

    public static void startForResult(Fragment fragment, int requestCode, int okTextRes, int cancelTextRes, String title) {
        Intent intent = new Intent(fragment.getActivity(), SelectorActivity.class);
        intent.putExtra(ARG_OK_TEXT, okTextRes);
        intent.putExtra(ARG_CANCEL_TEXT, cancelTextRes);
        intent.putExtra(ARG_TITLE, title);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selector);
        setTitle(getIntent().getStringExtra(ARG_TITLE));

        // folders and labels are appended together, so a position in the list view is also an
        // index into folders.
        final ArrayList<FilesProvider.FFile> folders = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        try {
            RestClient api = app().api();
            for (Mount mount : api.getMounts().mounts) {
                for (String path : api.getFolders(mount.id)) {
                    folders.add(new FilesProvider.FFile(mount.id, path));
                    // A label is the mount name followed by the folder path; for example, mount
                    // Home with path /Photos shows as Home/Photos.
                    labels.add(mount.name + path);
                }
            }
        } catch (IOException e) {
            // If a failure happens partway, the folders gathered so far stay listed; if there are
            // none, the list is empty and OK does nothing.
            Log.w(TAG, "Failed to list folders.", e);
        }

        final ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, labels));

        Button ok = (Button) findViewById(R.id.btn_ok);
        // The default text applies only when the extra is missing; startForResult always sets it.
        ok.setText(getIntent().getIntExtra(ARG_OK_TEXT, android.R.string.ok));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = list.getCheckedItemPosition();
                // With no checked row, OK is ignored and the activity stays open.
                if (position == ListView.INVALID_POSITION)
                    return;
                // FFile is Serializable, which lets it travel as an intent extra.
                setResult(RESULT_OK, new Intent().putExtra(ARG_SELECTED, folders.get(position)));
                finish();
            }
        });

        Button cancel = (Button) findViewById(R.id.btn_cancel);
        cancel.setText(getIntent().getIntExtra(ARG_CANCEL_TEXT, android.R.string.cancel));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
