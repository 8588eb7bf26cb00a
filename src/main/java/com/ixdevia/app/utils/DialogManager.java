/*
 * Shows and hides one modal progress loader shared through a static field; showLoader stores the
 * dialog that dismissLoader closes and getLoader returns.
 */
package com.ixdevia.app.utils;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ixdevia.app.R;

/**
 * Класс, которым удобно пользоваться, чтобы отображать/прятать лоадер
 */
public class DialogManager {

    private static MaterialDialog dialog;

    public static void showLoader(Context context) {
        if (context != null) {
            dialog = new MaterialDialog.Builder(context)
                    .content(R.string.waiting)
                    .progress(true, 0)
                    .show();
            // Not cancelable, so the back key does not close it; only dismissLoader does.
            dialog.setCancelable(false);
        }
    }

    public static void dismissLoader() {
        if (dialog != null) {
            try {
                // An IllegalArgumentException from dismiss is printed and never rethrown.
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public static MaterialDialog getLoader() {
        return dialog;
    }

}
