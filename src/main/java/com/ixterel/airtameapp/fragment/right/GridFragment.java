/*
 * Shows a media collection as a scrollable grid of thumbnails, with fullscreen preview on tap and
 * a multi-select mode whose chosen positions are handed to the media's DataManager. The MediaModel
 * comes from the arguments: a mode id plus folder and file paths for explorer grids, or a lone
 * file path for a single local document. onAttach stores the host callback, onCreate builds the
 * model, onCreateView sizes the grid and attaches the adapter, and onActivityCreated sets the
 * title and reports gridLoaded. The nested listeners reach back into the fragment's
 * package-private fields, such as gridView, dataManager and actionMode.
 */
package com.ixterel.airtameapp.fragment.right;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.adapter.GridAdapter;
import com.ixterel.airtameapp.addons.GridViewFooter;
import com.ixterel.airtameapp.conversion.ConversionManager;
import com.ixterel.airtameapp.data.manager.DataManager;
import com.ixterel.airtameapp.data.manager.ItemInfo;
import com.ixterel.airtameapp.data.manager.MainDataManager;
import com.ixterel.airtameapp.data.metadata.LocalMetadata;
import com.ixterel.airtameapp.helper.Constants;
import com.ixterel.airtameapp.helper.FontManager;
import com.ixterel.airtameapp.helper.FontManager.FontType;
import com.ixterel.airtameapp.helper.Utils;
import com.ixterel.airtameapp.interfaces.RightFragmentInterface;
import com.ixterel.airtameapp.media.GridMediaModel;
import com.ixterel.airtameapp.media.MediaModel;
import com.ixterel.airtameapp.media.SingleDocMediaModel;

import java.io.File;

import net.hockeyapp.android.CrashManager;

public class GridFragment extends Fragment implements RightFragmentInterface {

    /**
     * A pseudo position outside the grid's index range. Checking it starts selection mode from the
     * options menu without checking any real item. getNbSelected subtracts it, and
     * collectSelectedItems skips it because its loop starts at 0.
     */
    private static final int SELECT_FROM_MENU = -1;

    /** Indicates whether we're doing two-pane mode. */
    private boolean dualPane;

    /**
     * Set in setupContentGrid. maxNbVisibleItems is derived from both values in
     * computeNbVisibleItems, so it must be computed after them.
     */
    private int nbColumns;
    private int columnWidth;
    private int maxNbVisibleItems;

    /**
     * Stays null when no content grid was set up because there is no media, which is why the
     * public methods check it before use.
     */
    GridViewFooter gridView;
    private View footer;

    /**
     * Null when explorer arguments carry no file path. The fragment then shows the empty indicator
     * in dual-pane mode and nothing in single-pane mode.
     */
    private MediaModel media;

    /**
     * Assigned only on the explorer path. setupEmptyGrid uses it to pick the gallery or documents
     * icon.
     */
    private int modeId;

    private GridAdapter gridAdapter;
    /**
     * Taken from media.getManager(), so it is null whenever media is null.
     */
    DataManager dataManager;
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode, so it doubles as the flag
     * that selection mode is active.
     */
    ActionMode actionMode;

    private boolean fromIntent;
    private boolean isLocked;
    /**
     * True when onCreate received saved state. It makes onCreateActionMode push the restored
     * checked positions to the DataManager again.
     */
    boolean isRotating;

    private ImageView emptyIcon;
    private TextView emptyText;
    private LinearLayout emptyIndicator;

    /** A callback interface that all activities containing this fragment must implement. */
    public interface GridCallback {
        /** Called when the grid content is loaded. */
        public void gridLoaded();
    }

    /** A dummy callback used when this fragment is not attached to an activity. */
    private GridCallback dummyCallback = new GridCallback() {
        // Stands in for the activity after onDetach, so late gridLoaded calls land on a no-op.
        public void gridLoaded() {
        }
    };

    /** The callback that we will be calling to report events. */
    private GridCallback callback;

    class OnGridItemClickListener implements AdapterView.OnItemClickListener {

        final GridFragment fragment;

        OnGridItemClickListener(GridFragment fragment) {
            this.fragment = fragment;
        }

        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            fragment.startFullscreenActivity(v, position);
        }

    }

    /**
     * Builds a custom action bar view holding a selection counter, which opens a select-all or
     * unselect-all popup, and a show button that opens the selection fullscreen.
     */
    class GridMultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {

        final GridFragment fragment;
        private Button counter;
        PopupMenu countMenu;
        private Button showButton;

        GridMultiChoiceModeListener(GridFragment fragment) {
            this.fragment = fragment;
        }

        class OnCountClickListener implements View.OnClickListener {

            final GridMultiChoiceModeListener listener;

            OnCountClickListener(GridMultiChoiceModeListener listener) {
                this.listener = listener;
            }

            @Override
            public void onClick(View v) {
                Log.d("IxterelPresent", "OnCountClickListener");
                // countMenu is built in setupCounter, which runs in onCreateActionMode before the
                // counter can be clicked.
                listener.countMenu.show();
            }

        }

        class OnCountMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

            final GridMultiChoiceModeListener listener;

            OnCountMenuItemClickListener(GridMultiChoiceModeListener listener) {
                this.listener = listener;
            }

            private void selectAll() {
                // Walks every position from 0 to getCount()-1. The menu-only position -1 is
                // untouched, so its effect on the count stays as it was.
                for (int i = 0; i < listener.fragment.gridView.getCount(); i++) {
                    listener.fragment.gridView.setItemChecked(i, true);
                }
            }

            private void unselectAll() {
                for (int i = 0; i < listener.fragment.gridView.getCount(); i++) {
                    listener.fragment.gridView.setItemChecked(i, false);
                }
            }

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = true;
                if (item.getItemId() == R.id.select_all) {
                    selectAll();
                } else if (item.getItemId() == R.id.unselect_all) {
                    unselectAll();
                } else {
                    // Returning false lets the popup's default handling deal with any other item.
                    handled = false;
                }
                return handled;
            }

        }

        class OnShowClickListener implements View.OnClickListener {

            final GridMultiChoiceModeListener listener;

            OnShowClickListener(GridMultiChoiceModeListener listener) {
                this.listener = listener;
            }

            @Override
            public void onClick(View v) {
                // The selection must be stored in the DataManager before fullscreen starts. Index
                // 0 with a null view means no action view is passed.
                listener.fragment.collectSelectedItems();
                listener.fragment.startFullscreenActivity(null, 0);
                Utils.logEvent("selection mode", "show", listener.fragment.getActivity().getApplication());
            }

        }

        /**
         * Refreshes the counter and enables show only when at least one real item is checked. With
         * zero checked, the button is disabled and greyed.
         */
        private void adjustButtons() {
            int nbSelected = getNbSelected();
            counter.setText("" + nbSelected);
            showButton.setEnabled(nbSelected > 0);
            showButton.setTextColor((nbSelected > 0) ? Color.WHITE : fragment.getActivity().getResources().getColor(R.color.grey));
        }

        /**
         * Example: selection was entered from the menu and three cells were then checked.
         * getCheckedItemCount returns 4 because the pseudo position is counted, and the method
         * returns 4 - 1 = 3.
         */
        private int getNbSelected() {
            int nbSelected = fragment.gridView.getCheckedItemCount();
            // Hack: if selection mode was triggered from main menu, one of the
            // items will be checked at position SELECT_FROM_MENU
            SparseBooleanArray checkedItems = fragment.gridView.getCheckedItemPositions();
            if (checkedItems.get(SELECT_FROM_MENU))
                nbSelected -= 1;
            return nbSelected;
        }

        private void setupCounter(View v) {
            counter = v.findViewById(R.id.number);
            FontManager.setTypeface(fragment.getActivity(), counter, FontType.GOTHAM_ROUNDED_BOOK);
            counter.setOnClickListener(new OnCountClickListener(this));
            countMenu = new PopupMenu(fragment.getActivity(), counter);
            countMenu.inflate(R.menu.count_selection);
            countMenu.setOnMenuItemClickListener(new OnCountMenuItemClickListener(this));
        }

        private void setupShow(View v) {
            showButton = v.findViewById(R.id.show);
            showButton.setOnClickListener(new OnShowClickListener(this));
            showButton.setTypeface(FontManager.getTypeface(fragment.getActivity(), FontType.GOTHAM_ROUNDED_BOOK));
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Log.d("IxterelPresent", "onActionItemClicked");

            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Log.d("IxterelPresent", "onCreateActionMode");
            // The bar is inflated with no parent because it is installed directly as the mode's
            // custom view.
            View bar = fragment.getActivity().getLayoutInflater().inflate(R.layout.action_bar_selection, null);
            fragment.actionMode = mode;
            fragment.actionMode.setCustomView(bar);
            setupShow(bar);
            setupCounter(bar);
            if (fragment.isRotating)
                fragment.collectSelectedItems();
            Utils.logEvent("selection mode", "enter", fragment.getActivity().getApplication());
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving the mode drops the stored selection. Clearing actionMode tells
            // exitSelectionMode and onDestroy that there is nothing left to finish.
            fragment.dataManager.setSelectedItems(null);
            fragment.actionMode = null;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            Log.d("IxterelPresent", "onItemCheckedStateChanged " + position);

            adjustButtons();

            // Force redraw with updated selection icons
            fragment.gridView.requestLayout();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            adjustButtons();
            // Returns false because the menu itself is unchanged. The call still refreshes the
            // counter and show button whenever the mode is prepared.
            return false;
        }

    }

    /**
     * Maps selection order to grid position. For example, checked positions 2, 5 and 7 become
     * {0:2, 1:5, 2:7}. Because the scan starts at 0, the menu pseudo position -1 is never
     * included. The method does nothing when no grid exists.
     */
    final void collectSelectedItems() {
        if (gridView != null) {
            SparseIntArray indexes = new SparseIntArray();
            int count = 0;
            SparseBooleanArray checkedItems = gridView.getCheckedItemPositions();
            for (int i = 0; i < gridView.getCount(); i++) {
                if (checkedItems.get(i)) {
                    indexes.put(count, i);
                    count++;
                }
            }
            // With nothing checked there is no selection, as after leaving selection mode.
            dataManager.setSelectedItems(indexes.size() > 0 ? indexes : null);
        }

    }

    private void computeNbVisibleItems()
    {
        DisplayMetrics dm = Utils.getDisplayMetrics(getActivity());
        // Integer arithmetic throughout. With a height of 1920, columnWidth 400 and 3 columns:
        // (1920-200)/400 = 4 rows, and 4*3 = 12 items.
        maxNbVisibleItems = (dm.heightPixels-columnWidth/2)/columnWidth * nbColumns;
    }

    /** Creates the grid and its adapter with the appropriate data. */
    private void fetchData() {
        if (media != null) {
            // The adapter gets room for one row more than fits on screen, for example 12+3 = 15.
            gridAdapter = new GridAdapter(getActivity(), media, columnWidth, maxNbVisibleItems+nbColumns);
            gridView.setAdapter(gridAdapter);
            // Scrolls to the media's current position so the grid opens where the model last
            // pointed.
            gridView.setSelection(media.getCurrentPosition());
            gridView.setVisibility(View.VISIBLE);
        }
    }

    /** Returns a handle to the custom action bar. */
    private ActionBar getActionBar() {
        // Requires the host to be an ActionBarActivity; any other host fails the cast.
        return ((ActionBarActivity)getActivity()).getSupportActionBar();
    }

    private void handleExplorerGrid() {
        // coming from explorer
        modeId = getArguments().getInt("com.ixterel.airtameapp.mode_id");
        if (getArguments().containsKey("com.ixterel.airtameapp.file_path")) {
            String filePath = getArguments().getString("com.ixterel.airtameapp.file_path");
            String folderPath = getArguments().getString("com.ixterel.airtameapp.folder_path");
            int tabPosition = getArguments().getInt("com.ixterel.airtameapp.tab_position");
            media = new GridMediaModel(modeId, tabPosition, folderPath, filePath);
            dataManager = media.getManager();
        }
    }

    private void handleIntentGrid() {
        // coming from intent
        String filePath = getArguments().getString("com.ixterel.airtameapp.file_path");
        // Wraps the single local file as the only item. Its downloaded slide count is set equal to
        // its total.
        ItemInfo info = new ItemInfo(new LocalMetadata(new File(filePath)));
        media = new SingleDocMediaModel(info);
        info.getStatus().nbSlidesTotal = Utils.getNbSlides(media.getModeId(), info);
        info.getStatus().nbSlidesDownloaded = info.getStatus().nbSlidesTotal;
        dataManager = media.getManager();
        fromIntent = true;
        // A slide count of zero triggers a conversion of the document.
        if (info.getStatus().nbSlidesTotal == 0) {
            ConversionManager conversionManager = new ConversionManager(getActivity(), media);
            conversionManager.convert();
        }
    }

    private boolean needsFooter() {
        // Callable only with non-null media; setupContentGrid is its sole caller and runs only in
        // that case.
        return media.getNbItems(true) > maxNbVisibleItems;
    }

    public static GridFragment newInstance(int modeId, MediaModel media) {
        GridFragment fragment = new GridFragment();
        Bundle args = new Bundle();
        // The mode id is always stored, so onCreate takes the explorer branch even when media is
        // null.
        args.putInt("com.ixterel.airtameapp.mode_id", modeId);
        if (media != null) {
            args.putInt("com.ixterel.airtameapp.tab_position", media.getTabPosition());
            args.putString("com.ixterel.airtameapp.folder_path", media.getFolderPath());
            args.putString("com.ixterel.airtameapp.file_path", media.getFilePath());
        }
        fragment.setArguments(args);
        return fragment;
    }

    public static GridFragment newInstance(String filePath) {
        GridFragment fragment = new GridFragment();
        Bundle args = new Bundle();
        // Only the file path is stored and no mode id, which routes onCreate to handleIntentGrid.
        args.putString("com.ixterel.airtameapp.file_path", filePath);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Initializes the grid with the proper number of columns, according to
     * orientation, and allows fullscreen preview when an item is clicked.
     * @param v View corresponding to the grid fragment to be inflated by the system
     */
    private void setupContentGrid(View v) {
        // The condition is grouped before the ternary. It yields 5 columns only in landscape and
        // only when single-pane or opened from an intent. A dual-pane explorer grid in landscape
        // gets 3.
        nbColumns = (!dualPane || fromIntent) && Utils.isLandscapeOrientation(getActivity()) ? 5 : 3;
        columnWidth = Utils.getColumnWidth(getActivity(), nbColumns);
        if (dualPane) {
            // Multiplies before dividing, so a width of 400 becomes 1200/5 = 240 with no early
            // truncation.
            columnWidth = columnWidth * 3/5;
        }

        gridView = v.findViewById(R.id.grid);
        gridView.setNumColumns(nbColumns);
        gridView.setColumnWidth(columnWidth);

        gridView.setDrawSelectorOnTop(true);
        gridView.setOnItemClickListener(new OnGridItemClickListener(this));
        gridView.setMultiChoiceModeListener(new GridMultiChoiceModeListener(this));
        gridView.setVisibility(View.VISIBLE);

        // Must follow the column setup above, since the visible count is derived from both values
        // and decides whether the footer is added.
        computeNbVisibleItems();
        if (needsFooter())
            gridView.addFooterView(footer);

        if (fromIntent) {
            // Intent grids need this even in dual-pane mode, because onActivityCreated sets the
            // title only in single-pane mode.
            showCustomActionBar();
        }
    }

    private void setupEmptyGrid(View v) {
        emptyIndicator = v.findViewById(R.id.empty_indicator);
        emptyIndicator.setVisibility(View.VISIBLE);

        emptyIcon = v.findViewById(R.id.empty_icon);
        emptyIcon.setImageResource(MainDataManager.isGallery(modeId) ? R.drawable.ic_empty_gallery : R.drawable.ic_empty_docs);

        emptyText = v.findViewById(R.id.empty_text);
        FontManager.setTypeface(getActivity(), emptyText, FontType.GOTHAM_ROUNDED_BOOK);
    }

    private View setupView(LayoutInflater inflater, ViewGroup container) {
        // The footer is inflated every time but attached only when needsFooter holds.
        footer = inflater.inflate(R.layout.dock_footer, container, false);

        View v = inflater.inflate(R.layout.fragment_grid, container, false);
        // With no media in single-pane mode, neither branch runs and the layout is returned
        // unconfigured.
        if (media == null && dualPane) {
            setupEmptyGrid(v);
        } else if (media != null){
            setupContentGrid(v);
        }
        return v;
    }

    final void startFullscreenActivity(View v, int index) {
        // A locked intent grid refuses to open fullscreen and only logs. Explorer grids ignore the
        // lock.
        if (fromIntent && isLocked)
            Log.e("IxterelPresent", "Intent grid locked !");
        else {
            // The show button passes a null view, so no action view is sent in that case.
            View actionView = v != null ? v.findViewById(R.id.imageButton_dots) : null;
            Utils.startFullscreen(getActivity(), media, actionView, index);
        }
    }

    /**
     * Adjusts intent grid lock status.
     * @param locked indicates whether it should be locked (true) or not (false)
     */
    public void adjustLock(boolean locked) {
        isLocked = locked;
    }

    /** Nothing to do; tabs are irrelevant in this fragment. */
    @Override
    public void clearTabs() {
    }

    public void enterSelectionMode() {
        if (gridView != null) {
            // Checks the pseudo position to start selection mode without marking any real cell.
            gridView.setItemChecked(SELECT_FROM_MENU, true);
        }
    }

    /**
     * Cancels action mode (if active) and deselects the selected item that triggered it.
     * @return true if action mode was active when called, false otherwise
     */
    @Override
    public boolean exitSelectionMode() {
        boolean keepActivityRunning = false;
        if (gridView != null) {
            // The result is computed before finish(), because onDestroyActionMode nulls
            // actionMode.
            if (actionMode != null)
                keepActivityRunning = true;
            gridView.setItemChecked(SELECT_FROM_MENU, false);
            if (actionMode != null)
                actionMode.finish();
        }
        return keepActivityRunning;
    }

    public int getPosition() {
        // Returns the first visible position plus one row. For example, first visible 6 with 3
        // columns gives 9.
        return gridView.getFirstVisiblePosition() + gridView.getNumColumns();
    }

    public boolean hasMedia() {
        // True only if there is a model and it holds at least one item.
        return media != null && media.getNbItems(true) > 0;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        /* If not in two-pane mode, set up the custom action bar. */
        if (!dualPane) {
            showCustomActionBar();
        }

        // callback was set in onAttach, or reset to the no-op after detach.
        callback.gridLoaded();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        /* Activities containing this fragment must implement its callbacks. */
        if (!(activity instanceof GridCallback)) {
            throw new IllegalStateException("Activity must implement GridCallback");
        }

        callback = (GridCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read from a resource boolean, so the pane mode follows the device's resource qualifiers.
        dualPane = getResources().getBoolean(R.bool.dual_pane);

        // The mode id is checked first, because explorer instances may also carry a file path.
        if (getArguments().containsKey("com.ixterel.airtameapp.mode_id")) {
            // coming from explorer
            handleExplorerGrid();
        } else if (getArguments().containsKey("com.ixterel.airtameapp.file_path")) {
            // coming from intent
            handleIntentGrid();
        }

        isRotating = savedInstanceState != null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears whatever entries are already in the menu before inflating the grid's own menu.
        menu.clear();
        inflater.inflate(R.menu.grid, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d("IxterelPresent", "onCreateView GridFragment");
        // Must run before setupView, since fromIntent has already been set in onCreate.
        setHasOptionsMenu(!dualPane || fromIntent); // option menu only if single pane or intent mode
        View v = setupView(inflater, container);
        // Runs after setupView because it needs gridView. It does nothing without media.
        fetchData();
        return v;
    }

    @Override
    public void onDestroy() {
        // Closes any open selection mode so its custom bar does not outlive the fragment.
        if (actionMode != null) {
            actionMode.finish();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        /* Reset the active callbacks interface to the dummy implementation. */
        callback = dummyCallback;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.start_selection:
            enterSelectionMode();
            break;

        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    @Override
    public void onResume() {
        // Restores full opacity to whatever custom action bar view is showing.
        if (getActionBar().getCustomView() != null)
            getActionBar().getCustomView().setAlpha(1);

        // Rebinds the cells on resume so changes made while away appear.
        if (gridAdapter != null)
            gridAdapter.notifyDataSetChanged();

        CrashManager.register(this.getActivity(), Constants.HOCKEY_APP_ID);
        super.onResume();
    }

    @Override
    public void onStop() {
        // Stops the adapter's background work when the fragment stops. onResume only notifies the
        // adapter and does not restart it.
        if (gridAdapter != null)
            gridAdapter.stopThreads();
        super.onStop();
    }

    /** Updates the grid with the current data. */
    public void refresh() {
        if (gridAdapter != null) {
            Log.w("IxterelPresent","Refresh grid!");
            gridAdapter.notifyDataSetChanged();
        }
    }

    /** Displays only the grid title in the custom action bar. */
    @Override
    public void showCustomActionBar() {
        // Sets the title only when a model exists, using the app font.
        if (media != null) {
            ActionBar bar = getActionBar();
            bar.setDisplayShowTitleEnabled(true);
            bar.setTitle(FontManager.applyFont(getActivity(), media.getTitle()));
        }
    }

    public void startPresent() {
        // collect selected items
        collectSelectedItems();
        Utils.startPresent(getActivity(), media);
    }
}
