/*
 * Maps an EXIF orientation code to degrees for the rotation matrix in CropImageActivity.
 */
package com.ixdevia.app.crop_image;

import android.media.ExifInterface;

/**
 * Image helpers of the crop screen.
 */
public class CropUtil {

    /**
     * EXIF orientation code to clockwise rotation in degrees; codes without a rotation give 0.
     */
    public static int exifToDegrees(int exifOrientation) {
        // Mirrored codes also fall to default, so flips are not undone.
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
