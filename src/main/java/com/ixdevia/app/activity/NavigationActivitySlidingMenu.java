/*
 * Runs a navigation shell around a bottom bar of three tabs, a sliding menu and a drawer, and
 * chains the startup server requests. The back-stack listener keeps the bottom-bar highlight and
 * the toolbar icon in step with the fragment stack. At depth zero the remembered tab is
 * highlighted and the menu icon is shown, and deeper down a back chevron is shown. Tab, avatar,
 * message and balance clicks end in the abstract selectItem, which a subclass implements. When the
 * connection comes up, getUser starts a chain in onGetResponse where each success requests the
 * next call: category, currency, pay systems, counts, countries.
 */
package com.ixdevia.app.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.adapter.AdapterNavDrawer;
import com.ixdevia.app.cashpumpapi.RequestLoader;
import com.ixdevia.app.cashpumpapi.parsers.BalanceParser;
import com.ixdevia.app.cashpumpapi.parsers.CategoryParcer;
import com.ixdevia.app.cashpumpapi.parsers.CountryParser;
import com.ixdevia.app.dialog.DialogMessage;
import com.ixdevia.app.entity.CategoryModel;
import com.ixdevia.app.entity.Country;
import com.ixdevia.app.entity.CountsModel;
import com.ixdevia.app.entity.DrawerItem;
import com.ixdevia.app.entity.ErrorModel;
import com.ixdevia.app.entity.GetUserResponseModel;
import com.ixdevia.app.entity.InfoDialogData;
import com.ixdevia.app.entity.UserModel;
import com.ixdevia.app.fragment.FragmentCabinet;
import com.ixdevia.app.fragment.FragmentCheck;
import com.ixdevia.app.server_api_new.RequestHelper;
import com.ixdevia.app.utils.Prefs;
import com.google.gson.Gson;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Assumes at runtime that the instance is a MainActivitySlidingMenu, because onGetResponse casts
 * this to that type. The base class supplies toolbar, requestHelper and userModel.
 */
abstract class NavigationActivitySlidingMenu extends BaseActivitySlidingMenu implements AdapterView.OnItemClickListener, View.OnClickListener, FragmentManager.OnBackStackChangedListener {

    private static final String TAG = NavigationActivitySlidingMenu.class.getSimpleName();

    /**
     * These keys go into the same Bundle as the superclass state, so each must not clash with a
     * key written there, or one value overwrites the other.
     */
    private static final String KEY_BACK_STACK_COUNT = "bsc";
    private static final String KEY_BOTTOM_MENU_POSITION = "bmp";
    private static final String KEY_IS_NEED_TO_HANDLE_POSITION = "inthp";
    private static final String KEY_IS_NEED_TO_SELECT_ITEM = "intsi";
    private static final String KEY_SELECTED_ITEM = "si";
    private static final String KEY_DRAWER_WIDTH = "dw";
    private static final String KEY_INTERNET_STATE = "kis";
    private static final String KEY_CURRENT_DRAWER_POSITION = "cdp";
    private static final String KEY_DRAWER_STATE = "kds";
    private static final String KEY_IS_CONTACT_UPDATE = "kicu";

    /**
     * Static, so it is shared by every instance and outlives activity recreation within the
     * process. onInternetStateChange only ever stores 0 or 1 here.
     */
    private static int INTERNET_STATE;

    protected SlidingMenu slidingMenu;

    protected ImageView ivCabinet, ivCpi, ivOptions;
    protected LinearLayout llCabinet, llCpi, llOptions;

    protected DrawerLayout drawerLayout;
    protected ListView drawerList;
    private ArrayList<DrawerItem> drawerItems;
    private AdapterNavDrawer adapter;
    private ActionBarDrawerToggle drawerToggle;
    private float drawerViewWidth;
    /**
     * Only read when state is restored, where true switches the toolbar to the back chevron.
     */
    private boolean drawerState;

    /**
     * Set by a drawer row click to mark a pending selection. Saved and restored together with
     * selectedItem.
     */
    private boolean isNeedToSelectItem;
    private int selectedItem;

    private RelativeLayout rlMain;
    private ImageView ivAvatar;
    private TextView tvFirstName, tvLastName;

    /**
     * True after a fresh start and after each bottom-tab click. While it is true, a deeper back
     * stack keeps the current tab highlighted. Once it is false, a deeper stack sets the position
     * to -1 and clears every highlight. It is reset to false when the stack returns to depth zero.
     */
    private boolean isNeedToHandlePosition;
    protected int backStackCount;
    /**
     * Starts at 8, the case in setBottomSelection that highlights the cabinet tab.
     */
    private int bottomMenuPosition = 8;
    /**
     * Becomes true after the first getUser response. It stops a reconnect from requesting the user
     * again and stops the category chain from starting twice.
     */
    public boolean isContactUpdate;

    /**
     * Passed as the fourth DrawerItem argument for every drawer row.
     */
    protected static final int ENABLE_DRAWER = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Only a fresh start sets the flag here. After recreation, the value comes from
        // onRestoreInstanceState instead.
        if (savedInstanceState == null) isNeedToHandlePosition = true;


    }


    @Override
    protected void onPause() {
        // Removed here and added again in onResume, so the listener is registered once per resumed
        // period and never sees changes while paused.
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
        super.onPause();
    }

    @Override
    public void onBackStackChanged() {
        // Caches the depth, because rollBackStack counts down from this value instead of querying
        // the manager.
        backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        initBottomMenuStatus(backStackCount);
    }

    /**
     * Closes an open sliding menu first. At depth 0 it highlights the remembered tab and shows the
     * menu icon. Deeper, it shows the chevron. Example: after the options tab is tapped the flag
     * is true, so a pushed fragment (depth 1) keeps options lit. When the stack pops back to 0 the
     * flag clears, and the next push to depth 1 stores -1, which lights nothing.
     */
    private void initBottomMenuStatus(int i) {
        if (slidingMenu != null && slidingMenu.isMenuShowing()) slidingMenu.toggle();

        if (0 == i) {
            setBottomSelection(bottomMenuPosition);
            enableDrawer();
            isNeedToHandlePosition = false;

        } else {
            if (!isNeedToHandlePosition) bottomMenuPosition = -1;
            setBottomSelection(bottomMenuPosition);
            disableDrawer();

        }
    }

    /**
     * Changes only the navigation icon and does not lock or close the drawer.
     */
    protected void disableDrawer() {
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left_white_36dp);
    }

    protected void enableDrawer() {
        toolbar.setNavigationIcon(R.drawable.ic_menu);
    }

    /**
     * Must run after the content view is set and before setBottomSelection, onClick, onResume or
     * onRestoreInstanceState, because they all dereference these views.
     */
    protected void initBottomBar() {
        llCabinet = (LinearLayout) findViewById(R.id.ll_cabinet);
        llCpi = (LinearLayout) findViewById(R.id.ll_cp);
        llOptions = (LinearLayout) findViewById(R.id.ll_options);

        llCabinet.setOnClickListener(this);
        llCpi.setOnClickListener(this);
        llOptions.setOnClickListener(this);

        ivCabinet = (ImageView) findViewById(R.id.iv_cabinet);
        ivCpi = (ImageView) findViewById(R.id.iv_cp);
        ivOptions = (ImageView) findViewById(R.id.iv_options);
    }

    @Override
    public void onClick(View view) {
        // Each tab follows the same order. It sets the flag before popping, so the back-stack
        // callbacks fired by those pops keep the new tab lit instead of storing -1. Popping and
        // setting the position can swap places because rollBackStack never reads the position.
        switch (view.getId()) {
            case R.id.ll_cabinet:
                deleteFragmentsFromBackStack();
                isNeedToHandlePosition = true;
                bottomMenuPosition = MainActivitySlidingMenu.Position.CABINET.ordinal();
                rollBackStack();
                setBottomSelection(bottomMenuPosition);
                selectItem(bottomMenuPosition);
                break;

            case R.id.ll_cp:
                deleteFragmentsFromBackStack();
                isNeedToHandlePosition = true;
                rollBackStack();
                bottomMenuPosition = MainActivitySlidingMenu.Position.CPA.ordinal();
                setBottomSelection(bottomMenuPosition);
                selectItem(bottomMenuPosition);
                break;

            case R.id.ll_options:
                deleteFragmentsFromBackStack();
                isNeedToHandlePosition = true;
                rollBackStack();
                bottomMenuPosition = MainActivitySlidingMenu.Position.OPTIONS.ordinal();
                setBottomSelection(bottomMenuPosition);
                selectItem(bottomMenuPosition);
                break;
        }

    }

    /**
     * Empty here. Each tab click calls it before the back stack is popped, so an override runs at
     * that point.
     */
    public void deleteFragmentsFromBackStack() {
    }

    /**
     * Issues one pop request per cached level. Example: a count of 3 queues three pops and leaves
     * the count at 0. popBackStack is asynchronous, so the fragments go later, and
     * onBackStackChanged then stores the real depth.
     */
    private void rollBackStack() {
        while (backStackCount != 0) {
            getSupportFragmentManager().popBackStack();
            backStackCount--;
        }
    }


    /**
     * Stores the position and marks both the icon and its container, so selectors on either view
     * respond. 8 lights the cabinet tab, 9 and 10 both light the cp tab, and 4 lights options. Any
     * other value, such as -1, clears all six views.
     */
    public void setBottomSelection(int position) {
        switch (position) {
            case 8:
                bottomMenuPosition = position;
                ivCabinet.setSelected(true);
                ivCpi.setSelected(false);
                ivOptions.setSelected(false);
                llCabinet.setSelected(true);
                llCpi.setSelected(false);
                llOptions.setSelected(false);
                break;

            case 9:
                bottomMenuPosition = position;
                ivCabinet.setSelected(false);
                ivCpi.setSelected(true);
                ivOptions.setSelected(false);
                llCabinet.setSelected(false);
                llCpi.setSelected(true);
                llOptions.setSelected(false);
                break;

            case 4:
                bottomMenuPosition = position;
                ivCabinet.setSelected(false);
                ivCpi.setSelected(false);
                ivOptions.setSelected(true);
                llCabinet.setSelected(false);
                llCpi.setSelected(false);
                llOptions.setSelected(true);
                break;

            case 10:
                bottomMenuPosition = position;
                ivCabinet.setSelected(false);
                ivCpi.setSelected(true);
                ivOptions.setSelected(false);
                llCabinet.setSelected(false);
                llCpi.setSelected(true);
                llOptions.setSelected(false);
                break;

            default:
                bottomMenuPosition = position;
                ivCabinet.setSelected(false);
                ivCpi.setSelected(false);
                ivOptions.setSelected(false);
                llCabinet.setSelected(false);
                llCpi.setSelected(false);
                llOptions.setSelected(false);
                break;
        }
    }

    private void initDrawerLayout() {
        fillDrawerItems();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setScrimColor(getResources().getColor(android.R.color.transparent));
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);


        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.drawer_open,
                R.string.drawer_close
        ) {

            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void onDrawerSlide(View drawerView, float slideOffset) {

                super.onDrawerSlide(drawerView, slideOffset);

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                drawerViewWidth = drawerView.getWidth();
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerToggle.syncState();
        supportInvalidateOptionsMenu();
        invalidateOptionsMenu();
        onBackStackChanged();

    }

    /**
     * Same steps as the cabinet tab, except that deleteFragmentsFromBackStack is not called and
     * isNeedToHandlePosition is left as it is.
     */
    public void onAvatarClick() {
        if (slidingMenu != null && slidingMenu.isMenuShowing()) slidingMenu.toggle();
        rollBackStack();
        bottomMenuPosition = MainActivitySlidingMenu.Position.CABINET.ordinal();
        setBottomSelection(bottomMenuPosition);
        selectItem(bottomMenuPosition);

    }

    /**
     * Opens messages without popping the back stack or changing the bottom-bar highlight.
     * onBalanceClick below does the same for balance.
     */
    public void onMessageClick() {
        if (slidingMenu != null && slidingMenu.isMenuShowing()) slidingMenu.toggle();
        selectItem(MainActivitySlidingMenu.Position.MESSAGES.ordinal());

    }

    public void onBalanceClick() {
        if (slidingMenu != null && slidingMenu.isMenuShowing()) slidingMenu.toggle();
        selectItem(MainActivitySlidingMenu.Position.BALANCE.ordinal());

    }

    private void fillDrawerItems() {
        drawerItems = new ArrayList<>();
        drawerItems.add(new DrawerItem(getString(R.string.menu_my_apps), R.drawable.ic_my_app, R.drawable.ic_my_app_selected, ENABLE_DRAWER, false));
        drawerItems.add(new DrawerItem(getString(R.string.menu_cpa), R.drawable.ic_cpa_condition, R.drawable.ic_cpa_condition_selected, ENABLE_DRAWER, false));
        drawerItems.add(new DrawerItem(getString(R.string.menu_rating), R.drawable.ic_ratings, R.drawable.ic_ratings_selected, ENABLE_DRAWER, false));
        drawerItems.add(new DrawerItem(getString(R.string.menu_referrals), R.drawable.ic_refferals, R.drawable.ic_refferals_selected, ENABLE_DRAWER, false));
        drawerItems.add(new DrawerItem(getString(R.string.push_history), R.drawable.ic_theme_grey, R.drawable.ic_theme_yellow, ENABLE_DRAWER, false));
        drawerItems.add(new DrawerItem(getString(R.string.menu_options), R.drawable.ic_settings, R.drawable.ic_settings_selected, ENABLE_DRAWER, false));
    }

    /**
     * Stores the tapped row shifted down by one, so row 3 becomes 2. The selection is only flagged
     * and the drawer closed; it is not applied here.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        selectedItem = position - 1;
        isNeedToSelectItem = true;
        drawerLayout.closeDrawers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back-stack changes made while paused were not observed, so at depth zero the highlight
        // is applied again.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            setBottomSelection(bottomMenuPosition);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The superclass state is written last, after these fields.
        savedInstanceState.putFloat(KEY_DRAWER_WIDTH, drawerViewWidth);

        savedInstanceState.putInt(KEY_BOTTOM_MENU_POSITION, bottomMenuPosition);
        savedInstanceState.putInt(KEY_BACK_STACK_COUNT, backStackCount);
        savedInstanceState.putBoolean(KEY_IS_NEED_TO_HANDLE_POSITION, isNeedToHandlePosition);

        savedInstanceState.putBoolean(KEY_IS_NEED_TO_SELECT_ITEM, isNeedToSelectItem);
        savedInstanceState.putInt(KEY_SELECTED_ITEM, selectedItem);

        savedInstanceState.putInt(KEY_INTERNET_STATE, INTERNET_STATE);

        savedInstanceState.putBoolean(KEY_DRAWER_STATE, drawerState);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Runs before onResume. The bottom bar must already be initialised, because the saved position
     * is applied at once.
     */
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey(KEY_DRAWER_WIDTH))
            drawerViewWidth = savedInstanceState.getFloat(KEY_DRAWER_WIDTH, 0);

        if (savedInstanceState.containsKey(KEY_BOTTOM_MENU_POSITION)) {
            bottomMenuPosition = savedInstanceState.getInt(KEY_BOTTOM_MENU_POSITION);
            setBottomSelection(bottomMenuPosition);
        }
        if (savedInstanceState.containsKey(KEY_BACK_STACK_COUNT))
            backStackCount = savedInstanceState.getInt(KEY_BACK_STACK_COUNT);
        if (savedInstanceState.containsKey(KEY_IS_NEED_TO_HANDLE_POSITION))
            isNeedToHandlePosition = savedInstanceState.getBoolean(KEY_IS_NEED_TO_HANDLE_POSITION);
        if (savedInstanceState.containsKey(KEY_IS_NEED_TO_SELECT_ITEM))
            isNeedToSelectItem = savedInstanceState.getBoolean(KEY_IS_NEED_TO_SELECT_ITEM);

        if (savedInstanceState.containsKey(KEY_SELECTED_ITEM))
            selectedItem = savedInstanceState.getInt(KEY_SELECTED_ITEM);

        if (savedInstanceState.containsKey(KEY_INTERNET_STATE))
            INTERNET_STATE = savedInstanceState.getInt(KEY_INTERNET_STATE);

        // The chevron is shown if the saved drawer state is true or if the check fragment is
        // visible. Otherwise the menu icon is shown.
        if (savedInstanceState.containsKey(KEY_DRAWER_STATE)) {
            drawerState = savedInstanceState.getBoolean(KEY_DRAWER_STATE);
            if (drawerState) toolbar.setNavigationIcon(R.drawable.ic_chevron_left_white_36dp);
            else {
                // The lookup is by tag and gives null when no fragment with that tag is added.
                FragmentCheck fragmentCheck = (FragmentCheck) getSupportFragmentManager().findFragmentByTag("FragmentCheck");
                if (fragmentCheck != null && fragmentCheck.isVisible())
                    toolbar.setNavigationIcon(R.drawable.ic_chevron_left_white_36dp);
                else toolbar.setNavigationIcon(R.drawable.ic_menu);
            }

        }

    }


    /**
     * Any state other than 0 or 1 leaves INTERNET_STATE unchanged. On 1, the user is requested
     * only until isContactUpdate is set.
     */
    @Override
    public void onInternetStateChange(int state) {
        super.onInternetStateChange(state);
        switch (state) {
            case 0:
                INTERNET_STATE = 0;
                break;
            case 1:
                INTERNET_STATE = 1;
                if (!isContactUpdate)
                    requestHelper.getUser(userModel.getAuth(), userModel.getUpdated(), null);


                break;
        }
    }

    /**
     * Splits each response into an error branch, keyed on "errors_", and a success chain selected
     * by request type.
     */
    @Override
    public void onGetResponse(RequestHelper.RequestType requestType, JSONObject data) {
        if (data.has("errors_")) {
            ArrayList<ErrorModel> error = RequestLoader.getErrors(data);
            if (error != null) {
                // Only a single-error list reaches the dialog. Longer lists and a single error
                // with code 27 show nothing.
                if (error.size() == 1 && error.get(0).getCode() != 27) {
                    InfoDialogData dialogData = new InfoDialogData(getString(R.string.error), error.get(0).getDescription(),
                            android.R.drawable.ic_dialog_info);
                    // The shared message box, so a fragment answering the same error finds it added.
                    DialogMessage dialogMessage = DialogMessage.getInstanse();
                    dialogMessage.setTitle(dialogData.getTitle());
                    dialogMessage.setBody(dialogData.getBody());
                    dialogMessage.setIcon(dialogData.getIcon());
                    dialogMessage.setCancelable(false);
                    // The isAdded check keeps a second show of the same instance from being
                    // attempted, and showNow commits the dialog synchronously.
                    if (!dialogMessage.isAdded()) dialogMessage.showNow(getSupportFragmentManager(), "DialogMessage");
                }
                // A single error with code 23 first passes the dialog check above, since 23 is not
                // 27, and then logs out.
                if (error.size() == 1 && error.get(0).getCode() == 23) {
                    logOut();
                }
            }
        } else {
            Gson gson = new Gson();
            switch (requestType) {
                case getUser:
                    // A response with an email field is parsed as a full user. The user row is
                    // written on the calling thread, the counts on a background thread, and then
                    // the drawer header is refreshed.
                    if (data.has("email")) {
                        final GetUserResponseModel getUserResponseModel = gson.fromJson(data.toString(), GetUserResponseModel.class);
                        final UserModel userModel = getUserResponseModel.convertToUserModel(this);
                        UserModel.updateUserInDatabase(this, userModel);
                        final CountsModel countsModel = getUserResponseModel.convertToGetCounts();
                        // Fire-and-forget thread with no ordering against the next requests in the
                        // chain.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                CountsModel.updateCountsInDatabase(NavigationActivitySlidingMenu.this, countsModel);
                            }
                        }).start();
                        updateDrawerMenu(userModel);
                        // Categories are fetched only while the flag is not yet set; both paths set it.
                        if (!isContactUpdate)
                            requestHelper.getCategory(userModel.getUpdated());
                        ((MainActivitySlidingMenu) this).isContactUpdate = true;
                    } else {
                        // Without an email field, the chain still starts once, using the base
                        // class userModel's updated value.
                        if (!((MainActivitySlidingMenu) this).isContactUpdate)
                            requestHelper.getCategory(userModel.getUpdated());
                        ((MainActivitySlidingMenu) this).isContactUpdate = true;
                    }
                    break;
                case getCPAcats:
                    // Storage runs only if parsing gives a list. The currency request is sent
                    // either way, so the chain goes on.
                    final ArrayList<CategoryModel> categoryModels = CategoryParcer.parseCategory(data.toString());
                    if (categoryModels != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                CategoryModel.updateCategoryInDatabase(NavigationActivitySlidingMenu.this, categoryModels);
                            }
                        }).start();

                    }

                    requestHelper.getCurrency();

                    break;

                case getCurrency:
                    // Each step stores its parsed result with the application context and then
                    // requests the next step.
                    BalanceParser.parseCurrency(data.toString(), getApplicationContext());
                    requestHelper.getPaySystems();
                    break;

                case getPaySystems:
                    BalanceParser.parseSystemModel(data.toString(), getApplicationContext());
                    requestHelper.getCounts(userModel.getAuth());
                    break;

                case getCounts:
                    try {
                        // Example: money 12.5 is stored as "12.50" and 3.456 as "3.46". The
                        // cabinet fragment is updated only if it is visible. getCountries is
                        // reached only when both "rating" and "money" parse; a JSONException is
                        // printed and ends the chain.
                        JSONObject jsonObject = new JSONObject(data.toString());
                        Prefs.setMyRate(this, jsonObject.getInt("rating"));
                        DecimalFormat df = new DecimalFormat("0.00");
                        String money = df.format(jsonObject.getDouble("money"));
                        Prefs.setMyMoney(this, money);

                        FragmentCabinet fragmentCabinet = (FragmentCabinet) getSupportFragmentManager()
                                .findFragmentByTag("FragmentCabinet");
                        if (fragmentCabinet != null && fragmentCabinet.isVisible()) {
                            fragmentCabinet.setInfo(jsonObject.getDouble("money"), jsonObject.getInt("rating"));
                        }

                        requestHelper.getCountries();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case getCountries:
                    final ArrayList<Country> countries = CountryParser.parseCountry(data.toString());
                    // The background thread parses again from this string copy. An empty country
                    // list stores nothing.
                    final String dataText = data.toString();
                    if (countries.size() != 0)
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Country.updateCountryInDatabase(NavigationActivitySlidingMenu.this, CountryParser.parseCountry(dataText));
                            }
                        }).start();

                    break;
                // Any other request type is ignored.
                default:
                    return;
            }
        }
    }

    @Override
    public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
        // A new RequestLoader is created for each loader id, with the request described by args.
        return new RequestLoader(this, args);
    }

    @Override
    public void onLoadFinished(Loader<JSONObject> objectLoader, JSONObject data) {

    }

    @Override
    public void onLoaderReset(Loader<JSONObject> objectLoader) {

    }


    /**
     * Receives Position ordinals from the bottom tabs, the avatar, message and balance clicks.
     */
    abstract void selectItem(int position);

    /**
     * Each header view is null-checked and skipped if absent. The avatar is loaded through
     * ImageLoader from a fixed host prefix joined with the photo path. Names are uppercased in the
     * current configuration locale.
     */
    public void updateDrawerMenu(UserModel userModel) {
        if (ivAvatar != null) {
            ImageLoader.getInstance().displayImage("https://media.example" + userModel.getPhoto(), ivAvatar);
        }

        if (tvFirstName != null)
            tvFirstName.setText(userModel.getFirstName().toUpperCase(getResources().getConfiguration().locale));
        if (tvLastName != null)
            tvLastName.setText(userModel.getLastName().toUpperCase(getResources().getConfiguration().locale));
    }

    /**
     * Clears both local tables and the "authStatus" preferences, then opens the login screen.
     * finish sits in finally, so this activity closes even if startActivity throws.
     */
    private void logOut() {
        log("inNavigationActivitySlidingMenu, in logout");
        UserModel.dropDatabase(this);
        CountsModel.dropDatabase(this);

        SharedPreferences sharedPreferences = getSharedPreferences("authStatus", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();

        try {
            Intent intent = new Intent(NavigationActivitySlidingMenu.this, LoginActivity.class);
            startActivity(intent);
        } finally {

            finish();
        }
    }

    private void log(String message) {
        Log.i(TAG, message);
    }
}
