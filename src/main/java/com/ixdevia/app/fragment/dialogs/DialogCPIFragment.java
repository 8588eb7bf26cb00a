/*
 * Shows a CPI offer: its id, its reward, its logo in two places, and an instruction built as HTML
 * around the offer's search term. The button fires an ACTION_VIEW intent for the Play Store
 * address and closes the dialog. No callback is involved, and the offer is the only state; it is
 * restored from the arguments in onActivityCreated.
 */
package com.ixdevia.app.fragment.dialogs;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.entity.CPObject;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Диалог для показа информации по доступному Offer для  CPI типа
 */
@SuppressLint("ValidFragment")
public class DialogCPIFragment extends DialogFragment implements View.OnClickListener {
    public final static String TAG = "DialogCPIFragment";
    /**
     * Set by the constructor, then replaced in onActivityCreated by the copy stored in the
     * arguments.
     */
    CPObject mCpObject;

    TextView tvOfferId;
    TextView tvCoastSize;
    TextView tvCPITaskBody;
    ImageView ivIconAppUpper;
    ImageView ivIconAppBottom;
    Button openGooglePlay;


    public DialogCPIFragment() {
    }

    /**
     * Only the offer is passed in. No callback is taken, because the button click is handled
     * entirely inside this dialog. The offer is kept in the arguments, so a dialog the system
     * recreates through the no-argument constructor shows it again.
     */
    @SuppressLint("ValidFragment")
    public DialogCPIFragment(CPObject mCpObject) {
        this.mCpObject = mCpObject;
        Bundle args = new Bundle();
        args.putParcelable("offer", mCpObject);
        setArguments(args);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        //Диалог без заголовка


        View v = inflater.inflate(R.layout.dialog_cpi_fragment, null);

        // Requested here because the window feature must be set before DialogFragment attaches the
        // content view.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);


        openGooglePlay = (Button) v.findViewById(R.id.btn_open_google_play);
        openGooglePlay.setOnClickListener(this);

        ivIconAppUpper = (ImageView) v.findViewById(R.id.iv_icon_app_upper);
        ivIconAppBottom = (ImageView) v.findViewById(R.id.iv_icon_app_bottom);

        tvOfferId = (TextView) v.findViewById(R.id.tv_offer_id);
        tvCoastSize = (TextView) v.findViewById(R.id.tv_coast_size);
        tvCPITaskBody = (TextView) v.findViewById(R.id.tv_cpi_task_body);


        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read back from the arguments, so a recreated dialog also shows its offer; unlike the
        // other dialogs, nothing is taken from the activity.
        mCpObject = getArguments().getParcelable("offer");
        tvOfferId.setText("Offer: " + mCpObject.getId());
        tvCoastSize.setText(mCpObject.getReward());

        //для загрузки изображения с кеша или с сервера
        if (mCpObject.getLogo() != null &&
                mCpObject.getLogo().length() > 0 &&
                !mCpObject.getLogo().equals("null")) {
            // The logo field, not the image field, fills both the upper and the bottom icon; each
            // load is skipped for a null, empty or "null" path.
            ImageLoader.getInstance()
                    .displayImage(getString(R.string.files_url)
                            + mCpObject.getLogo(), ivIconAppUpper);
        }

        if (mCpObject.getLogo() != null &&
                mCpObject.getLogo().length() > 0 &&
                !mCpObject.getLogo().equals("null")) {
            ImageLoader.getInstance()
                    .displayImage(getString(R.string.files_url)
                            + mCpObject.getLogo(), ivIconAppBottom);
        }

        // With A to E standing for the five string resources in order and X for the search term,
        // this builds "<b>A</b> B <b>X</b> C <b>D</b> E".
        String textHtml = "<b>" + getResources().getString(R.string.text_come_in) + "</b>" + " " +
                getResources().getString(R.string.text_in_google_play) + " <b>" + mCpObject.getSearch() + "</b> "
                + getResources().getString(R.string.text_and) + " <b>"
                + getResources().getString(R.string.text_install_app) + "</b> "
                + getResources().getString(R.string.text_app_with_icon);

        // Html.fromHtml turns the b tags into bold spans, so the search term and the install
        // phrase stand out.
        tvCPITaskBody.setText(Html.fromHtml(textHtml));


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
            case R.id.btn_open_google_play:
                // The address is the store's front page, and nothing from the offer is added to
                // it.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store"));
                startActivity(intent);
                // The dialog closes right after the store activity is started.
                dismiss();
                break;

        }
    }
}
