/*
 * Screen for composing a new dialog: the user picks a recipient (support or arbitrage), enters a
 * theme and message, attaches images or documents, and sends. Attachments arrive through a chain
 * of activity results: the chooser dialog returns a choice, that choice launches the gallery or a
 * file chooser, and the picked file is checked against a combined size cap before it joins the
 * attachment adapter. Sending sets an in-flight state (portrait lock, loader, disabled button,
 * isDialogSent) that onGetResponse later resets. On success it saves the new dialog locally and
 * clears the form. The instance is retained, so adapters and flags survive rotation, and the
 * fields declared static are shared by every instance.
 */
package com.ixdevia.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.ixdevia.app.R;
import com.ixdevia.app.activity.MainActivitySlidingMenu;
import com.ixdevia.app.adapter.AdapterAttachments;
import com.ixdevia.app.adapter.AdapterSpinnerCreateDialog;
import com.ixdevia.app.cashpumpapi.RequestLoader;
import com.ixdevia.app.crop_image.Crop;
import com.ixdevia.app.crop_image.CropUtil;
import com.ixdevia.app.dialog.DialogFileChooser;
import com.ixdevia.app.entity.DialogListModel;
import com.ixdevia.app.entity.ErrorModel;
import com.ixdevia.app.entity.InfoDialogData;
import com.ixdevia.app.entity.SpinnerDestination;
import com.ixdevia.app.file_chooser.FileChooser;
import com.ixdevia.app.server_api_new.RequestHelper;
import com.ixdevia.app.utils.DialogManager;
import com.google.gson.Gson;
import com.material.widget.PaperButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCreateDialog extends BaseFragment implements View.OnClickListener,
        AdapterAttachments.OnClickListener, LoaderManager.LoaderCallbacks<JSONObject> {
    public static final String TAG = "FragmentCreateDialog";
    /**
     * Request codes that onActivityResult uses to tell results apart; RQC_FILE_DIALOG is also the
     * target request code handed to the chooser dialog fragment.
     */
    private static final int RQC_GALLERY = 0;
    private static final int RQC_FILE_DIALOG = 1;
    private static final int FILE_CHOOSER = 2;
    /**
     * Byte limit applied both to a single file and to the sum of all attachments; 10490000 is
     * slightly more than 10 MiB (10485760 bytes).
     */
    private static final long MAX_FILES_SIZE = 10490000; //10MB
    /**
     * Static and 0 by default, so sending shows the no-connection error until
     * onInternetStateChange reports state 1.
     */
    private static int INTERNET_STATE;
    /**
     * Recipient code sent with the request: -1 for spinner position 0 (support), -2 for position 1
     * (arbitrage); being static, it keeps the last selection across instances.
     */
    private static int to = -1;
    /**
     * Holds the last record written by insertDialogToDatabase.
     */
    private static DialogListModel dialogListModel;
    private EditText etTheme;
    private EditText etMessage;
    private ImageView ivAttach;
    private PaperButton btnSend;
    private ListView lvAttachments;
    /**
     * Created lazily by the first addFileToMessage call and kept across rotation by the retained
     * instance.
     */
    private AdapterAttachments adapterAttachments;
    private DialogFileChooser dialogFileChooser;
    private Spinner spDestination;
    private AdapterSpinnerCreateDialog adapterDestination;

    /**
     * True while a send request is pending; onActivityCreated uses it to show the loader again
     * after the view is rebuilt.
     */
    private boolean isDialogSent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the adapters and isDialogSent across configuration changes,
        // while the views are rebuilt in onViewCreated.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        lvAttachments = (ListView) view.findViewById(R.id.lv_attachments);
        // A retained adapter is attached again here; on first creation it is still null and gets
        // attached in addFileToMessage.
        if (adapterAttachments != null) {
            lvAttachments.setAdapter(adapterAttachments);
        }
        // Fixes the list height to the sum of its rows; with no adapter the call changes nothing.
        setListViewHeightBasedOnItems(lvAttachments);

        spDestination = (Spinner) view.findViewById(R.id.sp_destination);
        etTheme = (EditText) view.findViewById(R.id.et_theme);
        etMessage = (EditText) view.findViewById(R.id.et_message);
        ivAttach = (ImageView) view.findViewById(R.id.iv_attach_button);
        etTheme.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the validation error set by validateFields as soon as the user edits the
                // field.
                etTheme.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                etMessage.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        btnSend = (PaperButton) view.findViewById(R.id.btn_send);
        btnSend.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivitySlidingMenu) getActivity()).disableSlidingMenu();
        getActivity().setTitle(R.string.title_creating_dialog);

        ivAttach.setOnClickListener(this);

        // A request started before the view was recreated is still pending, so its loader has to
        // be shown again.
        if (isDialogSent) {
            DialogManager.showLoader(getActivity());
        }

        // The destination adapter is built only on first creation; on restore the retained
        // adapterDestination is reused.
        if (savedInstanceState == null) {
            ArrayList<SpinnerDestination> destinations = new ArrayList<>(2);
            destinations.add(new SpinnerDestination(R.drawable.ic_administrator,
                    context.getString(R.string.support)));
            destinations.add(new SpinnerDestination(R.drawable.ic_arbitration,
                    context.getString(R.string.arbitrage)));
            adapterDestination = new AdapterSpinnerCreateDialog(getActivity(), destinations);
        }
        spDestination.setAdapter(adapterDestination);
        spDestination.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions map to recipient codes: 0 gives -1 and 1 gives -2; any other position
                // leaves to unchanged.
                if (position == 0) {
                    to = -1;
                }
                if (position == 1) {
                    to = -2;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_create_dialog, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_attach:
                showFileDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showFileDialog() {
        if (dialogFileChooser == null) {
            dialogFileChooser = new DialogFileChooser();
        }
        // Making this fragment the target lets the chooser dialog deliver its choice to
        // onActivityResult under RQC_FILE_DIALOG.
        dialogFileChooser.setTargetFragment(this, RQC_FILE_DIALOG);

        dialogFileChooser.show(getFragmentManager().beginTransaction(), "DialogFileChoser");
    }

    private void selectImage() {
        // The picked image comes back to onActivityResult under RQC_GALLERY.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, RQC_GALLERY);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not RESULT_OK are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RQC_GALLERY:
                    // A gallery image is attached as a rotated PNG copy in the cache; on
                    // IOException the trace is printed and nothing is attached.
                    if (data.getData() != null) {
                        Uri selectedImage = data.getData();
                        Uri destinationUri = Uri.fromFile(new File(
                                getActivity().getCacheDir(), "cropped"));
                        try{
                            File file = getRotatedFileFromUri(selectedImage);
                            addFileToMessage(file);
                        }catch (IOException ioe){
                            ioe.printStackTrace();
                        }
                    }
                    break;
                case RQC_FILE_DIALOG:
                    // The "chose" extra is 0 for an image or 1 for a document; the default -1 and
                    // any other value start nothing.
                    int chose = data.getIntExtra("chose", -1);
                    switch (chose) {
                        case 0: // image from gallery
                            selectImage();
                            break;
                        case 1: // document from file chooser
                            Intent intent = new Intent(getActivity(), FileChooser.class);
                            // Only these six extensions are passed to FileChooser as its filter.
                            ArrayList<String> extensions = new ArrayList<>(6);
                            extensions.add(".txt");
                            extensions.add(".doc");
                            extensions.add(".docx");
                            extensions.add(".xls");
                            extensions.add(".xlsx");
                            extensions.add(".pdf");
                            intent.putStringArrayListExtra("filterFileExtension", extensions);
                            startActivityForResult(intent, FILE_CHOOSER);
                            break;
                    }

                    break;
                case FILE_CHOOSER:
                    // The chooser returns a path string, and the file is attached only if it
                    // exists.
                    String fileSelected = data.getStringExtra("fileSelected");
                    File file = new File(fileSelected);
                    if(file.exists()){
                        addFileToMessage(file);
                    }
                    break;
                // Cropped output is handled like a gallery image: rotated, copied to the cache and
                // attached.
                case Crop.REQUEST_CROP:
                    Uri uri = Crop.getOutput(data);
                    try{
                        File mediaFile = getRotatedFileFromUri(uri);
                        addFileToMessage(mediaFile);
                    }catch (IOException ioe){
                        ioe.printStackTrace();
                    }

                    break;
            }
        }
    }

    /**
     * A file larger than the cap is rejected before any summing; otherwise its size is added to
     * the existing attachments, e.g. a new 4 MB file with 3 MB and 3.5 MB already attached gives
     * 10.5 MB, which exceeds the cap, so an error is shown and nothing is added.
     */
    private void addFileToMessage(File file) {
        if (adapterAttachments == null) {
            adapterAttachments = new AdapterAttachments(getActivity(), this);
        }
        //проверка по размеру
        if (file.length() > MAX_FILES_SIZE) {
            InfoDialogData infoDialogData = new InfoDialogData(context.getString(R.string.error),
                    context.getString(R.string.error_max_files_size),
                    android.R.drawable.ic_dialog_info);
            showError(infoDialogData);
        } else {
            ArrayList<File> files = adapterAttachments.getItems();
            // When the adapter returns no list, the combined check is skipped and the file is
            // added after passing only the single-file check.
            if (files != null) {
                long overallSize = 0;
                overallSize += file.length();
                for (File attached : files) {
                    overallSize += attached.length();
                }
                if (overallSize > MAX_FILES_SIZE) {
                    InfoDialogData infoDialogData = new InfoDialogData(context.getString(R.string.error),
                            context.getString(R.string.error_max_files_size),
                            android.R.drawable.ic_dialog_info);
                    showError(infoDialogData);
                    return;
                }
            }
            adapterAttachments.addItem(file);
            // The view may have been created before the adapter existed, so the list is attached
            // on the first added file.
            if (lvAttachments.getAdapter() == null) {
                lvAttachments.setAdapter(adapterAttachments);
            }
            setListViewHeightBasedOnItems(lvAttachments);
        }
    }

    // Method for Setting the Height of the ListView dynamically.
    private boolean setListViewHeightBasedOnItems(ListView listView) {
        boolean result = false;
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = listAdapter.getView(itemPos, null, listView);
                // A measure spec of 0 means UNSPECIFIED with size 0, so each row reports its
                // natural height whatever the list width.
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }
            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() * Math.max(numberOfItems - 1, 0);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();
            result = true;
        }
        return result;
    }

    /**
     * Метод получения файла из Uri с учетом повотрота изображения
     */
    private File getRotatedFileFromUri(Uri uri) throws IOException {
        int orientation;
        ExifInterface ei;
        // The stream is closed by try-with-resources as soon as the EXIF data is read; the uri is
        // opened again below to decode the bitmap.
        try (InputStream in = getActivity().getContentResolver().openInputStream(uri)) {
            ei = new ExifInterface(in);
        }
        orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        int rotate = CropUtil.exifToDegrees(orientation);
        Matrix matrix = new Matrix();
        // The matrix stays the identity only when the orientation value is 0.
        if (orientation != 0f) {
            matrix.preRotate(rotate);
        }
        Bitmap original = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
        // createBitmap with the matrix produces a rotated copy, and the true flag filters the
        // pixels while it is transformed.
        Bitmap adjustedBitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(),
                original.getHeight(), matrix, true);
        Date date = new Date();
        File f = new File(getActivity().getCacheDir() + File.separator + "image" + date.getTime() + ".png");
        f.createNewFile();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument is ignored.
        adjustedBitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
        byte[] bitmapData = bos.toByteArray();
        FileOutputStream fos = new FileOutputStream(f);
        // All the bytes are written before the stream closes, and the finally block closes it even
        // if the write throws.
        try {
            fos.write(bitmapData);
        } finally {
            fos.close();
        }
        return f;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send:
                // State 0, the default, blocks sending and shows the connection error.
                if (INTERNET_STATE == 0) {
                    InfoDialogData infoDialogData = new InfoDialogData(context.getString(R.string.error),
                            context.getString(R.string.need_internet_connection),
                            R.drawable.ic_web_white_36dp);
                    showError(infoDialogData);
                } else if (validateFields()) {
                    // The alert appears right after the request starts, without waiting for the
                    // reply; its OK button only dismisses it.
                    createDialog();
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.Alert)
                            .setCancelable(false)
                            .setMessage(R.string.AlertMessageCompleted)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            //целенаправлено пустой
                                        }
                                    }).show();
                }

                break;
            case R.id.iv_attach_button:
                showFileDialog();
                break;
        }
    }

    private boolean validateFields() {
        // Both fields are checked so both errors can show at once; text that is only whitespace
        // counts as empty.
        byte mistakeCount = 0;
        boolean state = true;
        if (etTheme.getText().toString().trim().isEmpty()) {
            etTheme.setError(context.getString(R.string.error_title_dialog));
            mistakeCount++;
        }
        if (etMessage.getText().toString().trim().isEmpty()) {
            etMessage.setError(context.getString(R.string.error_message_dialog));
            mistakeCount++;
        }
        if (mistakeCount != 0) {
            state = false;
        }
        return state;
    }

    @Override
    public void onItemClicked() {
        setListViewHeightBasedOnItems(lvAttachments);
    }

    private void createDialog() {
        // These four steps form the in-flight state; onGetResponse re-enables the button, clears
        // the flag and dismisses the loader.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        DialogManager.showLoader(getActivity());
        isDialogSent = true;
        btnSend.setEnabled(false);


        ArrayList<File> files = null;
        if (adapterAttachments != null) {
            files = adapterAttachments.getItems();
        }
        // files is null when nothing was ever attached; the theme and message are sent trimmed
        // together with the recipient code.
        requestHelperRetrofit.createDialog(auth, to,
                etTheme.getText().toString().trim(), etMessage.getText().toString().trim(),
                files);
    }

    /**
     * Builds the local record from the current form: the recipient code as a string ("-1" or
     * "-2"), unread, the message as last message, and a file count only when an attachment list
     * exists. It reads the EditTexts, so it must run before onGetResponse clears them.
     */
    private void insertDialogToDatabase(String id) {
        if(dialogListModel != null){
            dialogListModel = null;
        }
        dialogListModel = new DialogListModel();
        dialogListModel.setId(id);
        dialogListModel.setTo(String.valueOf(to));
        dialogListModel.setFrom(me);
        dialogListModel.setTitle(etTheme.getText().toString().trim());
        dialogListModel.setIsRead(false);
        dialogListModel.setLastMessage(etMessage.getText().toString().trim());
        ArrayList<File> files = null;
        if (adapterAttachments != null) {
            files = adapterAttachments.getItems();
        }
        if (files != null) {
            dialogListModel.setFiles(files.size());
        }
        DialogListModel.updateDialogInDatabase(getActivity(), dialogListModel);
    }

    @Override
    public void onGetResponse(RequestHelper.RequestType type, JSONObject response) {
        Log.d(TAG, "onLoadFinished: " + response.toString());
        if (getActivity() != null) {
            // An "errors_" key marks a failed reply; only a list with exactly one error is shown
            // to the user, so longer lists pass silently.
            if (response.has("errors_")) {
                ArrayList<ErrorModel> errorModels = RequestLoader.getErrors(response);
                if (errorModels != null && errorModels.size() == 1) {
                    // error code 27 is not shown to the user
                    if (errorModels.get(0).getCode() != RequestLoader.CODE_DATA_NOT_CHANGE) {
                        InfoDialogData infoDialogData = new InfoDialogData(context.getString(R.string.error),
                                errorModels.get(0).getDescription(),
                                android.R.drawable.ic_dialog_info);
                        showError(infoDialogData);
                    }

                }
            } else {
                switch (type) {
                    case createDialog:
                        try {
                            // If "did" is missing, the JSONException skips the database insert but
                            // the form is still cleared below.
                            String id = response.getString("did");
                            insertDialogToDatabase(id);
                        } catch (JSONException jse) {
                            jse.printStackTrace();
                        }
                        // Cleared only after insertDialogToDatabase, which reads these fields.
                        etTheme.setText("");
                        etMessage.setText("");
                        if (adapterAttachments != null) {
                            adapterAttachments.clear();
                            setListViewHeightBasedOnItems(lvAttachments);
                        }
                        break;
                }
            }
        }
        // This reset runs for errors and for success, and even when the activity is gone; the
        // orientation and loader calls run only while the fragment is added.
        btnSend.setEnabled(true);
        isDialogSent = false;
        if (isAdded()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            DialogManager.dismissLoader();
        }
    }

    @Override
    public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
        // Both branches request portrait; the loader and in-flight state are then set before the
        // RequestLoader is built from args.
        if (getActivity().getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        DialogManager.showLoader(getActivity());
        isDialogSent = true;
        btnSend.setEnabled(false);
        return new RequestLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<JSONObject> loader, JSONObject response) {
        btnSend.setEnabled(true);
        Log.d(TAG, "onLoadFinished: " + response.toString());
        // Error handling here mirrors onGetResponse; the loader is destroyed only when an error is
        // shown, so LoaderManager won't deliver that result again.
        if (response.has("errors_")) {
            ArrayList<ErrorModel> errorModels = RequestLoader.getErrors(response);
            if (errorModels != null && errorModels.size() == 1) {
                if (errorModels.get(0).getCode() != RequestLoader.CODE_DATA_NOT_CHANGE) {
                    InfoDialogData infoDialogData = new InfoDialogData(context.getString(R.string.error),
                            errorModels.get(0).getDescription(),
                            android.R.drawable.ic_dialog_info);
                    showError(infoDialogData);
                    getLoaderManager().destroyLoader(loader.getId());
                }

            }
        } else {
            new Gson();
            loader.getId();
        }
        isDialogSent = false;
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        DialogManager.dismissLoader();
    }

    @Override
    public void onLoaderReset(Loader<JSONObject> loader) {

    }

    @Override
    public void onInternetStateChange(int state) {
        super.onInternetStateChange(state);
        // States other than 0 and 1 leave the stored value unchanged.
        switch (state) {
            case 0:
                INTERNET_STATE = 0;
                break;
            case 1:
                INTERNET_STATE = 1;
        }
    }

    @Override
    public void onDestroyView() {
        ((MainActivitySlidingMenu) getActivity()).enableSlidingMenu();
        // The keyboard is hidden for whichever view holds focus before the view hierarchy is torn
        // down.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        super.onDestroyView();
    }
}
