/*
 * Fluent builder: the constructor puts the source in the intent data, output and asSquare add
 * extras, start sends the intent for a result, and getOutput reads the Uri back from the returned
 * data.
 */
package com.ixdevia.app.crop_image;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Builder that opens CropImageActivity for the source image; the cropped image is written to the
 * output Uri and handed back under MediaStore.EXTRA_OUTPUT with request code REQUEST_CROP.
 */
public class Crop {

    public static final int REQUEST_CROP = 6709;
    /**
     * Extras read by CropImageActivity, which crops square only when both are positive and equal.
     */
    public static final String EXTRA_ASPECT_X = "aspect_x";
    public static final String EXTRA_ASPECT_Y = "aspect_y";

    private Intent cropIntent;

    public Crop(Uri source) {
        cropIntent = new Intent();
        cropIntent.setData(source);
    }

    /**
     * Required: without an output Uri the crop screen cannot save, and its OK button stays
     * disabled.
     */
    public Crop output(Uri output) {
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        return this;
    }

    /**
     * Asks for a 1:1 crop: the centre square of the source's smaller side.
     */
    public Crop asSquare() {
        cropIntent.putExtra(EXTRA_ASPECT_X, 1);
        cropIntent.putExtra(EXTRA_ASPECT_Y, 1);
        return this;
    }

    public void start(Activity activity) {
        cropIntent.setClass(activity, CropImageActivity.class);
        activity.startActivityForResult(cropIntent, REQUEST_CROP);
    }

    /**
     * Call only with the data of a RESULT_OK result; a cancelled result carries no output extra.
     */
    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }
}
