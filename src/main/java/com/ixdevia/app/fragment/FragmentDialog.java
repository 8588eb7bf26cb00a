/*
 * Shows one message thread and lets the user reply with text and attached files. On start, a
 * background thread reads the cached messages for the thread from the local database and posts
 * them to HandlerClass on the main thread. HandlerClass fills the list and then asks the server
 * for the first page through a Retrofit "getDialog" post. Each server reply goes through
 * deliverResult, which sorts out error codes and may first fetch error texts. It then calls
 * onGetResponse, which updates the list, the database, the input controls and the spinners. Paging
 * state (pagerCounter, inProgress, isLoaderPagerBlock) and the attachment list (files, kept in
 * step with adapterAttachments) are shared by the scroll listener, the request callbacks and the
 * send path, and the instance is retained across configuration changes.
 */
package com.ixdevia.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.activity.ImageActivity;
import com.ixdevia.app.activity.MainActivitySlidingMenu;
import com.ixdevia.app.adapter.AdapterAttachments;
import com.ixdevia.app.adapter.AdapterDialog;
import com.ixdevia.app.application.App;
import com.ixdevia.app.cashpumpapi.RequestLoader;
import com.ixdevia.app.crop_image.Crop;
import com.ixdevia.app.crop_image.CropUtil;
import com.ixdevia.app.dialog.DialogFileChooser;
import com.ixdevia.app.dialog.DialogMessageFiles;
import com.ixdevia.app.entity.DialogModel;
import com.ixdevia.app.entity.ErrorModel;
import com.ixdevia.app.entity.InfoDialogData;
import com.ixdevia.app.file_chooser.FileChooser;
import com.ixdevia.app.server_api_new.RequestHelper;
import com.ixdevia.app.server_api_new.requests.ApiPostFiles;
import com.ixdevia.app.server_api_new.requests.ApiPostSimple;
import com.ixdevia.app.utils.DialogManager;
import com.ixdevia.app.utils.Prefs;
import com.ixdevia.app.view.ProgressView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.material.widget.PaperButton;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class FragmentDialog extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<JSONObject>, AdapterDialog.OnClickListener, AdapterAttachments.OnClickListener {

    public static final String TAG = "FragmentDialog";
    public static final String KEY_DIALOG_ID = "did";
    public static final String KEY_DIALOG_TITLE = "title";
    /**
     * Same key string as KEY_DIALOG_TITLE, so the title read from the arguments matches the extra
     * this class puts into the intents it starts.
     */
    private static final String KEY_TITLE = "title";

    /**
     * Message code for HandlerClass. It lives apart from the request codes below, so sharing the
     * value 0 with RQC_GALLERY causes no clash.
     */
    private static final int SHOW_MESSAGES = 0;
    /**
     * Request codes given to startActivityForResult or setTargetFragment and matched in
     * onActivityResult, alongside Crop.REQUEST_CROP.
     */
    private static final int RQC_GALLERY = 0;
    private static final int RQC_FILE_DIALOG = 1;
    private static final int RQC_FILES_MESSAGE = 2;
    private static final int RQC_FILE_CHOOSER = 3;
    /**
     * Byte cap, compared with File.length(), applied both to a single new file and to the sum of
     * all attached files in addFileToMessage.
     */
    private static final long MAX_FILES_SIZE = 10490000;
    /**
     * Page size. A getDialog page with fewer items than this is treated as the last page, and the
     * scroll trigger fires on multiples of it.
     */
    private static final int PAGER_ITEMS_SIZE = 10;

    /**
     * Thread id taken from the arguments. It is sent as "did" in every request and parsed as a
     * long in setDialogsId.
     */
    private String did;
    private String title;
    private RestAdapter restAdapter;
    private StickyListHeadersListView lvMain;
    private ListView lvAttach;
    private PaperButton btnSend;
    private AdapterDialog adapter;
    private Bundle bundleSend;
    private DialogFileChooser dialogFileChooser;
    private ProgressView prgbMain;
    private LinearLayout prgbPager;
    /**
     * Set once a short page arrives, and never cleared afterwards, so scrolling stops asking for
     * more pages.
     */
    private boolean isLoaderPagerBlock;
    /**
     * Static, so it is shared by every instance. An int field defaults to 0, so sending counts as
     * offline until onInternetStateChange reports 1.
     */
    private static int INTERNET_STATE;
    private TextView tvSystemMessage;
    private RelativeLayout rlEditField;
    /**
     * True while a getDialog request is in flight. It keeps the scroll listener from issuing
     * duplicate page requests.
     */
    private boolean inProgress;
    private DialogMessageFiles dialogMessageFiles;
    private EditText etText;
    /**
     * Set from the server's "can_answ" value and passed to AdapterDialog when that adapter is
     * created.
     */
    private boolean isCanEdit;
    /**
     * Next page number to request. It starts at 1 in onCreate and is advanced by
     * updateDialogsInDatabase for each stored page.
     */
    private int pagerCounter;
    private ArrayList<File> files;
    private AdapterAttachments adapterAttachments;
    /**
     * Set when a page request is made while INTERNET_STATE is 0, so onInternetStateChange issues
     * the request again once the state becomes 1.
     */
    private boolean isNeedToStartLoaderDialogs;
    private ImageView ivAttach;
    private LinearLayout llCanEdit;
    /**
     * Created in onCreate, so it is bound to the main thread's looper and runs its messages there.
     */
    private Handler messageHandler;

    /**
     * True while a send is in flight. onActivityCreated uses it to show the loader again when the
     * retained fragment gets a new activity mid-send.
     */
    private boolean isMessageSent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the adapters, files and flags across rotation.
        // onViewCreated and onActivityCreated then reattach them to the new views.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        pagerCounter = 1;
        messageHandler = new HandlerClass(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.prgbPager = (LinearLayout) view.findViewById(R.id.ll_pager_progress);
        this.prgbMain = (ProgressView) view.findViewById(R.id.prgb_main);
        this.llCanEdit = (LinearLayout) view.findViewById(R.id.linearLayout);
        this.rlEditField = (RelativeLayout) view.findViewById(R.id.rl_edit_field);
        this.etText = (EditText) view.findViewById(R.id.et_messages);
        // Clears the error that validateField puts on the field as soon as the user types.
        this.etText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                etText.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        this.ivAttach = (ImageView) view.findViewById(R.id.iv_attach);
        this.btnSend = (PaperButton) view.findViewById(R.id.btn_send);
        this.tvSystemMessage = (TextView) view.findViewById(R.id.tv_system_message);
        this.ivAttach.setOnClickListener(this);
        this.btnSend.setOnClickListener(this);
        this.lvMain = (StickyListHeadersListView) view.findViewById(R.id.lv_main);
        this.lvMain.setAreHeadersSticky(false);


        this.lvMain.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The first visible position is read from the sticky list itself rather than taken
                // from the callback argument.
                Log.d(TAG, "onScroll getFirstVisiblePosition: " + lvMain.getFirstVisiblePosition());
                firstVisibleItem = lvMain.getFirstVisiblePosition();

                // Fires when the first visible position plus one is a multiple of 10. For example,
                // position 9 gives 10 % 10 == 0 and position 19 gives 20, so the next page is
                // requested. The two flags stop repeat requests and paging past the last page.
                if ((firstVisibleItem + 1) % PAGER_ITEMS_SIZE == 0 && !isLoaderPagerBlock && !inProgress) {
                    Log.d(TAG, "restartLoader: " + pagerCounter);
                    getDialog(auth, pagerCounter, did);
                }
            }
        });
        this.lvAttach = (ListView) view.findViewById(R.id.lv_attach);
        // A retained attachment adapter is put back on the new list, which is then sized to show
        // at most three rows.
        if(adapterAttachments != null ) {
            this.lvAttach.setAdapter(adapterAttachments);
        }
        setListViewHeightBasedOnItems(lvAttach);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.isCanEdit = false;
        ((MainActivitySlidingMenu) getActivity()).disableSlidingMenu();

        // Requests are built from the application-wide RestAdapter held by App.
        this.restAdapter = ((App) getActivity().getApplication()).getRestAdapter();

        // Shows the loader again if this retained fragment is re-attached while a send is still
        // pending. The send callbacks dismiss it.
        if (isMessageSent) {
            DialogManager.showLoader(getActivity());
        }

        // Arguments are optional. Without a dialog id, did stays null and setDialogsId leaves the
        // message ids unchanged.
        if (getArguments() != null && getArguments().containsKey(KEY_DIALOG_ID)) {
            this.did = getArguments().getString(KEY_DIALOG_ID);
        }

        if (getArguments() != null && getArguments().containsKey(KEY_TITLE)) {
            this.title = getArguments().getString(KEY_TITLE);
            getActivity().setTitle(this.title);
        }

        if (this.adapter != null) {
            this.lvMain.setAdapter(adapter);
        }

        // Reads the cached messages off the main thread and hands them to messageHandler as
        // SHOW_MESSAGES. The handler shows them and only then starts the server request, so cached
        // data appears before network data.
        Thread t = new Thread(new Runnable() {
            public void run() {
                ArrayList<DialogModel> dialogModels = DialogModel.getMessagesByRoom(getActivity(), did);
                Message msg = messageHandler.obtainMessage(SHOW_MESSAGES, dialogModels);
                messageHandler.sendMessage(msg);
            }
        });
        // The thread starts only while the fragment is attached, because the database read uses
        // getActivity().
        if (isAdded()) {
            t.start();
        }
        refreshAttachmentStatus();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results are handled, so cancelled picks and cancelled dialogs change nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // An image coming back from the crop screen is rotated and attached the same way
                // as a gallery pick.
                case Crop.REQUEST_CROP: {
                    // result of the crop screen
                    Uri uri = Crop.getOutput(data);
                    try {
                        File file = getRotatedFileFromUri(uri);
                        addFileToMessage(file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case RQC_GALLERY: {
                    // The pick result can arrive without a Uri, in which case nothing is attached.
                    if (data.getData() != null) {
                        Uri selectedImageUri = data.getData();
                        Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
                        try {
                            // The picked image is re-encoded as a PNG in the cache with its EXIF
                            // rotation applied, and that copy is what gets attached.
                            File file = getRotatedFileFromUri(selectedImageUri);
                            addFileToMessage(file);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                case RQC_FILE_DIALOG: {
                    // The "chose" extra from DialogFileChooser: 0 opens the gallery, 1 opens
                    // FileChooser limited to document types, and the default -1 or any other value
                    // does nothing.
                    switch (data.getIntExtra("chose", -1)) {
                        case 0:
                            selectImage();
                            break;
                        case 1:
                            Intent intent = new Intent(getActivity(), FileChooser.class);
                            // These extensions match the MIME mapping in ansDialog, where only
                            // "png" is added on top for gallery images.
                            ArrayList<String> extensions = new ArrayList<>(6);
                            extensions.add(".txt");
                            extensions.add(".doc");
                            extensions.add(".docx");
                            extensions.add(".xls");
                            extensions.add(".xlsx");
                            extensions.add(".pdf");
                            intent.putStringArrayListExtra("filterFileExtension", extensions);
                            startActivityForResult(intent, RQC_FILE_CHOOSER);
                            break;
                    }
                    break;
                }
                case RQC_FILES_MESSAGE: {
                    // The extra holds a path that is appended to the files_url setting and opened
                    // with ACTION_VIEW.
                    String chosenFile = getString(R.string.files_url) + data.getStringExtra("extra_file");
                    Log.d(TAG, "chosenFile: " + chosenFile);
                    Intent myIntent = new Intent(Intent.ACTION_VIEW);
                    myIntent.setData(Uri.parse(chosenFile));
                    startActivity(myIntent);
                    break;
                }
                case RQC_FILE_CHOOSER:
                    // FileChooser returns a path. The file is attached only if it exists on disk.
                    String fileSelected = data.getStringExtra("fileSelected");
                    File file = new File(fileSelected);

                    if (file.exists()) {
                        addFileToMessage(file);
                    }
                    break;
            }
        }
    }

    /**
     * Creates the list and the adapter lazily, then rejects a file that alone exceeds
     * MAX_FILES_SIZE, or one that pushes the total over it. For example, with 6,000,000 bytes
     * attached, a 5,000,000-byte file gives 11,000,000 > 10,490,000, so an error is shown and
     * nothing changes.
     */
    private void addFileToMessage(File file) {
        if (this.files == null) {
            this.files = new ArrayList<>();
        }
        if (adapterAttachments == null) {
            adapterAttachments = new AdapterAttachments(getActivity(), this);
        }
        if (file.length() > MAX_FILES_SIZE) {
            InfoDialogData infoDialogData = new InfoDialogData(getString(R.string.error), getString(R.string.error_max_files_size), android.R.drawable.ic_dialog_info);
            showError(infoDialogData);
        } else {
            if (files != null) {
                long overallSize = 0;
                overallSize += file.length();
                for (File f : this.files) {
                    overallSize += f.length();
                }
                if (overallSize > MAX_FILES_SIZE) {
                    InfoDialogData infoDialogData = new InfoDialogData(getString(R.string.error), getString(R.string.error_max_files_size), android.R.drawable.ic_dialog_info);
                    showError(infoDialogData);
                    return;
                }
            }
            // The adapter and the files list are updated together. The adapter is set on the list
            // the first time only, and the list is then resized for the new row.
            adapterAttachments.addItem(file);
            this.files.add(file);
            if (lvAttach.getAdapter() == null) {
                lvAttach.setAdapter(adapterAttachments);
            }
            setListViewHeightBasedOnItems(lvAttach);
        }
    }

    private void refreshAttachmentStatus() {
    }

    private void selectImage() {
        // Gallery pick over external images. The result comes back as RQC_GALLERY.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, RQC_GALLERY);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_send:
                // An offline state, including the state before any connectivity callback, blocks
                // sending with an error dialog.
                if (INTERNET_STATE == 0) {
                    InfoDialogData infoDialogData = new InfoDialogData(getString(R.string.error),
                            getString(R.string.need_internet_connection), R.drawable.ic_web_white_36dp);

                    showError(infoDialogData);
                } else {
                    if (validateField()) {
                        if (this.bundleSend != null) {
                            this.bundleSend.clear();
                        }
                        // Attachments are taken from the adapter when it has items, since removals
                        // made through the adapter change its own list.
                        if (adapterAttachments != null) {
                            if (adapterAttachments.getCount() != 0) {
                                files = adapterAttachments.getItems();
                            }
                        }
                        ansDialog(auth, did, etText.getText().toString().trim(), files);
                    }
                }
                break;
            case R.id.iv_attach:
                showFileDialog();
                break;
        }
    }

    /**
     * Fails only when the trimmed text is empty and there are no attachments. The error is shown
     * on the text field.
     */
    private boolean validateField() {
        byte errorCounter = 0;
        if (etText.getText().toString().trim().isEmpty() && (files == null || files.size() == 0)) {
            etText.setError(getString(R.string.error_message_dialog));
            errorCounter++;
        }
        return errorCounter == 0;
    }

    /**
     * The chooser is reused between clicks. Its target fragment is set so its choice returns
     * through onActivityResult as RQC_FILE_DIALOG.
     */
    private void showFileDialog() {
        if (dialogFileChooser == null) {
            dialogFileChooser = new DialogFileChooser();
        }
        dialogFileChooser.setTargetFragment(this, RQC_FILE_DIALOG);
        dialogFileChooser.show(getFragmentManager().beginTransaction(), "DialogFileChoser");
    }

    /**
     * Get image from URI and rotate it according to its EXIF orientation. Returns a new PNG file in the cache directory.
     *
     * @param source URI of source.
     * @return Rotated file.
     * @throws IOException
     */
    private File getRotatedFileFromUri(Uri source) throws IOException {
        ExifInterface exif;
        // EXIF data is read from its own stream, which is closed before the bitmap is decoded
        // again from the same Uri.
        try (InputStream in = getActivity().getContentResolver().openInputStream(source)) {
            exif = new ExifInterface(in);
        }
        // A missing orientation tag counts as ORIENTATION_NORMAL. CropUtil turns the tag into
        // degrees for the matrix.
        int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int rotationInDegrees = CropUtil.exifToDegrees(rotation);
        Matrix matrix = new Matrix();
        if (rotation != 0f) {
            matrix.preRotate(rotationInDegrees);
        }
        Bitmap original = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), source);
        // The rotation is applied by copying the full bitmap through the matrix, with filtering
        // on.
        Bitmap adjustedBitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
        Date date = new Date();
        // The millisecond timestamp gives each copy its own name in the cache directory.
        File rot = new File(getActivity().getCacheDir() + File.separator + "image" + date.getTime() + ".png");
        rot.createNewFile();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality argument here.
        adjustedBitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
        byte[] bitmapData = bos.toByteArray();
        FileOutputStream fos = new FileOutputStream(rot);
        try {
            fos.write(bitmapData);
        } finally {
            fos.close();
        }
        return rot;
    }

    /**
     * Requests one page of messages. The full-screen spinner is used only for page 1 when an
     * adapter exists but is empty, and the small pager bar covers every other case. While offline
     * it marks the request for a retry, and the spinner logic is skipped.
     */
    private void getDialog(String auth, int page, String did) {
        Log.d(TAG, "onCreateLoader: " + pagerCounter);
        if (INTERNET_STATE == 0) {
            isNeedToStartLoaderDialogs = true;
        } else {
            this.inProgress = true;
            if(pagerCounter == 1 && adapter != null && adapter.getCount() == 0) {
                prgbMain.start();
            } else {
                startPrgbPager();
            }
        }

        final Map<String, String> params = new HashMap<>(5);
        params.put("action", "getDialog");
        params.put("auth", auth);
        params.put("page", String.valueOf(page));
        params.put("did", did);
        // Language code from preferences: "ru", "en" or an empty string.
        params.put("lang", getLangById());

        ApiPostSimple post = this.restAdapter.create(ApiPostSimple.class);
        post.execute(params, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                // The raw body is read and handed to deliverResult, which decides what reaches
                // onGetResponse.
                String resp = getResponseBody(response);
                deliverResult(RequestHelper.RequestType.getDialog, resp);
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure, the loader, the flag and both spinners are reset, so scrolling can
                // trigger the same page again.
                DialogManager.dismissLoader();
                inProgress = false;
                prgbMain.stop();
                stopPrgbPager();
            }
        });
    }

    /**
     * Locks portrait and shows the loader for the duration of the send. Text fields go in params,
     * and each attached file becomes a multipart part with a MIME type chosen by its extension.
     */
    private void ansDialog(String auth, String did, String descr, ArrayList<File> files) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.isMessageSent = true;
        DialogManager.showLoader(getActivity());

        final Map<String, String> params = new HashMap<>(5);
        Map<String, TypedFile> typedFiles = null;
        if (files != null) {
            // typedFiles stays null when there are no files, and it is passed on as null.
            typedFiles = new HashMap<>(files.size());
        }

        int counter = 0;

        params.put("action", "ansDialog");
        params.put("auth", auth);
        params.put("did", did);
        params.put("descr", descr);
        params.put("lang", getLangById());

        if (files != null) {
            for (File file : files) {
                // The extension is the text after the last dot and is compared case-sensitively,
                // so "PNG" or an unlisted type keeps the empty MIME string.
                String extension = FilenameUtils.getExtension(file.getName());
                String type = "";
                if (extension.equals("png")) {
                    type = "image/png";
                }
                if (extension.equals("doc")) {
                    type = "application/msword";
                }
                if (extension.equals("docx")) {
                    type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                }
                if (extension.equals("xls")) {
                    type = "application/vnd.ms-excel";
                }
                if (extension.equals("xlsx")) {
                    type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                }
                if (extension.equals("pdf")) {
                    type = "application/pdf";
                }
                if (extension.equals("txt")) {
                    type = "text/plain";
                }
                // Post-increment numbers the parts files[0], files[1] and so on, in list order.
                typedFiles.put("files[" + counter++ + "]", new TypedFile(type, file));
            }
        }

        ApiPostFiles post = this.restAdapter.create(ApiPostFiles.class);
        post.execute(typedFiles, params, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                String resp = getResponseBody(response);
                deliverResult(RequestHelper.RequestType.ansDialog, resp);
                // After delivering the reply, the attachments are replaced with an empty list and
                // a new adapter, which shrinks the attachment list to zero height.
                FragmentDialog.this.files = new ArrayList<>();
                adapterAttachments = new AdapterAttachments(getActivity(), FragmentDialog.this);
                lvAttach.setAdapter(adapterAttachments);
                setListViewHeightBasedOnItems(lvAttach);
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the attachments are kept, so the user can retry the same send.
                isMessageSent = false;
                DialogManager.dismissLoader();
                showError(new InfoDialogData(context.getString(R.string.error), context.getString(R.string.need_internet_connection), R.drawable.ic_web_white_36dp));
            }
        });
    }

    @Override
    public void onGetResponse(RequestHelper.RequestType type, JSONObject data) {

        // For a send, the flag, the loader and the orientation are reset before the reply is
        // looked at, and the same reset runs again at the end.
        switch (type) {
            case ansDialog:
                isMessageSent = false;
                DialogManager.dismissLoader();
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }

        Log.d(TAG, "onLoadFinished: " + data.toString());
        // "errors_" is the key that getErrors writes. Only a single error is shown, and only when
        // its code is not CODE_DATA_NOT_CHANGE.
        if (data.has("errors_")) {
            ArrayList<ErrorModel> errorModels = RequestLoader.getErrors(data);
            if (errorModels != null) {
                if (errorModels.size() == 1) {
                    if (errorModels.get(0).getCode() != RequestLoader.CODE_DATA_NOT_CHANGE) {
                        InfoDialogData infoDialogData = new InfoDialogData(context.getString(R.string.error), errorModels.get(0).getDescription(), android.R.drawable.ic_dialog_info);
                        showError(infoDialogData);
                    }
                }
            }
        } else {
            switch (type) {
                case getDialog:
                    Gson gson = new Gson();
                    Log.d(TAG, "LOADER_GET_DIALOG: " + data.toString());
                    try {
                        // "0" hides the input and send button and shows the system message. A
                        // missing key throws JSONException, which skips parsing the list.
                        if (data.getString("can_answ").equals("0")) {
                            rlEditField.setVisibility(View.GONE);
                            btnSend.setVisibility(View.GONE);
                            isCanEdit = true;
                            tvSystemMessage.setVisibility(View.VISIBLE);
                        } else {
                            tvSystemMessage.setVisibility(View.GONE);
                            isCanEdit = false;
                            rlEditField.setVisibility(View.VISIBLE);
                            btnSend.setVisibility(View.VISIBLE);
                        }
                        adapter.notifyDataSetChanged();
                        JSONArray array = data.getJSONArray("list");
                        // The TypeToken keeps the generic element type, so Gson builds DialogModel
                        // items instead of maps.
                        Type collectionType = new TypeToken<ArrayList<DialogModel>>() {
                        }.getType();
                        ArrayList<DialogModel> dialogModels = gson.fromJson(array.toString(), collectionType);
                        // Each model is stamped with this thread's numeric id before it is stored.
                        setDialogsId(dialogModels);

                        // A short page is the last one. For example, 7 items < 10 blocks paging,
                        // stores the page and stops the spinner. The return skips the closing
                        // switch, but the finally block still runs.
                        if (dialogModels.size() < PAGER_ITEMS_SIZE) {
                            isLoaderPagerBlock = true;
                            updateDialogsInDatabase(dialogModels);
                            prgbMain.stop();
                            return;
                        }
                        updateDialogsInDatabase(dialogModels);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // Runs on every path, including the early return and a JSON error, so
                        // paging can continue.
                        this.inProgress = false;
                    }
                    break;
                case ansDialog:
                    Log.d(TAG, "ansDialog: " + data.toString());
                    // A missing or non-numeric status is caught below and leaves the input and the
                    // list untouched.
                    if (data.has("status")) {
                        try {
                            isMessageSent = false;
                            DialogManager.dismissLoader();
                            String s = data.getString("status");
                            // Status 1 means the message was accepted: the input is cleared and
                            // page 1 is requested again to pick up the new message. Storing it
                            // advances pagerCounter, so the counter is stepped back first.
                            if (Integer.parseInt(s) == 1) {
                                etText.setText("");
                                if (files != null) {
                                    files.clear();
                                    refreshAttachmentStatus();
                                }
                                pagerCounter--;
                                getDialog(auth, 1, did);
                            }
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
        switch (type) {
            case getDialog:
                // A page reply that carries a "did" key also clears the input text and the pending
                // files.
                if (data.has(KEY_DIALOG_ID)) {

                    etText.setText("");
                    if (files != null) {
                        files.clear();
                    }
                }
                // Any getDialog reply reaching this point stops both spinners, error replies
                // included.
                prgbMain.stop();
                stopPrgbPager();
                break;
            case ansDialog:
                isMessageSent = false;
                DialogManager.dismissLoader();
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    @Override
    public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
        return new RequestLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
        loader.getId();

        Log.d(TAG, "onLoadFinished: " + data.toString());
        // On a single error other than CODE_DATA_NOT_CHANGE, the error is shown and the loader is
        // destroyed. Other replies take no action here.
        if (data.has("errors_")) {
            ArrayList<ErrorModel> errorModels = RequestLoader.getErrors(data);
            if (errorModels != null) {
                if (errorModels.size() == 1) {
                    if (errorModels.get(0).getCode() != RequestLoader.CODE_DATA_NOT_CHANGE) {
                        InfoDialogData infoDialogData = new InfoDialogData(getString(R.string.error), errorModels.get(0).getDescription(), android.R.drawable.ic_dialog_info);
                        showError(infoDialogData);
                        getLoaderManager().destroyLoader(loader.getId());
                    }
                }
            }
        } else {
            new Gson();
            loader.getId();
        }
    }

    @Override
    public void onLoaderReset(Loader<JSONObject> loader) {

    }

    /**
     * Long.parseLong throws NumberFormatException for null or non-numeric text, so the models then
     * keep their ids. For example, did "42" sets 42 on every model.
     */
    private void setDialogsId(ArrayList<DialogModel> dialogModels) {
        long dialogID = -1;
        try {
            dialogID = Long.parseLong(did);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (dialogID != -1) {
            for (DialogModel dialogModel : dialogModels) {
                dialogModel.setDialogID(dialogID);
            }
        }
    }

    /**
     * Advances pagerCounter, writes the page to the database, and then reloads the whole thread
     * from the database. The list therefore shows cached and new messages merged as the database
     * returns them.
     */
    private void updateDialogsInDatabase(ArrayList<DialogModel> dialogs) {
        pagerCounter++;
        DialogModel.updateMessagesInDatabase(context, dialogs);

        ArrayList<DialogModel> dialogModels = DialogModel.getMessagesByRoom(context, did);
        if (adapter == null) {
            // A new adapter scrolls to the last message. TRANSCRIPT_MODE_NORMAL keeps the list
            // pinned to new rows while the user is at the bottom.
            adapter = new AdapterDialog(context, dialogModels, this, isCanEdit);
            lvMain.setAdapter(adapter);
            lvMain.setSelection(adapter.getCount() - 1);
            lvMain.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        } else {
            int items = adapter.getCount();
            adapter.updateItems(dialogModels);
            // The list jumps to the bottom only if it was empty before this update, so the
            // position of a user reading older pages is left alone.
            if (items == 0) {
                lvMain.setSelection(adapter.getCount() - 1);
            }
        }
        stopPrgbPager();
    }

    @Override
    public void onInternetStateChange(int state) {
        super.onInternetStateChange(state);
        switch (state) {
            case 0:
                INTERNET_STATE = 0;
                break;
            case 1:
                INTERNET_STATE = 1;
                if (isNeedToStartLoaderDialogs) {
                    isNeedToStartLoaderDialogs = false;
                    getDialog(auth, pagerCounter, did);
                }
                break;
        }
    }

    private void startPrgbPager() {
        prgbPager.setVisibility(View.VISIBLE);
    }

    private void stopPrgbPager() {
        prgbPager.setVisibility(View.GONE);
    }

    @Override
    public void onItemClicked(short viewID, final int position) {
        switch (viewID) {
            case 0:
                DialogModel dialogModel = (DialogModel) adapter.getItem(position);
                Log.d(TAG, "onItemClicked: " + dialogModel.getFiles().toString());
                if (dialogModel.getFiles().size() == 1) {
                    Intent myIntent = new Intent(getActivity(), ImageActivity.class);
                    myIntent.putExtra("image", dialogModel.getFiles().get(0));
                    myIntent.putExtra(FragmentDialog.KEY_DIALOG_ID, did);
                    myIntent.putExtra(FragmentDialog.KEY_DIALOG_TITLE, title);
                    startActivityForResult(myIntent, -1);
                } else {
                    if (dialogMessageFiles != null) {
                        dialogMessageFiles = null;
                    }
                    dialogMessageFiles = DialogMessageFiles.newInstance(dialogModel.getFiles(), did, title);
                    dialogMessageFiles.setTargetFragment(FragmentDialog.this, RQC_FILES_MESSAGE);
                    dialogMessageFiles.show(getFragmentManager().beginTransaction(), "DialogMessageFiles");
                }
                break;
        }
    }

    @Override
    public void onItemClicked() {
        // Takes the attachment list back from the adapter after it reports a click, and resizes
        // the list to match.
        this.files = adapterAttachments.getItems();
        setListViewHeightBasedOnItems(this.lvAttach);
    }

    /**
     * Sizes the list to at most three rows. Each row is measured with unspecified constraints
     * (measure(0, 0)), and the row heights are summed with the dividers between them. For example,
     * two 60 px rows with a 1 px divider give 121. It returns false and leaves the height alone
     * when there is no adapter.
     */
    private boolean setListViewHeightBasedOnItems(ListView listView) {

        boolean result = false;

        ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();
            if (numberOfItems > 3) {
                numberOfItems = 3;
            }

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = listAdapter.getView(itemPos, null, listView);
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

    @Override
    public void onDestroyView() {
        ((MainActivitySlidingMenu) getActivity()).enableSlidingMenu();
        // Restores the sliding menu disabled in onActivityCreated, and hides the soft keyboard if
        // a view still has focus.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        super.onDestroyView();
    }

    private String getLangById() {
        String lang = "";
        // Preference 0 maps to "ru" and 1 to "en". Any other value sends an empty "lang".
        switch (Prefs.getLanguage(getActivity())) {
            case 0:
                lang = "ru";
                break;
            case 1:
                lang = "en";
                break;
        }
        return lang;
    }

    /**
     * Holds the fragment through a WeakReference, so a queued message does not keep a destroyed
     * fragment in memory. The handler ignores the message unless the fragment is still added.
     */
    private static class HandlerClass extends Handler {
        private final WeakReference<FragmentDialog> mTarget;

        public HandlerClass(FragmentDialog fragment) {
            mTarget = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SHOW_MESSAGES:
                    if (mTarget.get().isAdded()) {
                        ArrayList<DialogModel> dialogModels = (ArrayList<DialogModel>) msg.obj;
                        if (mTarget.get().adapter == null) {
                            mTarget.get().adapter = new AdapterDialog(mTarget.get().context, dialogModels, mTarget.get(), mTarget.get().isCanEdit);
                            mTarget.get().lvMain.setAdapter(mTarget.get().adapter);
                            mTarget.get().lvMain.setSelection(mTarget.get().adapter.getCount() - 1);
                            mTarget.get().lvMain.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
                        } else {
                            mTarget.get().adapter.updateItems(dialogModels);
                        }
                        // Once the cached messages are shown, the first server page is requested
                        // with the current pagerCounter.
                        mTarget.get().getDialog(auth, mTarget.get().pagerCounter, mTarget.get().did);
                    }
                    break;
            }
        }
    }

    /**
     * Parses the reply. Replies without an "error" key, or whose single code is CODE_SUCCESS or
     * CODE_DATA_NOT_CHANGE, go straight to onGetResponse. Other codes trigger a "getErrors"
     * request that sends the stored "updated" stamp, so the codes can be turned into texts by
     * getErrors before they are delivered.
     */
    private void deliverResult(final RequestHelper.RequestType type, final String s) {
        Log.d(TAG, "DELIVER RESULT: " + s);
        final JSONObject object = deserializeResponseToJSONObject(s);
        if (object.has("error")) {
            if (checkError(object)) {
                onGetResponse(type, object);
            } else {
                if (checkActual(object)) {
                    onGetResponse(type, object);
                } else {
                    int[] errors = getErrorsInt(object);
                    if (errors.length == 1) {
                        if (errors[0] == RequestLoader.CODE_USER_NOT_FOUND) {
                            Log.d(TAG, "ERROR 23: " + Arrays.toString(errors) + " type: " + type.name());
                        }
                    }
                    long errorsUpdated = ErrorModel.getUpdated(getActivity());
                    final Map<String, String> request = new HashMap<>(1);
                    request.put("action", "getErrors");
                    request.put("updated", String.valueOf(errorsUpdated));
                    ApiPostSimple postSimple = restAdapter.create(ApiPostSimple.class);
                    postSimple.execute(request, new Callback<Response>() {
                        @Override
                        public void success(Response response, Response response2) {
                            String err = getResponseBody(response);
                            final JSONObject errorsJson = deserializeResponseToJSONObject(err);
                            // A single CODE_DATA_NOT_CHANGE reply means the local error table is
                            // current, so the codes are looked up locally.
                            if (checkActual(errorsJson)) {
                                JSONObject res = getErrors(errors);
                                onGetResponse(type, res);
                            } else {
                                if (errorsJson.has("updated")) {
                                    long updFromServer = 0;
                                    try {
                                        updFromServer = errorsJson.getLong("updated");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // A non-zero stamp with a "list" updates the local table. The
                                    // stored stamp moves only when the list has entries, and the
                                    // codes are then looked up.
                                    if (updFromServer != 0) {
                                        JSONArray array = null;
                                        Gson gson = new Gson();
                                        Type collectionType = new TypeToken<ArrayList<ErrorModel>>() {
                                        }.getType();
                                        if (errorsJson.has("list")) {
                                            try {
                                                array = errorsJson.getJSONArray("list");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        if (array != null) {
                                            ArrayList<ErrorModel> errorModels = gson.fromJson(array.toString(), collectionType);
                                            if (errorModels.size() > 0) {
                                                ErrorModel.setUpdated(updFromServer);
                                            }
                                            ErrorModel.updateErrorsInDatabase(getActivity(), errorModels);
                                            JSONObject res = getErrors(errors);
                                            onGetResponse(type, res);
                                        }
                                    }
                                }
                            }
                        }
                        @Override
                        public void failure(RetrofitError error) {
                            // On failure, an empty object is delivered so that onGetResponse still
                            // resets its spinners, and a connectivity error is shown.
                            onGetResponse(type, new JSONObject());
                            showError(new InfoDialogData(context.getString(R.string.error), context.getString(R.string.need_internet_connection), R.drawable.ic_web_white_36dp));
                        }
                    });
                }
            }
        } else {
            onGetResponse(type, object);
        }
    }

    /**
     * Null or malformed text yields an empty JSONObject, so callers never receive null.
     */
    private JSONObject deserializeResponseToJSONObject(String response) {
        JSONObject object;
        try {
            object = new JSONObject(response);
        } catch (NullPointerException | JSONException e) {
            object = new JSONObject();
        }
        return object;
    }

    /**
     * Returns true only when "error" holds exactly one code and that code equals CODE_SUCCESS.
     * deliverResult then treats the reply as normal data.
     */
    private boolean checkError(JSONObject jsonObject) {
        boolean isError = false;
        int[] errorsCodes = getErrorsInt(jsonObject);
        if (errorsCodes != null && errorsCodes.length == 1) {
            if (errorsCodes[0] == RequestLoader.CODE_SUCCESS) {
                isError = true;
            }
        }

        return isError;
    }

    /**
     * Returns true only for a single CODE_DATA_NOT_CHANGE code.
     */
    private boolean checkActual(JSONObject jsonObject) {
        boolean isActual = false;
        int[] errorsCodes = getErrorsInt(jsonObject);
        if (errorsCodes != null && errorsCodes.length == 1) {
            if (errorsCodes[0] == RequestLoader.CODE_DATA_NOT_CHANGE) {
                isActual = true;
            }
        }
        return isActual;
    }

    /**
     * A missing or non-array "error" key leaves an empty JSONArray, which Gson turns into a
     * zero-length int array.
     */
    private int[] getErrorsInt(JSONObject jsonObject) {
        Gson gson = new Gson();
        JSONArray jsonArray = new JSONArray();
        try {
            jsonArray = jsonObject.getJSONArray("error");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return gson.fromJson(jsonArray.toString(), int[].class);
    }

    /**
     * When none of the codes are in the local table, the first one comes back with the general
     * retry text, so the caller still shows an error.
     */
    private JSONObject getErrors(int[] errors) {
        Gson gson = new Gson();
        ArrayList<ErrorModel> errorModels = ErrorModel.getErrorsFromDatabaseOrRetry(getActivity(), errors);
        JSONObject res = new JSONObject();
        // With no models, the result has no "errors_" key and onGetResponse takes its data branch.
        if (errorModels.size() != 0) {
            String array = gson.toJson(errorModels);
            try {
                JSONArray jArray = new JSONArray(array);
                res.put("errors_", jArray);
            } catch (JSONException e) {
                e.printStackTrace();
                res = new JSONObject();
            }
        }
        return res;
    }

    /**
     * Concatenates the body lines without line breaks, which JSON parsing does not need. On an I/O
     * error it returns whatever was read, possibly an empty string, and the reader is closed in
     * finally.
     */
    public String getResponseBody(Response response) {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();

        try {
            reader = new BufferedReader(new InputStreamReader(response.getBody().in()));
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }
}
