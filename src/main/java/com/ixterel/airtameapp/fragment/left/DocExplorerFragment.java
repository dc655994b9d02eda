/*
 * Hosts a tabbed document browser for one mode: a ViewPager of list pages whose folder, sorting
 * and search state lives in per-tab data managers that MainDataManager returns by mode id and tab
 * index. Tab taps, back, menu and search-text actions are applied to the current tab's manager,
 * and then that tab's list page is asked to refresh. While the fragment is started it also
 * receives local conversion-update broadcasts and shows a progress banner that shifts the main
 * layout, plus a finished or failed notice that slides away after three seconds. A separate
 * network-error banner is shown when no data connection is found. The hosting activity must
 * implement ExplorerCallback; after detach, a callback whose methods do nothing takes its place.
 */
package com.ixterel.airtameapp.fragment.left;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.adapter.DocPagerAdapter;
import com.ixterel.airtameapp.addons.SlidingTab;
import com.ixterel.airtameapp.addons.disk.DiskManager;
import com.ixterel.airtameapp.conversion.ConversionManager;
import com.ixterel.airtameapp.conversion.ConversionTracker;
import com.ixterel.airtameapp.data.manager.DataManager;
import com.ixterel.airtameapp.data.manager.MainDataManager;
import com.ixterel.airtameapp.helper.FontManager;
import com.ixterel.airtameapp.helper.Utils;
import com.ixterel.airtameapp.interfaces.LeftFragmentInterface;
import com.ixterel.airtameapp.media.IntentMediaModel;
import com.ixterel.airtameapp.media.MediaModel;

import java.util.LinkedList;

/**
 * Implements SlidingTab.TabCallback so that taps on a tab reach tabClicked, and
 * LeftFragmentInterface for the back, search, menu and path-title calls the activity forwards.
 */
public class DocExplorerFragment extends Fragment implements SlidingTab.TabCallback, LeftFragmentInterface {

    /**
     * Read from the arguments in onCreate; together with a tab index, it selects which DataManager
     * MainDataManager returns for every navigation call here.
     */
    private int modeId;
    /**
     * Tab shown first when the view is built; it is not updated on later page changes, which use
     * viewPager.getCurrentItem instead.
     */
    private int tabPosition;
    private DocPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private SlidingTab tabs;
    /**
     * Notice panel for a finished or failed conversion; its GONE or VISIBLE state decides whether
     * a new notice may replace it.
     */
    LinearLayout conversionDone;
    /**
     * Action bar height in pixels, used as the slide distance for the conversion progress banner
     * and the network banner.
     */
    private int bannerOffsetY;
    /**
     * Larger action bar height, used as the slide distance of the conversion-done notice.
     */
    int bigOffsetY;
    /**
     * The tab being shown: set to the first tab when the pager is set up, then by each page change.
     * While it is -1, before that, closeSearch skips the search cleanup.
     */
    int previousPosition = -1;
    private int shortAnimationDuration;
    int mediumAnimationDuration;
    /**
     * Set when a retry is started from a failed notice, and cleared only when that notice finishes
     * sliding away, so repeated taps cannot start more than one retry.
     */
    boolean retryConverting;
    private int successColor;
    private int failedColor;
    private TextView conversionDoneFile;
    TextView conversionDoneTap;
    TextView conversionStatus;
    TextView networkStatus;
    LinearLayout mainLayout;

    class OnTabsPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
            Log.d("IxterelPresent", "onPageScrollStateChanged " + state);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            Log.d("IxterelPresent", "OnTabsPageChangeListener onPageSelected " + position);
            closeSearch();
            adjustHistory();
            previousPosition = position;
        }
    }

    /**
     * Leaves search mode on the last shown tab and refreshes that tab's list, then always tells
     * the activity to close its search UI, even if no search was active.
     */
    public void closeSearch() {
        if (previousPosition > -1) {
            DataManager currentManager = MainDataManager.getManager(modeId, previousPosition);
            if (currentManager.isSearchMode()) {
                // close previous tab first
                currentManager.leaveSearchMode();
                refreshList(previousPosition);
            }
        }
        callback.closeSearch();
    }

    /**
     * Static nested class with an explicit fragment reference; the state and conversion manager
     * are captured when the notice is shown, not read again on click.
     */
    static class OnConversionDoneClickListener implements View.OnClickListener {
        private final DocExplorerFragment fragment;
        private MediaModel media;
        private ConversionManager.ConversionState state;
        private ConversionManager conversion;

        public OnConversionDoneClickListener(DocExplorerFragment fragment, MediaModel mediaModel,
                                             ConversionManager.ConversionState conversionState,
                                             ConversionManager conversion) {
            this.fragment = fragment;
            this.media = mediaModel;
            this.state = conversionState;
            this.conversion = conversion;
        }

        @Override
        public void onClick(View v) {
            // A completed conversion opens the file through the activity. Any other captured
            // state, such as ERROR, falls through to the retry branch.
            if (state == ConversionManager.ConversionState.COMPLETE) {
                fragment.callback.fileSelected(media);
            }
            else if (!fragment.retryConverting && conversion != null) {
                conversion.convert();
                fragment.conversionDoneTap.setText("Retrying...");
                fragment.retryConverting = true;
            }
        }
    }

    /**
     * Stores the mode and the initial tab in the arguments bundle so they survive fragment
     * recreation; onCreate reads them back under the same keys.
     */
    public static DocExplorerFragment newInstance(int modeId, int tabPosition) {
        DocExplorerFragment fragment = new DocExplorerFragment();
        Bundle args = new Bundle();
        args.putInt("com.ixterel.airtameapp.mode_id", modeId);
        args.putInt("com.ixterel.airtameapp.tab_position", tabPosition);
        fragment.setArguments(args);
        return fragment;
    }

    public interface ExplorerCallback {
        void adjustDrawerIcon();

        void refreshGrid();

        void folderSelected();

        void fileSelected(MediaModel selectedMedia);

        void fileUnselected();

        void hideNowPlaying(String path);

        void refreshExplorerFragment();

        void toggleDrawer();

        void closeSearch();

        void showNetworkError();

        void toggleStarred();
    }

    /**
     * Set in onAttach and swapped for dummyCallback in onDetach, so calls that arrive after
     * detach, such as from delayed handlers, do nothing instead of failing on null.
     */
    ExplorerCallback callback;

    private ExplorerCallback dummyCallback = new ExplorerCallback() {
        @Override
        public void adjustDrawerIcon() {
        }

        @Override
        public void refreshGrid() {
        }

        @Override
        public void folderSelected() {
        }

        @Override
        public void fileSelected(MediaModel selectedMedia) {
        }

        @Override
        public void fileUnselected() {
        }

        @Override
        public void hideNowPlaying(String path) {
        }

        @Override
        public void refreshExplorerFragment() {
        }

        @Override
        public void toggleDrawer() {
        }

        @Override
        public void closeSearch() {
        }

        @Override
        public void showNetworkError() {
        }

        @Override
        public void toggleStarred() {
        }
    };

    /**
     * Fails fast with IllegalStateException when the host does not implement ExplorerCallback,
     * rather than failing later at the first callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (!(activity instanceof ExplorerCallback)) {
            throw new IllegalStateException("Activity must implement ExplorerCallback");
        }
        callback = (ExplorerCallback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = dummyCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        modeId = bundle.getInt("com.ixterel.airtameapp.mode_id");
        tabPosition = bundle.getInt("com.ixterel.airtameapp.tab_position");

        Utils.logScreen("doc explorer", getActivity().getApplication());
        Utils.logEvent("enter doc explorer", MainDataManager.getName(modeId), getActivity().getApplication());
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey("history")) {
            String[] savedHistory = savedInstanceState.getStringArray("history");
            LinkedList<String> history = new LinkedList<String>();
            for (String dir : savedHistory) {
                history.addLast(dir);
            }
        }

    }

    /**
     * adjustHistory needs viewPager and tabs, so it can only run after setupView has built them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("IxterelPresent", "onCreateView ExplorerFragment");
        setupValues();
        View view = setupView(inflater, container);
        adjustHistory();
        return view;
    }

    /**
     * Closes any open search when the fragment leaves the screen, and unregisters the conversion
     * receiver that onStart registers, so updates reach only a started fragment.
     */
    @Override
    public void onStop() {
        closeSearch();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(conversionUpdateReceiver);
        super.onStop();
    }

    @Override
    public void onStart() {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                conversionUpdateReceiver, new IntentFilter("com.ixterel.airtameapp.conversion_update"));
        super.onStart();
    }

    /**
     * Resets the conversion banner and main layout offset, so a banner animation left unfinished
     * while paused does not leave the layout shifted.
     */
    @Override
    public void onResume() {
        // show error message if no network available
        checkNetworkConnection();
        if (conversionStatus != null) {
            conversionStatus.setVisibility(View.GONE);
        }
        if (mainLayout != null) {
            mainLayout.setTranslationY(0);
        }
        super.onResume();
    }

    /**
     * Checks after a 1000 ms delay. The getActivity null check covers the fragment being detached
     * before the check runs.
     */
    private void checkNetworkConnection() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((getActivity() != null && !Utils.isDataAvailable(getActivity()))) {
                    showNetworkError();
                }
            }
        }, 1000);
    }

    @Override
    public void onDestroy() {
        if (viewPager != null) {
            viewPager.removeAllViews();
            viewPager.destroyDrawingCache();
        }
        super.onDestroy();
    }

    /**
     * Loads the animation durations, slide offsets and notice colours that the banner and notice
     * code below rely on.
     */
    private void setupValues() {
        shortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mediumAnimationDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        bannerOffsetY = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
        bigOffsetY = getResources().getDimensionPixelSize(R.dimen.action_bar_big_height);
        successColor = getResources().getColor(R.color.colorAccent);
        failedColor = getResources().getColor(R.color.main_red);
    }

    /**
     * Wires the adapter, the tab strip and the page listener, then shows the initial tab. It sets
     * previousPosition to that tab so closeSearch has a valid tab from the start.
     */
    @SuppressWarnings("deprecation")
    private View setupView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_explorer, container, false);
        pagerAdapter = new DocPagerAdapter(getFragmentManager(), modeId);
        viewPager = view.findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);

        tabs = view.findViewById(R.id.tabsPager);
        tabs.setOnPageChangeListener(new OnTabsPageChangeListener());
        tabs.setViewPager(getActivity(), this, viewPager);
        viewPager.setCurrentItem(tabPosition);
        previousPosition = tabPosition;

        conversionStatus = view.findViewById(R.id.conversionStatus);
        FontManager.setTypeface(getActivity().getBaseContext(), conversionStatus, FontManager.FontType.GOTHAM_ROUNDED_BOOK);
        networkStatus = view.findViewById(R.id.networkStatus);
        FontManager.setTypeface(getActivity().getBaseContext(), networkStatus, FontManager.FontType.GOTHAM_ROUNDED_BOOK);

        conversionDone = view.findViewById(R.id.conversionDone);
        conversionDoneFile = view.findViewById(R.id.conversionDoneFile);
        conversionDoneTap = view.findViewById(R.id.conversionDoneTap);
        mainLayout = view.findViewById(R.id.mainLayout);
        FontManager.setTypeface(getActivity().getBaseContext(), conversionDoneFile, FontManager.FontType.GOTHAM_ROUNDED_BOOK);
        FontManager.setTypeface(getActivity().getBaseContext(), conversionDoneTap, FontManager.FontType.GOTHAM_ROUNDED_MEDIUM);

        return view;
    }

    /**
     * Assumes the host is an ActionBarActivity; any other host makes the cast throw
     * ClassCastException.
     */
    private ActionBar getActionBar() {
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Tapping a tab sends that tab back to its root folder, then recomputes the path label and
     * title.
     */
    @Override
    public void tabClicked(int tabPosition) {
        this.goToRoot(tabPosition);
        adjustHistory();
    }

    /**
     * Moves the current tab's manager up one folder, tells the activity a folder changed, and
     * refreshes that tab's list.
     */
    @Override
    public void goBack() {
        Log.d("IxterelPresent", "onBackPressed actionBar");
        int tabPosition = viewPager.getCurrentItem();
        MainDataManager.getManager(modeId, tabPosition).goBack();
        callback.folderSelected();
        refreshList(tabPosition);
    }

    /**
     * After this runs pagerAdapter is null, so refreshList and reload become no-ops until a new
     * view is built.
     */
    @Override
    public void clearTabs() {
        if (pagerAdapter != null) {
            pagerAdapter.clearAll();
            pagerAdapter.notifyDataSetChanged();
            pagerAdapter = null;
        }
    }

    public void goToRoot() {
        this.goToRoot(viewPager.getCurrentItem());
    }

    /**
     * Closes search first so that the root listing is not replaced by search results, then resets
     * the tab's manager to its root and refreshes its list.
     */
    public void goToRoot(int tabPosition) {
        closeSearch();
        MainDataManager.getManager(modeId, tabPosition).goToRoot();
        refreshList(tabPosition);
    }

    /**
     * Builds the tab label from the manager's parent and last path. Example: a combined path of 42
     * characters gives offset 12, keeps the last 30 characters and prefixes "..". When the parent
     * is "/", the last path is shown alone. The action bar shows the mode name at the root and the
     * app name in subfolders.
     */
    @Override
    public void adjustHistory() {
        int tabPosition = viewPager.getCurrentItem();
        DataManager dataManager = MainDataManager.getManager(modeId, tabPosition);
        String tabPath = dataManager.getLastPath();
        String parentPath = dataManager.getParentPath();
        if (!parentPath.equalsIgnoreCase("/")) {
            // show at most the last 30 characters of the full path
            tabPath = parentPath + tabPath;
            int offset = Math.max(tabPath.length() - 30, 0);
            tabPath = tabPath.substring(offset);
            if (offset > 0) {
                tabPath = ".." + tabPath;
            }
        }
        tabs.setPath(tabPosition, tabPath);

        String title;
        if (dataManager.isRoot()) {
            title = MainDataManager.getName(modeId);
        } else {
            title = getResources().getString(R.string.app_name);
        }
        getActionBar().setTitle(FontManager.applyFont(getActivity(), title));
        callback.adjustDrawerIcon();
    }

    /**
     * Returns true for each id handled here and false otherwise, so other menu ids can be handled
     * elsewhere. Home opens or closes the drawer at the root and goes up one folder in subfolders.
     */
    @Override
    public boolean onOptionsMenuSelected(MenuItem item) {
        Log.d("IxterelPresent", "onOptionsMenuSelected " + item.getItemId());
        int tabPosition = viewPager.getCurrentItem();
        DataManager manager = MainDataManager.getManager(modeId, tabPosition);
        switch (item.getItemId()) {
            case R.id.action_sort_by_name:
                Log.d("IxterelPresent", "action_sort_by_name");
                manager.sortFilesBy(DataManager.SortingType.BY_NAME);
                refreshList(tabPosition);
                return true;
            case R.id.action_sort_by_type:
                Log.d("IxterelPresent", "action_sort_by_type");
                manager.sortFilesBy(DataManager.SortingType.BY_TYPE);
                refreshList(tabPosition);
                return true;
            case R.id.action_sort_by_date:
                Log.d("IxterelPresent", "action_sort_by_date");
                manager.sortFilesBy(DataManager.SortingType.BY_DATE);
                refreshList(tabPosition);
                return true;
            // Clears and re-requests login through tab 0's manager, then clears the cached files
            // exactly as the clear-files item does.
            case R.id.clear_credentials:
                clearCredentials();
                clearFiles();
                return true;
            case R.id.clear_files:
                clearFiles();
                return true;
            case android.R.id.home:
                if (manager.isRoot()) {
                    callback.toggleDrawer();
                } else {
                    goBack();
                }
                return true;
        }
        return false;
    }

    /**
     * Clears the disk cache and all tabs for this mode, returns the current tab to its root, and
     * tells the activity to refresh the explorer and hide what is playing.
     */
    private void clearFiles() {
        clearConvertedFiles();
        goToRoot();
        callback.refreshExplorerFragment();
        callback.hideNowPlaying(null);
    }

    private void clearConvertedFiles() {
        DiskManager.clearCacheAsync(getActivity(), modeId);
        MainDataManager.clearAllTabs(getActivity(), modeId);
    }

    /**
     * Always uses tab 0's manager, whatever tab is current.
     */
    private void clearCredentials() {
        DataManager manager = MainDataManager.getManager(modeId, 0);
        manager.clearCredentials(getActivity());
        manager.login(getActivity());
    }

    /**
     * True when the current tab's manager is below its root folder.
     */
    @Override
    public boolean isSubDir() {
        int tabPosition = viewPager.getCurrentItem();
        return !MainDataManager.getManager(modeId, tabPosition).isRoot();
    }

    /**
     * Non-empty text searches inside the last folder in the manager's history; empty text leaves
     * search mode. The history must hold at least one folder, because LinkedList.getLast throws on
     * an empty list. The list is refreshed in both cases.
     */
    @Override
    public void onQueryTextChange(String newText) {
        int tabPosition = viewPager.getCurrentItem();
        DataManager manager = MainDataManager.getManager(modeId, tabPosition);
        if (newText.length() > 0) {
            manager.searchFiles(manager.getHistory().getLast(), newText);
        } else {
            manager.leaveSearchMode();
        }
        refreshList(tabPosition);
    }

    public void refreshList(int tab) {
        refreshList(tab, false, false);
    }

    /**
     * Does nothing when the adapter has been cleared or the page fragment for that tab does not
     * exist yet.
     */
    public void refreshList(int tab, boolean reloadFromCache, boolean wasConverting) {
        if (pagerAdapter != null) {
            DocListFragment listFragment = pagerAdapter.getFragment(tab);
            if (listFragment != null) {
                listFragment.refreshList(reloadFromCache, wasConverting);
            }
        }
    }

    @Override
    public void onQueryTextSubmit(String query) { }

    /**
     * Reloads only the first tab's list page.
     */
    public void reload() {
        if (pagerAdapter != null) {
            DocListFragment listFragment = pagerAdapter.getFragment(0);
            if (listFragment != null) {
                listFragment.reload();
            }
        }
    }

    /**
     * Returns 0 before the pager exists.
     */
    public int getCurrentTab() {
        return viewPager != null ? viewPager.getCurrentItem() : 0;
    }

    private BroadcastReceiver conversionUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing state extra defaults to UNDEFINED, which updateConversion treats as
            // neither done nor failed.
            if (intent.getAction().equalsIgnoreCase("com.ixterel.airtameapp.conversion_update")) {
                IntentMediaModel mediaModel = new IntentMediaModel(intent);
                int conversionStateInt = intent.getIntExtra("com.ixterel.airtameapp.conversion_state", ConversionManager.ConversionState.UNDEFINED.getInt());
                ConversionManager.ConversionState updateState = ConversionManager.ConversionState.getState(conversionStateInt);
                updateConversion(mediaModel, updateState);
            }
        }
    };

    /**
     * The progress banner is updated for every broadcast, before the mode check, because the
     * tracker counts are read without regard to mode. For this mode only, a finished or failed
     * file shows the notice. The file's tab is refreshed from cache only while the current tab
     * shows the file's folder. A success in a cloud mode also refreshes tab 1.
     */
    public void updateConversion(MediaModel updateModel, ConversionManager.ConversionState updateState) {
        ConversionManager manager = ConversionTracker.get(updateModel.getFilePath());
        boolean done = updateState == ConversionManager.ConversionState.COMPLETE;
        boolean error = updateState == ConversionManager.ConversionState.ERROR;

        updateConversionStatus();
        if (modeId != updateModel.getModeId()) {
            return;
        }
        if (done || error) {
            updateConversionDone(updateModel, updateState, manager);
        }
        int selectedTabPosition = viewPager.getCurrentItem();
        if (MainDataManager.getManager(modeId, selectedTabPosition).getFolderPath()
                .equalsIgnoreCase(updateModel.getFolderPath())) {
            refreshList(updateModel.getTabPosition(), true, done);
        }
        if (done && MainDataManager.isCloud(modeId)) {
            refreshList(1);
        }
    }

    /**
     * Example: 2 converted of 5 shows "Converting 3/5 files...". Once the converted count reaches
     * the total, the banner hides and the tracker is cleared, so the next batch counts from zero.
     */
    private void updateConversionStatus() {
        if (ConversionTracker.nbConverted() < ConversionTracker.nbTotal()) {
            String statusText = "Converting " + (ConversionTracker.nbConverted() + 1)
                    + "/" + ConversionTracker.nbTotal() + " files...";
            conversionStatus.setText(statusText);
            showConversionBanner();
        } else {
            hideConversionBanner();
            ConversionTracker.clear();
        }
    }

    /**
     * Shows only one notice at a time; results that arrive while a notice is visible are not
     * shown. The notice slides down by bigOffsetY and, after 3000 ms, slides back up and hides,
     * which also clears retryConverting.
     */
    private void updateConversionDone(MediaModel updateModel, ConversionManager.ConversionState updateState,
                                      ConversionManager manager) {
        if (conversionDone.getVisibility() == View.GONE) {
            conversionDone.setOnClickListener(new OnConversionDoneClickListener(this, updateModel, updateState, manager));
            if (updateState == ConversionManager.ConversionState.COMPLETE) {
                conversionDoneFile.setText("Finished converting \"" + updateModel.getTitle() + "\"");
                conversionDoneFile.setBackgroundColor(successColor);
                conversionDoneTap.setText("Tap to view");
                conversionDoneTap.setBackgroundColor(successColor);
            } else {
                conversionDoneFile.setText("Failed converting \"" + updateModel.getTitle() + "\"");
                conversionDoneFile.setBackgroundColor(failedColor);
                conversionDoneTap.setText("Tap to retry");
                conversionDoneTap.setBackgroundColor(failedColor);
            }
            conversionDone.animate()
                    .translationYBy(bigOffsetY)
                    .setDuration(shortAnimationDuration)
                    .setListener(null);
            conversionDone.setVisibility(View.VISIBLE);
            conversionDone.setAlpha(1f);

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips the hide animation when the notice is no longer visible.
                    if (conversionDone.getVisibility() == View.VISIBLE) {
                        conversionDone.animate()
                                .translationYBy(-bigOffsetY)
                                .setDuration(mediumAnimationDuration)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        conversionDone.setVisibility(View.GONE);
                                        retryConverting = false;
                                    }
                                });
                    }
                }
            }, 3000);
        }
    }

    /**
     * Slides the main layout up by the banner height, then hides the status text and resets the
     * translation to 0, so the layout ends where it began.
     */
    private void hideConversionBanner() {
        if (conversionStatus.getVisibility() == View.VISIBLE) {
            mainLayout.animate()
                    .translationYBy(-bannerOffsetY)
                    .setDuration(mediumAnimationDuration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            conversionStatus.setVisibility(View.GONE);
                            mainLayout.setTranslationY(0);
                        }
                    });
        }
    }

    /**
     * Makes the status visible and first moves the layout up by the banner height, then animates
     * it back to 0, so content appears to slide down as the banner takes its place.
     */
    private void showConversionBanner() {
        if (conversionStatus.getVisibility() == View.GONE) {
            conversionStatus.setVisibility(View.VISIBLE);
            mainLayout.setTranslationY(-bannerOffsetY);
            mainLayout.animate()
                    .translationYBy(bannerOffsetY)
                    .setDuration(shortAnimationDuration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mainLayout.setTranslationY(0);
                        }
                    });
        }
    }

    public void showNetworkError() {
        showNetworkBanner();
    }

    /**
     * The visibility guard keeps repeated errors from stacking animations. The banner slides in
     * from above and hides itself after 3000 ms.
     */
    private void showNetworkBanner() {
        if (networkStatus.getVisibility() == View.GONE) {
            networkStatus.setTranslationY(0);
            networkStatus.setTranslationY(-bannerOffsetY);
            networkStatus.animate()
                    .translationYBy(bannerOffsetY).setDuration(shortAnimationDuration).setListener(null);
            networkStatus.setVisibility(View.VISIBLE);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideNetworkBanner();
                }
            }, 3000);
        }
    }

    /**
     * Slides the banner up by its height and sets it to GONE at the end, which lets
     * showNetworkBanner run again.
     */
    final void hideNetworkBanner() {
        if (networkStatus.getVisibility() == View.VISIBLE) {
            networkStatus.animate()
                    .translationYBy(-bannerOffsetY)
                    .setDuration(mediumAnimationDuration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            networkStatus.setVisibility(View.GONE);
                        }
                    });
        }
    }

    /**
     * Reloads tab 0 from cache, passing the flag that says a conversion was involved, and plainly
     * refreshes tab 1.
     */
    public void conversionCleared() {
        refreshList(0, true, true);
        refreshList(1);
    }

    /**
     * When the current tab is the starred one, also refreshes tab 0 and tells the activity to
     * unselect the file. Tab 1 is refreshed in every case.
     */
    public void toggleStarred() {
        int tabPosition = viewPager.getCurrentItem();
        if (MainDataManager.isStarred(modeId, tabPosition)) {
            refreshList(0);
            callback.fileUnselected();
        }
        refreshList(1);
    }
}
