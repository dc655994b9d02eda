/*
 * Lists image albums from the local pictures DataManager and scans storage on a background
 * AsyncTask, first when the cache is empty and again half a second after each resume. When a scan
 * ends it hides the loading indicator, and only if the manager reports a change does it rebuild
 * the list and ask the host to refresh its grid. refreshList brings the footer up to date and
 * rebuilds the adapter from the cached sorted list, and it runs after scans, search changes and
 * sort changes. The host activity must implement AlbumListCallback, and clicked rows are passed to
 * it as ListMediaModel selections.
 */
package com.ixterel.airtameapp.fragment.left;

import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.adapter.AlbumListAdapter;
import com.ixterel.airtameapp.data.manager.DataManager;
import com.ixterel.airtameapp.data.manager.MainDataManager;
import com.ixterel.airtameapp.helper.FontManager;
import com.ixterel.airtameapp.helper.FontManager.FontType;
import com.ixterel.airtameapp.helper.Utils;
import com.ixterel.airtameapp.interfaces.LeftFragmentInterface;
import com.ixterel.airtameapp.media.ListMediaModel;
import com.ixterel.airtameapp.media.MediaModel;

public class AlbumListFragment extends ListFragment implements LeftFragmentInterface {
    /**
     * startScan cancels any earlier task before starting a new one, and onPause and onStop cancel
     * it too.
     */
    private AsyncTask<Void, Void, Void> scanTask;
    private ListView listView;
    private View footer;
    private LinearLayout backgroundIndicator;
    private ProgressBar rotatingIcon;
    private TextView statusText;
    /**
     * Number of rows that fit on the screen, minus one, set in computeNbVisibleItems; it decides
     * whether a footer is needed and is passed to the adapter.
     */
    private int nbVisibleItems;
    AlbumListCallback callback;
    private AlbumListAdapter listAdapter;
    /**
     * Read from the dual_pane_mode resource; in dual pane the footer is never shown.
     */
    private boolean dualPane;

    public static AlbumListFragment newInstance() {
        return new AlbumListFragment();
    }

    private class ScanTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Log.d("IxterelPresent", "AlbumListFragment ScanTask doInBackground..");
            // The activity can finish while the task waits on its worker thread, and the scan
            // needs it as a context, so it is checked again here.
            if (!(getActivity() == null || getActivity().isFinishing())) {
                getManager().scanAll(getActivity());
            }
            else {
                Log.e("IxterelPresent", "activity is finishing, abort scan");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (getActivity() != null && !getActivity().isFinishing()) {
                hideLoading();
                // When a rescan finds nothing new, the adapter and the host grid are left as they
                // are.
                if (getManager().hasChanged()) {
                    refreshList();
                    // update the image grid
                    callback.refreshGrid();
                }
                // This check runs even when nothing changed, so a first scan that finds no albums
                // swaps the scanning message for the no-images text.
                int listSize = getAlbumList().length;
                if (listSize == 0) {
                    showEmpty();
                }
            }
            else {
                Log.e("IxterelPresent", "finished activity");
            }
        }
    }

    public String[] getAlbumList() {
        return getManager().getCachedSortedFileList();
    }

    private boolean hasFooter() {
        return (listView.getFooterViewsCount() > 0);
    }

    private boolean needsFooter() {
        if (dualPane)
            return false;

        int size = getAlbumList().length;
        // Example: with nbVisibleItems at 9, a list of 9 or more albums gets a footer and one of 8
        // does not.
        return size >= nbVisibleItems;
    }

    private boolean adjustFooter() {
        boolean changes = false;
        // The footer is added or removed only when its current state is wrong, so calling this on
        // every refresh never adds it twice.
        if (!hasFooter() && needsFooter()) {
            listView.addFooterView(footer);
            changes = true;
        }
        else if (hasFooter() && !needsFooter()) {
            listView.removeFooterView(footer);
            changes = true;
        }
        return changes;
    }

    private boolean isFooterPressed(int position) {
        // The footer follows the last album, so its position equals the album count; with 12
        // albums the footer is position 12.
        return (hasFooter() && position == getAlbumList().length);
    }

    private void computeNbVisibleItems() {
        Resources res = getResources();
        int itemHeight = res.getDimensionPixelSize(R.dimen.spinner_height);
        DisplayMetrics metrics = Utils.getDisplayMetrics(getActivity());
        // Example: a screen 1920 px high with 96 px rows gives 1920 / 96 = 20, minus 1 is 19; the
        // integer division drops any partial row.
        nbVisibleItems = (metrics.heightPixels / itemHeight) - 1;
    }


    final DataManager getManager() {
        return MainDataManager.getLocalPicsManager();
    }

    @Override
    public void reload() {
    }

    @Override
    public void goBack() {

    }

    @Override
    public boolean isSubDir() {
        return false;
    }


    final void showEmpty() {
        backgroundIndicator.setVisibility(View.VISIBLE);
        rotatingIcon.setVisibility(View.GONE);
        statusText.setText(R.string.no_images);
    }

    private void showLoading() {
        backgroundIndicator.setVisibility(View.VISIBLE);
        rotatingIcon.setVisibility(View.VISIBLE);
        statusText.setText(R.string.scanning_images);
    }

    final void hideLoading() {
        backgroundIndicator.setVisibility(View.GONE);
    }

    @Override
    public void adjustHistory() {
    }

    @Override
    public void clearTabs() {};

    @Override
    public int getCurrentTab() {
        return 0;
    }

    @Override
    public void onQueryTextChange(String newText) {
        // Non-empty text searches from the root "/", and empty text leaves search mode; the list
        // is rebuilt in both cases.
        if (newText.length() > 0) {
            getManager().searchFiles("/", newText);
        }
        else {
            getManager().leaveSearchMode();
        }
        refreshList();
    }

    @Override
    public void onQueryTextSubmit(String query) {
    }

    @Override
    public void closeSearch() {
        // The list is rebuilt only if a search was active, but the host is told to close its
        // search in every case.
        if (getManager().isSearchMode()) {
            getManager().leaveSearchMode();
            refreshList();
        }
        callback.closeSearch();
    }

    private void setupDivider() {
        Resources res = getResources();
        listView.setDivider(res.getDrawable(R.drawable.list_divider_spinner));
        listView.setDividerHeight(res.getDimensionPixelSize(R.dimen.spinner_border_width));
    }

    final void startScan() {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the replaced scan
        // will not update the list.
        if (scanTask != null)
            scanTask.cancel(true);

        // An AsyncTask instance can run only once, so each scan needs a new one.
        scanTask = new ScanTask();
        scanTask.execute();
    }

    private void startScanDelayed() {
        // The Handler belongs to the calling thread, the main thread when called from onResume, so
        // startScan runs there after 500 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startScan();
            }
        }, 500);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        dualPane = res.getBoolean(R.bool.dual_pane_mode);
        computeNbVisibleItems();
        Utils.logScreen("image explorer", getActivity().getApplication());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("IxterelPresent", "onCreateView FileListFragment");
        return setupListView(inflater, container);
    }

    private View setupListView(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.fragment_spinner_list, container, false);

        backgroundIndicator = v.findViewById(R.id.status_background);
        rotatingIcon = v.findViewById(R.id.loading_circle);
        statusText = v.findViewById(R.id.status_text);

        FontManager.setTypeface(getActivity(), statusText, FontType.GOTHAM_ROUNDED_BOOK);

        SwipeRefreshLayout swipeLayout = v.findViewById(R.id.swipe_container);
        // Pull-to-refresh is turned off, so rescans come only from the first fetch and from
        // resumes.
        swipeLayout.setEnabled(false);

        // init footer
        // The footer is inflated without a parent, so adjustFooter can add it to the list and
        // remove it later.
        footer = inflater.inflate(R.layout.footer_button, null, false);
        return v;
    }


    final void refreshList() {
        adjustFooter();
        setupAdapter();
    }

    private void setupAdapter() {
        // The adapter is given the list as it is right now, so a sort, search or scan result shows
        // only after refreshList builds a new adapter.
        listAdapter = new AlbumListAdapter(this, R.layout.spinner_list_item, getAlbumList(), nbVisibleItems);
        setListAdapter(listAdapter);
    }

    private AlbumListCallback dummyCallback = new AlbumListCallback() {

        @Override
        public void fileSelected(MediaModel mediaModel) {

        }

        @Override
        public void closeSearch() {

        }

        @Override
        public void refreshGrid() {

        }
    };

    public interface AlbumListCallback {
        void fileSelected(MediaModel mediaModel);
        void closeSearch();
        void refreshGrid();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof AlbumListCallback))
            throw new IllegalStateException("Activity must implement AlbumListCallback");
        this.callback = (AlbumListCallback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.callback = dummyCallback;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (isFooterPressed(position)) {
            Log.e("IxterelPresent", "onListItemClick pressed footer!");
        }
        else {
            // Only the clicked row position goes to the host; rows line up with getAlbumList
            // because the footer, when present, comes after them.
            ListMediaModel mediaModel = new ListMediaModel(0, 0, position);

            callback.fileSelected(mediaModel);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // listView must be set before fetchData, because refreshList calls adjustFooter, which
        // uses it.
        listView = getListView();
        setupDivider();

        // Albums already in the cache show at once; if there are none, the loading indicator shows
        // while a scan runs.
        fetchData();

        super.onViewCreated(view, savedInstanceState);
    }

    private void fetchData() {
        if (getAlbumList().length > 0)
            refreshList();
        else {
            showLoading();

            startScan();
        }
    }

    @Override
    public void onPause() {
        if (scanTask != null)
            scanTask.cancel(true);

        super.onPause();
    }

    @Override
    public void onResume() {
        // While no list view exists yet, no rescan is scheduled.
        if (listView != null) {
            startScanDelayed();
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        if (scanTask != null)
            scanTask.cancel(true);

        if(listAdapter != null)
            listAdapter.cleanUp();

        // Leaving search mode on stop means the full list is back when the fragment returns, and
        // the host also closes its search.
        closeSearch();

        super.onStop();
    }

    @Override
    public boolean onOptionsMenuSelected(MenuItem item) {
        // Ids not listed below return false, so the caller knows the item was not handled here.
        boolean handled = true;
        Log.d("IxterelPresent", "AlbumList onOptionsMenuSelected " + item.getItemId());
        switch (item.getItemId()) {
            case R.id.action_sort_by_name:
                Log.d("IxterelPresent", "action_sort_by_name");
                // Each sort option reorders the manager's cached list and then rebuilds the
                // adapter so the new order shows.
                getManager().sortFilesBy(DataManager.SortingType.BY_NAME);
                refreshList();
                break;
            case R.id.action_sort_by_date:
                Log.d("IxterelPresent", "action_sort_by_date");
                getManager().sortFilesBy(DataManager.SortingType.BY_DATE);
                refreshList();
                break;
            case R.id.action_sort_by_type:
                Log.d("IxterelPresent", "action_sort_by_type");
                getManager().sortFilesBy(DataManager.SortingType.BY_TYPE);
                refreshList();
                break;
            default:
                handled = false;
        }

        return handled;
    }
}
