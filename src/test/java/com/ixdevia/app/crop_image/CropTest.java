/*
 * Runs the crop flow end to end. A Crop builder launches CropImageActivity for a result, the test
 * replays the captured intent in a real activity, presses the confirm button and decodes the PNG
 * that was written. A 300 by 200 source cropped as a square must give 200 by 200, its smaller
 * side, at the output URI that the result intent reports.
 */
package com.ixdevia.app.crop_image;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ixdevia.app.R;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class CropTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void squareCropWritesTheSourcesSmallerSideAndReturnsTheOutput() throws Exception {
        File source = folder.newFile("photo.png");
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", source);
        // The output file does not exist yet, so the crop activity has to create it.
        File output = new File(folder.getRoot(), "cropped");

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new Crop(Uri.fromFile(source)).output(Uri.fromFile(output)).asSquare().start(host);
        // start must go through startActivityForResult with REQUEST_CROP, so the shadow holds the
        // intent that is replayed below.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_CROP, started.requestCode);

        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, started.intent).setup().get();
        crop.findViewById(R.id.btn_crop_ok).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Intent result = shadowOf(crop).getResultIntent();
        // Crop.getOutput must read back the same URI that was passed to output, not some other
        // location.
        assertEquals(Uri.fromFile(output), Crop.getOutput(result));
        BufferedImage written = ImageIO.read(output);
        assertEquals(200, written.getWidth());
        assertEquals(200, written.getHeight());
    }
}
