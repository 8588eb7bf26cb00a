/*
 * Tests the offer lists in MainActivitySlidingMenu and the install offer screen CpiActivity
 * against the stub server, and supplies helpers that CpaOfferTest reuses. serverRows asks the
 * server directly for what a list page should show, and rows reads what the app's
 * RecyclerCPAdapder holds, so most list tests wait until the two agree. received and allTabPages
 * read the server's recorded requests to count what the app asked for. install, offerIntent and
 * checkScreen build the device and intent state an offer screen expects, and errorShown waits for
 * the shared message box and dismisses it. Tests sign in first, because serverRows and authOf read
 * the stored user.
 */
package com.ixdevia.app.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.StubServerRule;
import com.ixdevia.app.adapter.RecyclerCPAdapder;
import com.ixdevia.app.entity.CPObject;
import com.ixdevia.app.entity.CategoryModel;
import com.ixdevia.app.entity.ErrorModel;
import com.ixdevia.app.entity.UserModel;
import com.ixdevia.app.fragment.FragmentCheck;
import com.ixdevia.app.service.InstallPackageService;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.ixdevia.app.StubServerRule.waitFor;
import static com.ixdevia.app.StubServerRule.post;
import static com.ixdevia.app.StubServerRule.signInWithProfile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: the offer lists and an app-install offer from start to check. */
@RunWith(RobolectricTestRunner.class)
public class CpiOfferTest {

    @Rule
    public StubServerRule srv = new StubServerRule();

    /** The list of the page whose "arg_page_number" is page. */
    static RecyclerView list(MainActivitySlidingMenu main, int page) {
        // FragmentCpList holds the pages as child fragments and is null until the offers section
        // has been opened.
        Fragment list = main.getSupportFragmentManager().findFragmentByTag("FragmentCpList");
        if (list == null) return null;
        for (Fragment item : list.getChildFragmentManager().getFragments()) {
            // Pages without a view yet are skipped, so a page not yet created gives null and the
            // caller's waitFor keeps polling.
            if (item.getArguments().getInt("arg_page_number") != page || item.getView() == null) continue;
            return (RecyclerView) item.getView().findViewById(R.id.listview);
        }
        return null;
    }

    /** The offer ids shown by the list page whose "arg_page_number" is page, once it has loaded. */
    static List<Long> rows(MainActivitySlidingMenu main, int page) {
        RecyclerView rv = list(main, page);
        // Gives null while the adapter is not yet a RecyclerCPAdapder, so a wait keeps polling
        // instead of comparing against an empty list.
        if (rv == null || !(rv.getAdapter() instanceof RecyclerCPAdapder)) return null;
        List<Long> ids = new ArrayList<>();
        for (CPObject o : ((RecyclerCPAdapder) rv.getAdapter()).getItems()) ids.add(o.getId());
        return ids;
    }

    /**
     * Signs in with the profile, opens the main screen and taps ll_cp to show the offer lists; the
     * lists load asynchronously, so callers wait on rows.
     */
    static MainActivitySlidingMenu offers(String email, String password) throws Exception {
        signInWithProfile(email, password);
        MainActivitySlidingMenu main = Robolectric.buildActivity(MainActivitySlidingMenu.class).setup().get();
        main.findViewById(R.id.ll_cp).performClick();
        return main;
    }

    /** Installs an offer's app on the device, with a launcher activity. */
    static void install(String pkg) {
        // The package only counts as installed and launchable with all three parts: the package, a
        // launcher activity named pkg.Main, and a MAIN/LAUNCHER filter on it; e.g.
        // org.example.budget gets org.example.budget.Main.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(pkg, pkg + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, filter);
        } catch (Exception e) {
            // The checked exception becomes an AssertionError so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    /**
     * The offer screens read mode, id and status from these extras; created is always 0 and
     * pagenumber -1. These tests pass status -1 for an offer not started, 0 for a started one and
     * 2 for a done one.
     */
    static Intent offerIntent(Class<?> screen, int mode, long id, int status) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("mode", mode).putExtra("id", id)
                .putExtra("status", status).putExtra("created", 0L).putExtra("pagenumber", -1);
    }

    /** The offer ids of the server's first page of listCPI or listCPA for the user's country (1), more pairs added. */
    static List<Long> serverRows(String action, String... more) throws Exception {
        // auth is read from the app's stored prefs, so a user must be signed in first; the extra
        // pairs go after the fixed ones.
        List<String> params = new ArrayList<>(Arrays.asList("action", action, "page", "1", "country_id", "1",
                "auth", UserModel.getAuthPrefs(RuntimeEnvironment.getApplication())));
        params.addAll(Arrays.asList(more));
        // Only the id of each list entry is kept, in the server's order.
        JSONArray list = post(params.toArray(new String[0])).getJSONArray("list");
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) ids.add(list.getJSONObject(i).getLong("id"));
        return ids;
    }

    /** The requests of this action that the server received, in order. */
    List<Map<String, String>> received(String action) {
        // Copied first so that removeIf leaves the server's own list as it is.
        List<Map<String, String>> requests = new ArrayList<>(srv.server.received);
        requests.removeIf(r -> !action.equals(r.get("action")));
        return requests;
    }

    /** The listCPA pages the app asked for on the "all" tab (no category; the test's own posts send no lang). */
    List<String> allTabPages() {
        List<String> pages = new ArrayList<>();
        for (Map<String, String> r : received("listCPA")) {
            // lang marks the app's own requests, since the test's post calls in serverRows send
            // none; a missing category_id marks the "all" tab.
            if (r.containsKey("lang") && !r.containsKey("category_id")) pages.add(r.get("page"));
        }
        return pages;
    }

    /** Waits for the shared error box on the screen, reads its body and closes it. */
    static String errorShown(MainActivitySlidingMenu main) throws Exception {
        // The box is looked up by the DialogMessage tag on the main screen; the second wait makes
        // sure it is gone, so a later call sees only a new box.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("DialogMessage") != null);
        android.app.Dialog box = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DialogMessage")).getDialog();
        String body = ((TextView) box.findViewById(R.id.tv_body)).getText().toString();
        box.findViewById(R.id.tv_button).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("DialogMessage") == null);
        return body;
    }

    /** The check screen of install offer 102 as the offer screen opens it. */
    static ActivityController<MainActivitySlidingMenu> checkScreen() {
        // position 11 with check 1 opens the check section for offer 102 in mode 0 with status 0.
        Intent check = new Intent(RuntimeEnvironment.getApplication(), MainActivitySlidingMenu.class).putExtra("position", 11)
                .putExtra("created", 0L).putExtra("mode", 0).putExtra("id", 102L).putExtra("status", 0)
                .putExtra("pageNumber", -1).putExtra("check", 1);
        // Returned as a controller so a test can drive its lifecycle, as
        // checkReplyAfterLeavingTheScreenIsDropped does.
        return Robolectric.buildActivity(MainActivitySlidingMenu.class, check).setup();
    }

    @Test
    public void listsShowInstallsThenActionsPerCategoryAndCountryAndMyTasksByStatus() throws Exception {
        MainActivitySlidingMenu main = offers("demo@example.com", "demo123");
        // "all": the installs (103 is for another country, 101 done), then the actions, the next page at the end
        List<Long> first = serverRows("listCPI");
        // The expected first page is the install list followed by the action list, the order the
        // app shows on the "all" tab.
        first.addAll(serverRows("listCPA"));
        List<Long> all = new ArrayList<>(first);
        // all adds the second action page, which the app must append once the list is scrolled to
        // its end.
        all.addAll(serverRows("listCPA", "page", "2"));
        assertEquals(102L, (long) all.get(0));
        waitFor(() -> first.equals(rows(main, -1)));
        // Before any scrolling, the app must have asked for page 1 only.
        assertEquals(Arrays.asList("1"), allTabPages());
        // Scrolling to position 20 reaches the end of the first page and starts the load of page
        // 2.
        list(main, -1).scrollToPosition(20);
        waitFor(() -> all.equals(rows(main, -1)));
        // Page 2 must be asked for exactly once, so repeated scroll or layout events must not load
        // it again.
        assertEquals(1, Collections.frequency(allTabPages(), "2"));
        // a category tab: that category's actions
        for (int category : new int[]{6, 7, 8}) {
            // A category tab's page number is its category id (6, 7 or 8); its rows must equal
            // that category's action list, which must be non-empty and differ from the "all" tab.
            List<Long> offers = serverRows("listCPA", "category_id", "" + category);
            assertTrue(!offers.isEmpty() && !offers.equals(all));
            waitFor(() -> offers.equals(rows(main, category)));
        }
        // In the user's own offers, page 1 must list 101, 201, 203, 202 in that order and page 4
        // only 101 and 202.
        main.selectItem(MainActivitySlidingMenu.Position.MY_APPS.ordinal());
        waitFor(() -> Arrays.asList(101L, 201L, 203L, 202L).equals(rows(main, 1)));
        waitFor(() -> Arrays.asList(101L, 202L).equals(rows(main, 4)));
    }

    @Test
    public void allTabPagesItsActionsWhenNoInstallIsLeft() throws Exception {
        // anna has done both installs of her country
        MainActivitySlidingMenu main = offers("anna@example.com", "anna123");
        // With no installs left the "all" tab holds actions only, and the first page must reach 20
        // rows before the scroll.
        assertTrue(serverRows("listCPI").isEmpty());
        int total = serverRows("listCPA").size() + serverRows("listCPA", "page", "2").size();
        waitFor(() -> rows(main, -1) != null && rows(main, -1).size() >= 20);
        // Scrolling to 19, the last row of a 20-row page, must still load the next action page;
        // total > 20 proves that a second page existed.
        list(main, -1).scrollToPosition(19);
        waitFor(() -> rows(main, -1).size() == total && total > 20);
    }

    @Test
    public void installOfferIsStartedNoticedOpenedAndDeleted() throws Exception {
        MainActivitySlidingMenu main = offers("ivan@example.com", "ivan123");
        waitFor(() -> rows(main, -1) != null && rows(main, -1).contains(101L));
        RecyclerView rv = list(main, -1);
        // Measuring and laying out with a 480 by 2000 box creates the view holders; without a
        // layout findViewHolderForAdapterPosition gives null.
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 2000);
        rv.findViewHolderForAdapterPosition(rows(main, -1).indexOf(101L)).itemView.performClick();
        // The row click opens CpiActivity for a result, and this intent is reused for every
        // CpiActivity built later in this test.
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CpiActivity.class.getName(), open.getComponent().getClassName());

        CpiActivity cpi = Robolectric.buildActivity(CpiActivity.class, open).setup().get();
        TextView upper = (TextView) cpi.findViewById(R.id.pb_install);
        waitFor(() -> "Словесная головоломка".equals(((TextView) cpi.findViewById(R.id.tv_title)).getText().toString()));
        // For an offer not yet installed, the upper button opens the market page of the offer's
        // package.
        upper.performClick();
        waitFor(() -> Intent.ACTION_VIEW.equals(shadowOf(cpi).peekNextStartedActivity().getAction()));
        assertEquals("market://details?id=org.example.wordpuzzle", shadowOf(cpi).getNextStartedActivity().getDataString());

        // The app arrives: the receiver starts InstallPackageService, which reports it.
        install("org.example.wordpuzzle");
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.wordpuzzle"));
        // The PACKAGE_ADDED intent goes straight to the first receiver registered for it instead
        // of being broadcast.
        shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(added).get(0)
                .onReceive(RuntimeEnvironment.getApplication(), added);
        Intent service = null;
        // Every started service is drained and the last InstallPackageService intent is kept, so
        // other services started earlier are skipped.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (InstallPackageService.class.getName().equals(i.getComponent().getClassName())) service = i;
        }
        assertNotNull(service);
        // handleIntent runs the service's work on the test thread, so its report is already sent
        // when the wait begins.
        Robolectric.buildIntentService(InstallPackageService.class, service).create().handleIntent();
        // The server must now record the install, so was_installed is no longer 0.
        waitFor(() -> !"0".equals(post("action", "getCPI", "auth", authOf(), "id", "101").getString("was_installed")));

        // A new screen loads the offer again and must show the open label; tapping it launches the
        // package, and the server must then record status 2.
        CpiActivity again = Robolectric.buildActivity(CpiActivity.class, open).setup().get();
        waitFor(() -> cpi.getString(R.string.open).equals(((TextView) again.findViewById(R.id.pb_install)).getText().toString()));
        again.findViewById(R.id.pb_install).performClick();
        assertEquals("org.example.wordpuzzle", shadowOf(again).getNextStartedActivity().getComponent().getPackageName());
        waitFor(() -> "2".equals(post("action", "getCPI", "auth", authOf(), "id", "101").getString("status")));

        CpiActivity done = Robolectric.buildActivity(CpiActivity.class, open).setup().get();
        // With status 2 the button turns into delete; after confirming, the screen returns id 101.
        waitFor(() -> cpi.getString(R.string.action_delete).equals(((TextView) done.findViewById(R.id.pb_install)).getText().toString()));
        done.findViewById(R.id.pb_install).performClick();
        ((android.support.v7.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(done::isFinishing);
        assertEquals(101L, shadowOf(done).getResultIntent().getLongExtra("id", 0));
        // Handing that result to the main screen must remove 101 from the "all" tab.
        shadowOf(main).receiveResult(open, android.app.Activity.RESULT_OK, shadowOf(done).getResultIntent());
        // The list must be non-empty, so a list that has not loaded yet can't pass.
        waitFor(() -> rows(main, -1) != null && !rows(main, -1).isEmpty() && !rows(main, -1).contains(101L));
    }

    /**
     * The auth of the user row in the app's database, which signIn wrote.
     */
    static String authOf() {
        return com.ixdevia.app.entity.UserModel.getUserFromDatabase(RuntimeEnvironment.getApplication()).getAuth();
    }

    /** A started, installed and opened offer with a check (modering 0): the check screen from the offer. */
    @Test
    public void checkSendsTheDescriptionWithFilesAndRefusesAnEmptyOne() throws Exception {
        // Offer 102 is brought to the check step straight on the server: started, its app
        // reported, then opened; the package is also installed on the device.
        String auth = signInWithProfile("ivan@example.com", "ivan123");
        post("action", "startCP", "auth", auth, "id", "102", "type", "0");
        post("action", "sendApps", "auth", auth, "apps", "[\"org.example.budget\"]");
        post("action", "openApp", "auth", auth, "cpid", "102");
        install("org.example.budget");
        CpiActivity cpi = Robolectric.buildActivity(CpiActivity.class, offerIntent(CpiActivity.class, 0, 102, 0)).setup().get();
        // The mode 0 screen with status 0 shows the check label once it has loaded, and tapping it
        // opens the check section for a result.
        waitFor(() -> cpi.getString(R.string.offer_check).equals(((TextView) cpi.findViewById(R.id.pb_install)).getText().toString()));
        cpi.findViewById(R.id.pb_install).performClick();
        Intent check = shadowOf(cpi).getNextStartedActivityForResult().intent;

        MainActivitySlidingMenu main = Robolectric.buildActivity(MainActivitySlidingMenu.class, check).setup().get();
        FragmentCheck fragment = (FragmentCheck) main.getSupportFragmentManager().findFragmentByTag("FragmentCheck");
        assertNotNull(fragment);
        Button send = (Button) fragment.getView().findViewById(R.id.btn_send);
        EditText text = (EditText) fragment.getView().findViewById(R.id.et_message);
        send.performClick();
        // Sending with an empty message must set an error on the field.
        assertNotNull(text.getError());

        // A small text file in the cache serves as the second attachment.
        File shot = new File(main.getCacheDir(), "receipt.txt");
        try (FileWriter w = new FileWriter(shot)) {
            w.write("order 42");
        }
        // a gallery photo through the attach menu, answered as the gallery does (a content:// Uri)
        shadowOf(main).clickMenuItem(R.id.action_attach);
        // Idle so the attach menu's DialogFileChoser is committed before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DialogFileChoser")).getDialog()
                .findViewById(R.id.ll_gallery).performClick();
        // The gallery choice must start ACTION_PICK; its result is the content Uri from
        // galleryPhoto.
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, android.app.Activity.RESULT_OK, StubServerRule.galleryPhoto(main));
        // The file is attached by calling onActivityResult directly, with request code 2 and the
        // path in a fileSelected extra.
        fragment.onActivityResult(2, android.app.Activity.RESULT_OK, new Intent().putExtra("fileSelected", shot.getPath()));
        text.setText("Signed up as ivan");
        send.performClick();
        // Status 1 on the server means the check has arrived.
        waitFor(() -> "1".equals(post("action", "getCPI", "auth", auth, "id", "102").getString("status")));
        // The first verifyCP request must list the attachments in the order they were added:
        // files[0] a PNG with a generated imageN name, files[1] receipt.txt of type text/plain.
        Map<String, String> sent = received("verifyCP").get(0);
        assertTrue(sent.get("files[0]").matches("image\\d+\\.png image/png"));
        assertEquals("receipt.txt text/plain", sent.get("files[1]"));
        // A confirmation dialog must then show.
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void manualModerationOfferOpensTheAppFromItsDialog() throws Exception {
        // Without openApp the started, installed offer 102 shows the open label; the button leads
        // through DialogCPIManualModFragment, whose own button launches the app and makes the
        // server record was_opened.
        String auth = signInWithProfile("ivan@example.com", "ivan123");
        post("action", "startCP", "auth", auth, "id", "102", "type", "0");
        post("action", "sendApps", "auth", auth, "apps", "[\"org.example.budget\"]");
        install("org.example.budget");
        CpiActivity cpi = Robolectric.buildActivity(CpiActivity.class, offerIntent(CpiActivity.class, 0, 102, 0)).setup().get();
        waitFor(() -> cpi.getString(R.string.open).equals(((TextView) cpi.findViewById(R.id.pb_install)).getText().toString()));
        cpi.findViewById(R.id.pb_install).performClick();
        // Idle so the dialog is committed before it is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((android.support.v4.app.DialogFragment) cpi.getSupportFragmentManager()
                .findFragmentByTag("DialogCPIManualModFragment")).getDialog().findViewById(R.id.btn_open_google_play).performClick();
        assertEquals("org.example.budget", shadowOf(cpi).getNextStartedActivity().getComponent().getPackageName());
        waitFor(() -> !"0".equals(post("action", "getCPI", "auth", auth, "id", "102").getString("was_opened")));
    }

    @Test
    public void listRefreshWithoutTheServerStopsTheSpinnerAndSaysSo() throws Exception {
        MainActivitySlidingMenu main = offers("demo@example.com", "demo123");
        waitFor(() -> rows(main, -1) != null && !rows(main, -1).isEmpty());
        // The server is stopped after the list has loaded, so the refresh's request fails.
        srv.server.stop();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) ((View) list(main, -1).getParent());
        // The listener is read from mListener by reflection and called directly, as a swipe would
        // call it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        assertEquals(main.getString(R.string.need_internet_connection), errorShown(main));
        // The spinner must be off once the error has shown.
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void offerTabsOpenWithAStoredCategoryWithoutAType() throws Exception {
        signInWithProfile("demo@example.com", "demo123");
        ArrayList<CategoryModel> categories = CategoryModel.getCategoryFromDatabase(RuntimeEnvironment.getApplication());
        // Category 6 is stored again with a null type; the "all" tab must still load rows.
        for (CategoryModel c : categories) if (c.getId() == 6) c.setType(null);
        CategoryModel.updateCategoryInDatabase(RuntimeEnvironment.getApplication(), categories);
        MainActivitySlidingMenu main = Robolectric.buildActivity(MainActivitySlidingMenu.class).setup().get();
        main.findViewById(R.id.ll_cp).performClick();
        waitFor(() -> rows(main, -1) != null && !rows(main, -1).isEmpty());
    }

    /** A check of an offer not started (the server refuses it) is never shown as sent. */
    @Test
    public void checkRefusedOrNotSentShowsAnErrorAndNoConfirmation() throws Exception {
        // Offer 102 is never started for this user, so the server refuses verifyCP.
        signInWithProfile("ivan@example.com", "ivan123");
        // the stored error list is the server's current one but has no text for the refusal's code
        ErrorModel.setUpdated(1700000000L);
        ErrorModel.updateErrorsInDatabase(RuntimeEnvironment.getApplication(),
                new ArrayList<>(Collections.singletonList(new ErrorModel(2, "Wrong login"))));
        MainActivitySlidingMenu main = checkScreen().get();
        View send = main.findViewById(R.id.btn_send);
        ((EditText) main.findViewById(R.id.et_message)).setText("Signed up as ivan");
        send.performClick();
        // With an error list that lacks the refusal's code, the app must show the retry text.
        assertEquals(main.getString(R.string.error_retry), errorShown(main));

        // the refusal arrives, then the connection is lost before its text is asked for
        shadowOf(Looper.getMainLooper()).idle();
        send.performClick();
        // the main looper stays as it is until the reply is posted: running it here could take the reply and ask for its text
        for (long end = System.currentTimeMillis() + 10000; received("verifyCP").size() < 2
                || shadowOf(Looper.getMainLooper()).isIdle(); Thread.sleep(10)) {
            // The loop waits, without running the main looper, until the second verifyCP has
            // reached the server and a task is queued on the looper; after 10 seconds the assert
            // fails.
            assertTrue(System.currentTimeMillis() < end);
        }
        // With the server stopped now, the app's request for the refusal's text fails and must
        // show the no-connection text.
        srv.server.stop();
        assertEquals(main.getString(R.string.need_internet_connection), errorShown(main));

        // no connection at all
        send.performClick();
        // With the server down the send itself fails and shows the same text; the screen must stay
        // open through all three failures.
        assertEquals(main.getString(R.string.need_internet_connection), errorShown(main));
        assertFalse(main.isFinishing());
    }

    @Test
    public void checkReplyAfterLeavingTheScreenIsDropped() throws Exception {
        // The check is sent and the screen destroyed before the reply can be delivered.
        String auth = signInWithProfile("ivan@example.com", "ivan123");
        post("action", "startCP", "auth", auth, "id", "102", "type", "0");
        ActivityController<MainActivitySlidingMenu> check = checkScreen();
        ((EditText) check.get().findViewById(R.id.et_message)).setText("Signed up as ivan");
        check.get().findViewById(R.id.btn_send).performClick();
        // The full teardown runs, so the late reply meets a destroyed screen.
        check.pause().stop().destroy();
        waitFor(() -> "1".equals(post("action", "getCPI", "auth", auth, "id", "102").getString("status")));
        // The sleep lets the reply be posted and idle then delivers it; the test passes as long as
        // that delivery throws nothing.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen's dialog with the screen's button, rotates the screen; returns the rotated screen. */
    private static <T extends FragmentActivity> T rotatedWithDialog(Class<T> screen, int mode, long id, int status,
                                                                    int button, String tag, String cost) throws Exception {
        // Waits until the button has a label and the cost matches, so the click acts on a loaded
        // offer.
        ActivityController<T> controller = Robolectric.buildActivity(screen, offerIntent(screen, mode, id, status)).setup();
        waitFor(() -> ((TextView) controller.get().findViewById(button)).getText().length() > 0
                && cost.equals(((TextView) controller.get().findViewById(R.id.riv_cost)).getText().toString()));
        controller.get().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys and rebuilds the activity as a rotation does; controller.get() then
        // returns the new instance, and the dialog must come back under the same tag.
        controller.recreate();
        // the new screen loads its offer again before the user acts on the dialog
        waitFor(() -> cost.equals(((TextView) controller.get().findViewById(R.id.riv_cost)).getText().toString()));
        DialogFragment dialog = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag(tag);
        // The restored dialog must still show the offer, e.g. "Offer: 102".
        assertEquals("Offer: " + id, ((TextView) dialog.getDialog().findViewById(R.id.tv_offer_id)).getText().toString());
        return controller.get();
    }

    /**
     * Unlike CpaOfferTest's version, no idle runs first, so the dialog must already be committed.
     */
    private static void clickDialogButton(FragmentActivity screen, String tag, int button) {
        ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(button).performClick();
    }

    @Test
    public void installDialogsSurviveARotation() throws Exception {
        String auth = signInWithProfile("ivan@example.com", "ivan123");
        // First the not-started offer's DialogCPIFragment; then, after offer 102 is started and
        // its app installed, the manual moderation dialog, whose button must still launch the app
        // on the rebuilt screen.
        rotatedWithDialog(CpiActivity.class, 0, 102, -1, R.id.pb_install, "DialogCPIFragment", "25");

        post("action", "startCP", "auth", auth, "id", "102", "type", "0");
        post("action", "sendApps", "auth", auth, "apps", "[\"org.example.budget\"]");
        install("org.example.budget");
        CpiActivity cpi = rotatedWithDialog(CpiActivity.class, 0, 102, 0, R.id.pb_install, "DialogCPIManualModFragment", "25");
        clickDialogButton(cpi, "DialogCPIManualModFragment", R.id.btn_open_google_play);
        assertEquals("org.example.budget", shadowOf(cpi).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void actionDialogsSurviveARotation() throws Exception {
        signInWithProfile("ivan@example.com", "ivan123");
        // The action, video and referral dialogs are each restored after recreate, and their start
        // buttons must still work.
        CpaActivity cpa = rotatedWithDialog(CpaActivity.class, 1, 201, -1, R.id.pb_install, "DialogCPAFragment", "120");
        clickDialogButton(cpa, "DialogCPAFragment", R.id.btn_start_cpa);
        waitFor(() -> shadowOf(cpa).peekNextStartedActivity() != null);
        assertTrue(shadowOf(cpa).getNextStartedActivity().getDataString().endsWith("/go/201/3"));

        CpaVideoOfferActivity video = rotatedWithDialog(CpaVideoOfferActivity.class, 1, 301, -1, R.id.pb_install, "DialogCPAFragment", "2");
        clickDialogButton(video, "DialogCPAFragment", R.id.btn_start_cpa);
        assertEquals(YouTubeActivity.class.getName(), shadowOf(video).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // The referral offer uses another seeded user, signed in over the first one.
        String auth = signInWithProfile("anna@example.com", "anna123");
        ReferralCpaActivity ref = rotatedWithDialog(ReferralCpaActivity.class, 1, 401, -1, R.id.pb_install, "DialogCPAFragmentTestRefferal", "50");
        clickDialogButton(ref, "DialogCPAFragmentTestRefferal", R.id.btn_start_cpa);
        assertTrue(ref.isFinishing());
        assertEquals(401L, shadowOf(ref).getResultIntent().getLongExtra("id", 0));
        waitFor(() -> "0".equals(post("action", "getCPA", "auth", auth, "id", "401").getString("status")));
    }
}
