/*
 * Signs in to the stub server of StubServerRule, starts the main screen and drives the balance,
 * withdrawal, balance-history and rating screens. Each screen is checked against what the same
 * server answers to the test's own post calls. Screen loads are asynchronous, so every check waits
 * with waitFor until the UI reaches the expected state. The rate, pay systems, error texts and
 * page contents are read from the server instead of being written into the test. Helpers open a
 * cabinet tile, fill and submit the withdrawal form, read and close either the local alert or the
 * shared error box, and fire pull-to-refresh through the layout's listener. The history and rating
 * tests first add rows so that paging crosses the server's page size of 20. Some tests then end
 * the session or stop the server to reach the failure paths.
 */
package com.ixdevia.app.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.StubServerRule;
import com.ixdevia.app.activity.MainActivitySlidingMenu;
import com.ixdevia.app.dialog.DialogMessage;
import com.ixdevia.app.entity.BalanceModel;
import com.ixdevia.app.entity.RateModel;
import com.ixdevia.app.utils.Prefs;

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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static com.ixdevia.app.StubServerRule.post;
import static com.ixdevia.app.StubServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 9: balance, withdrawal, balance history and rating, from the cabinet against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class BalanceTest {

    @Rule
    public StubServerRule srv = new StubServerRule();

    /**
     * Holds the session token from signIn, used for the test's own server calls so they act as the
     * same user the app shows.
     */
    private String auth;
    /**
     * Set by open, or by a test that starts the main screen itself; the view helpers read through
     * it.
     */
    private MainActivitySlidingMenu activity;

    @Before
    public void signIn() throws Exception {
        auth = StubServerRule.signIn("demo@example.com", "demo123");
    }

    /** Starts the app signed in and opens a cabinet tile. */
    private <T extends Fragment> T open(int tile, Class<T> screen) throws Exception {
        activity = StubServerRule.startMain().get();
        // The tile exists only once the main screen has built its layout, so clicking at once
        // could find no view.
        waitFor(() -> activity.findViewById(tile) != null);
        activity.findViewById(tile).performClick();
        return screen(screen);
    }

    /** The balance screen, once its first load (the rate) is in, so a later request of the same kind isn't dropped as a repeat. */
    private void openBalance() throws Exception {
        open(R.id.sll_main_balance, FragmentBalans.class);
        waitFor(() -> text(R.id.tv_cur_cours).endsWith("RUR"));
    }

    private <T extends Fragment> T screen(Class<T> screen) throws Exception {
        // The click replaces the content fragment asynchronously. Waiting for an instance of the
        // wanted class avoids returning the previous screen.
        waitFor(() -> screen.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        return screen.cast(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private double money() throws Exception {
        // Reads the balance from the server's getCounts answer, independent of what the screen
        // shows.
        return post("action", "getCounts", "auth", auth).getDouble("money");
    }

    private static String format(double value) {
        // Gives two decimals, as the screen is expected to print sums: 12.5 becomes "12.50".
        return new DecimalFormat("0.00").format(value);
    }

    private void withdraw(String wallet, String sum, String password) {
        ((TextView) activity.findViewById(R.id.et_wallet)).setText(wallet);
        ((TextView) activity.findViewById(R.id.et_summ)).setText(sum);
        ((TextView) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.withdraw).performClick();
    }

    private String serverError(int code) throws Exception {
        // Fetches the Russian error table and returns the description for the given code, so
        // expectations follow the server's texts. A code missing from the table fails the test.
        JSONArray list = post("action", "getErrors", "lang", "ru").getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getInt("err_code") == code) return list.getJSONObject(i).getString("err_descr");
        }
        throw new AssertionError("no error " + code);
    }

    /** The screen's own check: the latest alert's message, then the alert closed. */
    private static String alertShown() {
        // The screen's local checks show an AlertDialog, whose text sits in the platform message
        // view.
        Dialog alert = ShadowDialog.getLatestDialog();
        String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        alert.dismiss();
        return message;
    }

    /** Waits for the shared error box, reads its body and closes it. */
    private String errorShown() throws Exception {
        DialogMessage box = DialogMessage.getInstanse();
        // Waits for both conditions, because the fragment can be added before its dialog has been
        // created.
        waitFor(() -> box.isAdded() && box.getDialog() != null);
        String body = ((TextView) box.getDialog().findViewById(R.id.tv_body)).getText().toString();
        // The box is closed through its own button, and the wait for removal makes the next
        // errorShown wait for a fresh showing instead of reading this one.
        box.getDialog().findViewById(R.id.tv_button).performClick();
        waitFor(() -> !box.isAdded());
        return body;
    }

    @Test
    public void balanceShowsTheMoneyAndItsValueAtTheServersRate() throws Exception {
        openBalance();
        double money = money();
        // The rate comes from the server's getCourse answer, under course.rur.
        double rur = post("action", "getCourse", "auth", auth).getJSONObject("course").getDouble("rur");

        // The label reads the exchange text, a space, money times rate in two decimals, then "
        // RUR". With a balance of 10 and a rate of 2 it ends in "20.00 RUR".
        waitFor(() -> text(R.id.tv_cur_cours).equals(activity.getString(R.string.tv_allow_to_exchange) + " " + format(money * rur) + " RUR"));
        assertEquals(format(money) + " " + activity.getString(R.string.currency), text(R.id.tv_balance));
        // the pay systems of the startup chain, in the server's order
        Spinner wallets = (Spinner) activity.findViewById(R.id.sp_wallet_pick);
        JSONArray paySystems = post("action", "getPaySystems").getJSONArray("pay_systems");
        // The spinner lists exactly the server's pay systems, and its first item is the "ps" value
        // of the server's first entry, so the order is kept.
        assertEquals(paySystems.length(), wallets.getAdapter().getCount());
        assertEquals(paySystems.getJSONObject(0).getString("ps"), wallets.getAdapter().getItem(0));
    }

    @Test
    public void withdrawalToAGameAccountGoesToTheHistoryAndTheBalanceDrops() throws Exception {
        openBalance();
        double before = money();
        // position 3 of the server's pay systems: a game account by e-mail, 21 at the least
        Spinner wallets = (Spinner) activity.findViewById(R.id.sp_wallet_pick);
        // The test selects the pay system by clicking the drop-down view at position 3. The
        // address label then switches to the game-account prompt.
        wallets.getAdapter().getDropDownView(3, null, wallets).performClick();
        assertEquals(activity.getString(R.string.balans_enter_wot), text(R.id.tv_address_value));
        // the redrawn spinner drops the e-wallet's letters-and-digits filter
        waitFor(() -> ((TextView) activity.findViewById(R.id.et_wallet)).getFilters().length == 0);

        withdraw("player@example.com", "20", "demo123");
        // 20 is below the minimum of 21, so the screen refuses it with its own alert rather than
        // showing a server error.
        assertEquals(activity.getString(R.string.wot_min_sum), alertShown());

        withdraw("player@example.com", "21", "demo123");
        // Waits until the screen shows the old balance less 21, then checks that the server's
        // balance agrees within 1e-9.
        waitFor(() -> text(R.id.tv_balance).equals(format(before - 21)));
        assertEquals(before - 21, money(), 1e-9);

        activity.findViewById(R.id.balance_history).performClick();
        screen(FragmentBalanceHistory.class);
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The history list shows the newest item first, so item 0 is this withdrawal: sum "21.00",
        // status 0, type 1, with a text ending in the wallet.
        BalanceModel newest = (BalanceModel) list.getAdapter().getItem(0);
        assertEquals("21.00", newest.getSumm());
        assertEquals(0, newest.getStatus());
        assertEquals(1, newest.getType());
        assertTrue(newest.getText().endsWith("player@example.com"));
    }

    @Test
    public void withdrawalOverTheBalanceWithAWrongPasswordOrNoWalletIsRefused() throws Exception {
        openBalance();
        double before = money();

        // An empty wallet is caught on the screen before any request is sent.
        withdraw("", "5", "demo123");
        assertEquals(activity.getString(R.string.AlertWallet), alertShown());

        // 100000 exceeds the balance, so the server refuses with code 16 and the screen shows that
        // text in the shared box.
        withdraw("41001234567", "100000", "demo123");
        assertEquals(serverError(16), errorShown());
        // more digits than an int holds: the server's refusal too, no crash on the screen
        withdraw("41001234567", "10000000000", "demo123");
        assertEquals(serverError(16), errorShown());

        // The sum is allowed but the password is wrong, so the server answers code 19.
        withdraw("41001234567", "5", "wrong");
        assertEquals(serverError(19), errorShown());

        // None of the four refused attempts may change the server-side balance.
        assertEquals(before, money(), 1e-9);
    }

    @Test
    public void historyPagesRefreshesAndCancellingAWithdrawalReturnsTheSum() throws Exception {
        // 41 pending withdrawals and the seeded credits: more than two of the server's pages of 20
        for (int i = 0; i < 41; i++) {
            // Each call withdraws 0.5 to a different card number, leaving 41 pending rows on top
            // of the seeded history.
            post("action", "outputMoney", "auth", auth, "transaction_card", "4100" + i, "transaction_currency", "RUR",
                    "pay_systems", "1", "money", "0.5", "password", "demo123");
        }
        int all = 0;
        // Counts every history row by requesting page after page until the server answers an empty
        // list, so the total doesn't depend on how many rows were seeded.
        for (int page = 1; ; page++) {
            int n = post("action", "getPayHistory", "auth", auth, "page", "" + page).getJSONArray("list").length();
            if (n == 0) break;
            all += n;
        }
        final int total = all;
        openBalance();
        activity.findViewById(R.id.balance_history).performClick();
        FragmentBalanceHistory history = screen(FragmentBalanceHistory.class);
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.listview);
        // The first load shows exactly 20 rows, one server page.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 20);

        // load more at the end of the list; while the server is slow to answer the list still moves
        // there, and that asks for no page more
        synchronized (ReflectionHelpers.getField(srv.server, "state")) {
            // While the server's state lock is held, selecting row 19 and nudging the list up and
            // back down fires more end-of-list scroll events with the first load-more still
            // unanswered.
            list.setSelection(19);
            waitFor(() -> list.getLastVisiblePosition() == 19);
            list.getWrappedList().scrollListBy(-1);
            list.getWrappedList().scrollListBy(1);
        }
        // Once the lock is released the second page arrives and the count must reach 40.
        waitFor(() -> list.getAdapter().getCount() == 40);
        list.setSelection(39);
        // Selecting the last loaded row asks for the rest, which must add up to the total counted
        // above.
        waitFor(() -> list.getAdapter().getCount() == total);

        // pull to refresh: the first page again, not appended to what is shown
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.main_swipe_refresh_layout);
        refresh(swipe);
        waitFor(() -> !swipe.isRefreshing());
        // After the refresh only the first page is shown, replacing the rows rather than being
        // added to them.
        assertEquals(20, list.getAdapter().getCount());
        // and pages again from there
        list.setSelection(19);
        waitFor(() -> list.getAdapter().getCount() == 40);
        list.setSelection(39);
        waitFor(() -> list.getAdapter().getCount() == total);

        // cancel the newest (pending) withdrawal with its cross
        double before = money();
        BalanceModel newest = (BalanceModel) list.getAdapter().getItem(0);
        // The row view is built directly from the adapter to reach the cross button of row 0.
        View row = list.getAdapter().getView(0, null, list.getWrappedList());
        row.findViewById(R.id.iv_cross).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming sends the cancellation. The 0.5 must come back both in Prefs' stored money
        // and on the server.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> Prefs.getMyMoney(activity).equals(format(before + 0.5)));
        assertEquals(before + 0.5, money(), 1e-9);
        // The list loses one row, and its top item is no longer the cancelled withdrawal.
        assertTrue(list.getAdapter().getCount() == total - 1 && !newest.getId().equals(((BalanceModel) list.getAdapter().getItem(0)).getId()));

        // a refresh the server refuses (the session ended): the spinner stops and the rows stay
        post("action", "logout", "auth", auth);
        refresh(swipe);
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(total - 1, list.getAdapter().getCount());
    }

    @Test
    public void ratingPagesListUsersByEarningsAndPageAgainAfterARefresh() throws Exception {
        // 20 more users (social sign-ins): more than the server's page of 20
        for (int i = 0; i < 20; i++) post("action", "slogin", "type", "vk", "access_token", "rated" + i);
        // Page 1 holds 20 rows, so the expected count is 20 plus whatever page 2 returns: with 7
        // rows on page 2 it is 27. The test treats page 2 as the last page.
        int total = post("action", "getRatingList", "auth", auth, "page", "2").getJSONArray("list").length() + 20;
        open(R.id.sll_main_rating, FragmentCpList.class);
        FragmentCpList pager = screen(FragmentCpList.class);
        // Intervals 0, 1 and 2 match both the pager's page numbers and the server's day, week and
        // month position keys below.
        for (int interval = 0; interval < 3; interval++) {
            JSONObject server = post("action", "getRatingList", "auth", auth, "page", "1", "interval", "" + interval);
            JSONArray expected = server.getJSONArray("list");
            final int page = interval;
            // The page fragment and its adapter appear asynchronously, and a page that is off
            // screen may have no view yet.
            waitFor(() -> ratePage(pager, page) != null
                    && ((ListView) ratePage(pager, page).findViewById(R.id.listview)).getAdapter() != null);
            ListAdapter shown = ((ListView) ratePage(pager, page).findViewById(R.id.listview)).getAdapter();
            List<String> nicks = new ArrayList<>();
            List<String> expectedNicks = new ArrayList<>();
            for (int i = 0; i < shown.getCount(); i++) nicks.add(((RateModel) shown.getItem(i)).getNickname());
            for (int i = 0; i < expected.length(); i++) expectedNicks.add(expected.getJSONObject(i).getString("nickname"));
            // The nicknames must appear in the server's order for that interval.
            assertEquals(expectedNicks, nicks);
            String key = new String[]{"position_day", "position_week", "position_month"}[interval];
            // my_rate shows the user's own position for the interval, exactly as the server sends
            // it.
            assertEquals(server.getString(key), ((TextView) ratePage(pager, page).findViewById(R.id.my_rate)).getText().toString());

            // the next page at the end of the list, again after a pull to refresh
            ListView list = (ListView) ratePage(pager, page).findViewById(R.id.listview);
            list.setSelection(19);
            waitFor(() -> list.getAdapter().getCount() == total);
            // the empty page after the last one stops the paging
            list.setSelection(total - 1);
            Fragment item = rateItem(pager, page);
            waitFor(() -> !(Boolean) ReflectionHelpers.getField(item, "loadMoreItems"));
            // The refresh brings the page back to 20 rows, and the lines that follow check that
            // paging works again from there.
            refresh((SwipeRefreshLayout) ratePage(pager, page).findViewById(R.id.activity_main_swipe_refresh_layout));
            waitFor(() -> list.getAdapter().getCount() == 20);
            list.setSelection(19);
            waitFor(() -> list.getAdapter().getCount() == total);
        }
    }

    @Test
    public void ratingPagesOnAfterARotationAndARefusedOrFailedRequestLeavesTheRefreshToTheUser() throws Exception {
        // 40 more users (social sign-ins): three of the server's pages of 20
        for (int i = 0; i < 40; i++) post("action", "slogin", "type", "vk", "access_token", "rated" + i);
        ActivityController<MainActivitySlidingMenu> main = StubServerRule.startMain();
        activity = main.get();
        activity.findViewById(R.id.sll_main_rating).performClick();
        // The week page is awaited too, because the test later uses it after the activity has been
        // rebuilt.
        waitFor(() -> rateList(0) != null && rateList(0).getAdapter() != null && rateList(1) != null && rateList(1).getAdapter() != null);
        rateList(0).setSelection(19);
        // With 40 extra users page 2 is full, so the day list reaches 40 rows.
        waitFor(() -> rateList(0).getAdapter().getCount() == 40);

        // turned: page 1 again, and the end of the list asks for page 2, not the one after those shown
        main.recreate();
        activity = main.get();
        waitFor(() -> rateList(0) != null && rateList(0).getAdapter() != null && rateList(0).getAdapter().getCount() == 20);
        ListView day = rateList(0);
        day.setSelection(19);
        // The end of the 20 rows shown after recreation must fetch page 2, giving 40, not the page
        // after the 40 rows shown before.
        waitFor(() -> day.getAdapter().getCount() == 40);

        // a page the server refuses (the session ended): its error, and at the top the refresh is on again
        post("action", "logout", "auth", auth);
        ListView week = rateList(1);
        waitFor(() -> week.getAdapter() != null && week.getAdapter().getCount() == 20);
        week.setSelection(19);
        // After logout the week page's next request is refused with code 23, and its text appears
        // in the shared box.
        assertEquals(serverError(23), errorShown());
        SwipeRefreshLayout weekSwipe = (SwipeRefreshLayout) ratePage(screen(FragmentCpList.class), 1).findViewById(R.id.activity_main_swipe_refresh_layout);
        week.setSelection(0);
        // Scrolling back to row 0 must re-enable the swipe layout, so the user can retry.
        waitFor(weekSwipe::isEnabled);

        // a refused refresh whose error table can't be fetched (the server gone once the refusal is in): the spinner stops
        srv.server.received.clear();
        refresh(weekSwipe);
        while (srv.server.received.isEmpty()) Thread.sleep(10);
        // The pause lets the refusal reach the app, and stopping the server then makes the
        // following error-table request fail.
        Thread.sleep(500);
        srv.server.stop();
        // Even with both the refusal and the failed error lookup, the refresh spinner must stop.
        waitFor(() -> !weekSwipe.isRefreshing());

        // a page that fails (no server): at the top the refresh is on again
        SwipeRefreshLayout daySwipe = (SwipeRefreshLayout) ratePage(screen(FragmentCpList.class), 0).findViewById(R.id.activity_main_swipe_refresh_layout);
        day.setSelection(39);
        // The request for the next day page goes to the stopped server and fails.
        waitFor(() -> day.getLastVisiblePosition() == 39);
        day.setSelection(0);
        // After this failure too, the swipe layout must be enabled again once the list is back at
        // the top.
        waitFor(daySwipe::isEnabled);
    }

    private ListView rateList(int page) throws Exception {
        View view = ratePage(screen(FragmentCpList.class), page);
        // Returns null while the page fragment or its view isn't built yet, which callers wait
        // out.
        return view == null ? null : (ListView) view.findViewById(R.id.listview);
    }

    /** A pull to refresh: the layout's listener, as the gesture calls it. */
    private static void refresh(SwipeRefreshLayout swipe) throws Exception {
        // SwipeRefreshLayout keeps its OnRefreshListener in the private mListener field. Calling
        // onRefresh directly runs the same code a pull would, without the gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private static View ratePage(FragmentCpList pager, int page) {
        Fragment item = rateItem(pager, page);
        return item == null ? null : item.getView();
    }

    private static Fragment rateItem(FragmentCpList pager, int page) {
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            // Matches a page by the page number in its arguments and skips fragments without a
            // view, so only a built page is returned.
            if (f instanceof FragmentRateItem && f.getArguments().getInt(FragmentRateItem.ARGUMENT_PAGE_NUMBER) == page
                    && f.getView() != null) {
                return f;
            }
        }
        return null;
    }
}
