/*
 * Activity that lists one folder at a time below a fixed root: fill rebuilds the shared entries
 * list for a folder and notifies the adapter, the adapter's getView labels the rows, and taps and
 * Back call fill again to move down or up. currentDir is the only navigation state; the up row is
 * just the parent File placed first, so onItemClick needs no special case for it and getView
 * changes only its label.
 */
package com.ixdevia.app.file_chooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdevia.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Browses the external storage: folders first, then the files whose extension is in the
 * "filterFileExtension" list (every file when the list is missing). Tapping a folder opens it,
 * the first row goes up; tapping a file returns RESULT_OK with its absolute path as "fileSelected".
 */
public class FileChooser extends Activity implements AdapterView.OnItemClickListener {

    public static final String EXTRA_FILTER = "filterFileExtension";
    public static final String EXTRA_FILE_SELECTED = "fileSelected";

    /**
     * Navigation never goes above this folder; both fill and onBackPressed stop at it.
     */
    private File root;
    private File currentDir;
    private ArrayList<String> extensions;
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<File> adapter;
    private TextView tvPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_chooser);
        tvPath = (TextView) findViewById(R.id.tv_chooser_path);
        ListView lvFiles = (ListView) findViewById(R.id.lv_chooser_files);

        // Null when the caller passes no filter; accepts treats that, like an empty list, as
        // accept all.
        extensions = getIntent().getStringArrayListExtra(EXTRA_FILTER);
        root = Environment.getExternalStorageDirectory();
        // The adapter wraps entries itself, so fill changes that list in place and calls
        // notifyDataSetChanged instead of building a new adapter.
        adapter = new ArrayAdapter<File>(this, R.layout.item_file_chooser, R.id.tv_chooser_name, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                File file = getItem(position);
                TextView tvName = (TextView) view.findViewById(R.id.tv_chooser_name);
                // Row 0 away from the root is the parent folder that fill added, so it shows the
                // up label instead of its own name.
                if (position == 0 && !currentDir.equals(root)) {
                    tvName.setText(getString(R.string.tool_folder_up));
                } else {
                    tvName.setText(file.isDirectory() ? file.getName() + "/" : file.getName());
                }
                return view;
            }
        };
        lvFiles.setAdapter(adapter);
        lvFiles.setOnItemClickListener(this);
        // Called last because fill needs tvPath and adapter already set.
        fill(root);
    }

    private void fill(File dir) {
        currentDir = dir;
        tvPath.setText(dir.getAbsolutePath());
        entries.clear();
        // listFiles returns null for an unreadable folder; then only the up row, if any, is shown.
        File[] files = dir.listFiles();
        List<File> folders = new ArrayList<>();
        List<File> matching = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    folders.add(file);
                } else if (accepts(file)) {
                    matching.add(file);
                }
            }
        }
        Comparator<File> byName = new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        };
        Collections.sort(folders, byName);
        Collections.sort(matching, byName);
        // Example: at the root nothing is added, so row 0 is the first folder; one level down, row
        // 0 is the root itself.
        if (!dir.equals(root) && dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
        }
        entries.addAll(folders);
        entries.addAll(matching);
        adapter.notifyDataSetChanged();
    }

    private boolean accepts(File file) {
        if (extensions == null || extensions.isEmpty()) {
            return true;
        }
        // Lower-casing both sides with Locale.US makes the match case-insensitive and independent
        // of the device language; e.g. filter "PDF" accepts "Scan.pdf".
        String name = file.getName().toLowerCase(Locale.US);
        for (String extension : extensions) {
            if (name.endsWith(extension.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = entries.get(position);
        // The up row is a directory too, so tapping it lands here and opens the parent.
        if (file.isDirectory()) {
            fill(file);
        } else {
            Intent result = new Intent();
            result.putExtra(EXTRA_FILE_SELECTED, file.getAbsolutePath());
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // At the root Back falls through to the default, which finishes without setResult, so the
        // caller gets RESULT_CANCELED.
        if (!currentDir.equals(root) && currentDir.getParentFile() != null) {
            fill(currentDir.getParentFile());
        } else {
            super.onBackPressed();
        }
    }
}
