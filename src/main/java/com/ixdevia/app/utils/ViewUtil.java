/*
 * Helpers for View work that choose an API-level path at runtime: generating unique view ids,
 * testing a drawable state array for one state and setting a background drawable, plus a
 * frame-length constant.
 */
package com.ixdevia.app.utils;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * @file ViewUtil.java. Вспомогательные методы для работы с View
 */
public class ViewUtil {

    /**
     * Integer division, so this is 16 ms, not 16.67.
     */
    public static final long FRAME_DURATION = 1000 / 60;

    @SuppressLint("NewApi")
    public static int generateViewId() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            int result, newValue;
            // compareAndSet retries whenever another thread advanced the counter between get and
            // set, so concurrent callers get distinct ids.
            do {
                result = sNextGeneratedId.get();
                newValue = result + 1;
                // Ids wrap before exceeding 0x00FFFFFF: a counter at 0x00FFFFFF returns that value
                // and stores 1, so 0 is never handed out.
                if (newValue > 0x00FFFFFF) newValue = 1;
            } while (!sNextGeneratedId.compareAndSet(result, newValue));
            return result;
        } else {
            return View.generateViewId();
        }
    }

    public static boolean hasState(int[] drawableState, int state) {
        if(drawableState != null) {
            for (int i = 0; i < drawableState.length; i++) {
                if (drawableState[i] == state) {
                    return true;
                }
            }
        }
        return false;
    }


    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable b) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(b);
        } else {
            view.setBackgroundDrawable(b);
        }
    }

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

}
