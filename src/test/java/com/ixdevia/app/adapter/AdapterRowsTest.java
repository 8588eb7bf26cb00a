/*
 * Builds each list adapter with a plain Activity as context and checks the views it produces.
 * show() places an adapter in a ListView and lays it out twice, so the second pass passes existing
 * rows back as convertView. Other tests call getView or onBindViewHolder directly and pass an
 * earlier row back in to imitate recycling. The cases check that menu group headers stay apart
 * from items, that an offer row shows its category and status text, and that recycled balance and
 * dialog rows drop what the previous item left.
 */
package com.ixdevia.app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import com.google.gson.Gson;
import com.ixdevia.app.R;
import com.ixdevia.app.entity.BalanceModel;
import com.ixdevia.app.entity.CPIProfile;
import com.ixdevia.app.entity.DialogListModel;
import com.ixdevia.app.entity.DrawerItem;
import com.ixdevia.app.entity.LeftMenuItem;
import com.ixdevia.app.entity.UserModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** Rows of the list adapters: menu group headers, offer, balance and dialog rows, fresh and recycled. */
@RunWith(RobolectricTestRunner.class)
public class AdapterRowsTest {

    private Activity activity;
    private FrameLayout parent;

    @Before
    public void startScreen() {
        // setup() gives an activity with a window, which show() needs for setContentView; parent
        // is only the ViewGroup handed to getView.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new FrameLayout(activity);
    }

    /** Shows the adapter in a list and lays it out twice, so the second pass reuses the first pass's rows. */
    private ListView show(BaseAdapter adapter) {
        ListView list = new ListView(activity);
        activity.setContentView(list);
        list.setAdapter(adapter);
        // The first pass creates the rows; requesting layout again makes the ListView hand its
        // existing rows back to the adapter.
        for (int pass = 0; pass < 2; pass++) {
            list.requestLayout();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list;
    }

    @Test
    public void menuAndDrawerListsShowAGroupHeaderBetweenTheirItems() {
        // This ListView is only passed to the adapters as their third argument and is never shown.
        ListView menu = new ListView(activity);
        // The middle item, flagged true and with no icons, is the group header; the other two are
        // ordinary items.
        ArrayList<LeftMenuItem> items = new ArrayList<>(Arrays.asList(
                new LeftMenuItem(0, R.drawable.ic_my_app, R.drawable.ic_my_app_selected, "Apps", false),
                new LeftMenuItem(1, 0, 0, "Money", true),
                new LeftMenuItem(2, R.drawable.ic_ratings, R.drawable.ic_ratings_selected, "Rating", false)));
        ListView list = show(new AdapterSlidingMenu(activity, items, menu));
        // All three rows are laid out, and the third still shows its own title.
        assertEquals(3, list.getChildCount());
        assertEquals("Rating", ((TextView) list.getChildAt(2).findViewById(R.id.tv_drawer_item_title)).getText().toString());
        // with the first item gone the header moves up, and gets no item's recycled row
        items.remove(0);
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty title at position 0 tells the header's row apart from a reused item row, which
        // would still show text.
        assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.tv_drawer_item_title)).getText().toString());

        list = show(new AdapterNavDrawer(activity, new ArrayList<>(Arrays.asList(
                new DrawerItem("Apps", R.drawable.ic_my_app, R.drawable.ic_my_app_selected, 0, false),
                new DrawerItem("Money", 0, 0, 0, true),
                new DrawerItem("Rating", R.drawable.ic_ratings, R.drawable.ic_ratings_selected, 0, false))), menu));
        assertEquals(3, list.getChildCount());
        // The header at position 1 must report itself as not enabled, so the ListView does not
        // treat it as clickable.
        assertFalse(list.getAdapter().isEnabled(1));
    }

    @Test
    public void offerRowShowsTheCategoryAndTheStatus() {
        CPIProfile offer = new Gson().fromJson("{\"id\":1,\"status\":1,\"category_id\":2,\"title\":\"Game\",\"reward\":\"5\"}", CPIProfile.class);
        // For category_id 2 the row must show the category_load string, and for status 1 the
        // cp_adapter_state_waiting string.
        View row = new AdapterCP(activity, 1, new ArrayList<>(Arrays.asList(offer)), null).getView(0, null, parent);
        assertEquals(activity.getString(R.string.category_load), ((TextView) row.findViewById(R.id.tv_cpi_category)).getText().toString());
        assertEquals(activity.getString(R.string.cp_adapter_state_waiting), ((TextView) row.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void recycledBalanceRowOfADepositShowsNoOldDescription() {
        BalanceModel withdrawal = new BalanceModel();
        withdrawal.setType(1);
        withdrawal.setText("To wallet 41001234567");
        BalanceModel deposit = new BalanceModel();
        deposit.setType(0);
        deposit.setText("Offer reward");
        AdapterBalanceHistory adapter = new AdapterBalanceHistory(activity, new ArrayList<>(Arrays.asList(withdrawal, deposit)), null);
        // Position 0 (type 1) fills tv_desc; binding position 1 (type 0) into that same view must
        // clear it to "" instead of keeping the withdrawal text.
        View row = adapter.getView(0, null, parent);
        assertEquals("To wallet 41001234567", ((TextView) row.findViewById(R.id.tv_desc)).getText().toString());
        assertEquals("", ((TextView) adapter.getView(1, row, parent).findViewById(R.id.tv_desc)).getText().toString());
    }

    /**
     * Builds a dialog whose id and recipient are the given value and whose sender is "7", the id
     * saved as the current user below.
     */
    private static DialogListModel dialog(String to) {
        DialogListModel dialog = new DialogListModel();
        dialog.setId(to);
        dialog.setTitle("Dialog with " + to);
        dialog.setFrom("7");
        dialog.setTo(to);
        return dialog;
    }

    private static int avatar(View row) {
        // Reads the resource the avatar drawable was created from, so rows can be compared by
        // R.drawable id.
        return shadowOf(((ImageView) row.findViewById(R.id.iv_avatar)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void recycledDialogRowOfAnOrdinaryUserLosesTheSupportIcon() {
        UserModel me = new UserModel();
        me.setId("7");
        // AdapterDialogs is given only the context, so the user with id "7" is written to the
        // database before it is built, while AdapterDialogsRecycle is given "7" directly.
        UserModel.updateUserInDatabase(activity, me);
        ArrayList<DialogListModel> dialogs = new ArrayList<>(Arrays.asList(dialog("-1"), dialog("12")));

        AdapterDialogs list = new AdapterDialogs(activity, dialogs);
        View row = list.getView(0, null, parent);
        // The dialog with "-1" must show ic_administrator; rebinding the same view for "12" must
        // replace it with the blank profile picture.
        assertEquals(R.drawable.ic_administrator, avatar(row));
        assertEquals(R.drawable.com_facebook_profile_picture_blank_square, avatar(list.getView(1, row, parent)));

        AdapterDialogsRecycle recycle = new AdapterDialogsRecycle(dialogs, "7", null);
        // The RecyclerView adapter is checked the same way, binding positions 0 and 1 into one
        // holder.
        AdapterDialogsRecycle.ViewHolder holder = recycle.onCreateViewHolder(new RecyclerView(activity), 0);
        recycle.onBindViewHolder(holder, 0);
        assertEquals(R.drawable.ic_administrator, avatar(holder.itemView));
        recycle.onBindViewHolder(holder, 1);
        assertEquals(R.drawable.com_facebook_profile_picture_blank_square, avatar(holder.itemView));
    }
}
