/*
 * Sends a confirmation message with optional attachments in one multipart verifyCP request and
 * shows the outcome. Attachments come from the gallery, where each picked image is re-encoded as a
 * rotated PNG in the cache directory, or from a document chooser. They collect in an adapter whose
 * list is resized after every change. The reply body is read into a string and parsed to JSON,
 * then deliverResult routes it. Most error codes are first resolved into descriptions through a
 * getErrors refresh and the local database. onGetResponse then shows a single-error dialog, or a
 * confirmation dialog that finishes the host activity with RESULT_CHECK.
 */
package com.ixdevia.app.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixdevia.app.R;
import com.ixdevia.app.activity.CpiActivity;
import com.ixdevia.app.activity.MainActivitySlidingMenu;
import com.ixdevia.app.adapter.AdapterAttachments;
import com.ixdevia.app.adapter.AdapterCheckAttach;
import com.ixdevia.app.application.App;
import com.ixdevia.app.cashpumpapi.RequestLoader;
import com.ixdevia.app.crop_image.Crop;
import com.ixdevia.app.crop_image.CropUtil;
import com.ixdevia.app.dialog.DialogFileChooser;
import com.ixdevia.app.entity.ErrorModel;
import com.ixdevia.app.entity.InfoDialogData;
import com.ixdevia.app.file_chooser.FileChooser;
import com.ixdevia.app.server_api_new.RequestHelper;
import com.ixdevia.app.server_api_new.requests.ApiPostFiles;
import com.ixdevia.app.server_api_new.requests.ApiPostSimple;
import com.ixdevia.app.utils.Prefs;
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

/**
 * Implements the loader callbacks and the attachment adapter's click listener, so the adapter can
 * ask this fragment to re-measure the attachment list.
 */
public class FragmentCheck extends BaseFragment implements LoaderManager.LoaderCallbacks<JSONObject>,
        AdapterAttachments.OnClickListener {
    public static final String TAG = "FragmentCheck";
    private EditText editText;
    private AdapterAttachments adapterAttachments;
    private AdapterCheckAttach adapterCheckAttach;
    private PaperButton btnSend;
    /**
     * created, id and mode are read from the arguments in onActivityCreated. id and mode are sent
     * as the "id" and "type" parameters of verifyCP.
     */
    private long created;
    private long id;
    private long mode;
    /**
     * The attach menu item, kept so onDestroy can hide it again.
     */
    private MenuItem item;
    /**
     * The three request codes tell apart the results handled in onActivityResult;
     * Crop.REQUEST_CROP is handled there as a fourth case.
     */
    private static final int FILE_CHOOSER = 2;
    private static final int RQC_GALLERY = 0;
    private static final int RQC_FILE_DIALOG = 1;
    private ListView lvAttach;
    /**
     * Created once and reused on later taps of the attach action.
     */
    private DialogFileChooser dialogFileChooser;

    /**
     * Assigned in onActivityCreated; both the verifyCP send and the getErrors refresh build their
     * API interfaces from it.
     */
    private RestAdapter restAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called, so the attach action would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_check, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        editText = (EditText) view.findViewById(R.id.et_message);
        // Clears the error that initVerify puts on the field as soon as the user edits the text.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                editText.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        btnSend = (PaperButton) view.findViewById(R.id.btn_send);
        lvAttach = (ListView) view.findViewById(R.id.lv_attach);

        // The adapter is a field, so when the view is rebuilt while this fragment instance lives
        // on, the attachments already chosen are shown in the new list.
        if (adapterAttachments != null)
            lvAttach.setAdapter(adapterAttachments);
        // With no adapter yet, the height helper returns false and leaves the layout as inflated.
        setListViewHeightBasedOnItems(lvAttach);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((MainActivitySlidingMenu) getActivity()).setArrow();
        getActivity().setTitle(getString(R.string.title_confirmation));

        // Missing keys read as 0. mode is read with getInt, so it has to be stored as an int for
        // its value to come through.
        created = getArguments().getLong("created");
        id = getArguments().getLong("id");
        mode = getArguments().getInt("mode");


        Log.d(TAG, "id: " + id + " , mode: " + mode);

        // The listener and the rest adapter are both set in this one main-thread method, so a
        // click cannot run before restAdapter is assigned.
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initVerify(created);
            }
        });

        restAdapter = ((App) getActivity().getApplication()).getRestAdapter();
    }

    /**
     * Rejects the send only when the trimmed text is empty and there are no attachments. For
     * example, "   " with one attachment passes and sends "" as the text.
     */
    private void initVerify(long created) {
        if (editText.getText().toString().trim().length() == 0
                && (adapterAttachments == null || adapterAttachments.getCount() == 0)) {
            editText.setError(getString(R.string.error_message_dialog));
        } else {
            ArrayList<File> files = null;
            if (adapterAttachments != null)
                files = adapterAttachments.getItems();

            // Six entries go into this map: action, auth, id, type, text and lang.
            Map<String, String> params = new HashMap<>(5);
            Map<String, TypedFile> typedFiles = null;
            if (files != null) {
                typedFiles = new HashMap<>(files.size());
            }
            // Numbers the file parts in adapter order, so the server receives files[0], files[1]
            // and so on.
            int counter = 0;

            params.put("action", "verifyCP");
            params.put("auth", auth);
            params.put("id", String.valueOf(id));
            params.put("type", String.valueOf(mode));
            params.put("text", editText.getText().toString().trim());
            if (files != null) {
                for (File file : files) {
                    // The comparisons are case-sensitive and exact, so an extension outside the
                    // list, such as "PNG", keeps the empty type. Gallery images always get a .png
                    // name, and the chooser filter offers only the document extensions listed
                    // below.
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

                    // Example: attachments a.pdf then b.png become files[0] with application/pdf
                    // and files[1] with image/png.
                    typedFiles.put("files[" + counter++ + "]", new TypedFile(type, file));
                }
            }
            // Empty when the stored language preference is neither 0 nor 1.
            params.put("lang", getLangById());

            Log.d("retrofit log, params: ", params.toString());

            ApiPostFiles post = restAdapter.create(ApiPostFiles.class);
            // On success the raw body goes to deliverResult tagged as verifyCP; a transport or
            // HTTP failure goes to showFailure.
            post.execute(typedFiles, params, new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    String resp = getResponseBody(response);
                    deliverResult(RequestHelper.RequestType.verifyCP, resp);
                }

                @Override
                public void failure(RetrofitError error) {
                    showFailure(error);
                }
            });

        }
    }

    /**
     * A reply with "errors_" holds descriptions that were already resolved. A dialog appears only
     * when there is exactly one of them; zero or several show nothing. verifyCP is the only
     * request type with a success branch.
     */
    @Override
    public void onGetResponse(RequestHelper.RequestType requestType, JSONObject object) {
        // A reply that arrives after the user has left the screen has no activity to show it on.
        if (!isAdded()) return;
        if (object.has("errors_")) {
            Log.d(TAG, "onLoadFinished: " + object.toString());
            ArrayList<ErrorModel> errorList = RequestLoader.getErrors(object);
            if (errorList != null && errorList.size() == 1) {
                InfoDialogData errorData = new InfoDialogData(getString(R.string.error),
                        errorList.get(0).getDescription(),
                        android.R.drawable.ic_dialog_info);
                showError(errorData);
            }
        } else {
            switch (requestType) {
                case verifyCP:
                    Log.d(TAG, "LOADER_VERIFY_CP = " + object.toString());
                    // The dialog is not cancelable, so OK is the only way out. OK hands result
                    // code RESULT_CHECK to the host activity and finishes it.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.Alert).setCancelable(false)
                            .setMessage(R.string.AlertConfirmCompleted)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // The button can be pressed after the fragment has
                                            // been detached, when getActivity would no longer give
                                            // a usable activity, so the check is repeated here.
                                            if (isAdded()) {
                                                Intent intent = new Intent();
                                                getActivity().setResult(
                                                        CpiActivity.RESULT_CHECK, intent);
                                                getActivity().finish();
                                            }
                                        }
                                    }).show();
                    break;
                default:
            }
        }
    }

    /**
     * Every loader is a RequestLoader built from the passed arguments; the loader id is not used
     * to choose one.
     */
    @Override
    public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
        return new RequestLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<JSONObject> loader, JSONObject object) {
        // Handles a loader's "errors_" reply the same way onGetResponse does; no loader id has a
        // success branch.
        if (object.has("errors_")) {
            Log.d(TAG, "onLoadFinished: " + object.toString());
            ArrayList<ErrorModel> errorList = RequestLoader.getErrors(object);
            if (errorList != null && errorList.size() == 1) {
                InfoDialogData errorData = new InfoDialogData(getString(R.string.error),
                        errorList.get(0).getDescription(),
                        android.R.drawable.ic_dialog_info);
                showError(errorData);
            }
        } else {
            switch (loader.getId()) {
                default:

            }
        }
    }

    @Override
    public void onLoaderReset(Loader<JSONObject> loader) {

    }


    /**
     * Inflates the attach menu and makes the attach item visible while this fragment is shown.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_create_dialog, menu);
        item = menu.findItem(R.id.action_attach);
        item.setVisible(true);
    }

    @Override
    public void onDestroy() {
        // item stays null if the menu was never created.
        if (item != null) {
            item.setVisible(false);
        }

        ((MainActivitySlidingMenu) getActivity()).disableArrow();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The attach action opens the source dialog; the super result is returned whatever the
            // item was.
            case R.id.action_attach:
                showFileDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showFileDialog() {
        if (dialogFileChooser == null)
            dialogFileChooser = new DialogFileChooser();
        // onActivityResult expects the dialog's answer under RQC_FILE_DIALOG, with the choice in
        // an int extra named "chose".
        dialogFileChooser.setTargetFragment(this, RQC_FILE_DIALOG);
        dialogFileChooser.show(getFragmentManager().beginTransaction(), "DialogFileChoser");
    }

    private void selectImage() {
        // Picks from external image storage; the chosen image's Uri comes back under RQC_GALLERY.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, RQC_GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RQC_FILE_DIALOG:
                    // 0 opens the gallery and 1 the document chooser; a missing extra (-1) or any
                    // other value does nothing.
                    int chose = data.getIntExtra("chose", -1);
                    switch (chose) {
                        case 0:
                            selectImage();
                            break;
                        case 1:
                            Intent intent = new Intent(getActivity(), FileChooser.class);
                            // These filters match the document types that initVerify maps to MIME
                            // types.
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
                    // The chooser returns a path string; the file is attached only if it exists on
                    // disk.
                    String fileSelected = data.getStringExtra("fileSelected");
                    File file = new File(fileSelected);

                    if (file.exists()) {
                        addFileToMessage(file);
                    }
                    break;
                case RQC_GALLERY:
                    // The image is copied as a rotated PNG before attaching. If reading or writing
                    // throws IOException, the error is logged and nothing is attached.
                    if (data.getData() != null) {
                        Uri selectedImage = data.getData();

                        try {
                            File f = getRotatedFileFromUri(selectedImage);
                            addFileToMessage(f);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // A crop result's output Uri goes through the same rotation and copy as a gallery
                // pick.
                case Crop.REQUEST_CROP:
                    Uri output = Crop.getOutput(data);
                    File f = null;
                    try {
                        f = getRotatedFileFromUri(output);
                        addFileToMessage(f);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
            }
        }
    }

    /**
     * Creates the adapter on the first attachment and sets it on the list only once, then
     * re-measures so the new row is visible.
     */
    private void addFileToMessage(File file) {
        if (adapterAttachments == null)
            adapterAttachments = new AdapterAttachments(getActivity(), this);

        adapterAttachments.addItem(file);

        if (lvAttach.getAdapter() == null)
            lvAttach.setAdapter(adapterAttachments);
        setListViewHeightBasedOnItems(lvAttach);
    }

    /**
     * Called by the attachment adapter; re-measures the list so its height follows the adapter's
     * current rows.
     */
    @Override
    public void onItemClicked() {
        setListViewHeightBasedOnItems(lvAttach);
    }

    /**
     * Sets the list's height to the sum of all row heights plus the dividers between them, so
     * every row is shown and the list never needs its own scrolling. Example: 3 rows of 48 px with
     * a 2 px divider give 144 + 2 × 2 = 148 px. Returns false, changing nothing, when the list has
     * no adapter.
     */
    private boolean setListViewHeightBasedOnItems(ListView listView) {
        boolean result = false;
        ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter != null) {
            int numberOfItems = listAdapter.getCount();

            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                // Passing null as the recycled view makes the adapter build a fresh row for each
                // measurement.
                View item = listAdapter.getView(itemPos, null, listView);
                // Measure specs of 0 mean unspecified, so each row reports its natural height.
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }

            // The max guards the empty case: 0 rows give 0 dividers instead of −1, so the height
            // becomes 0.
            int totalDividersHeight = listView.getDividerHeight() * Math.max(numberOfItems - 1, 0);
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();

            result = true;
        }
        return result;
    }

    /**
     * Reads the EXIF orientation through the content resolver and rotates the picked image to match. It
     * writes the result as a new PNG in the cache directory, named with the current time in
     * milliseconds, for example image1234567890.png.
     */
    private File getRotatedFileFromUri(Uri uri) throws IOException {
        // The EXIF stream is closed by try-with-resources before the bitmap is decoded; getBitmap
        // then opens the Uri a second time.
        ExifInterface ei;
        try (InputStream in = getActivity().getContentResolver().openInputStream(uri)) {
            ei = new ExifInterface(in);
        }
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        Bitmap bitmap = null;
        int rotationInDegrees = CropUtil.exifToDegrees(orientation);
        Matrix matrix = new Matrix();
        // An undefined orientation leaves the matrix as identity, so the pixels are copied
        // unrotated.
        if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
            matrix.preRotate(rotationInDegrees);
        }
        bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
        // The matrix rotates the copy, and filtering smooths the resampled pixels; for a 90° or
        // 270° turn, width and height swap in the result.
        Bitmap adjustedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);

        Date date = new Date();

        File f = new File(getActivity().getCacheDir() + File.separator + "image" + date.getTime() + ".png");
        f.createNewFile();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 0 is ignored and no detail is lost.
        adjustedBitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
        byte[] bitmapdata = bos.toByteArray();

        // The finally block closes the stream even when the write throws; the exception still
        // propagates to the caller.
        FileOutputStream fos = new FileOutputStream(f);
        try {
            fos.write(bitmapdata);
        } finally {
            fos.close();
        }
        return f;
    }

    /**
     * Maps the stored language index to the lang parameter: 0 gives "ru", 1 gives "en", anything
     * else gives "".
     */
    private String getLangById() {
        String lang = "";
        switch (Prefs.getLanguage(getActivity())) {
            case 0:
                lang = "ru";
                break;
            case 1:
                lang = "en";
                break;
            default:
        }
        return lang;
    }

    /**
     * Routes a raw verifyCP reply to onGetResponse. With no "error" key, the object goes through
     * unchanged, unless it is empty (an empty or non-JSON body), which shows as a failure. A single
     * code 0 (checkError) or a single code 27 (checkActual) also goes through unchanged. Any other
     * codes are resolved into descriptions by first refreshing the error cache, then reading the
     * codes back from the database.
     */
    private void deliverResult(final RequestHelper.RequestType type, String result) {
        JSONObject object = deserializeResponseToJSONObject(result);
        if (object.has("error")) {
            if (checkError(object)) {
                onGetResponse(type, object);
            } else if (checkActual(object)) {
                onGetResponse(type, object);
            } else {
                // Keeps the original codes for the callback, which resolves them after the
                // refresh.
                final int[] errors = getErrorsInt(object);
                // A single code 23 is only logged here; it then follows the same refresh path as
                // other codes.
                if (errors.length == 1 && errors[0] == 23) {
                    Log.d(TAG, "ERROR 23: " + Arrays.toString(errors) + " type: " + type.name());
                }

                // The stored update time is sent with the getErrors action as "updated".
                long errorsUpdated = ErrorModel.getUpdated(getActivity());

                // Refresh the cached error descriptions before resolving the codes
                Map<String, String> request = new HashMap<>(1);
                request.put("action", "getErrors");
                request.put("updated", String.valueOf(errorsUpdated));

                ApiPostSimple postSimple = restAdapter.create(ApiPostSimple.class);
                postSimple.execute(request, new Callback<Response>() {
                    @Override
                    public void success(Response response, Response response2) {
                        String err = getResponseBody(response);

                        JSONObject errorsJson = deserializeResponseToJSONObject(err);

                        // When the getErrors reply itself is the single code 27, the descriptions
                        // already in the database are used unchanged.
                        if (checkActual(errorsJson)) {
                            JSONObject res = getErrors(errors);
                            onGetResponse(type, res);
                        } else if (errorsJson.has("updated")) {
                            long updFromServer = 0;
                            try {
                                updFromServer = errorsJson.getLong("updated");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (updFromServer != 0) {
                                JSONArray array = null;
                                Gson gson = new Gson();
                                // The anonymous TypeToken subclass keeps the generic element type,
                                // so Gson builds ErrorModel objects and not maps.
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
                                        // The stored update time moves forward only when the
                                        // server sent at least one model, but the database update
                                        // below runs even for an empty list.
                                        ErrorModel.setUpdated(updFromServer);
                                    }

                                    ErrorModel.updateErrorsInDatabase(getActivity(), errorModels);

                                    JSONObject res = getErrors(errors);
                                    onGetResponse(type, res);
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A failed refresh is reported like a failed send.
                        showFailure(error);
                    }
                });
            }
        } else if (object.length() == 0) {
            // An empty body or one that is not JSON is a failed send, not a confirmation.
            showFailure(null);
        } else {
            onGetResponse(type, object);
        }
    }

    /**
     * A null or malformed body yields an empty object, which deliverResult reports as a failure.
     */
    private JSONObject deserializeResponseToJSONObject(String result) {
        // new JSONObject(null) throws NullPointerException, which is why it is caught alongside
        // JSONException.
        JSONObject object;
        try {
            object = new JSONObject(result);
        } catch (NullPointerException | JSONException e) {
            object = new JSONObject();
        }
        return object;
    }

    /**
     * True only for an "error" array that is exactly [0]; [0, 5] or [] both give false.
     */
    private boolean checkError(JSONObject object) {
        int[] errorsCodes = getErrorsInt(object);
        return errorsCodes != null && errorsCodes.length == 1 && errorsCodes[0] == 0;
    }

    /**
     * True only for an "error" array that is exactly [27].
     */
    private boolean checkActual(JSONObject object) {
        int[] errorsCodes = getErrorsInt(object);
        return errorsCodes != null && errorsCodes.length == 1 && errorsCodes[0] == 27;
    }

    /**
     * A missing or non-array "error" leaves the empty array, so the result is a zero-length int[].
     * Otherwise Gson turns, for example, [5,27] into {5, 27}.
     */
    private int[] getErrorsInt(JSONObject object) {
        Gson gson = new Gson();
        JSONArray jsonArray = new JSONArray();
        try {
            jsonArray = object.getJSONArray("error");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return gson.fromJson(jsonArray.toString(), int[].class);
    }

    /**
     * Returns {"errors_": [...]} with the descriptions the database knows. A code it has no
     * description for is still returned as an error, with the general retry text.
     */
    private JSONObject getErrors(int[] errors) {
        // Serialises the models with Gson and re-parses them as a JSONArray under "errors_". An
        // empty list, or a failed conversion, yields an empty object with no "errors_" key.
        Gson gson = new Gson();
        ArrayList<ErrorModel> errorModels = ErrorModel.getErrorsFromDatabaseOrRetry(context, errors);
        JSONObject res = new JSONObject();
        if (errorModels.size() != 0) {
            String array = gson.toJson(errorModels);
            try {
                JSONArray jArray = new JSONArray(array);
                res.put("errors_", jArray);
                return res;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        res = new JSONObject();
        return res;
    }

    /**
     * Reads the body line by line and joins the lines without separators; a JSON body keeps its
     * meaning. Example: "{\"a\":1}\n" becomes {"a":1}. Read errors are logged, and whatever text
     * was read before them is returned.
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
            // reader is null when opening the body stream threw, so there is nothing to close.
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

    /**
     * Returns the same arguments bundle that onActivityCreated reads created, id and mode from.
     */
    public Bundle getBundle() {
        return getArguments();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
