/*
 * Shows the files of one data manager, picked by mode id and tab position, as a list with a
 * loading or empty indicator and a scan that runs in the background. The view fills itself through
 * adjustListView: an empty manager shows the loading state and starts ScanTask, and the task's
 * onPostExecute calls refreshList to fit the footer, set or notify the adapter and hide the
 * indicator. Taps open fullscreen images, select converted files, step into folders or show
 * details, and a long tap on a converted file offers to clear it. A null listView marks the view
 * as not ready, and every method that touches the UI checks it first. For the cloud explorer, a
 * connectivity receiver registered in onStart and removed in onStop starts a rescan when the
 * device comes back online.
 */
package com.ixterel.airtameapp.fragment.left;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.adapter.DocListAdapter;
import com.ixterel.airtameapp.conversion.ConversionManager.ConversionState;
import com.ixterel.airtameapp.data.manager.DataManager;
import com.ixterel.airtameapp.data.manager.ItemInfo;
import com.ixterel.airtameapp.data.manager.MainDataManager;
import com.ixterel.airtameapp.fragment.dialog.ClearFileFragment;
import com.ixterel.airtameapp.helper.BitmapHolder;
import com.ixterel.airtameapp.helper.FontManager;
import com.ixterel.airtameapp.helper.FontManager.FontType;
import com.ixterel.airtameapp.helper.Utils;
import com.ixterel.airtameapp.media.ListMediaModel;
import com.ixterel.airtameapp.media.MediaModel;

public class DocListFragment extends ListFragment {

    static final String TAG = "IxterelPresent";
    private final static FontManager.FontType FONT_TYPE = FontManager.FontType.GOTHAM_ROUNDED_BOOK;
    /**
     * Read from the arguments in onCreate; together with tabPosition it selects the data manager
     * and builds each ListMediaModel.
     */
    int modeId;
    int tabPosition;

    /**
     * Holds the host activity from onAttach until onDetach, which swaps in dummyCallback so late
     * calls do nothing.
     */
    DocExplorerFragment.ExplorerCallback callback;
    ListView listView;
    SwipeRefreshLayout swipeContainer;
    DataManager dataManager;

    private View footer;
    /**
     * Set once in onCreate; it is the list length at which a footer is added, and it is also
     * passed to the adapter.
     */
    private int maxNbVisibleItems;
    private LinearLayout backgroundIndicator;
    private ProgressBar rotatingIcon;
    private TextView statusText;
    /**
     * The current scan; startScan cancels it before starting another, so at most one scan is
     * started from here at a time.
     */
    private AsyncTask<Void, Void, Void> scanTask;
    private DocListAdapter listAdapter;

    /**
     * Last known connectivity, kept so the receiver reacts only to a change from offline to
     * online.
     */
    boolean connected;
    private boolean dualPane, largeScreen;

    private DocExplorerFragment.ExplorerCallback dummyCallback = new DocExplorerFragment.ExplorerCallback() {
        @Override
        public void folderSelected() {
        }

        @Override
        public void hideNowPlaying(String path) {
        }

        @Override
        public void fileSelected(MediaModel media) {
        }

        @Override
        public void fileUnselected() {
        }

        @Override
        public void refreshGrid() {
        }

        @Override
        public void refreshExplorerFragment() {
        }

        @Override
        public void toggleStarred() {
        }

        @Override
        public void closeSearch() {
        }

        @Override
        public void adjustDrawerIcon() {
        }

        @Override
        public void showNetworkError() {
        }

        @Override
        public void toggleDrawer() {
        }
    };

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isDataAvailable = Utils.isDataAvailable(getActivity());
            // Rescans only on the offline-to-online change while a view exists: with connected
            // false and data now available, it shows loading and scans, then sets connected to
            // true so later broadcasts do not rescan.
            if (listView != null && !connected && isDataAvailable) {
                adjustLoading(true);
                startScan();
            }
            connected = isDataAvailable;
        }
    };

    /**
     * With no data it shows the loading state and scans; otherwise it shows the cached list right
     * away.
     */
    private void adjustListView() {
        boolean empty = dataManager.isEmpty();
        adjustLoading(empty);
        if (empty) {
            startScan();
        } else {
            refreshList();
        }
    }

    /**
     * Returns true only when it actually added or removed the footer, so that refreshList builds a
     * fresh adapter rather than only notifying the old one.
     */
    private boolean adjustFooter() {
        if (!hasFooter() && needsFooter()) {
            listView.addFooterView(footer);
        } else if (hasFooter() && !needsFooter()) {
            listView.removeFooterView(footer);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Wipes every stored item of this mode and tab, then shows loading and tells the host to reset
     * its folder and now-playing views; the swipe refresh calls it before rescanning non-cloud
     * modes.
     */
    final void clearData() {
        MainDataManager.getManager(modeId, tabPosition).clearAll(getActivity());
        adjustLoading(true);
        callback.folderSelected();
        callback.hideNowPlaying(null);
    }

    private void computeNbVisibleItems() {
        int itemHeight = getResources().getDimensionPixelSize(
                R.dimen.three_line_item_list_height);
        int screenHeight = Utils.getDisplayMetrics(getActivity()).heightPixels;
        // Two rows are kept back from the count; for example, a 1920 px screen with 240 px rows
        // gives 1920 / 240 - 2 = 6.
        maxNbVisibleItems = (screenHeight / itemHeight) - 2;
    }

    private String[] getDocList() {
        return dataManager.getCachedSortedFileList();
    }

    private boolean hasFooter() {
        return getListView().getFooterViewsCount() > 0;
    }

    /**
     * The footer sits right after the last item, so its position equals the list length; with 10
     * files the footer is position 10.
     */
    final boolean isFooterPressed(int position) {
        return hasFooter() && (getDocList().length == position);
    }

    private boolean needsFooter() {
        // Dual pane never gets a footer; otherwise one is needed once the list reaches
        // maxNbVisibleItems, for example 6 files when the limit is 6.
        return !dualPane && (getDocList().length >= maxNbVisibleItems);
    }

    /**
     * The argument keys must match the ones onCreate reads back.
     */
    public static DocListFragment newInstance(int modeId, int tabPosition) {
        DocListFragment fragment = new DocListFragment();
        Bundle args = new Bundle();
        args.putInt("com.ixterel.airtameapp.mode_id", modeId);
        args.putInt("com.ixterel.airtameapp.tab_position", tabPosition);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does nothing before an adapter exists; with reset set, the adapter's memory cache is cleared
     * before the rows are redrawn.
     */
    private void refreshConverted(boolean reset) {
        if (listAdapter != null) {
            if (reset) listAdapter.clearMemCache();
            listAdapter.notifyDataSetChanged();
        }
    }

    private void setupAdapter(boolean refresh, boolean reset) {
        // A new adapter is built when none exists or when a full refresh is not requested;
        // otherwise the existing one is only notified.
        if (listAdapter == null || !refresh) {
            listAdapter = new DocListAdapter(this, callback, R.layout.grid_item, getDocList(), modeId, tabPosition, maxNbVisibleItems);
            setListAdapter(listAdapter);
        } else {
            refreshConverted(reset);
        }
    }

    /**
     * The footer is inflated here but attached later by adjustFooter, and the swipe gesture is
     * enabled only on explorer tabs.
     */
    private View setupListView(LayoutInflater inflater, ViewGroup container) {
        final View view = inflater.inflate(R.layout.file_list, container, false);

        backgroundIndicator = view.findViewById(R.id.status_layout);
        rotatingIcon = view.findViewById(R.id.status_icon);
        statusText = view.findViewById(R.id.status_text);
        FontManager.setTypeface(getActivity(), statusText, FONT_TYPE);

        this.swipeContainer = view.findViewById(R.id.swipe_container);
        swipeContainer.setOnRefreshListener(new OnScanRefreshListener(this));
        swipeContainer.setColorSchemeResources(R.color.button_active);
        swipeContainer.setEnabled(MainDataManager.isExplorer(tabPosition));

        footer = inflater.inflate(R.layout.file_list_footer, null, false);
        return view;
    }

    final void showClearDialog(int position, MediaModel media) {
        ClearFileFragment.newInstance(media.getModeId(), media.getTabPosition(), position)
                .show(getActivity().getSupportFragmentManager(), "clear_dialog");
    }

    private void startFullscreenActivity(MediaModel media, View view, int offset) {
        View cardImage = view.findViewById(R.id.explorer_card_image);
        Utils.startFullscreen(getActivity(), media, cardImage, offset);
    }

    final void startScan() {
        // An AsyncTask can run only once, so each scan needs a new instance, and the older one is
        // cancelled first.
        if (scanTask != null) scanTask.cancel(true);
        scanTask = new ScanTask(this);
        scanTask.execute();
    }

    /**
     * Cancels the scan and any work the adapter runs, before leaving a folder or stopping.
     */
    private void stopThreads() {
        if (scanTask != null) {
            scanTask.cancel(true);
        }
        if (listAdapter != null) {
            listAdapter.stopThreads();
        }
    }

    public void adjustLoading(boolean activated) {
        if (listView == null) {
            Log.e(TAG, "adjustLoading not ready!");
        } else {
            // Activated means loading: the list is hidden and the spinner and loading text are
            // shown; when it is off, the list is shown again.
            listView.setVisibility(activated ? View.GONE : View.VISIBLE);
            // The status area stays hidden while the swipe spinner runs; otherwise it shows for
            // loading or for an empty list, so activated false with 0 files shows the empty text
            // with no spinner.
            boolean visible = !swipeContainer.isRefreshing() && (activated || getDocList().length == 0);
            backgroundIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
            rotatingIcon.setVisibility(activated ? View.VISIBLE : View.GONE);
            statusText.setText(activated ? R.string.main_loading : R.string.empty_content);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must implement the callback, because every tap and scan result reports to it.
        if (!(activity instanceof DocExplorerFragment.ExplorerCallback)) {
            throw new IllegalStateException("Activity must implement ExplorerCallback");
        }

        callback = (DocExplorerFragment.ExplorerCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments fall back to 0 for both values.
        modeId = getArguments().getInt("com.ixterel.airtameapp.mode_id", 0);
        tabPosition = getArguments().getInt("com.ixterel.airtameapp.tab_position", 0);
        dataManager = MainDataManager.getManager(modeId, tabPosition);
        // dualPane turns the footer off, and largeScreen decides whether onCreateView builds a
        // view at all.
        dualPane = getResources().getBoolean(R.bool.explorer_dualpane);
        largeScreen = getResources().getBoolean(R.bool.main_dualpane);
        // Starting value for the offline-to-online check in networkReceiver.
        connected = Utils.isDataAvailable(getActivity());
        computeNbVisibleItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView FileListFragment");

        View viewRoot;
        if (largeScreen && savedInstanceState != null) {
            // On large screens no view is created when restoring from a saved state.
            Log.e(TAG, "destroy FileListFragment");
            // With no view, listView stays null, so refreshList, adjustLoading and unselectList
            // only log.
            viewRoot = null;
        } else {
            viewRoot = setupListView(inflater, container);
        }

        return viewRoot;
    }

    @Override
    public void onDestroyView() {
        // Clearing this first makes ScanTask's onPostExecute and the receiver skip UI work once
        // the view is gone.
        listView = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // From here on, calls to the callback reach the no-op object instead of the detached
        // activity.
        callback = dummyCallback;
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long rowId) {
        // The order of the checks matters: footer taps are ignored, cloud images open fullscreen,
        // converted files are selected, unsupported folders are entered, and anything else opens
        // details.
        if (isFooterPressed(position)) {
            Log.e(TAG, "onListItemClick pressed footer!");
        } else {
            MediaModel media = new ListMediaModel(modeId, tabPosition, position);
            ItemInfo info = media.getItemInfo();
            if (media.isCloudImage()) {
                startFullscreenActivity(media, view, position);
                unselectList();
            } else if (info.getStatus().state == ConversionState.COMPLETE) {
                callback.fileSelected(media);
            } else if (info.getMetadata().isDirectory() && !dataManager.isSupported(info.getMetadata())) {
                // Running threads are stopped before the folder changes, so they do not keep
                // working on the old folder.
                stopThreads();
                if (media.isCloud() && !Utils.isDataAvailable(getActivity())) {
                    // Cloud folders can't be opened while offline.
                    callback.showNetworkError();
                } else {
                    // The path is pushed onto the history before the host is told, so the host
                    // already sees the new folder.
                    dataManager.getHistory().addLast(media.getFilePath());
                    callback.folderSelected();
                    int size = dataManager.getFolderSize(media.getFilePath());
                    // A cloud folder of size 0 is taken as not yet scanned, so it loads and scans
                    // instead of showing an empty list.
                    if (media.isCloud() && size == 0) {
                        // Folder not scanned.
                        adjustLoading(true);
                        startScan();
                    } else {
                        refreshList();
                    }
                }
            } else {
                Utils.showDetailsFragment(this, callback, media.getModeId(), media.getTabPosition(), position);
                unselectList();
            }
        }
    }

    @Override
    public void onPause() {
        if (scanTask != null) {
            // A cancelled AsyncTask does not reach onPostExecute, which is why onResume checks for
            // a cancelled scan with no adapter.
            scanTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // The && parts bind before the ||: either a cloud explorer with no data or no adapter, or
        // any tab with no adapter whose scan was cancelled.
        if (MainDataManager.isCloudExplorer(modeId, tabPosition) && (dataManager.isEmpty() || listAdapter == null)
                || listAdapter == null && scanTask != null && scanTask.isCancelled()) {
            // Load the list if the cloud explorer has no data, or show or redo the first scan of
            // any tab that onPause cancelled.
            adjustListView();
        }
        // Each resume clears the adapter's memory cache and redraws the rows.
        refreshConverted(true);
        super.onResume();
    }

    @Override
    public void onStart() {
        // Registered under the same condition that onStop uses to unregister it, so the calls
        // always pair up.
        if (MainDataManager.isCloudExplorer(modeId, tabPosition)) {
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            getActivity().registerReceiver(networkReceiver, intentFilter);
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (MainDataManager.isCloudExplorer(modeId, tabPosition)) {
            getActivity().unregisterReceiver(networkReceiver);
        }
        // Threads are stopped before the files and credentials are saved.
        stopThreads();

        dataManager.saveCredentials(getActivity());
        dataManager.saveFiles(getActivity());
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // listView must be set before adjustListView, because adjustLoading and refreshList do
        // nothing while it is null.
        listView = getListView();
        listView.setOnItemLongClickListener(new OnListItemLongClickListener(this));
        adjustListView();
        super.onViewCreated(view, savedInstanceState);
    }

    public void refreshList() {
        refreshList(false, false);
    }

    public void refreshList(boolean refresh, boolean reset) {
        if (listView == null) {
            Log.e(TAG, "refreshList not ready!");
        } else {
            // The footer is fitted first, so that setupAdapter knows whether it changed.
            boolean updated = adjustFooter();
            setupAdapter(refresh && !updated, reset);
            adjustLoading(false);
            unselectList();
        }
    }

    public void reload() {
        // Existing data stays visible during the rescan, and only an empty manager shows the
        // loading state.
        adjustLoading(dataManager.isEmpty());
        startScan();
    }

    public void remove() {
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    public void unselectList() {
        if (listView == null) {
            Log.e(TAG, "unselectList not ready!");
        } else {
            // Checking INVALID_POSITION leaves no row checked.
            listView.setItemChecked(ListView.INVALID_POSITION, true);
        }
    }

    static class OnScanRefreshListener implements OnRefreshListener {

        final DocListFragment fragment;

        OnScanRefreshListener(final DocListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onRefresh() {
            // Non-cloud modes are wiped first so the scan rebuilds everything, while cloud modes
            // keep their data and rescan over it.
            if (!MainDataManager.isCloud(fragment.modeId)) {
                fragment.clearData();
            }
            fragment.startScan();
        }

    }

    /**
     * A static class holding the fragment, which reads its manager and view state directly and
     * checks the activity on both threads.
     */
    static class ScanTask extends AsyncTask<Void, Void, Void> {

        final DocListFragment fragment;

        ScanTask(final DocListFragment fragment) {
            super();
            this.fragment = fragment;
        }

        @Override
        protected Void doInBackground(Void... args) {
            Log.d(DocListFragment.TAG, "FileListFragment ScanTask doInBackground.. (" + fragment.modeId + ", "
                    + fragment.tabPosition + ")");

            FragmentActivity activity = fragment.getActivity();
            if (activity != null && !activity.isFinishing()) {
                String path = fragment.dataManager.getFolderPath();
                // The root is scanned in full, and any other folder is scanned by its current path
                // only.
                if (fragment.dataManager.isRoot()) {
                    fragment.dataManager.scanAll(activity);
                } else {
                    fragment.dataManager.scanDir(activity, path);
                }
            } else {
                Log.e(DocListFragment.TAG, "activity is finishing, abort scan");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            FragmentActivity activity = fragment.getActivity();
            if (activity != null && !activity.isFinishing()) {
                if (fragment.listView == null) {
                    Log.e(DocListFragment.TAG, "onPostExecute adapter not ready!");
                } else {
                    // Stops the swipe spinner before the list is refreshed, so adjustLoading can
                    // show the status area again.
                    if (fragment.swipeContainer != null) fragment.swipeContainer.setRefreshing(false);
                    boolean isCloud = MainDataManager.isCloudExplorer(fragment.modeId, fragment.tabPosition);
                    // Cached bitmaps are dropped when the data changed, and always for the cloud
                    // explorer; only non-cloud tabs also ask the host to refresh its grid.
                    if (fragment.dataManager.hasChanged() || isCloud) {
                        Log.d(DocListFragment.TAG, "Refresh file list..");
                        BitmapHolder.clearAll();
                        if (!isCloud) {
                            fragment.callback.refreshGrid();
                        }
                    }
                    // Runs whether or not anything changed, so the loading state always ends after
                    // a scan.
                    fragment.refreshList();
                }
            } else {
                Log.e(DocListFragment.TAG, "finished activity");
            }
        }

    }

    static class OnListItemLongClickListener implements AdapterView.OnItemLongClickListener {

        final DocListFragment fragment;

        OnListItemLongClickListener(final DocListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returns false, leaving the event unconsumed, for the footer and for any item where
            // no dialog is shown.
            if (fragment.isFooterPressed(position)) {
                Log.e(DocListFragment.TAG, "onItemLongClick pressed footer!");
                return false;
            } else {
                MediaModel media = new ListMediaModel(fragment.modeId, fragment.tabPosition, position);
                ItemInfo info = media.getItemInfo();
                // Only converted files that are not images, on explorer tabs, can be cleared, and
                // only then is the long click consumed.
                if (!info.isImage() && MainDataManager.isExplorer(media.getTabPosition())) {
                    if (info.getStatus().state == ConversionState.COMPLETE) {
                        fragment.showClearDialog(position, media);
                        return true;
                    }
                }
                return false;
            }
        }

    }

}
