/*
 * All the work happens synchronously in onCreate. The requested aspect is read from the intent,
 * crop decodes a down-sampled bitmap, cuts it and applies the EXIF rotation, saveOutput writes it
 * to the output Uri, and the preview is shown. Any failure along that path leaves cropped null and
 * disables OK, and onClick reports RESULT_OK only while cropped is non-null. The output is
 * therefore already written before the user confirms; cancel changes only the result code.
 */
package com.ixdevia.app.crop_image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.ixdevia.app.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crop screen opened by Crop.start: crops the source image (the centre square of its smaller side
 * when Crop.asSquare was asked for), writes it as JPEG to the output Uri and shows it; OK returns
 * RESULT_OK with the output under MediaStore.EXTRA_OUTPUT, cancel returns RESULT_CANCELED.
 */
public class CropImageActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "CropImageActivity";
    /** Longest side decoded from the source, so that camera photos fit in memory. */
    private static final int MAX_SIDE = 2048;

    private Uri outputUri;
    private Bitmap cropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        findViewById(R.id.btn_crop_ok).setOnClickListener(this);
        findViewById(R.id.btn_crop_cancel).setOnClickListener(this);

        Intent intent = getIntent();
        outputUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 2:1 request, or none, is not square and keeps the whole image.
        boolean square = intent.getIntExtra(Crop.EXTRA_ASPECT_X, 0) > 0
                && intent.getIntExtra(Crop.EXTRA_ASPECT_X, 0) == intent.getIntExtra(Crop.EXTRA_ASPECT_Y, 0);
        try {
            cropped = crop(intent.getData(), square);
            saveOutput(cropped);
            ((ImageView) findViewById(R.id.iv_crop_preview)).setImageBitmap(cropped);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "crop failed", e);
            // A null cropped makes onClick answer RESULT_CANCELED whichever button is pressed.
            cropped = null;
            findViewById(R.id.btn_crop_ok).setEnabled(false);
        }
    }

    private Bitmap crop(Uri source, boolean square) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        bounds.inJustDecodeBounds = true;
        decode(source, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size until the longest side, divided as an integer, fits. For
        // 4000x3000, 4000 is above 2048, so the size becomes 2; 2000 then fits, and about
        // 2000x1500 is decoded. If the bounds pass failed, outWidth and outHeight are negative and
        // the loop stays at 1. The second decode then returns null and ends in the IOException
        // below.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(source, options);
        if (bitmap == null) {
            throw new IOException("cannot decode " + source);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int side = Math.min(width, height);
        // Centres the square: a 2000x1500 bitmap gives side 1500, x 250, y 0.
        int x = square ? (width - side) / 2 : 0;
        int y = square ? (height - side) / 2 : 0;
        Matrix matrix = new Matrix();
        // createBitmap applies the rotation after cutting, so the square is chosen in the stored
        // pixel orientation.
        matrix.postRotate(exifRotation(source));
        return Bitmap.createBitmap(bitmap, x, y, square ? side : width, square ? side : height, matrix, true);
    }

    private Bitmap decode(Uri source, BitmapFactory.Options options) throws IOException {
        // file Uris are opened as paths and everything else through the ContentResolver; each
        // decode opens a fresh stream, because the first pass consumed its own.
        InputStream in = "file".equals(source.getScheme())
                ? new FileInputStream(source.getPath()) : getContentResolver().openInputStream(source);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /** The EXIF rotation of a file source; other sources are taken as they are. */
    private int exifRotation(Uri source) {
        // Content Uris get no EXIF reading, so their images keep their stored orientation.
        if (!"file".equals(source.getScheme())) {
            return 0;
        }
        try {
            ExifInterface exif = new ExifInterface(source.getPath());
            return CropUtil.exifToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL));
        } catch (IOException e) {
            return 0;
        }
    }

    private void saveOutput(Bitmap bitmap) throws IOException {
        OutputStream out = "file".equals(outputUri.getScheme())
                ? new FileOutputStream(outputUri.getPath()) : getContentResolver().openOutputStream(outputUri);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_crop_ok && cropped != null) {
            setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, outputUri));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
