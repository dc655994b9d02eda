/*
 * Runs the main browsing screen: a navigation drawer, a left list fragment, a right fragment
 * showing either a media grid or a device view, and a presentation fragment in present_container.
 * In dual pane the right fragment replaces whatever is in right_container; in single pane it is
 * added over the hidden left fragment in explorer_container with a back-stack entry, so the
 * back-stack count tells whether a right fragment covers the list. Fragment callbacks arrive here
 * and are forwarded to the other fragments, which are found by tag. The drawer's current mode id
 * picks the data manager, menu items, title and left fragment type. The activity starts
 * IxterelService, binds to it in onStart, registers itself as a client, and decides in onDestroy
 * whether to stop it.
 */
package com.ixterel.airtameapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixterel.airtameapp.addons.disk.DiskManager;
import com.ixterel.airtameapp.data.manager.DataManager;
import com.ixterel.airtameapp.data.manager.DriveDataManager.DriveCallback;
import com.ixterel.airtameapp.data.manager.MainDataManager;
import com.ixterel.airtameapp.fragment.connect.ActivateWifiFragment.ActivateWiFiCallback;
import com.ixterel.airtameapp.fragment.connect.IxterelFragment;
import com.ixterel.airtameapp.fragment.connect.IxterelFragment.IxterelCallback;
import com.ixterel.airtameapp.fragment.dialog.ClearFileFragment.ConversionClearCallback;
import com.ixterel.airtameapp.fragment.drawer.AddCloudFragment.AddCloudCallback;
import com.ixterel.airtameapp.fragment.drawer.DrawerFragment;
import com.ixterel.airtameapp.fragment.drawer.DrawerFragment.NavigationDrawerCallback;
import com.ixterel.airtameapp.fragment.drawer.RemoveCloudFragment.RemoveCloudCallback;
import com.ixterel.airtameapp.fragment.left.AlbumListFragment;
import com.ixterel.airtameapp.fragment.left.AlbumListFragment.AlbumListCallback;
import com.ixterel.airtameapp.fragment.left.DocExplorerFragment;
import com.ixterel.airtameapp.fragment.left.DocExplorerFragment.ExplorerCallback;
import com.ixterel.airtameapp.fragment.left.ManageListFragment;
import com.ixterel.airtameapp.fragment.left.ManageListFragment.ManageListCallback;
import com.ixterel.airtameapp.fragment.right.GridFragment;
import com.ixterel.airtameapp.fragment.right.GridFragment.GridCallback;
import com.ixterel.airtameapp.fragment.right.ManageDeviceFragment;
import com.ixterel.airtameapp.fragment.right.ManageDeviceFragment.ManageDeviceCallback;
import com.ixterel.airtameapp.fragment.right.ManageTabFragment.ManageTabCallback;
import com.ixterel.airtameapp.helper.BitmapHolder;
import com.ixterel.airtameapp.helper.Constants;
import com.ixterel.airtameapp.helper.FontManager;
import com.ixterel.airtameapp.helper.FontManager.FontType;
import com.ixterel.airtameapp.helper.Utils;
import com.ixterel.airtameapp.interfaces.LeftFragmentInterface;
import com.ixterel.airtameapp.interfaces.RightFragmentInterface;
import com.ixterel.airtameapp.media.MediaModel;
import com.ixterel.airtameapp.service.IxterelService;
import com.ixterel.airtameapp.service.IxterelService.IxterelBinder;
import com.ixterel.airtameapp.service.IxterelService.IxterelDevice;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

/**
 * Each fragment callback interface is handled here, and most handlers look up their target
 * fragment by tag, cast it, and do nothing when it is absent.
 */
public class ExplorerActivity extends ActionBarActivity implements DriveCallback,
        ActivateWiFiCallback, IxterelCallback,
        ConversionClearCallback, AddCloudCallback,
        NavigationDrawerCallback, RemoveCloudCallback,
        AlbumListCallback, ExplorerCallback,
        ManageListCallback, GridCallback, ManageDeviceCallback,
        ManageTabCallback {

    /**
     * Both grid and device views use the right_fragment tag, so the casts of getRightFragment
     * assume the kind that was last shown.
     */
    private static final String IXTEREL_FRAGMENT = "ixterel_fragment";
    private static final String LEFT_FRAGMENT = "left_fragment";
    private static final String RIGHT_FRAGMENT = "right_fragment";
    /**
     * Bundle key for the left fragment's tab; it is written in onSaveInstanceState and read in
     * adjustFragments, where it defaults to 0.
     */
    private static final String CURRENT_TAB = "current_tab";
    /**
     * Non-null from onServiceConnected until onServiceDisconnected or onDestroy clears it; onStart
     * uses it to choose between registering again and binding.
     */
    IxterelService ixterelService;
    /**
     * Read from the has_two_panes resource in onCreate, so it can differ per configuration; it
     * picks right_container versus stacking over the list in explorer_container.
     */
    private boolean dualPane;
    /**
     * On large screens showMode rebuilds the left fragment even under a stacked fragment, both
     * panes are removed on a configuration change, and gridLoaded leaves the presentation fragment
     * alone.
     */
    private boolean largeScreen;
    MenuItem searchItem;
    private MenuItem sortItem;
    private MenuItem clearFilesItem;
    private MenuItem clearCredentialsItem;
    private MenuItem selectItem;
    /**
     * True only while the grid holds a model; it controls the Select menu item and is reset
     * whenever the right fragment closes.
     */
    private boolean hasMedia;
    /**
     * Set when a drawer item is picked, so the next onDrawerClosed skips showCustomActionBar once
     * and then clears it.
     */
    private boolean switchingMenu;
    private MenuItem sortByTypeMenuItem;
    /**
     * True between onSaveInstanceState and onResume; file events are ignored then, because
     * committing a fragment transaction after state is saved throws IllegalStateException.
     */
    private boolean stateSaved;
    /**
     * Set when a non-configuration instance is retained and never reset here, so onDestroy treats
     * this instance's destroy as a rotation.
     */
    private boolean isRotating;
    /**
     * Holds what bindService returned, so onDestroy can unbind even when no connection callback
     * ever arrived.
     */
    private boolean bound;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast straight to IxterelBinder, which works because the service runs
            // in this process and returns that binder.
            IxterelBinder binder = (IxterelBinder) service;
            ixterelService = binder.getService();
            // The client is registered only once the binding completes. Until then, onStart leaves
            // ixterelService null.
            ixterelService.addClient(ExplorerActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped; the binding remains and onDestroy still unbinds
            // because bound stays true.
            ixterelService = null;
        }
    };

    @Override
    public void deviceSelected(IxterelDevice device) {
        // Device selection always opens a device view on the right, replacing a grid in dual pane
        // or stacking over the list in single pane.
        showManageDeviceFragment(device);
    }

    @Override
    public void cloudServiceAdded(int modeId) {
        getDrawerFragment().cloudServiceAdded(modeId);
    }

    @Override
    public void onDrawerItemSelected(int modeId) {
        // Must be set before the drawer closes so onDrawerClosed can tell a mode switch from a
        // plain close.
        switchingMenu = true;

        // Both fragments are removed and the back stack is popped at once, so showMode then sees
        // no fragment on top and builds a fresh left fragment for the new mode.
        if (hasFragmentOnTop()) {
            closeAndRemoveRightFragment();
        }

        showMode(modeId, 0);
    }

    @Override
    public void refreshExplorerFragment() {
        // Builds a new left fragment for the current mode at tab 0, unlike reloadExplorerFragment,
        // which asks the existing one to reload its data.
        showLeftFragment(getModeId(), 0);
    }

    @Override
    public void reloadExplorerFragment() {
        Fragment fragment = getLeftFragment();
        if (fragment != null) {
            ((LeftFragmentInterface) fragment).reload();
        }
    }

    @Override
    public void refreshGrid() {
        // Only single pane refreshes here; the cast assumes the right fragment is a grid.
        if (!dualPane) {
            GridFragment fragment = (GridFragment) getRightFragment();
            if (fragment != null) {
                fragment.refresh();
            }
        }
    }

    @Override
    public void conversionCleared(String name) {
        // Assumes the left fragment is a document explorer; in dual pane the right pane is then
        // reset to an empty grid before the now-playing entry for name is hidden.
        DocExplorerFragment fragment = (DocExplorerFragment) getLeftFragment();
        if (fragment != null) {
            fragment.conversionCleared();
        }

        if (dualPane) {
            showEmptyGridFragment();
        }

        hideNowPlaying(name);
    }

    @Override
    public void cloudServiceRemoved(int modeId) {
        getDrawerFragment().cloudServiceRemoved(modeId);
    }

    @Override
    public void folderSelected() {
        Log.d("IxterelPresent", "folderSelected");
        // The search is collapsed before the history and hamburger icon are updated for the new
        // folder.
        closeSearch();
        adjustNavigation();
    }

    @Override
    public void fileSelected(MediaModel model) {
        if (stateSaved) {
            Log.e("IxterelPresent", "fileSelected but isFinishing");
            return;
        }

        // Gallery models switch to using their file path as the folder before the grid is built
        // from them.
        if (model.isGallery()) {
            model.useFilePathAsFolder();
        }

        // Cached bitmaps are cleared before the new grid is created.
        BitmapHolder.clearAll();

        showGridFragment(model);
        // Tells the presentation fragment a file is now shown; adjustIxterelFragment always passes
        // true as the second argument.
        adjustIxterelFragment(true);
    }

    private void adjustIxterelFragment(boolean isShowingFile) {
        // Does nothing when the presentation fragment has not been added yet.
        IxterelFragment ixterelFragment = getIxterelFragment();
        if (ixterelFragment != null) {
            ixterelFragment.adjustPresent(isShowingFile, true);
        }
    }

    private IxterelFragment getIxterelFragment() {
        return (IxterelFragment) getSupportFragmentManager().findFragmentByTag(IXTEREL_FRAGMENT);
    }

    @Override
    public void fileUnselected() {
        if (stateSaved) {
            Log.e("IxterelPresent", "fileUnselected but isFinishing");
            return;
        }

        // In single pane nothing replaces the right fragment here; only the presentation fragment
        // is told no file is shown.
        if (dualPane) {
            showEmptyGridFragment();
        }

        adjustIxterelFragment(false);
    }

    @Override
    public void showNetworkError() {
        DocExplorerFragment fragment = (DocExplorerFragment) getLeftFragment();
        if (fragment != null) {
            fragment.showNetworkError();
        }
    }

    @Override
    public void gridLoaded() {
        if (!dualPane) {
            // In single pane the grid covers the list, so the hamburger icon is hidden.
            getDrawerFragment().setHamburgerIconVisible(false);
        }
        if (!largeScreen) {
            // Assumes the right fragment is a non-null grid; the presentation fragment follows
            // whether that grid holds media.
            adjustIxterelFragment(((GridFragment) getRightFragment()).hasMedia());
        }
    }

    @Override
    public void manageDeviceLoaded() {
        if (!dualPane) {
            getDrawerFragment().setHamburgerIconVisible(false);
        }
    }

    @Override
    public void updateLoading(int loading) {
        // The cast assumes a device view is on the right whenever loading updates arrive.
        ManageDeviceFragment fragment = (ManageDeviceFragment) getRightFragment();
        if (fragment != null) {
            fragment.updateLoading(loading);
        }
    }

    @Override
    public void showConnectFragment() {
        IxterelFragment ixterelFragment = getIxterelFragment();
        if (ixterelFragment != null) {
            ixterelFragment.showConnectFragment();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results reach the current mode's data manager; cancelled or failed
        // results are dropped.
        if (resultCode == Activity.RESULT_OK) {
            getManager().onActivityResult(this, requestCode, data);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The framework calls this only when the activity is being recreated for a configuration
        // change, which is how onDestroy learns it is a rotation.
        isRotating = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDrawerClosed() {
        adjustTitle();
        adjustNavigation();

        // Runs after the title and navigation are updated; a right fragment gets its custom action
        // bar back only in single pane and only when no mode switch just happened.
        if (!dualPane && !switchingMenu) {
            showCustomActionBar();
        }

        switchingMenu = false;
    }

    @Override
    public void onDrawerOpened() {

    }

    @Override
    public void startPresent() {
        GridFragment fragment = (GridFragment) getRightFragment();
        if (fragment != null) {
            fragment.startPresent();
        }
    }

    @Override
    protected void onResume() {
        // Registered again on every resume with the shared listener, while checkUpdate's
        // registration in onCreate uses a toast listener.
        CrashManager.register(this, Constants.HOCKEY_APP_ID, Utils.getCrashListener());

        // The current mode's data manager gets a chance to finish a login started in showMode.
        getManager().finishLogin(this);

        // Cleared before super.onResume so that callbacks during resume may commit transactions
        // again.
        stateSaved = false;

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The tab is saved first because the left fragment may be removed just below.
        saveCurrentTab(outState);

        // On large screens both panes are removed during a configuration change, so the new
        // instance builds them again through adjustFragments instead of keeping the old ones.
        if (isChangingConfigurations() && largeScreen) {
            closeAndRemoveRightFragment();
            removeLeftFragment();
        }

        stateSaved = true;

        super.onSaveInstanceState(outState);
    }

    private void saveCurrentTab(Bundle outState) {
        LeftFragmentInterface explorerFragment = (LeftFragmentInterface) getLeftFragment();
        if (explorerFragment != null) {
            outState.putInt(CURRENT_TAB, explorerFragment.getCurrentTab());
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order: an open search is closed, then a stacked right fragment first
        // leaves selection mode or else closes, then a subfolder goes up, and only then the
        // default behaviour runs.
        LeftFragmentInterface fragment = (LeftFragmentInterface) getLeftFragment();

        if (fragment != null && searchItem != null && searchItem.isActionViewExpanded()) {
            fragment.closeSearch();
        } else if (hasFragmentOnTop()) {
            // exitSelectionMode returning true means Back was used up by leaving selection mode,
            // so the fragment stays open.
            if (!((RightFragmentInterface) getRightFragment()).exitSelectionMode()) {
                closeRightFragment();
            }
        } else if (fragment != null && fragment.isSubDir()) {
            fragment.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void toggleDrawer() {
        getDrawerFragment().toggleDrawer();
    }

    @Override
    public void toggleStarred() {
        DocExplorerFragment fragment = (DocExplorerFragment) getLeftFragment();
        if (fragment != null) {
            fragment.toggleStarred();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Go through the splash screen when the disk manager is not set up yet.
        if (!DiskManager.isInitialized()) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }

        // Both flags must be read before any fragment is shown, since every show method branches
        // on them.
        dualPane = getResources().getBoolean(R.bool.has_two_panes);
        largeScreen = getResources().getBoolean(R.bool.large_screen);
        setContentView(R.layout.activity_explorer);

        // The drawer is set up first because showMode reads the mode id from the drawer fragment.
        setupView();
        // Starting the service as well as binding keeps it alive after unbinding until onDestroy
        // calls stopService.
        startService();
        checkUpdate();
        adjustFragments(savedInstanceState);
    }

    private void setupView() {
        getDrawerFragment().setupDrawer(R.id.drawer_fragment, (DrawerLayout) findViewById(R.id.drawer));
    }

    private DrawerFragment getDrawerFragment() {
        return (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawer_fragment);
    }

    private void adjustFragments(Bundle savedInstanceState) {
        // The tab comes from the saved bundle and defaults to 0, for example tab 2 after a
        // rotation becomes DocExplorerFragment.newInstance(mode, 2).
        int tab = 0;
        if (savedInstanceState != null) {
            tab = savedInstanceState.getInt(CURRENT_TAB, 0);
        }

        // Restore the mode last selected in the drawer.
        SharedPreferences preferences = getSharedPreferences("com.ixterel.airtameapp.pref_drawer_state", MODE_PRIVATE);
        // The stored mode id defaults to 0; the left fragment type is still chosen from the
        // drawer's mode id, while modeId and tab reach only DocExplorerFragment.
        int modeId = preferences.getInt("com.ixterel.airtameapp.mode_id", 0);

        showMode(modeId, tab);
    }

    private void startService() {
        startService(new Intent(this, IxterelService.class));
    }

    private void checkUpdate() {
        // This uses Activity.isFinishing(), not the stateSaved field, so registration is skipped
        // once finish() has been called.
        if (!isFinishing()) {
            CrashManager.register(this, Constants.HOCKEY_APP_ID, new CrashManagerListener() {
                @Override
                public void onCrashesNotSent() {
                    // The toast is posted to the UI thread, whichever thread calls the listener.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ExplorerActivity.this, "Crash data failed to sent. Please try again later.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        }
    }

    private boolean hasFragmentOnTop() {
        // Back-stack entries are only added by the single-pane branches of showGridFragment and
        // showManageDeviceFragment, so a count above zero means a right fragment covers the list.
        return getSupportFragmentManager().getBackStackEntryCount() > 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = true;

        // When the navigation drawer is open, don't show the explorer items.
        boolean drawerIsOpen = getDrawerFragment().isDrawerOpen();
        // While the drawer is open the explorer items are not inflated and the item fields keep
        // their earlier references, which adjustMenuOptions still updates.
        if (!drawerIsOpen) {
            getMenuInflater().inflate(R.menu.explorer_menu, menu);

            searchItem = menu.findItem(R.id.action_search);
            sortItem = menu.findItem(R.id.action_sort);
            clearFilesItem = menu.findItem(R.id.clear_files);
            clearCredentialsItem = menu.findItem(R.id.clear_credentials);
            selectItem = menu.findItem(R.id.action_select);
            sortByTypeMenuItem = menu.findItem(R.id.action_sort_by_type);

            // searchItem must be assigned before setupSearchView, which reads its action view.
            setupSearchView();
            adjustMenuOptions();
        } else {
            result = super.onCreateOptionsMenu(menu);
        }

        return result;
    }

    private void setupSearchView() {
        // Set up the search widget.
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getResources().getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                Log.d("IxterelPresent", "onQueryTextChange " + newText);
                // Text changes reach the left fragment only while the search view is expanded; the
                // cast assumes a left fragment exists.
                if (searchItem.isActionViewExpanded()) {
                    LeftFragmentInterface fragment = (LeftFragmentInterface) getLeftFragment();
                    fragment.onQueryTextChange(newText);
                }
                // Returning false leaves the default SearchView handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                Log.d("IxterelPresent", "onQueryTextSubmit " + newText);
                LeftFragmentInterface fragment = (LeftFragmentInterface) getLeftFragment();
                // The query goes to the left fragment before the search view is collapsed.
                fragment.onQueryTextSubmit(newText);

                closeSearch();
                return false;
            }
        });
        // The custom font is applied by walking the search view's children.
        adjustSearchText(searchView);
    }

    private void adjustSearchText(View view) {
        // Recurses through nested groups so every TextView at any depth gets the font; other views
        // and null are ignored.
        if (view != null) {
            if (view instanceof TextView) {
                // Apply the custom font to the search text.
                FontManager.setTypeface(this, (TextView) view, FontManager.FontType.GOTHAM_ROUNDED_BOOK);
            } else if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;

                for (int index = 0; index < viewGroup.getChildCount(); index++) {
                    adjustSearchText(viewGroup.getChildAt(index));
                }
            }
        }
    }

    /**
     * Show/hide relevant menu items.
     */
    public void adjustMenuOptions() {
        // Select.
        if (selectItem != null) {
            // Each item field is null until the first inflate, hence the checks. Visibility
            // follows the drawer's mode, for example a manage-device mode hides search, sort, sort
            // by type and clear files, and Select shows only in dual pane with media.
            selectItem.setVisible(dualPane && hasMedia);
        }

        // Clear conversions.
        if (clearFilesItem != null) {
            clearFilesItem.setVisible(!isManageDevice() && !isGallery());
        }

        // Clear credentials.
        if (clearCredentialsItem != null) {
            clearCredentialsItem.setVisible(isCloud());
        }

        // Sort by type.
        if (sortByTypeMenuItem != null) {
            sortByTypeMenuItem.setVisible(!isManageDevice() && !isGallery());
        }

        // Search.
        if (searchItem != null) {
            searchItem.setVisible(!isManageDevice());
        }

        // Sort.
        if (sortItem != null) {
            sortItem.setVisible(!isManageDevice());
        }
    }

    private boolean isGallery() {
        // These three tests all classify the drawer's current mode id through MainDataManager.
        return MainDataManager.isGallery(getModeId());
    }

    private boolean isCloud() {
        return MainDataManager.isCloud(getModeId());
    }

    private boolean isManageDevice() {
        return MainDataManager.isManageDevice(getModeId());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("IxterelPresent", "onOptionsItemSelected activity " + item.getItemId());
        // Select and clear files fall through after their own work, so the left fragment still
        // sees them too.
        switch (item.getItemId()) {
            case android.R.id.home:
                // If there is a fragment on top but the drawer is closed, then this must be the up to go back.
                // Otherwise, it may be the hamburger icon to open the drawer.
                if (hasFragmentOnTop() && !getDrawerFragment().isDrawerOpen()) {
                    closeRightFragment();
                    return true;
                }
                break;

            case R.id.action_select:
                if (dualPane) {
                    GridFragment fragment = (GridFragment) getRightFragment();
                    // Selection mode is entered only in dual pane; the cast assumes a grid is on
                    // the right.
                    fragment.enterSelectionMode();
                }
                break;

            case R.id.clear_files:
                if (dualPane) {
                    // Clearing files resets the right pane to an empty grid, while the left
                    // fragment still handles the clearing itself.
                    showEmptyGridFragment();
                }
                break;
        }

        // Any item not consumed by Up goes to the left fragment first, then to the default
        // handling; the cast assumes a left fragment exists.
        return ((LeftFragmentInterface) getLeftFragment()).onOptionsMenuSelected(item)
                || super.onOptionsItemSelected(item);
    }

    private void adjustNavigation() {
        LeftFragmentInterface explorerFragment = (LeftFragmentInterface) getLeftFragment();
        // The history is updated before the hamburger icon, which is shown only when the left
        // fragment is not in a subfolder.
        explorerFragment.adjustHistory();
        adjustDrawerIcon();
    }

    @Override
    public void adjustDrawerIcon() {
        LeftFragmentInterface explorerFragment = (LeftFragmentInterface) getLeftFragment();
        getDrawerFragment().setHamburgerIconVisible(!explorerFragment.isSubDir());
    }

    private void adjustTitle() {
        // The title is the current mode's name with the custom font applied.
        String title = MainDataManager.getName(getModeId());
        getSupportActionBar().setTitle(FontManager.applyFont(this, title));
    }

    private void showGridFragment(int modeId, MediaModel model) {
        // A null model means an empty grid, so hasMedia becomes false and the menu is refreshed
        // before the grid is shown.
        hasMedia = model != null;
        adjustMenuOptions();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        GridFragment gridFragment = GridFragment.newInstance(modeId, model);
        if (dualPane) {
            // The animation is set before replace so it applies only when a right fragment already
            // exists.
            setupRightTransition(transaction);
            transaction.replace(R.id.right_container, gridFragment, RIGHT_FRAGMENT);
            // The old right fragment is found before this transaction runs, so its tabs are
            // cleared and its removal joins the same transaction as the replace.
            removeRightFragment(transaction);

        } else {
            getDrawerFragment().setHamburgerIconVisible(false);

            setupSingleTransition(transaction);
            // The list is hidden, not removed, and the back-stack entry lets popBackStack restore
            // it.
            transaction.hide(getLeftFragment());
            transaction.add(R.id.explorer_container, gridFragment, RIGHT_FRAGMENT);
            transaction.addToBackStack(null);
        }

        transaction.commit();
    }

    private void showGridFragment(MediaModel model) {
        showGridFragment(model.getModeId(), model);
    }

    private void setupSingleTransition(FragmentTransaction transaction) {
        // The first pair animates the grid sliding in, and the second pair plays in reverse when
        // the back stack is popped.
        transaction.setCustomAnimations(
                R.anim.anim_fragment_enter_right_to_left,
                R.anim.anim_fragment_exit_right_to_left,
                R.anim.anim_fragment_enter_left_to_right,
                R.anim.anim_fragment_exit_left_to_right);
    }

    private void setupLeftTransition(FragmentTransaction transaction) {
        // Only the enter and exit fades are set, so new left fragments fade in and out.
        transaction.setCustomAnimations(
                android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    private void setupRightTransition(FragmentTransaction transaction) {
        // Only apply animation when replacing an existing right fragment.
        if (getRightFragment() != null) {
            transaction.setCustomAnimations(
                    R.anim.anim_push_left_in,
                    R.anim.anim_push_left_out);
        }
    }

    @Override
    public void closeSearch() {
        if (searchItem != null) {
            // Safe to call before the menu exists, because searchItem is still null then.
            searchItem.collapseActionView();
        }
    }

    public void closeRightFragment() {
        Fragment fragment = getRightFragment();
        if (fragment != null) {
            // Navigation and title are updated while the list is still hidden; the pop and the
            // show then run as asynchronous transactions.
            adjustNavigation();
            adjustTitle();

            hasMedia = false;

            ((RightFragmentInterface) fragment).clearTabs();
            // The back-stack pop removes the added fragment, and the separate show transaction
            // makes the hidden list visible again.
            getSupportFragmentManager().popBackStack();
            getSupportFragmentManager().beginTransaction()
                    .show(getLeftFragment()).commit();
            // hasMedia is false here, so the presentation fragment is told no file is shown.
            adjustIxterelFragment(hasMedia);
        }
    }

    public void closeAndRemoveRightFragment() {
        Fragment fragment = getRightFragment();
        if (fragment != null) {
            adjustNavigation();
            adjustTitle();

            hasMedia = false;

            // Both panes are removed, and the immediate pop guarantees the back stack is empty
            // when this returns, which showMode and onSaveInstanceState rely on.
            removeRightFragment();
            removeLeftFragment();
            getSupportFragmentManager().popBackStackImmediate();
            adjustIxterelFragment(hasMedia);
        }
    }

    /**
     * Package-private and final so other classes in the package can reach the list fragment.
     */
    final Fragment getLeftFragment() {
        return getSupportFragmentManager().findFragmentByTag(LEFT_FRAGMENT);
    }

    private Fragment getRightFragment() {
        return getSupportFragmentManager().findFragmentByTag(RIGHT_FRAGMENT);
    }

    private void removeLeftFragment(FragmentTransaction transaction) {
        Fragment fragment = getLeftFragment();
        if (fragment != null) {
            ((LeftFragmentInterface) fragment).clearTabs();
            transaction.remove(fragment);
        }
    }

    private void removeLeftFragment() {
        // This overload commits its own transaction, while the other adds the removal to a
        // caller's transaction.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        removeLeftFragment(transaction);
        transaction.commit();
    }

    private void removeRightFragment(FragmentTransaction transaction) {
        Fragment fragment = getRightFragment();
        // Tabs are cleared before removal; nothing happens when no right fragment exists.
        if (fragment != null) {
            ((RightFragmentInterface) fragment).clearTabs();
            transaction.remove(fragment);
        }
    }

    private void removeRightFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        removeRightFragment(transaction);
        transaction.commit();
    }

    private void showMode(int modeId, int tab) {
        // A stacked right fragment keeps the existing list on normal screens, while large screens
        // always rebuild it.
        if (!hasFragmentOnTop() || largeScreen) {
            showLeftFragment(modeId, tab);
        }
        // The presentation fragment is added only once, since it is looked up by tag first.
        showIxterelFragment();

        if (dualPane) {
            showEmptyGridFragment();
        }

        adjustMenuOptions();
        adjustTitle();

        // Every mode switch starts a login through that mode's data manager, and onResume later
        // calls finishLogin.
        getManager().login(this);
    }

    private void showCustomActionBar() {
        RightFragmentInterface rightFragmentInterface = (RightFragmentInterface) getRightFragment();

        if (rightFragmentInterface != null) {
            // Does nothing when no right fragment exists; with one stacked on top the hamburger
            // icon stays hidden.
            rightFragmentInterface.showCustomActionBar();
        }

        if (hasFragmentOnTop()) {
            getDrawerFragment().setHamburgerIconVisible(false);
        }
    }

    private void showLeftFragment(int mode, int tab) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Removing the old fragment and replacing in one transaction clears its tabs before the
        // new one arrives.
        removeLeftFragment(transaction);

        // Gallery modes get an album list, manage-device modes get a device list, and every other
        // mode gets a document explorer at the given mode and tab, so tab is ignored for the first
        // two.
        Fragment leftFragment = isGallery() ? AlbumListFragment.newInstance()
                : isManageDevice() ? ManageListFragment.newInstance() : DocExplorerFragment.newInstance(mode, tab);
        setupLeftTransition(transaction);
        transaction.replace(R.id.explorer_container, leftFragment, LEFT_FRAGMENT);

        transaction.commit();
    }

    private void showEmptyGridFragment() {
        // Uses the drawer's mode id with a null model, so hasMedia turns false and the
        // presentation fragment is told no file is shown.
        showGridFragment(getDrawerFragment().getModeId(), null);
        adjustIxterelFragment(false);
    }

    private void showIxterelFragment() {
        if (getIxterelFragment() == null) {
            // The fragment is created with both flags true and lives in its own container, apart
            // from both panes.
            IxterelFragment fragment = IxterelFragment.newInstance(true, true);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.present_container, fragment, IXTEREL_FRAGMENT);
            transaction.commit();
        }
    }

    private void showManageDeviceFragment(IxterelDevice device) {
        // Mirrors showGridFragment, but hasMedia is left unchanged, so the menu keeps its previous
        // Select state.
        adjustMenuOptions();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        ManageDeviceFragment deviceFragment = ManageDeviceFragment.newInstance(device);

        if (dualPane) {
            setupRightTransition(transaction);
            transaction.replace(R.id.right_container, deviceFragment, RIGHT_FRAGMENT);
            removeRightFragment(transaction);
        } else {
            getDrawerFragment().setHamburgerIconVisible(false);

            setupSingleTransition(transaction);
            transaction.hide(getLeftFragment());
            transaction.add(R.id.explorer_container, deviceFragment, RIGHT_FRAGMENT);
            transaction.addToBackStack(null);
        }

        transaction.commit();
    }

    private DataManager getManager() {
        // The manager is picked by the drawer's mode id, with 0 as the fixed second argument.
        return MainDataManager.getManager(getModeId(), 0);
    }

    private int getModeId() {
        return getDrawerFragment().getModeId();
    }

    @Override
    public void hideNowPlaying(String path) {
        IxterelFragment fragment = getIxterelFragment();
        if (fragment != null) {
            fragment.hideNowPlaying(path);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Ixterel Service
    //////////////////////////////////////////////////////////////////////////////////////////////

    private void bindToService() {
        Intent intent = new Intent(this, IxterelService.class);
        // BIND_AUTO_CREATE creates the service if needed; the connection callback then stores it
        // and registers this client.
        bound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        // A service still referenced from an earlier start is registered again at once, without a
        // new bind.
        if (ixterelService != null) {
            ixterelService.addClient(this);
        } else {
            bindToService();
        }

        super.onStart();
    }

    @Override
    protected void onStop() {
        if (ixterelService != null) {
            // Only the client registration ends here; the binding stays until onDestroy.
            ixterelService.removeClient(this);
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The service is stopped unless this destroy is a rotation, or a device is still connected
        // while the stateSaved field is false. That field is set in onSaveInstanceState and
        // cleared in onResume; it is not Activity.isFinishing(). A connected device is
        // disconnected only when the field is true, and the service is then stopped as well.
        if (ixterelService != null) {
            // For example, finishing with a connected device after onSaveInstanceState disconnects
            // it and stops the service, while finishing with no device connected just stops it.
            boolean stopService = true;

            if (!isRotating) {
                // A connected device is disconnected when finishing; otherwise the service keeps running.
                if (ixterelService.isDeviceConnected()) {
                    if (stateSaved) {
                        ixterelService.disconnectDevice();
                    } else {
                        stopService = false;
                    }
                }
            } else {
                stopService = false;
            }

            // Unbinding happens in every branch before the optional stop; because the service was
            // also started, unbinding alone does not end it.
            unbindService(serviceConnection);
            ixterelService = null;

            if (stopService) {
                stopService(new Intent(this, IxterelService.class));
            }
        } else if (bound) {
            // A bind still pending, or a service that disconnected, still holds the connection.
            unbindService(serviceConnection);
        }

        super.onDestroy();
    }

}
