/*
 * Lists file entries in a dialog and opens the tapped one in ImageActivity, passing along a dialog
 * id and title. The file list can arrive in two ways. newInstance puts it in the arguments, which
 * onCreateDialog copies into the static list, while setList stores it directly in that static
 * field, which is used when the arguments lack it. onItemClick reads the tapped entry from the
 * adapter built on that list.
 */
package com.ixdevia.app.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ixdevia.app.R;
import com.ixdevia.app.activity.ImageActivity;
import com.ixdevia.app.adapter.AdapterMessageFiles;

import java.util.ArrayList;

public class DialogMessageFiles extends DialogFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = "DialogMessageFiles";

    public static final String EXTRA_FILE = "extra_file";

    /**
     * Static, so one list is shared by every instance and the last writer wins, whether that is
     * setList or an onCreateDialog with arguments.
     */
    private static ArrayList<String> list;


    private static final String KEY_FILES = "kf";

    private String did;
    private String title;

    public static void setList(ArrayList<String> list) {
        DialogMessageFiles.list = list;
    }

    private AdapterMessageFiles adapterMessageFiles;

    public static DialogMessageFiles newInstance(ArrayList<String> files, String did, String title) {
        DialogMessageFiles fragment = new DialogMessageFiles();
        Bundle args = new Bundle();
        args.putString("did", did);
        args.putString("title", title);
        args.putStringArrayList(KEY_FILES, files);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());

        // did and title are read only when the file list key is present; without it, both stay
        // null and are passed to ImageActivity as null.
        if (getArguments() != null && getArguments().containsKey(KEY_FILES)){
            list = getArguments().getStringArrayList(KEY_FILES);
            if(getArguments().containsKey("did"))
                did = getArguments().getString("did");
            if(getArguments().containsKey("title"))
                title = getArguments().getString("title");
        }

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.dialog_file_chooser_message);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.main_content);
        ListView lvMain = (ListView) dialog.findViewById(R.id.lv_main);
        // With a null list, no new adapter is built here and the list view gets no adapter.
        if(list != null)
            adapterMessageFiles = new AdapterMessageFiles(getActivity(), list);

        if(adapterMessageFiles != null)
            lvMain.setAdapter(adapterMessageFiles);
        lvMain.setOnItemClickListener(this);

        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        Intent intent = new Intent(getActivity(), ImageActivity.class);
        intent.putExtra(ImageActivity.EXTRA_IMAGE, (String)adapterMessageFiles.getItem(i));
        intent.putExtra(ImageActivity.EXTRA_DIALOG_ID, did);
        intent.putExtra(ImageActivity.EXTRA_TITLE, title);
        // A negative request code starts the activity without delivering a result back, and the
        // dialog closes right after launch.
        startActivityForResult(intent, -1);
        dismiss();
    }
}
