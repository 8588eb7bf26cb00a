/*
 * Starts YouTubeActivity with a watch-page link under "video_id" and 30 under "video_delay", then
 * advances the main looper's clock to see when and how the activity finishes. The loaded URL must
 * be an embed link built only from the link's v value. At 29 seconds the activity is still open,
 * and at 31 it has finished with RESULT_OK. Pressing back at 10 seconds leaves RESULT_CANCELED.
 */
package com.ixdevia.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.ixdevia.app.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YouTubeActivityTest {

    private YouTubeActivity start() {
        Intent intent = new Intent().putExtra("video_id", "https://www.youtube.com/watch?v=abc123&t=1")
                .putExtra("video_delay", 30);
        return Robolectric.buildActivity(YouTubeActivity.class, intent).setup().get();
    }

    @Test
    public void returnsOkOnlyOnceTheDelayHasPassed() {
        YouTubeActivity activity = start();
        WebView video = (WebView) activity.findViewById(R.id.wv_video);
        assertTrue(shadowOf(video).getLastLoadedUrl().contains("/embed/abc123?"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(activity.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void backBeforeTheDelayReturnsCanceled() {
        YouTubeActivity activity = start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        activity.onBackPressed();
        // Idling a further minute after back shows that the delay's timer does not replace the
        // canceled result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
