package com.ixdevia.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ixdevia.app.R;

/**
 * Plays a video offer's video in a WebView (the embed page) and returns RESULT_OK once the
 * offer's delay ("video_delay", seconds) has passed; leaving earlier returns RESULT_CANCELED.
 * "video_id" is the bare video id or a watch address holding "v=".
 */
public class YouTubeActivity extends Activity {

    public static final String EXTRA_VIDEO_ID = "video_id";
    public static final String EXTRA_VIDEO_DELAY = "video_delay";

    private final Handler handler = new Handler();
    private WebView wvVideo;

    private final Runnable watched = new Runnable() {
        @Override
        public void run() {
            setResult(RESULT_OK);
            finish();
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube);
        setResult(RESULT_CANCELED);

        wvVideo = (WebView) findViewById(R.id.wv_video);
        wvVideo.getSettings().setJavaScriptEnabled(true);
        wvVideo.setWebChromeClient(new WebChromeClient());
        wvVideo.loadUrl("https://www.youtube.com/embed/" + videoId(getIntent().getStringExtra(EXTRA_VIDEO_ID)) + "?autoplay=1");

        int delaySeconds = getIntent().getIntExtra(EXTRA_VIDEO_DELAY, 0);
        handler.postDelayed(watched, delaySeconds * 1000L);
    }

    /** The id after "v=" up to the next parameter, or the value itself when it is a bare id. */
    static String videoId(String link) {
        if (link == null || !link.contains("v=")) {
            return link;
        }
        String id = link.substring(link.indexOf("v=") + 2);
        int end = id.indexOf('&');
        return end >= 0 ? id.substring(0, end) : id;
    }

    @Override
    public void onBackPressed() {
        handler.removeCallbacks(watched);
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(watched);
        wvVideo.destroy();
        super.onDestroy();
    }
}
