/*
 * Builds a small folder under external storage, opens FileChooser with an extension filter and
 * clicks through it the way a user would. The list adapter holds File items, so rows are found by
 * File equality. Opening a folder refills the list with an up entry and only the files whose
 * extension passes the filter. Clicking a file returns its absolute path in the result.
 */
package com.ixdevia.app.file_chooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.ixdevia.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

    @Test
    public void showsFoldersAndFilteredFilesAndReturnsTheChosenPath() throws Exception {
        File docs = new File(Environment.getExternalStorageDirectory(), "docs");
        docs.mkdirs();
        // The extension is upper case while the filter lists ".pdf", so the row count and the
        // click below require the match to ignore case.
        File report = new File(docs, "report.PDF");
        report.createNewFile();
        new File(docs, "notes.txt").createNewFile();
        new File(docs, "photo.png").createNewFile();

        Intent intent = new Intent().putStringArrayListExtra("filterFileExtension",
                new ArrayList<>(Arrays.asList(".pdf", ".txt")));
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, intent).setup().get();
        ListView list = (ListView) chooser.findViewById(R.id.lv_chooser_files);

        // indexOf is called again after each click, because opening a folder refills the adapter.
        shadowOf(list).performItemClick(indexOf(list, docs));
        assertEquals(3, list.getAdapter().getCount()); // up, notes.txt, report.PDF
        assertTrue(indexOf(list, new File(docs, "photo.png")) < 0);

        shadowOf(list).performItemClick(indexOf(list, report));
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(report.getAbsolutePath(), shadowOf(chooser).getResultIntent().getStringExtra("fileSelected"));
    }

    private static int indexOf(ListView list, File file) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (file.equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        // Returns -1 when no row holds the file, which the filter check on photo.png relies on.
        return -1;
    }
}
