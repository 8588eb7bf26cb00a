/*
 * newInstance stores the title text and the date as milliseconds in the arguments. onCreateDialog
 * rebuilds a DatePickerDialog from them, and onDateSet turns the picked fields back into a
 * Calendar for the listener. The listener is a plain field, not an argument, so it is lost when
 * the fragment is re-created and must be set again.
 */
package com.ixdevia.app.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Birth-date picker. It opens on the given date, allows no date after today and hands the chosen
 * date to the DateDialogFragmentListener.
 */
public class DialogDate extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public static final String TAG = "DialogDate";
    private static final String KEY_TITLE = "title";
    private static final String KEY_DATE = "date";

    public interface DateDialogFragmentListener {
        void dateDialogFragmentDateSet(Calendar date);
    }

    private DateDialogFragmentListener listener;

    public static DialogDate newInstance(Context context, int titleRes, Calendar date) {
        DialogDate fragment = new DialogDate();
        Bundle args = new Bundle();
        // The title is resolved to text here, in the language active at creation.
        args.putString(KEY_TITLE, context.getString(titleRes));
        args.putLong(KEY_DATE, date.getTimeInMillis());
        fragment.setArguments(args);
        return fragment;
    }

    public void setDateDialogFragmentListener(DateDialogFragmentListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(getArguments().getLong(KEY_DATE));
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
                date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.setTitle(getArguments().getString(KEY_TITLE));
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar date = Calendar.getInstance();
        // Clearing zeroes the time fields, so the result is local midnight of the picked day;
        // without it, the current hour and minute would remain.
        date.clear();
        date.set(year, month, dayOfMonth);
        if (listener != null) {
            listener.dateDialogFragmentDateSet(date);
        }
    }
}
