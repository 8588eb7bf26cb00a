/*
 * Drives the signed-in main screen through its bottom tabs, left menu and cabinet tiles, and
 * checks which fragment ends up in the content frame. Each test signs in through StubServerRule
 * before the activity is started. It then clicks a view and calls shown(), which drains the main
 * looper before looking up R.id.content_frame. All list sections are FragmentCpList, told apart by
 * the ordinal of a Mode stored under the "mode" argument, which assertList compares. The cabinet
 * test also reads the toolbar's navigation icon to confirm that a tile's section sits above the
 * root and that back returns to it.
 */
package com.ixdevia.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.ixdevia.app.R;
import com.ixdevia.app.StubServerRule;
import com.ixdevia.app.fragment.FragmentBalans;
import com.ixdevia.app.fragment.FragmentCabinet;
import com.ixdevia.app.fragment.FragmentCpList;
import com.ixdevia.app.fragment.FragmentDialogs;
import com.ixdevia.app.fragment.FragmentFAQ;
import com.ixdevia.app.fragment.FragmentOptions;
import com.ixdevia.app.fragment.FragmentPushHistory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The signed-in main screen: each bottom tab, left-menu row and cabinet tile opens its section.
 */
@RunWith(RobolectricTestRunner.class)
public class MainNavigationTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Runs before every test so the activity built by startMain() finds a session; the value
     * signIn returns is not needed here.
     */
    @Before
    public void signIn() throws Exception {
        StubServerRule.signIn("demo@example.com", "demo123");
    }

    /**
     * Fragment transactions started by a click are posted to the main looper, so without idle()
     * the frame would still hold the previous fragment.
     */
    private static Fragment shown(MainActivitySlidingMenu main) {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The instanceof check comes first so a wrong fragment fails here and not on its arguments;
     * the mode is compared by ordinal because the argument is stored as an int.
     */
    private static void assertList(Fragment fragment, MainActivitySlidingMenu.Mode mode) {
        assertTrue(fragment instanceof FragmentCpList);
        assertEquals(mode.ordinal(), fragment.getArguments().getInt("mode"));
    }

    @Test
    public void bottomTabsOpenTheirSections() throws Exception {
        MainActivitySlidingMenu main = StubServerRule.startMain().get();
        main.findViewById(R.id.ll_cp).performClick();
        assertList(shown(main), MainActivitySlidingMenu.Mode.CPA);
        // Each tab's selected state is checked together with its fragment, and the last check
        // confirms that selecting the cabinet clears the options tab.
        assertTrue(main.findViewById(R.id.ll_cp).isSelected());
        main.findViewById(R.id.ll_options).performClick();
        assertTrue(shown(main) instanceof FragmentOptions);
        assertTrue(main.findViewById(R.id.ll_options).isSelected());
        main.findViewById(R.id.ll_cabinet).performClick();
        assertTrue(shown(main) instanceof FragmentCabinet);
        assertTrue(main.findViewById(R.id.ll_cabinet).isSelected());
        assertFalse(main.findViewById(R.id.ll_options).isSelected());
    }

    @Test
    public void leftMenuRowsAndHeaderOpenTheirSections() throws Exception {
        MainActivitySlidingMenu main = StubServerRule.startMain().get();
        ListView list = (ListView) main.getSlidingMenu().getMenu().findViewById(R.id.lv_menu);
        // expected is indexed by list row, and a null entry marks a row that is skipped; rows 0 to
        // 2 are list sections whose modes sit at the same index in modes.
        Class<?>[] expected = {FragmentCpList.class, FragmentCpList.class, FragmentCpList.class, null,
                FragmentOptions.class, FragmentPushHistory.class, FragmentFAQ.class};
        MainActivitySlidingMenu.Mode[] modes = {MainActivitySlidingMenu.Mode.MYAPP,
                MainActivitySlidingMenu.Mode.CPA_STATE, MainActivitySlidingMenu.Mode.RATE};
        for (int row = 0; row < expected.length; row++) {
            if (expected[row] == null) continue; // referrals: its screen is not part of this shell
            // The menu is reopened before every row because each click must close it, as the last
            // assertion in the loop checks.
            main.getSlidingMenu().showMenu();
            shadowOf(list).performItemClick(row);
            Fragment fragment = shown(main);
            assertEquals("row " + row, expected[row], fragment.getClass());
            // Only rows below modes.length (0, 1, 2) carry a mode, e.g. row 1 must be a
            // FragmentCpList whose "mode" equals CPA_STATE.ordinal().
            if (row < modes.length) assertList(fragment, modes[row]);
            assertFalse(main.getSlidingMenu().isMenuShowing());
        }
        // The menu's header views are clicked directly, without showing the menu first.
        main.getSlidingMenu().getMenu().findViewById(R.id.tv_menu_messages).performClick();
        assertTrue(shown(main) instanceof FragmentDialogs);
        main.getSlidingMenu().getMenu().findViewById(R.id.tv_menu_balance).performClick();
        assertTrue(shown(main) instanceof FragmentBalans);
        main.getSlidingMenu().getMenu().findViewById(R.id.iv_menu_avatar).performClick();
        assertTrue(shown(main) instanceof FragmentCabinet);
    }

    /** The resource of the toolbar's navigation icon: the menu at the root, the back arrow above it. */
    private static int navigationIcon(MainActivitySlidingMenu main) {
        // getCreatedFromResId gives the drawable resource the icon was created from, so it can be
        // compared with R.drawable ids.
        return shadowOf(main.toolbar.getNavigationIcon()).getCreatedFromResId();
    }

    @Test
    public void cabinetTilesOpenTheirSectionsAndBackReturns() throws Exception {
        // the screen has been left and come back to once (pause and resume)
        MainActivitySlidingMenu main = StubServerRule.startMain().pause().resume().get();
        // tiles and expected are parallel arrays: the tile at index i must open expected[i].
        int[] tiles = {R.id.sll_main_tasks, R.id.sll_main_my_tasks, R.id.sll_main_messages,
                R.id.sll_main_balance, R.id.sll_main_rating};
        Class<?>[] expected = {FragmentCpList.class, FragmentCpList.class, FragmentDialogs.class,
                FragmentBalans.class, FragmentCpList.class};
        for (int i = 0; i < tiles.length; i++) {
            main.findViewById(tiles[i]).performClick();
            assertEquals(expected[i], shown(main).getClass());
            // After each tile the icon must be the back arrow, and onBackPressed must restore
            // FragmentCabinet and the menu icon, so every pass starts again from the root.
            assertEquals(R.drawable.ic_chevron_left_white_36dp, navigationIcon(main));
            main.onBackPressed();
            assertTrue(shown(main) instanceof FragmentCabinet);
            assertEquals(R.drawable.ic_menu, navigationIcon(main));
        }
    }
}
