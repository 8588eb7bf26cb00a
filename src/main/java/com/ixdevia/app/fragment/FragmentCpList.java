/*
 * Shows a tabbed pager of list pages whose tabs depend on an integer mode taken from the fragment
 * arguments. createFragments builds the child pages into fragmentCpItems (modes 0 to 3) or
 * fragmentRateItems (mode 4), and the inner adapter serves those lists, with titles from
 * getTitleByPosition. onActivityCreated, reinitViewpager and onLoadFinished each rebuild the pages
 * and attach a fresh adapter to the ViewPager and TabLayout. Selecting a page records it in the
 * static currentPage and switches the sliding menu's touch mode, so a full-screen swipe opens the
 * menu only on the first tab.
 */
package com.ixdevia.app.fragment;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixdevia.app.R;
import com.ixdevia.app.activity.MainActivitySlidingMenu;
import com.ixdevia.app.cashpumpapi.RequestLoader;
import com.ixdevia.app.cashpumpapi.parsers.ListCPParser;
import com.ixdevia.app.entity.CPObject;
import com.ixdevia.app.entity.CategoryModel;
import com.ixdevia.app.entity.ErrorModel;
import com.ixdevia.app.entity.InfoDialogData;
import com.ixdevia.app.entity.UserModel;
import com.ixdevia.app.observers.OnAsyncMyAppLoadedListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;

import org.json.JSONObject;

public class FragmentCpList extends BaseFragment implements LoaderManager.LoaderCallbacks<JSONObject>, OnAsyncMyAppLoadedListener {

    public static final String TAG = "FragmentCpList";
    /**
     * Loader ids that onActivityCreated destroys if they are still registered; onLoadFinished
     * parses results only for the two list ids below.
     */
    public static final int LOADER_GET_CPI = 22;
    public static final int LOADER_GET_CPA = 23;
    private static final int LOADER_LIST_CPI = 20;
    private static final int LOADER_LIST_CPA = 21;
    /**
     * Static, so it is shared by every instance of this fragment; reinitViewpager copies it into
     * selectedItem.
     */
    public static int currentPage;
    private ShowcaseView showcaseView;
    private TabLayout tabsStrip;
    private SampleFragmentPagerAdapter adapter;
    private ViewPager viewPager;
    private FragmentCpItem fragmentCpItem;
    private FragmentRateItem fragmentRateItem;
    private FragmentCpItem fragmentCpItemAllTasks;
    private FragmentCpItem fragmentCpItemCPI;

    private ArrayList<FragmentCpItem> fragmentCpItems;
    private ArrayList<FragmentRateItem> fragmentRateItems;
    /**
     * Overwritten from the "mode" argument in onActivityCreated; getInt gives 0 when the key is
     * absent, and 0 is handled the same as 1 everywhere below.
     */
    private int mode = 1;
    private ArrayList<CPObject> cpObjects;
    private int selectedItem;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);


    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_cpa_view_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        tabsStrip = (TabLayout) view.findViewById(R.id.sliding_tabs);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Removes earlier loaders with these ids so they are not kept for the newly created view.
        if (getLoaderManager().getLoader(LOADER_GET_CPI) != null)
            getLoaderManager().destroyLoader(LOADER_GET_CPI);
        if (getLoaderManager().getLoader(LOADER_GET_CPA) != null)
            getLoaderManager().destroyLoader(LOADER_GET_CPA);

        // Arguments must have been set before the fragment is attached, or this call fails on
        // null.
        mode = getArguments().getInt("mode");


        fragmentCpItems = new ArrayList<>();
        fragmentRateItems = new ArrayList<>();
        // Must run before the adapter is built, because getCount and getItem read the lists that
        // this fills.
        createFragments();

        adapter = new SampleFragmentPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // Only this first adapter is registered as the page listener; the adapters created later
        // by reinitViewpager and onLoadFinished are not, but its callbacks rely only on the outer
        // fragment's state.
        viewPager.addOnPageChangeListener(adapter);
        tabsStrip.setupWithViewPager(viewPager);


        // Closes the sliding menu if it is open when this screen appears.
        if (((MainActivitySlidingMenu) getActivity()).getSlidingMenu().isMenuShowing()) {
            ((MainActivitySlidingMenu) getActivity()).getSlidingMenu().toggle();
        }
    }


    /**
     * For modes 0 and 1, tab 0 is the "all" page and tab n shows the name of the type "2" category
     * whose id equals the (n-1)th saved category id. Example: saved ids [7, 3], position 2 looks
     * up id 3 and returns that category's name. Any position or mode not matched, or a detached
     * activity, yields "Title " plus the position.
     */
    public String getTitleByPosition(int position) {


        if (getActivity() != null) {


            if (mode == 1 || mode == 0) {
                if (position == 0) {
                    return context.getString(R.string.cp_adapter_state_all);
                } else {
                    ArrayList<CategoryModel> bdCats = CategoryModel.getCategoryFromDatabase(getActivity());
                    ArrayList<CategoryModel> categories = new ArrayList<>();
                    for (CategoryModel model : bdCats) {
                        if (model.getType() != null)
                            if (model.getType().equals("2"))
                                categories.add(model);
                    }

                    // userModel is assigned in createFragments, so titles depend on that method
                    // having run first; the ids are the pruned list it saved.
                    ArrayList<Integer> intOfCategories = userModel.getSettingsCategory();

                    // With no type "2" categories stored, every category tab gets an empty title.
                    if (categories.size() != 0)
                        for (int i = 0; i < categories.size(); i++) {
                            if (intOfCategories.get(position - 1) == (categories.get(i).getId())) {
                                return categories.get(i).getName();
                            }


                        }
                    else return "";
                }
            } else if (mode == 3) {
                // Modes 2 and 3 share four status tabs, matching the four pages createFragments
                // builds for them.
                if (position == 0) {
                    return context.getString(R.string.cp_adapter_state_all);
                } else if (position == 1) {
                    return context.getString(R.string.cp_adapter_state_waiting);
                } else if (position == 2) {
                    return context.getString(R.string.cp_adapter_state_executed);
                } else if (position == 3) {
                    return context.getString(R.string.cp_adapter_state_rejected);
                }
            } else if (mode == 4) {
                // Mode 4 has three interval tabs, matching the three rate pages.
                if (position == 0) {
                    return context.getString(R.string.rate_daily);
                } else if (position == 1) {
                    return context.getString(R.string.rate_weakly);
                } else if (position == 2) {
                    return context.getString(R.string.rate_monthly);
                }
            } else if (mode == 2) {
                if (position == 0) {
                    return context.getString(R.string.cp_adapter_state_all);
                } else if (position == 1) {
                    return context.getString(R.string.cp_adapter_state_waiting);
                } else if (position == 2) {
                    return context.getString(R.string.cp_adapter_state_executed);
                } else if (position == 3) {
                    return context.getString(R.string.cp_adapter_state_rejected);
                }
            }
        }
        return "Title " + position;
    }


    @Override
    public void onFinished(ArrayList<CPObject> cpObjects) {
    }


    /**
     * Rebuilds every page and swaps in a new adapter; currentPage is copied into selectedItem
     * before setAdapter resets the pager.
     */
    private void reinitViewpager() {

        selectedItem = currentPage;
        fragmentCpItems = new ArrayList<>();
        fragmentRateItems = new ArrayList<>();
        createFragments();
        adapter = new SampleFragmentPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        tabsStrip.setupWithViewPager(viewPager);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results that carry "status" and lack "check" trigger a rebuild.
        if (data != null && data.hasExtra("status") && !data.hasExtra("check")) {
            reinitViewpager();

            // Selection is posted 100 ms after the adapter swap. Mode 3 selects the status index
            // as given, while other modes fall back to tab 0 when status is missing or negative.
            if (mode == 3)
                viewPager.postDelayed(new Runnable() {
                    public void run() {
                        viewPager.setCurrentItem(data.getIntExtra("status", -1));
                    }
                }, 100);
            else {
                Log.d(TAG, "Status = " + String.valueOf(data.getIntExtra("status", -1) - 2));
                viewPager.postDelayed(new Runnable() {
                    public void run() {


                        if (data.getIntExtra("status", -1) >= 0)
                            viewPager.setCurrentItem(data.getIntExtra("status", -1));
                        else viewPager.setCurrentItem(0);
                    }
                }, 100);
            }
        }
    }


    /**
     * Reloads the user from the database; when its category settings are null no pages are created
     * and the pager shows none.
     */
    private void createFragments() {

        Log.i(TAG, "" + mode);
        userModel = UserModel.getUserFromDatabase(getActivity());

        if (userModel.getSettingsCategory() != null) {
            if (mode == 1 || mode == 0) {


                // Page number -1 marks the leading "all" page in modes 0 and 1.
                fragmentCpItem = new FragmentCpItem();
                Bundle firstBundle = new Bundle();
                firstBundle.putInt("arg_page_number", -1);
                firstBundle.putInt("arg_mode", mode);
                fragmentCpItem.setArguments(firstBundle);
                fragmentCpItems.add(fragmentCpItem);

                ArrayList<Integer> intOfCategories = userModel.getSettingsCategory();
                int size = intOfCategories.size();


                ArrayList<CategoryModel> categoryModels = CategoryModel.getCategoryFromDatabase(context);
                for (int i = 0; i < categoryModels.size(); i++)
                    Log.d(TAG, "categoryModels.getName: " + categoryModels.get(i).getName());

                int categorySize = categoryModels.size();


                // drop selected category ids that no longer match any stored category
                for (int i = (size - 1); i > -1; i--)
                    for (int j = (categorySize - 1); j > -1; j--) {

                        if (intOfCategories.get(i) == categoryModels.get(j).getId()) {
                            if ("2".equals(categoryModels.get(j).getType()))
                                break;
                        } else if (j == 0 && intOfCategories.get(i) != categoryModels.get(j).getId()) {

                            intOfCategories.remove(i);

                        }
                    }

                // Persists the pruned ids so the titles read from userModel line up with the pages
                // built next.
                userModel.setSettingsCategory(intOfCategories);
                UserModel.updateUserInDatabase(context, userModel);
                size = intOfCategories.size();

                // One page per remaining category id, placed after the "all" page, so page n uses
                // saved id n-1.
                for (int i = 0; i < size; i++) {
                    fragmentCpItem = new FragmentCpItem();
                    Bundle bundleFirst = new Bundle();
                    bundleFirst.putInt("arg_page_number", intOfCategories.get(i));
                    bundleFirst.putInt("arg_mode", mode);
                    fragmentCpItem.setArguments(bundleFirst);
                    fragmentCpItems.add(fragmentCpItem);
                }


            } else if (mode == 2) {


                // Builds four pages with page numbers 1, 3, 4 and 5: i == 1 keeps 1, later values
                // become i + 1.
                for (int i = 1; i < 5; i++) {
                    fragmentCpItem = new FragmentCpItem();
                    Bundle bundleFirst = new Bundle();
                    if (i == 1)
                        bundleFirst.putInt("arg_page_number", i);
                    else bundleFirst.putInt("arg_page_number", (i + 1));
                    bundleFirst.putInt("arg_mode", mode);
                    fragmentCpItem.setArguments(bundleFirst);
                    fragmentCpItems.add(fragmentCpItem);
                }


            } else if (mode == 3) {
                for (int i = 1; i < 5; i++) {
                    fragmentCpItem = new FragmentCpItem();
                    Bundle bundleFirst = new Bundle();
                    if (i == 1)
                        bundleFirst.putInt("arg_page_number", i);
                    else bundleFirst.putInt("arg_page_number", (i + 1));
                    bundleFirst.putInt("arg_mode", mode);
                    fragmentCpItem.setArguments(bundleFirst);
                    fragmentCpItems.add(fragmentCpItem);
                }

            } else if (mode == 4) {

                // Three rate pages, each getting its index both as page number and as the
                // "interval" string "0", "1" or "2".
                for (int i = 0; i < 3; i++) {
                    fragmentRateItem = new FragmentRateItem();
                    Bundle bundleFirst = new Bundle();
                    bundleFirst.putInt("arg_page_number", i);
                    bundleFirst.putInt("arg_mode", mode);
                    bundleFirst.putString("interval", String.valueOf(i));
                    fragmentRateItem.setArguments(bundleFirst);
                    fragmentRateItems.add(fragmentRateItem);
                }
            }

        }

        // Sets the offscreen limit to the page count so every page of the active list stays
        // created while the user swipes.
        if (mode == 4)
            viewPager.setOffscreenPageLimit(fragmentRateItems.size());
        else viewPager.setOffscreenPageLimit(fragmentCpItems.size());

    }


    /**
     * Serves the prebuilt fragments from the outer lists, picking the list by mode, and doubles as
     * the page-change listener.
     */
    public class SampleFragmentPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
        final int PAGE_COUNT = 3;

        public SampleFragmentPagerAdapter(FragmentManager fm) {
            super(fm);


        }


        @Override
        public int getCount() {
            // Mode 4 counts rate pages; every other mode counts list pages.
            return mode != 4 ? fragmentCpItems.size() : fragmentRateItems.size();
        }


        @Override
        public Fragment getItem(int position) {

            Fragment fragment;
            // Returns the prebuilt fragment for the position; the page at position 0 is also kept
            // in fragmentCpItemAllTasks.
            if (mode != 4)
                if (position == 0) {
                    fragmentCpItemAllTasks = fragmentCpItems.get(position);
                    fragment = fragmentCpItemAllTasks;
                } else fragment = fragmentCpItems.get(position);
            else fragment = fragmentRateItems.get(position);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTitleByPosition(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Records the selection in the static field that reinitViewpager reads.
            currentPage = position;
            switch (position) {
                case 0:
                    // On the first tab a swipe anywhere can open the sliding menu; on the other
                    // tabs only edge swipes do, leaving horizontal swipes to the pager.
                    Log.d(TAG, "SlidingMenu.TOUCHMODE_FULLSCREEN");
                    ((MainActivitySlidingMenu) getActivity()).getSlidingMenu()
                            .setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

                    break;
                default:
                    Log.d(TAG, "SlidingMenu.TOUCHMODE_MARGIN");
                    ((MainActivitySlidingMenu) getActivity()).getSlidingMenu()
                            .setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
                    break;
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the pager and tab views and clears the page list; onActivityCreated rebuilds
        // both for the next view.
        viewPager = null;
        tabsStrip = null;
        if (fragmentCpItems != null)
            fragmentCpItems.clear();
        if (viewPager != null)
            viewPager.removeOnPageChangeListener(adapter);


    }

    @Override
    public void onDestroy() {
        // Restores full-screen touch mode for the sliding menu and requests portrait orientation
        // when the fragment goes away.
        super.onDestroy();
        ((MainActivitySlidingMenu) getActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        if (getActivity() != null)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
        // Every loader id gets the same RequestLoader, configured entirely by the arguments
        // bundle.
        return new RequestLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
        // A response with the "errors_" key is an error; a dialog is shown only when it holds
        // exactly one error.
        if (data.has("errors_")) {
            Log.d(TAG, "onLoadFinished: " + data.toString());

            ArrayList<ErrorModel> errorModels = RequestLoader.getErrors(data);
            if (errorModels != null)
                if (errorModels.size() == 1) {
                    InfoDialogData infoDialogData = new InfoDialogData(getString(R.string.error),
                            errorModels.get(0).getDescription(), android.R.drawable.ic_dialog_info);
                    showError(infoDialogData);
                }

        } else {

            // Only the two list ids parse into cpObjects; other ids leave the previous value in
            // place.
            switch (loader.getId()) {
                case LOADER_LIST_CPI:
                    Log.d(TAG, "ListCPI = " + data);
                    cpObjects = ListCPParser.parseCPIList(data.toString());
                    break;
                case LOADER_LIST_CPA:
                    Log.d(TAG, "ListCPA = " + data);
                    cpObjects = ListCPParser.parseCPAList(data.toString());
                    break;
            }
        }

        // Pages are rebuilt whether or not the response was an error.
        createFragments();
        // This adapter is local, so the adapter field and the registered page listener stay with
        // the earlier adapter.
        SampleFragmentPagerAdapter adapter = new SampleFragmentPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        tabsStrip.setupWithViewPager(viewPager);

    }

    @Override
    public void onLoaderReset(Loader<JSONObject> loader) {

    }


}
