/*
 * Drives the action (CpaActivity), video (CpaVideoOfferActivity) and referral
 * (ReferralCpaActivity) offer screens against the stub server, and CpiActivity where the behaviour
 * is shared. Each test signs a seeded user in through StubServerRule and builds a screen from
 * CpiOfferTest.offerIntent with a mode, an offer id and a status. It waits for the asynchronous
 * load with waitFor, taps buttons and dialog buttons, then checks the server's state with post or
 * with the requests it recorded. The private helpers are meant to run in order: deletable waits
 * for the delete label, delete taps it and confirms, and closeMessage dismisses the shared message
 * box.
 */
package com.ixdevia.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.StubServerRule;
import com.ixdevia.app.dialog.DialogMessage;
import com.ixdevia.app.entity.ErrorModel;
import com.ixdevia.app.fragment.FragmentCheck;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.ixdevia.app.StubServerRule.waitFor;
import static com.ixdevia.app.activity.CpiOfferTest.offerIntent;
import static com.ixdevia.app.StubServerRule.post;
import static com.ixdevia.app.StubServerRule.signInWithProfile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: action, video and referral offers and the offer screens' bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class CpaOfferTest {

    /**
     * A new server for each test, so offers started or deleted in one test don't carry into the
     * next.
     */
    @Rule
    public StubServerRule srv = new StubServerRule();

    /**
     * Idles first so that a DialogFragment shown by the click just before is committed and can be
     * found by its tag; a missing tag throws NullPointerException.
     */
    private static void clickDialogButton(android.support.v4.app.FragmentActivity screen, String tag, int button) {
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog()
                .findViewById(button).performClick();
    }

    /** Opens the offer screen and waits until its buttons offer to delete the offer. */
    @SuppressWarnings("unchecked")
    private static Activity deletable(Class<?> screen, int mode, long id) throws Exception {
        // Opens the offer with status 2; once the screen's own load is done, pb_install shows the
        // delete label that the wait checks for.
        Activity offer = Robolectric.buildActivity((Class<Activity>) screen, offerIntent(screen, mode, id, 2)).setup().get();
        waitFor(() -> offer.getString(R.string.action_delete).equals(((TextView) offer.findViewById(R.id.pb_install)).getText().toString()));
        return offer;
    }

    /** Taps the offer screen's delete button and confirms. */
    private static void delete(Activity offer) {
        // The confirmation is taken as the latest support AlertDialog, and its positive button
        // deletes.
        offer.findViewById(R.id.pb_install).performClick();
        ((android.support.v7.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Waits for the screen's message box, then closes it with its button. */
    private static void closeMessage() throws Exception {
        // getInstanse returns the shared box that StubServerRule.before clears, so isAdded means
        // this test's screen has shown it.
        waitFor(() -> DialogMessage.getInstanse().isAdded());
        DialogMessage.getInstanse().getDialog().findViewById(R.id.tv_button).performClick();
        // Idle so the dismissal, and anything the button starts such as finishing the screen, runs
        // before the caller checks isFinishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void actionOfferShowsDetailsStartsGoesToCheckAndIsDeleted() throws Exception {
        // Status -1 opens offer 201 as not started; the waits below check the category and the
        // cost that the load fills in.
        String auth = signInWithProfile("ivan@example.com", "ivan123");
        CpaActivity cpa = Robolectric.buildActivity(CpaActivity.class, offerIntent(CpaActivity.class, 1, 201, -1)).setup().get();
        waitFor(() -> "Финансы".equals(((TextView) cpa.findViewById(R.id.tv_category)).getText().toString()));
        assertEquals("120", ((TextView) cpa.findViewById(R.id.riv_cost)).getText().toString());
        cpa.findViewById(R.id.pb_install).performClick();
        clickDialogButton(cpa, "DialogCPAFragment", R.id.btn_start_cpa);
        waitFor(() -> shadowOf(cpa).peekNextStartedActivity() != null);
        // Starting opens a page whose address must end in /go/201/3.
        assertTrue(shadowOf(cpa).getNextStartedActivity().getDataString().endsWith("/go/201/3"));
        // The start must have reached the server: getCPA for 201 now reports status 0.
        assertEquals("0", post("action", "getCPA", "auth", auth, "id", "201").getString("status"));

        // A second screen opened with status 0 shows the check label on pb_start, and tapping it
        // asks MainActivitySlidingMenu for a result; its FragmentCheck must get offer id 201.
        CpaActivity started = Robolectric.buildActivity(CpaActivity.class, offerIntent(CpaActivity.class, 1, 201, 0)).setup().get();
        waitFor(() -> started.getString(R.string.offer_check).equals(((TextView) started.findViewById(R.id.pb_start)).getText().toString()));
        started.findViewById(R.id.pb_start).performClick();
        Intent check = shadowOf(started).getNextStartedActivityForResult().intent;
        MainActivitySlidingMenu main = Robolectric.buildActivity(MainActivitySlidingMenu.class, check).setup().get();
        FragmentCheck fragment = (FragmentCheck) main.getSupportFragmentManager().findFragmentByTag("FragmentCheck");
        assertEquals(201L, fragment.getArguments().getLong("id"));

        // pb_check with confirmation deletes the offer: the screen finishes with id 201 as its
        // result, and listCPA for country 1 no longer holds it.
        started.findViewById(R.id.pb_check).performClick();
        ((android.support.v7.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(started::isFinishing);
        assertEquals(201L, shadowOf(started).getResultIntent().getLongExtra("id", 0));
        assertTrue(!post("action", "listCPA", "auth", auth, "country_id", "1").toString().contains("\"201\""));
    }

    @Test
    public void videoOfferIsConfirmedAfterTheVideoAndCredited() throws Exception {
        String auth = signInWithProfile("ivan@example.com", "ivan123");
        // The balance is read first so the credit can be checked as an exact difference of the
        // shown cost, 2.
        double before = post("action", "getCounts", "auth", auth).getDouble("money");
        CpaVideoOfferActivity video = Robolectric.buildActivity(CpaVideoOfferActivity.class,
                offerIntent(CpaVideoOfferActivity.class, 1, 301, -1)).setup().get();
        waitFor(() -> "2".equals(((TextView) video.findViewById(R.id.riv_cost)).getText().toString()));
        video.findViewById(R.id.pb_install).performClick();
        clickDialogButton(video, "DialogCPAFragment", R.id.btn_start_cpa);
        Intent player = shadowOf(video).getNextStartedActivityForResult().intent;
        assertEquals(YouTubeActivity.class.getName(), player.getComponent().getClassName());
        // The player must be given a video_delay of 30.
        assertEquals(30, player.getIntExtra("video_delay", 0));
        // The start is recorded first (status 0); only after that is RESULT_OK from the player
        // delivered, and the balance must then rise by exactly 2.
        waitFor(() -> "0".equals(post("action", "getCPA", "auth", auth, "id", "301").getString("status")));
        shadowOf(video).receiveResult(player, Activity.RESULT_OK, null);
        waitFor(() -> post("action", "getCounts", "auth", auth).getDouble("money") == before + 2);
    }

    @Test
    public void referralOfferStartsFromItsTestDialog() throws Exception {
        // Another seeded user is used here; the referral screen starts through its own dialog tag,
        // DialogCPAFragmentTestRefferal.
        String auth = signInWithProfile("anna@example.com", "anna123");
        ReferralCpaActivity ref = Robolectric.buildActivity(ReferralCpaActivity.class,
                offerIntent(ReferralCpaActivity.class, 1, 401, -1)).setup().get();
        waitFor(() -> "50".equals(((TextView) ref.findViewById(R.id.riv_cost)).getText().toString()));
        ref.findViewById(R.id.pb_install).performClick();
        clickDialogButton(ref, "DialogCPAFragmentTestRefferal", R.id.btn_start_cpa);
        // Starting finishes the screen at once with id 401 as its result, while the server's
        // status 0 arrives later and is polled for.
        assertTrue(ref.isFinishing());
        assertEquals(401L, shadowOf(ref).getResultIntent().getLongExtra("id", 0));
        waitFor(() -> "0".equals(post("action", "getCPA", "auth", auth, "id", "401").getString("status")));
    }

    @Test
    public void doneReferralOfferIsDeletedFromItsDeleteButton() throws Exception {
        signInWithProfile("ivan@example.com", "ivan123");
        // For this user, offer 401 opened with status 2 reaches the delete label.
        Activity ref = deletable(ReferralCpaActivity.class, 1, 401);
        delete(ref);
        waitFor(ref::isFinishing);
        assertEquals(401L, shadowOf(ref).getResultIntent().getLongExtra("id", 0));
        // The deletion is checked against the server's recorded requests, as a deleteCP action
        // with id 401.
        assertTrue(srv.server.received.stream().anyMatch(r -> "deleteCP".equals(r.get("action")) && "401".equals(r.get("id"))));
    }

    @Test
    public void deleteRefusedByTheServerKeepsEachOfferScreenOpenWithTheError() throws Exception {
        // For one seeded user, offers are brought to the deletable state straight on the server:
        // video 301 is started and confirmed, and offer 101's app is installed.
        String demo = signInWithProfile("demo@example.com", "demo123");
        post("action", "startCP", "auth", demo, "id", "301", "type", "1");
        post("action", "confirmVideo", "auth", demo, "id", "301");
        CpiOfferTest.install("org.example.wordpuzzle"); // offer 101's app, done and still on the device
        Class<?>[] screens = {CpiActivity.class, CpaActivity.class, CpaVideoOfferActivity.class, ReferralCpaActivity.class};
        // screens, users and ids line up by index; the referral screen uses another user and offer
        // 401.
        String[] users = {"demo", "demo", "demo", "ivan"};
        long[] ids = {101, 203, 301, 401};
        List<String> closed = new ArrayList<>();
        for (int i = 0; i < screens.length; i++) {
            // Each screen runs twice: once with the error list stored at sign-in, and once with a
            // list that has text only for code 2.
            for (boolean known : new boolean[]{true, false}) {
                String auth = signInWithProfile(users[i] + "@example.com", users[i] + "123");
                if (!known) { // the stored error list is the server's current one but has no text for the refusal's code
                    ErrorModel.setUpdated(1700000000L);
                    ErrorModel.updateErrorsInDatabase(RuntimeEnvironment.getApplication(),
                            new ArrayList<>(Collections.singletonList(new ErrorModel(2, "Wrong login"))));
                }
                // Mode 0 for the install screen, 1 for the others.
                Activity offer = deletable(screens[i], i == 0 ? 0 : 1, ids[i]);
                // Ending the session on the server makes the delete request that follows be
                // refused.
                post("action", "logout", "auth", auth); // the session ends on another device
                delete(offer);
                closeMessage();
                // Screens that closed are collected instead of asserted one by one, so a single
                // run reports every failing case, e.g. "ReferralCpaActivity (code without a
                // text)".
                if (offer.isFinishing()) closed.add(screens[i].getSimpleName() + (known ? "" : " (code without a text)"));
            }
        }
        // An empty list means every screen stayed open after the refusal in both cases.
        assertEquals(Collections.emptyList(), closed);
    }

    @Test
    public void bottomBarOfEachOfferScreenReturnsTheSection() throws Exception {
        // Each bar button must finish the screen with result code 10 and a position extra; bars
        // and positions pair by index: ll_cabinet 8, ll_cp 10, ll_options 4.
        signInWithProfile("ivan@example.com", "ivan123");
        Class<?>[] screens = {CpiActivity.class, CpaActivity.class, CpaVideoOfferActivity.class, ReferralCpaActivity.class};
        int[] bars = {R.id.ll_cabinet, R.id.ll_cp, R.id.ll_options};
        int[] positions = {8, 10, 4};
        for (Class<?> screen : screens) {
            for (int i = 0; i < bars.length; i++) {
                @SuppressWarnings("unchecked")
                Activity offer = Robolectric.buildActivity((Class<Activity>) screen, offerIntent(screen, 1, 201, -1)).setup().get();
                offer.findViewById(bars[i]).performClick();
                assertTrue(offer.isFinishing());
                assertEquals(10, shadowOf(offer).getResultCode());
                assertEquals(positions[i], shadowOf(offer).getResultIntent().getIntExtra("position", -1));
            }
        }
    }
}
