/*
 * Exercises the settings screen, the daily streak dialog, the FAQ, push history and the referrals
 * tile of the main activity under Robolectric against the stub server. Each test signs in and
 * starts the main activity. It then reaches a screen by menu item, sliding-menu row or tile, and
 * waits until that fragment occupies content_frame. Server state is seeded or read back through
 * direct posts with the session token. Fixed one-second pauses let reloads that have no observable
 * end settle before the assertions run.
 */
package com.ixdevia.app.fragment;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.StubServerRule;
import com.ixdevia.app.activity.MainActivitySlidingMenu;
import com.ixdevia.app.adapter.AdapterPushHistory;
import com.ixdevia.app.dialog.DialogPostReg;
import com.ixdevia.app.entity.MyGridView;
import com.ixdevia.app.entity.PushModel;
import com.ixdevia.app.utils.Prefs;

import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;

import static com.ixdevia.app.StubServerRule.post;
import static com.ixdevia.app.StubServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11: settings, daily streak, FAQ, push history and referrals, from the app's screens against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    /**
     * The rule runs the stub server. Tests read its received request log and, by reflection, its
     * catalogue state.
     */
    @Rule
    public StubServerRule srv = new StubServerRule();

    /**
     * Session token from signing in, used for direct posts.
     */
    private String auth;
    /**
     * Reassigned whenever a test starts or recreates the main activity.
     */
    private MainActivitySlidingMenu activity;

    @Before
    public void signIn() throws Exception {
        auth = StubServerRule.signIn("demo@example.com", "demo123");
    }

    /**
     * Polls until the fragment in content_frame is of the requested class, then returns it cast to
     * that class.
     */
    private <T extends Fragment> T screen(Class<T> screen) throws Exception {
        waitFor(() -> screen.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        return screen.cast(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    private FragmentOptions openOptions() throws Exception {
        // Each call starts a new main activity, so calling it again after finish() acts as a
        // restart.
        activity = StubServerRule.startMain().get();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        FragmentOptions options = screen(FragmentOptions.class);
        // the screen's own getUser reload rebinds the controls and asks for the counts again: let it land first
        long settled = System.currentTimeMillis() + 1000;
        // The deadline is fixed before polling, so this waits about one second whatever else
        // happens.
        waitFor(() -> System.currentTimeMillis() > settled);
        return options;
    }

    /** A row of the left sliding menu (5 push history, 6 FAQ). */
    private void menuRow(int row) {
        // Passes the row's own adapter view as the clicked view, so the menu's listener gets a
        // real row rather than null.
        ListView menu = (ListView) activity.getSlidingMenu().getMenu().findViewById(R.id.lv_menu);
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Presses the positive button of the most recent AlertDialog, then idles so the effects of its
     * handler are applied before the caller asserts.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsAreSavedAndShownAgainAfterARestart() throws Exception {
        openOptions();
        // Push starts out on, so the click below turns it off.
        waitFor(() -> text(R.id.tv_push_enable).equals(activity.getString(R.string.options_on)));
        activity.findViewById(R.id.rl_push_enable).performClick();
        activity.findViewById(R.id.rl_adult_enable).performClick();
        // Monthly e-mail is the choice the server later stores as settings_email 2.
        activity.findViewById(R.id.rl_notif_monthly).performClick();
        MyGridView categories = (MyGridView) activity.findViewById(R.id.mgvOptionsMain);
        waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getCount() > 0);
        // the first category's check box, flipped
        int category = ((com.ixdevia.app.entity.CategoryModel) categories.getAdapter().getItem(0)).getId();
        // The \b boundaries match the id only as a whole number: for id 3, "[1,3]" matches but
        // "[13]" does not.
        boolean had = post("action", "getUser", "auth", auth, "id", "").getJSONArray("settings_category").toString()
                .matches(".*\\b" + category + "\\b.*");
        categories.getAdapter().getView(0, null, categories).findViewById(R.id.rl_main).performClick();
        // A single save sends push, adult, e-mail frequency and categories together.
        activity.findViewById(R.id.pb_save_settings).performClick();

        // Polling on push being 0 waits for the save to land before the other fields are read.
        waitFor(() -> post("action", "getUser", "auth", auth, "id", "").getInt("settings_push") == 0);
        JSONObject saved = post("action", "getUser", "auth", auth, "id", "");
        assertEquals(1, saved.getInt("settings_adult"));
        assertEquals(2, saved.getInt("settings_email"));
        // The first category's membership is the opposite of what it was before the click.
        assertEquals(!had, saved.getJSONArray("settings_category").toString().matches(".*\\b" + category + "\\b.*"));

        // restart: the new screen shows what the server keeps
        activity.finish();
        openOptions();
        // After the restart, the controls come from the server's stored values, not from the
        // earlier screen.
        waitFor(() -> text(R.id.tv_push_enable).equals(activity.getString(R.string.options_off)));
        assertEquals(activity.getString(R.string.options_on), text(R.id.tv_adult_enable));
        assertTrue(((RadioButton) activity.findViewById(R.id.rb_notif_monthly)).isChecked());
    }

    @Test
    public void changingTheLanguageRecreatesTheScreensInEnglish() throws Exception {
        // The controller is kept because changing the language replaces the activity it holds.
        ActivityController<MainActivitySlidingMenu> main = StubServerRule.startMain();
        activity = main.get();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        screen(FragmentOptions.class);
        // The screen starts in Russian, the default language here.
        assertEquals("Настройки", activity.getTitle().toString());
        Spinner language = (Spinner) activity.findViewById(R.id.sp_language);
        // Clicks the checked row at index 1 of the drop-down, which selects English.
        language.getAdapter().getDropDownView(1, null, language).findViewById(R.id.ctvSpinner).performClick();
        // Recreation swaps the controller's activity, so the test waits for a new instance before
        // looking again.
        waitFor(() -> main.get() != activity);
        activity = main.get();
        screen(FragmentOptions.class);
        assertEquals(1, Prefs.getLanguage(activity));
        assertEquals("On", text(R.id.tv_push_enable));
        assertEquals("Settings", activity.getTitle().toString());
    }

    @Test
    public void refusedCountComesFromTheServerAndResetClearsIt() throws Exception {
        openOptions();
        // The server's cancelled count must be positive for the reset to show a change.
        int cancelled = post("action", "getListCounts", "auth", auth).getInt("cancelled");
        assertTrue(cancelled > 0);
        waitFor(() -> text(R.id.tv_refused).equals("" + cancelled));

        activity.findViewById(R.id.pb_refused).performClick();
        confirm();
        // The screen shows 0 right after confirming, and the server reaches 0 later.
        assertEquals("0", text(R.id.tv_refused));
        waitFor(() -> post("action", "getListCounts", "auth", auth).getInt("cancelled") == 0);
    }

    @Test
    public void honorsRowShowsTheStreakOfLastEnter() throws Exception {
        openOptions();
        activity.findViewById(R.id.ll_honors).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dsg") != null);
        android.app.Dialog dialog = ((android.support.v4.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("dsg")).getDialog();
        // the server counts this enter as the first day of the run
        assertEquals("1", ((TextView) dialog.findViewById(R.id.tv_cur_day)).getText().toString());

        // tapped again and left for the FAQ before the answer: the answer is dropped
        dialog.dismiss();
        activity.findViewById(R.id.ll_honors).performClick();
        // Row 6 opens the FAQ before the second streak answer arrives, and the test passes once
        // the FAQ loads.
        menuRow(6);
        screen(FragmentFAQ.class);
        ExpandableListView faq = (ExpandableListView) activity.findViewById(R.id.lvExp);
        waitFor(() -> faq.getExpandableListAdapter() != null);
    }

    @Test
    public void faqShowsTheArticlesInTheChosenLanguageEachExpandingToItsText() throws Exception {
        // Language 1 is set before the start, so the FAQ is asked for in English.
        Prefs.setLanguage(org.robolectric.RuntimeEnvironment.getApplication(), 1);
        activity = StubServerRule.startMain().get();
        menuRow(6);
        screen(FragmentFAQ.class);
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.lvExp);
        waitFor(() -> list.getExpandableListAdapter() != null);
        // The first FAQ entry's articles give the expected groups in order, each with one child
        // holding its text.
        JSONArray articles = post("action", "getFaq", "lang", "en").getJSONArray("faq").getJSONObject(0).getJSONArray("articles");
        assertEquals(articles.length(), list.getExpandableListAdapter().getGroupCount());
        for (int i = 0; i < articles.length(); i++) {
            assertEquals(articles.getJSONObject(i).getString("name"), list.getExpandableListAdapter().getGroup(i));
            assertEquals(articles.getJSONObject(i).getString("text"),
                    ((TextView) list.getExpandableListAdapter().getChildView(i, 0, true, null, list)
                            .findViewById(R.id.tv_faq_text)).getText().toString());
        }
    }

    @Test
    public void faqWithoutArticlesInTheLanguageLeavesTheListEmpty() throws Exception {
        // the server's catalogue has no Russian articles: it answers {"faq":[{}]}
        ((JsonObject) ReflectionHelpers.getField(ReflectionHelpers.getField(srv.server, "state"), "catalogue")).getAsJsonObject("faq").remove("ru");
        activity = StubServerRule.startMain().get();
        menuRow(6);
        screen(FragmentFAQ.class);
        // Waiting for the getFaq request, then a further second, lets the empty answer be handled
        // before the check.
        waitFor(() -> srv.server.received.stream().anyMatch(r -> "getFaq".equals(r.get("action"))));
        long settled = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settled);
        // With no articles, no adapter is ever set.
        assertNull(((ExpandableListView) activity.findViewById(R.id.lvExp)).getExpandableListAdapter());
    }

    @Test
    public void pushHistoryListsTheUsersPushesNewestFirst() throws Exception {
        // A withdrawal request of 1 produces a new push that should head the history.
        post("action", "outputMoney", "auth", auth, "transaction_card", "41001", "transaction_currency", "RUR",
                "pay_systems", "1", "money", "1", "password", "demo123");
        activity = StubServerRule.startMain().get();
        menuRow(5);
        screen(FragmentPushHistory.class);
        ListView list = (ListView) activity.findViewById(R.id.lv_push_history);
        waitFor(() -> list.getAdapter() != null);
        // Reads the adapter's private pushModels list by reflection, since the adapter does not
        // expose its items.
        Field field = AdapterPushHistory.class.getDeclaredField("pushModels");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        ArrayList<PushModel> pushes = (ArrayList<PushModel>) field.get(list.getAdapter());
        assertEquals(post("action", "pushHistory", "auth", auth).getJSONArray("push_list").length(), pushes.size());
        assertTrue(pushes.size() > 1 && pushes.get(0).getText().startsWith("Withdrawal request of 1"));
        for (int i = 1; i < pushes.size(); i++) {
            // Created times are parsed as numbers, and equal times are allowed next to each other.
            assertTrue(Long.parseLong(pushes.get(i - 1).getCreated()) >= Long.parseLong(pushes.get(i).getCreated()));
        }
    }

    @Test
    public void referralsTileShowsTheFiguresAndKeepsThePromoCode() throws Exception {
        activity = StubServerRule.startMain().get();
        // The referrals tile is polled for because the main screen fills it in after start-up.
        waitFor(() -> activity.findViewById(R.id.sll_main_referrals) != null);
        activity.findViewById(R.id.sll_main_referrals).performClick();
        screen(FragmentReferrals.class);
        JSONObject ref = post("action", "getRef", "auth", auth);
        // The expected text is the referrals format string filled with the server's link, code,
        // clicks, registrations, balance and currency.
        String expected = activity.getString(R.string.referrals_figures, ref.getString("link"), ref.getString("promo_code"),
                ref.getInt("clicks"), ref.getInt("regs"), ref.getInt("balance"), activity.getString(R.string.currency));
        waitFor(() -> text(R.id.tv_referrals).equals(expected));
        // Opening the screen stores the user's own promo code in Prefs.
        assertEquals(ref.getString("promo_code"), Prefs.getMyPromo(activity));

        // the profile form refuses the user's own promo code and takes another user's
        DialogPostReg profile = new DialogPostReg();
        profile.show(activity.getSupportFragmentManager(), "DialogPostReg");
        waitFor(() -> profile.getDialog() != null);
        TextView promo = (TextView) profile.getDialog().findViewById(R.id.et_promo_code);
        promo.setText(ref.getString("promo_code"));
        profile.getDialog().findViewById(R.id.btn_next).performClick();
        assertEquals(activity.getString(R.string.error_promo), String.valueOf(promo.getError()));
        // The code is numeric here, so adding one gives another user's code, which the form
        // accepts without an error.
        promo.setText(String.valueOf(Integer.parseInt(ref.getString("promo_code")) + 1));
        profile.getDialog().findViewById(R.id.btn_next).performClick();
        assertEquals(null, promo.getError());
    }
}
