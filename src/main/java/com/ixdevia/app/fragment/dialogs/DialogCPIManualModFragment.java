/*
 * Shows an offer's id, reward, icon and point text. On the button click, it asks a presenter to
 * start the manual offer and then closes. The presenter comes from the constructor or, for a
 * dialog the system recreates, from the host activity. Either way, the offer is read from the
 * arguments in onActivityCreated.
 */
package com.ixdevia.app.fragment.dialogs;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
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
import com.ixdevia.app.entity.CPObject;
import com.ixdevia.app.listener.CpiModeringPresenter;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Диалог для показа информации по доступному Offer cpi manual mode
 */
@SuppressLint("ValidFragment")
public class DialogCPIManualModFragment extends DialogFragment implements View.OnClickListener {
    public final static String TAG = "DialogCPIManualModFragment";
    private CPObject mCpObject;
    /**
     * Receives the click; onActivityCreated makes it non-null before the button can be pressed by
     * falling back to the activity.
     */
    private CpiModeringPresenter mCpiModeringPresenter;

    private TextView tvOfferId;
    private TextView tvCoastSize;
    private TextView tvCPATaskBody;
    private ImageView ivIconAppUpper;
    private Button btnOpen;


    public DialogCPIManualModFragment() {
    }

    /**
     * The offer is also kept in the arguments. A dialog the system recreates through the
     * no-argument constructor reads it back and takes the host activity as its presenter.
     */
    @SuppressLint("ValidFragment")
    public DialogCPIManualModFragment(CPObject mCpObject, CpiModeringPresenter mCpiModeringPresenter) {
        super();
        this.mCpObject = mCpObject;
        this.mCpiModeringPresenter = mCpiModeringPresenter;
        Bundle args = new Bundle();
        args.putParcelable("offer", mCpObject);
        // Only the offer goes into the arguments; the presenter cannot be stored there, which is
        // why onActivityCreated falls back to the activity.
        setArguments(args);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //Диалог без заголовка
        View v = inflater.inflate(R.layout.dialog_cpi_manual_mod_fragment, null);

        // Must run before DialogFragment sets the content view, which happens after onCreateView
        // returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // The button reuses the btn_open_google_play id and onClick matches on that id, but the
        // click goes to the presenter, not to the store.
        btnOpen = (Button) v.findViewById(R.id.btn_open_google_play);
        btnOpen.setOnClickListener(this);

        ivIconAppUpper = (ImageView) v.findViewById(R.id.iv_icon_app_upper);

        tvOfferId = (TextView) v.findViewById(R.id.tv_offer_id);
        tvCoastSize = (TextView) v.findViewById(R.id.tv_coast_size);
        tvCPATaskBody = (TextView) v.findViewById(R.id.tv_cpa_task_body);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reading from the arguments keeps the offer available after the system recreates the
        // dialog, when the field is null.
        mCpObject = getArguments().getParcelable("offer");
        // The cast throws ClassCastException if the host activity of a recreated dialog does not
        // implement CpiModeringPresenter.
        if (mCpiModeringPresenter == null) mCpiModeringPresenter = (CpiModeringPresenter) getActivity();
        tvOfferId.setText("Offer: " + mCpObject.getId());
        tvCoastSize.setText(mCpObject.getReward());

        //для загрузки изображения с кеша или с сервера
        if (mCpObject.getImage() != null &&
                mCpObject.getImage().length() > 0 &&
                !mCpObject.getImage().equals("null")) {
            // Uses the image field rather than the logo used by the CPI dialog, under the same
            // null, empty and "null" checks, with files_url as prefix.
            ImageLoader.getInstance()
                    .displayImage(getString(R.string.files_url)
                            + mCpObject.getImage(), ivIconAppUpper);
        }

        tvCPATaskBody.setText(mCpObject.getPoint());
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
                // The presenter is called before dismiss(), so it runs while the dialog is still
                // attached.
                mCpiModeringPresenter.startManualOffer();
                dismiss();
                break;

        }
    }
}
