/*
 * Checks that the app's requests which never reach the server show the connection error in the
 * shared DialogMessage box. Each test starts the main screen already signed in, waits until its
 * screen has finished its own loading, stops the server and then sends a request. online drains
 * the main looper and sends a connectivity broadcast, so that screens whose receivers were
 * registered in that pending work see the connection. errorShown waits until the shared box is
 * added with its dialog built and then reads its body.
 */
package com.ixdevia.app.server_api_new;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.StubServerRule;
import com.ixdevia.app.activity.MainActivitySlidingMenu;
import com.ixdevia.app.dialog.DialogMessage;
import com.ixdevia.app.fragment.FragmentCreateDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.ixdevia.app.StubServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The app's RequestHelper tells the waiting screen of a request that never reached the server. */
@RunWith(RobolectricTestRunner.class)
public class RequestHelperTest {

    @Rule
    public StubServerRule srv = new StubServerRule();

    private MainActivitySlidingMenu main;

    @Before
    public void startSignedIn() throws Exception {
        // The sign-in has to happen before the main screen starts, so that it opens with a
        // session.
        StubServerRule.signIn("demo@example.com", "demo123");
        main = StubServerRule.startMain().get();
    }

    private TextView text(Fragment screen, int id) {
        return (TextView) screen.getView().findViewById(id);
    }

    /** The connectivity broadcast a screen's newly registered receiver gets from the system. */
    private static void online() {
        // Runs the pending work first, so that receivers registered in it are in place when the
        // broadcast is sent.
        shadowOf(Looper.getMainLooper()).idle();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the shared error box and reads its body. */
    private static String errorShown() throws Exception {
        // All screens share this single box, so waiting on it finds the error whichever screen
        // showed it.
        DialogMessage box = DialogMessage.getInstanse();
        waitFor(() -> box.isAdded() && box.getDialog() != null);
        return ((TextView) box.getDialog().findViewById(R.id.tv_body)).getText().toString();
    }

    @Test
    public void withdrawalWithoutAConnectionShowsTheConnectionError() throws Exception {
        waitFor(() -> main.findViewById(R.id.sll_main_balance) != null);
        main.findViewById(R.id.sll_main_balance).performClick();
        // A rate ending in RUR shows that the withdrawal screen's own load has finished, before
        // the server is stopped.
        waitFor(() -> main.findViewById(R.id.tv_cur_cours) != null
                && ((TextView) main.findViewById(R.id.tv_cur_cours)).getText().toString().endsWith("RUR"));
        srv.server.stop();

        ((TextView) main.findViewById(R.id.et_wallet)).setText("41001234567");
        ((TextView) main.findViewById(R.id.et_summ)).setText("5");
        ((TextView) main.findViewById(R.id.et_password)).setText("demo123");
        // The server is stopped, so this withdrawal request cannot reach it.
        main.findViewById(R.id.withdraw).performClick();
        assertEquals(main.getString(R.string.need_internet_connection), errorShown());
    }

    @Test
    public void newDialogSentWithoutAConnectionShowsTheConnectionError() throws Exception {
        // Opens the message list, and online then lets its receivers see the connection.
        main.onMessageClick();
        online();
        // the list's own load is in before the server goes
        waitFor(() -> main.findViewById(R.id.rv_main) != null && ((RecyclerView) main.findViewById(R.id.rv_main)).getAdapter() != null
                && ((RecyclerView) main.findViewById(R.id.rv_main)).getAdapter().getItemCount() > 0);
        main.findViewById(R.id.btn_write).performClick();
        online();
        // The create screen is found by its TAG after the write button opens it.
        Fragment create = main.getSupportFragmentManager().findFragmentByTag(FragmentCreateDialog.TAG);
        srv.server.stop();

        text(create, R.id.et_theme).setText("Payout");
        text(create, R.id.et_message).setText("Where is my payout?");
        create.getView().findViewById(R.id.btn_send).performClick();
        assertEquals(main.getString(R.string.need_internet_connection), errorShown());
    }
}
