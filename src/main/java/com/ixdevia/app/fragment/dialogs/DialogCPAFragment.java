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
import com.ixdevia.app.interfaces.DialogCPAView;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Диалог для показа информации по доступному Offer для CPA оффера
 */
@SuppressLint("ValidFragment")
public class DialogCPAFragment extends DialogFragment implements View.OnClickListener {
    public final static String TAG = "DialogCPAFragment";
    CPObject mCpObject;
    DialogCPAView mDialogCPAView;

    TextView tvOfferId;
    TextView tvCoastSize;
    TextView tvCPATaskBody;
    ImageView ivIconAppUpper;
    Button btnStartCPA;


    public DialogCPAFragment() {
    }

    /**
     * The offer and the callback arrive through this constructor and are kept in fields; the offer
     * is also kept in the arguments. A dialog the system recreates through the no-argument
     * constructor reads the offer back and takes the host activity as its callback.
     */
    @SuppressLint("ValidFragment")
    public DialogCPAFragment(CPObject mCpObject, DialogCPAView dialogCPAView) {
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

        // This must run before the dialog receives its content view, which the base class sets
        // after onCreateView returns. Requesting a window feature after content is added throws.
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
        mCpObject = getArguments().getParcelable("offer");
        if (mDialogCPAView == null) mDialogCPAView = (DialogCPAView) getActivity();
        tvOfferId.setText("Offer: " + mCpObject.getId());
        tvCoastSize.setText(mCpObject.getReward());

        //для загрузки изображения с кеша или с сервера
        if (mCpObject.getImage() != null &&
                mCpObject.getImage().length() > 0 &&
                !mCpObject.getImage().equals("null")) {
            // The icon is requested only when the path is non-null, non-empty and not the literal
            // text "null"; otherwise the layout's default image stays. The path is appended
            // to the files_url setting.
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
            case R.id.btn_start_cpa:
                // The host is told to start the offer before the dialog closes itself.
                mDialogCPAView.startCPA();
                dismiss();
                break;

        }
    }
}
