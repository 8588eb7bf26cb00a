/*
 * Shows a CPA offer (id, reward, icon and task text). When its button is pressed, it returns the
 * offer id to the hosting activity as a result, finishes that activity, and then posts a startCP
 * request to the server. The user and REST adapter are fetched in onCreateView and later used by
 * startCPA. The offer is read back from the arguments in onActivityCreated, so views and data are
 * both in place before a click can arrive. The callback field is filled as in the other CPA
 * dialogs, but the click here does not call it.
 */
package com.ixdevia.app.fragment.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.application.App;
import com.ixdevia.app.entity.CPObject;
import com.ixdevia.app.entity.UserModel;
import com.ixdevia.app.interfaces.DialogCPAView;
import com.ixdevia.app.server_api_new.requests.ApiPostSimple;
import com.ixdevia.app.utils.ApiUtils;
import com.ixdevia.app.utils.DialogManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Диалог для показа информации по доступному Offer для CPA оффера
 */

@SuppressLint("ValidFragment")
public class DialogCPAFragmentTestRefferal extends DialogFragment implements View.OnClickListener {
    public final static String TAG = "DialogCPAFragmentTestRefferal";
    /**
     * Extra key under which onClick reports the value 2 to the caller of the hosting activity.
     */
    public static final String CODE_REQUEST_REFFERAL = "to_referal";

    CPObject mCpObject;
    /**
     * Filled from the constructor, or from the host activity after recreation; onClick does not
     * use it.
     */
    DialogCPAView mDialogCPAView;

    TextView tvOfferId;
    TextView tvCoastSize;
    TextView tvCPATaskBody;
    ImageView ivIconAppUpper;
    Button btnStartCPA;

    /**
     * Loaded in onCreateView; startCPA reads its auth token from it, so startCPA depends on the
     * view having been created first.
     */
    private UserModel userModel;
    /**
     * Application-wide adapter taken from App in onCreateView; startCPA builds its request
     * interface from it.
     */
    private RestAdapter restAdapter;


    public DialogCPAFragmentTestRefferal() {
    }

    /**
     * The offer and the callback arrive through this constructor and are kept in fields; the offer
     * is also kept in the arguments. A dialog the system recreates through the no-argument
     * constructor reads the offer back and takes the host activity as its callback.
     */
    @SuppressLint("ValidFragment")
    public DialogCPAFragmentTestRefferal(CPObject mCpObject, DialogCPAView dialogCPAView) {
        this.mCpObject = mCpObject;
        this.mDialogCPAView = dialogCPAView;
        Bundle args = new Bundle();
        args.putParcelable("offer", mCpObject);
        setArguments(args);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        //Диалог без заголовка


        View v = inflater.inflate(R.layout.dialog_cpa_fragment, null);

        userModel = UserModel.getUserFromDatabase(getActivity().getApplicationContext());

        restAdapter = ((App) getActivity().getApplication()).getRestAdapter();


        // The title bar has to be switched off before the dialog's content view is set, which
        // DialogFragment does after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);


        btnStartCPA = (Button) v.findViewById(R.id.btn_start_cpa);
        btnStartCPA.setOnClickListener(this);

        ivIconAppUpper = (ImageView) v.findViewById(R.id.iv_icon_app_upper);

        tvOfferId = (TextView) v.findViewById(R.id.tv_offer_id);
        tvCoastSize = (TextView) v.findViewById(R.id.tv_coast_size);
        tvCPATaskBody = (TextView) v.findViewById(R.id.tv_cpa_task_body);


        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The offer comes from the arguments rather than the field, so a dialog recreated through
        // the empty constructor, whose field is null, still has it.
        mCpObject = getArguments().getParcelable("offer");
        // The cast throws ClassCastException if the host activity of a recreated dialog does not
        // implement DialogCPAView.
        if (mDialogCPAView == null) mDialogCPAView = (DialogCPAView) getActivity();
        tvOfferId.setText("Offer: " + mCpObject.getId());
        tvCoastSize.setText(mCpObject.getReward());

        //для загрузки изображения с кеша или с сервера
        if (mCpObject.getImage() != null &&
                mCpObject.getImage().length() > 0 &&
                !mCpObject.getImage().equals("null")) {
            // Loaded only for a non-null, non-empty path other than the text "null", and the
            // address is files_url followed by the path; otherwise the layout's default icon
            // stays.
            ImageLoader.getInstance()
                    .displayImage(getString(R.string.files_url)
                            + mCpObject.getImage(), ivIconAppUpper);
        }


        // Type 1 offers show their point text; every other type value shows the search text
        // instead.
        if (mCpObject.getType() == 1) {
            tvCPATaskBody.setText(mCpObject.getPoint());
        }
        else {
            tvCPATaskBody.setText(mCpObject.getSearch());
        }

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start_cpa:
                // The choice is reported to the hosting activity instead of the callback. The
                // "to_referal" extra is 2, and "id" carries the offer id (a long).
                Intent intent = new Intent();
                intent.putExtra(CODE_REQUEST_REFFERAL, 2);
                intent.putExtra("id", mCpObject.getId());

                // RESULT_OK with this intent reaches whatever started the activity for a result,
                // and finish() hands control back to it.
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();

                // Requesting finish() does not stop this method, so the server request is still
                // sent.
                startCPA(mCpObject);
                break;

        }
    }


    /**
     * Метод для запуска CPA оффера на сервере
     */
    public void startCPA(CPObject cpObject) {

        // Five form fields are sent: action, auth, id, type and lang.
        Map<String, String> map = new HashMap<>(5);
        map.put("action", "startCP");
        map.put("auth", userModel.getAuth());
        // Appending an empty string turns the numeric id into its decimal text.
        map.put("id", cpObject.getId() + "");
        //Тест
        if (cpObject.getTest() == 2) {
            map.put("type", "0");
        } else {
            map.put("type", "1");
        }
        map.put("lang", ApiUtils.getLangById(getActivity()));


        ApiPostSimple apiPostSimple = restAdapter.create(ApiPostSimple.class);
        // Retrofit runs the post asynchronously and calls back on success or failure; this method
        // returns without waiting.
        apiPostSimple.execute(map, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {

                String responseString = ApiUtils.getResponseBody(response);

                // An error code of 0 counts as success and is ignored; any other code goes to
                // handleErrors.
                int errorCode = ApiUtils.getError(responseString);
                if (errorCode != 0) {
                    handleErrors(errorCode);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // On a network or conversion failure, the shared loader dialog is closed and
                // nothing else happens.
                DialogManager.dismissLoader();
            }
        });
    }


    /**
     * Метод для обработки ошибок выполнения запроса
     */
    private void handleErrors(int error) {


    }
}
