/*
 * Runs the navigation drawer: a flat list of DrawerModel rows for phone modes, added cloud
 * accounts and an optional add-account row, plus a separate manage-devices item. The chosen mode
 * id goes to the host activity through NavigationDrawerCallback. Selection is held as a list
 * position, and positionToMode and modeToPosition convert between positions and mode ids, with
 * modelList.size() standing for manage devices. Adding or removing a cloud rebuilds the rows and
 * adapter, then reselects by mode id. The selected mode, the added clouds and the drawerLearned
 * flag are read from SharedPreferences in onCreate and written in onStop.
 */
package com.ixterel.airtameapp.fragment.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.addons.disk.DiskManager;
import com.ixterel.airtameapp.data.manager.MainDataManager;
import com.ixterel.airtameapp.helper.FontManager;
import com.ixterel.airtameapp.helper.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class DrawerFragment extends Fragment {

    private static final String CLOUD_ID_LIST = "cloud_id_list";
    private static final String DRAWER_LEARNED = "drawer_learned";

    DrawerAdapter adapter;
    /**
     * Becomes true the first time the drawer opens. While it is false, setupDrawer opens the
     * drawer on its own. Persisted under DRAWER_LEARNED.
     */
    boolean drawerLearned;
    ListView listView;
    NavigationDrawerCallback mCallbacks;
    private DrawerLayout mDrawerLayout;
    ActionBarDrawerToggle mDrawerToggle;
    private View mFragmentContainerView;
    private RelativeLayout manageDeviceItem;
    /**
     * Action bar display options captured in setupDrawer after the home-as-up flags are set;
     * showGlobalContextActionBar puts them back.
     */
    private int savedDisplayOptions;
    /**
     * Index into modelList of the selected row, or modelList.size() for manage devices. Stays -1
     * until onCreate derives it from the saved mode.
     */
    int currentPosition = -1;
    /**
     * Shared by reference with the adapter; refreshData clears and refills it in place.
     */
    ArrayList<DrawerModel> modelList = new ArrayList<>();
    /**
     * Cloud modes the user has added, in the order their rows appear. They are saved as a set of
     * id strings, so the order after a restore is not guaranteed to match the order in which they
     * were added.
     */
    private ArrayList<MainDataManager.AppMode> currentCloudList = new ArrayList<>();

    public interface NavigationDrawerCallback {
        void onDrawerClosed();

        void onDrawerItemSelected(int modeId);

        void onDrawerOpened();
    }

    /**
     * Called after a cloud is removed. If that cloud was the selected mode, selection falls back
     * to Gallery; otherwise the previous mode is reselected at its new position.
     */
    private void adjustMode(int removedId, int selectedModeId) {
        if (selectedModeId == removedId) {
            selectMode(MainDataManager.AppMode.GALLERY.id);
        } else {
            selectMode(selectedModeId);
        }
    }

    /**
     * Receives the mode id of the removed service. Its cached files
     * and tabs are cleared.
     */
    private void clearMode(int modeId) {
        DiskManager.clearCacheAsync(getActivity(), modeId);
        MainDataManager.clearAllTabs(getActivity(), modeId);
    }

    /**
     * Ids are turned into strings because SharedPreferences stores sets only as string sets.
     */
    private Set<String> cloudArrayToSet() {
        Set<String> set = new HashSet<>();
        for (MainDataManager.AppMode appMode : this.currentCloudList) {
            set.add(Integer.toString(appMode.id));
        }
        return set;
    }

    /**
     * Casts the host, so the host activity must be an ActionBarActivity.
     */
    private ActionBar getActionBar() {
        return ((ActionBarActivity)getActivity()).getSupportActionBar();
    }

    /**
     * Manage devices sits outside the list, so it is given the first position past the end.
     */
    private boolean isManageDevice(int position) {
        return position == this.modelList.size();
    }

    private ArrayList<Integer> modeArrayToId(ArrayList<MainDataManager.AppMode> modeArrayList) {
        ArrayList<Integer> modeIdList = new ArrayList<>();
        for (MainDataManager.AppMode appMode : modeArrayList) {
            modeIdList.add(appMode.id);
        }
        return modeIdList;
    }

    /**
     * Maps MANAGE_DEVICE to modelList.size() and any other id to the first row holding that mode.
     * An id with no row, such as a cloud no longer in the list, yields 0, the "On phone" title.
     */
    private int modeToPosition(int mode) {
        if (mode == MainDataManager.AppMode.MANAGE_DEVICE.id) {
            return this.modelList.size();

        }
        for (int i = 0; i < this.modelList.size(); i++) {
            MainDataManager.AppMode appMode = this.modelList.get(i).mode;
            if (appMode != null) {
                if (appMode.id == mode) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Rows without a mode (titles, delimiter, add-account) map to Gallery. The position must lie
     * between 0 and modelList.size().
     */
    private int positionToMode(int position) {
        if (isManageDevice(position)) {
            return MainDataManager.AppMode.MANAGE_DEVICE.id;
        } else {
            MainDataManager.AppMode mode = this.modelList.get(position).mode;
            return mode != null ? mode.id : MainDataManager.AppMode.GALLERY.id;
        }
    }

    /**
     * Rows 0 to 4 are fixed: title, Gallery, Documents, delimiter, title. Added clouds follow from
     * index 5. The add-account row is appended only while fewer clouds are added than getCloudList
     * offers. For example, one cloud out of three gives row 5 for the cloud and row 6 for add,
     * with manage devices at 7.
     */
    private void refreshData() {
        this.modelList.clear();
        this.modelList.add(new DrawerModel(this, ModelType.SECTION_TITLE, "On phone"));
        this.modelList.add(new DrawerModel(this, MainDataManager.AppMode.GALLERY, 0));
        this.modelList.add(new DrawerModel(this, MainDataManager.AppMode.DOCUMENTS, 1));
        this.modelList.add(new DrawerModel(this, ModelType.DELIMITER));
        this.modelList.add(new DrawerModel(this, ModelType.SECTION_TITLE, "Connected accounts"));

        // Continues the per-row numbering after Gallery (0) and Documents (1).
        int count = 2;
        for (MainDataManager.AppMode appMode : this.currentCloudList) {
            this.modelList.add(new DrawerModel(this, appMode, count));
            count++;
        }

        ArrayList<MainDataManager.AppMode> cloudList = MainDataManager.getCloudList();
        if (this.currentCloudList.size() < cloudList.size()) {
            this.modelList.add(new DrawerModel(this, ModelType.ADD_ITEM, "Add account"));
        }
    }

    /**
     * Must run before refreshData, because it loads currentCloudList. Returns the saved mode id,
     * or Gallery if none was saved.
     */
    private int restorePreferences() {
        SharedPreferences savedPreferences = getActivity().getSharedPreferences("com.ixterel.airtameapp.pref_drawer_state", Context.MODE_PRIVATE);
        int modeId = savedPreferences.getInt("com.ixterel.airtameapp.mode_id", MainDataManager.AppMode.GALLERY.id);
        this.drawerLearned = savedPreferences.getBoolean(DRAWER_LEARNED, false);
        this.currentCloudList = setToCloudArray(savedPreferences.getStringSet(CLOUD_ID_LIST, null));
        return modeId;
    }

    private void savePreferences() {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("com.ixterel.airtameapp.pref_drawer_state", Context.MODE_PRIVATE).edit();
        // Clears the whole preferences file first, so only these three keys remain.
        editor.clear();
        // Stores a mode id rather than the position, so the selection still holds if the list
        // layout differs on the next start.
        editor.putInt("com.ixterel.airtameapp.mode_id", positionToMode(this.currentPosition));
        editor.putStringSet(CLOUD_ID_LIST, cloudArrayToSet());
        editor.putBoolean(DRAWER_LEARNED, this.drawerLearned);
        editor.apply();
    }

    /**
     * Marks the row, activates the manage-devices item only for the size() position, and closes
     * the drawer if one is attached. The callback fires only when the position changes, so tapping
     * the row that is already selected just closes the drawer.
     */
    final void selectItem(int position) {
        boolean modeDiffers = true;
        if (this.currentPosition == position) {
            modeDiffers = false;
        }
        this.currentPosition = position;
        this.listView.setItemChecked(position, true);
        this.manageDeviceItem.setActivated(isManageDevice(position));
        if (this.mDrawerLayout != null) {
            this.mDrawerLayout.closeDrawer(this.mFragmentContainerView);
        }
        if (this.mCallbacks != null && modeDiffers) {
            int modeId = positionToMode(position);
            this.mCallbacks.onDrawerItemSelected(modeId);
        }
    }

    private void selectMode(int modeId) {
        selectItem(modeToPosition(modeId));
    }

    /**
     * Turns saved id strings back into modes. A null set, as on first run, gives an empty list.
     */
    private ArrayList<MainDataManager.AppMode> setToCloudArray(Set<String> set) {
        ArrayList<MainDataManager.AppMode> list = new ArrayList<>();
        if (set != null) {
            for (String s : set) {
                list.add(MainDataManager.getMode(Integer.parseInt(s)));
            }
        }
        return list;
    }

    /**
     * Builds a new adapter over the same modelList each time the rows change. It needs listView,
     * so it works only once onCreateView has run.
     */
    private void setupAdapter() {
        this.adapter = new DrawerAdapter(this, getActivity(), this.modelList);
        this.listView.setAdapter(this.adapter);
        this.listView.setItemChecked(this.currentPosition, true);
    }

    private View setupView(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.fragment_drawer,container,false);

        listView = v.findViewById(R.id.drawer_list);
        listView.setOnItemClickListener(new OnListItemClickListener(this));
        listView.setOnItemLongClickListener(new OnListItemLongClickListener(this));
        setupAdapter();

        manageDeviceItem = v.findViewById(R.id.manage_devices_item);
        manageDeviceItem.setOnClickListener(new OnManageDeviceClickListener(this));
        // The manage-devices item is shown only for the dev variant.
        manageDeviceItem.setVisibility(Utils.isDevVariant()?View.VISIBLE:View.GONE);

        final TextView manageDeviceTextView = v.findViewById(R.id.tv_manage_devices);
        FontManager.setTypeface(getActivity(), manageDeviceTextView, FontManager.FontType.GOTHAM_ROUNDED_BOOK);

        return v;
    }

    final void showAddCloud() {
        // Passes the ids of the clouds already added to the dialog.
        AddCloudFragment.newInstance(modeArrayToId(this.currentCloudList)).show(getActivity().getSupportFragmentManager(), "cloud_add_dialog");
    }

    /**
     * Used while the drawer is open: restores the display options saved in setupDrawer and sets
     * the app name as the title.
     */
    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(this.savedDisplayOptions);
        actionBar.setTitle(FontManager.applyFont(getActivity(), this.getResources().getString(R.string.app_name)));
    }

    final void showRemoveCloud(int id) {
        RemoveCloudFragment.newInstance(id).show(getActivity().getSupportFragmentManager(), "cloud_remove_dialog");
    }

    /**
     * Appends the cloud, rebuilds the rows and adapter, then selects the new cloud by its mode id.
     */
    public void cloudServiceAdded(int id) {
        this.currentCloudList.add(MainDataManager.getMode(id));
        refreshData();
        setupAdapter();
        selectMode(id);
    }

    public void cloudServiceRemoved(int id) {
        // Read before the list is rebuilt, because removing a row shifts the positions of the rows
        // after it.
        int selectedModeId = positionToMode(this.currentPosition);
        this.currentCloudList.remove(MainDataManager.getMode(id));
        refreshData();
        setupAdapter();
        adjustMode(id, selectedModeId);
        // Clears the removed cloud's cached files and tabs after selection has moved off it.
        clearMode(id);
    }

    /** API **/
    public int getModeId() {
        return positionToMode(this.currentPosition);
    }

    public boolean isDrawerOpen() {
        return (this.mDrawerLayout != null)&&(this.mDrawerLayout.isDrawerOpen(this.mFragmentContainerView));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /** Fragment lifecycle **/
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement NavigationDrawerCallback; otherwise attaching fails
            // with a ClassCastException carrying this message.
            mCallbacks = (NavigationDrawerCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // mDrawerToggle is set only in setupDrawer, so this method and onOptionsItemSelected rely
        // on the host having called it.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters. The saved clouds must be loaded before the rows are built, and the rows
        // must exist before the saved mode can be turned into a position.
        int savedMode = restorePreferences();
        refreshData();
        this.currentPosition = modeToPosition(savedMode);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if ((this.mDrawerLayout != null) && (isDrawerOpen()))
            showGlobalContextActionBar();
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = setupView(inflater, container);
        // currentPosition already equals this value, so no onDrawerItemSelected callback fires
        // here. The call only applies the check mark and manage-devices state to the new views and
        // closes the drawer if one is attached.
        selectItem(this.currentPosition);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that later drawer events skip the callback, since each use checks for null.
        this.mCallbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the home button first, which opens or closes the drawer.
        if (this.mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        // Saved on every stop so the selected mode, the clouds and the drawerLearned flag carry
        // over to the next onCreate.
        savePreferences();
        super.onStop();
    }

    /** Main functionality **/
    public void setHamburgerIconVisible(boolean visible) {
        if (this.mDrawerToggle != null) {
            this.mDrawerToggle.setDrawerIndicatorEnabled(visible);
            return;
        }
    }

    /**
     * Called by the host with the drawer container's view id and its DrawerLayout.
     */
    public void setupDrawer(int layoutId, DrawerLayout drawerLayout) {
        this.mFragmentContainerView = getActivity().findViewById(layoutId);
        this.mDrawerLayout = drawerLayout;
        this.mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        this.savedDisplayOptions = actionBar.getDisplayOptions();
        this.mDrawerToggle = new ActionBarDrawerToggle(getActivity(), this.mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // isAdded guards against drawer events arriving after the fragment is detached,
                // when getActivity returns null.
                if (DrawerFragment.this.isAdded()) {
                    DrawerFragment.this.getActivity().invalidateOptionsMenu();
                    if (DrawerFragment.this.mCallbacks != null) {
                        DrawerFragment.this.mCallbacks.onDrawerClosed();
                    }
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (DrawerFragment.this.isAdded()) {
                    // Marks the drawer as seen, so it stops opening on its own once this is saved
                    // in onStop.
                    if (!DrawerFragment.this.drawerLearned) {
                        DrawerFragment.this.drawerLearned = true;
                    }
                    DrawerFragment.this.setHamburgerIconVisible(true);
                    DrawerFragment.this.getActivity().invalidateOptionsMenu();
                    if (DrawerFragment.this.mCallbacks != null) {
                        DrawerFragment.this.mCallbacks.onDrawerOpened();
                    }
                }
            }
        };
        // Until drawerLearned is set, the drawer opens on its own each time setupDrawer runs.
        if (!this.drawerLearned) {
            this.mDrawerLayout.openDrawer(this.mFragmentContainerView);
        }
        // Posted so the indicator syncs with the drawer state after the current layout work,
        // including any open requested above.
        this.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                DrawerFragment.this.mDrawerToggle.syncState();
            }
        });
        this.mDrawerLayout.setDrawerListener(this.mDrawerToggle);
    }

    public void toggleDrawer() {
        // Relies on setupDrawer having set mDrawerLayout, unlike isDrawerOpen, which checks for
        // null.
        if (this.mDrawerLayout.isDrawerOpen(this.mFragmentContainerView)) {
            this.mDrawerLayout.closeDrawer(this.mFragmentContainerView);
        } else {
            this.mDrawerLayout.openDrawer(this.mFragmentContainerView);
        }
    }
}
