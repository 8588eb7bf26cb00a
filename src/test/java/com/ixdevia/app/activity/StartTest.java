/*
 * Launches SplashActivity as the launcher would and follows the chain of started activities with
 * next(). next() takes the last intent a screen started, checks its target class and builds that
 * activity from the same intent. StubServerRule supplies the session: signIn returns an auth token
 * used for direct post() calls, and waitFor polls until background work meets a condition. The
 * tests cover a live session, a session ended by a logout request, and no session at all.
 */
package com.ixdevia.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import android.net.ConnectivityManager;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.StubServerRule;
import com.ixdevia.app.dialog.DialogMessage;
import com.ixdevia.app.entity.CategoryModel;
import com.ixdevia.app.entity.UserModel;
import com.ixdevia.app.fragment.FragmentCabinet;
import com.ixdevia.app.fragment.FragmentLogin;

import org.json.JSONObject;
import org.junit.Rule;

import java.text.DecimalFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start-up as the launcher does it: SplashActivity, then the main screen, which hands over to the
 * login screen when nobody is signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    private Application app;

    @Before
    public void setUp() {
        // Grants the listed permissions to the application before each test, so every activity
        // built afterwards already holds them.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);
    }

    /** Starts what the given activity started last and returns it. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent from the queue, so each call to next moves one
        // step along the chain.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start, resume and visible; the idle afterwards
        // lets work posted during those callbacks run before the caller checks the screen.
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startWithSessionRunsStartupChainAndShowsCabinet() throws Exception {
        String auth = StubServerRule.signIn("demo@example.com", "demo123");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final MainActivitySlidingMenu main = next(splash, MainActivitySlidingMenu.class);
        // The system's connectivity broadcast, delivered once the screen is up.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The expected balance and message count are read from the stub with the same token, so
        // the assertions follow whatever it reports. The money is formatted with two decimals,
        // e.g. 12.5 becomes "12.50", and the balance view only has to start with that text.
        JSONObject counts = StubServerRule.post("action", "getCounts", "auth", auth);
        final String money = new DecimalFormat("0.00").format(counts.getDouble("money"));
        final String messages = String.valueOf(counts.getInt("messages"));
        assertTrue(counts.getInt("messages") > 0);

        // Categories are stored only by the chain that follows getUser.
        StubServerRule.waitFor(() -> !CategoryModel.getCategoryFromDatabase(main).isEmpty()
                && ((TextView) main.findViewById(R.id.tv_balance_value)).getText().toString().startsWith(money)
                && messages.equals(((TextView) main.findViewById(R.id.tv_message_count)).getText().toString()));
        // The cabinet is found by its tag, and the stored user must carry the email that was used
        // to sign in.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("FragmentCabinet") instanceof FragmentCabinet);
        assertEquals("demo@example.com", UserModel.getUserFromDatabase(main).getEmail());
    }

    @Test
    public void startWithAnEndedSessionShowsTheServersErrorAndLandsOnLogin() throws Exception {
        String auth = StubServerRule.signIn("demo@example.com", "demo123");
        StubServerRule.post("action", "logout", "auth", auth); // the session ended on another device
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MainActivitySlidingMenu main = next(splash, MainActivitySlidingMenu.class);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The DialogMessage showing the server's error marks the failed start-up request; by then
        // the main screen must be finishing and must have started LoginActivity.
        StubServerRule.waitFor(() -> DialogMessage.getInstanse().isAdded());
        assertTrue(main.isFinishing());
        next(main, LoginActivity.class);
    }

    @Test
    public void startWithoutSessionLandsOnLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MainActivitySlidingMenu main = next(splash, MainActivitySlidingMenu.class);
        // With no session the main screen is finishing right after setup, with no waitFor, and
        // hands over to LoginActivity, which shows FragmentLogin under its tag.
        assertTrue(main.isFinishing());
        LoginActivity login = next(main, LoginActivity.class);
        assertTrue(login.getSupportFragmentManager().findFragmentByTag("FragmentLogin") instanceof FragmentLogin);
    }
}
