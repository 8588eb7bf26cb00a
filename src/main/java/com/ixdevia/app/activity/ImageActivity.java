package com.ixdevia.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.commons.io.FilenameUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Shows a message's attached image full screen under the dialog's title. Extras: "image" the
 * server-relative file path, "did" the dialog id, "title" the dialog title. Other file types are
 * handed to the system viewer (ACTION_VIEW) and this screen closes.
 */
public class ImageActivity extends Activity {

    public static final String EXTRA_IMAGE = "image";
    public static final String EXTRA_DIALOG_ID = "did";
    public static final String EXTRA_TITLE = "title";

    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("png", "jpg", "jpeg", "gif", "bmp");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String image = getIntent().getStringExtra(EXTRA_IMAGE);
        String extension = FilenameUtils.getExtension(image).toLowerCase(Locale.US);
        if (!IMAGE_EXTENSIONS.contains(extension)) {
            // Same base address FragmentDialog opens a message's files with.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.files_url) + image)));
            finish();
            return;
        }
        setContentView(R.layout.activity_image);
        ((TextView) findViewById(R.id.tv_image_title)).setText(getIntent().getStringExtra(EXTRA_TITLE));
        // Same base address AdapterDialog shows the attachments from.
        ImageLoader.getInstance().displayImage(getString(R.string.files_url) + image,
                (ImageView) findViewById(R.id.iv_image));
    }
}
