package com.ixterel.airtameapp.data.manager;

import android.app.Activity;

import com.ixterel.airtameapp.R;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The goal of this class is to store the whole list of modes and tabs of the application.
 */
public class MainDataManager {
    // Unique numbers to be attributed to each mode
    static int uniqueId = 100;

    /**
     * Return the list of cloud services supported by application
     * @return the list of cloud services in the order of display in drawer menu
     */
    public static ArrayList<MainDataManager.AppMode> getCloudList() {
        // Cloud modes come back in declaration order: DROPBOX, DRIVE, BOX, ONEDRIVE.
        ArrayList<MainDataManager.AppMode> list = new ArrayList<>();
        for (MainDataManager.AppMode appMode : MainDataManager.AppMode.values()) {
            if (appMode.isCloud) {
                list.add(appMode);
            }
        }
        return list;
    }

    /**
     * Return the list of ALL modes supported by application
     * @return the list of ALL modes in the order of display in drawer menu list
     */
    public static ArrayList<MainDataManager.AppMode> getAllModes() {
        // Includes FILE_LIST and SINGLE_DOC, whose name is null and whose icons are -1.
        ArrayList<MainDataManager.AppMode> list = new ArrayList<>();
        for (MainDataManager.AppMode appMode : MainDataManager.AppMode.values()) {
            list.add(appMode);
        }
        return list;
    }

    /**
     * Function to return a list of modes following mode passed as argument
     * If a mode ID is provided, then the list has only 1 mode
     * If -1 is provided then the list has all modes
     * @param id mode ID or -1 if you want all modes in list
     * @return the list of all modes
     */
    private static ArrayList<MainDataManager.AppMode> getModeList(int id) {
        // Mode concerned by update
        ArrayList<MainDataManager.AppMode> modeList = new ArrayList<>();
        // An id that matches no mode is not rejected. getMode falls back to GALLERY, so only the
        // gallery tabs are affected.
        if (id == -1) {
            // Apply to all modes
            modeList = getAllModes();
        } else {
            // Apply to one mode only
            modeList.add(getMode(id));
        }
        return modeList;
    }

    /**
     * This method allows to clear files for all tabs of a given Mode
     * The case where all modes are impacted is detailed inside getModeList method above
     * @param activity current application activity
     * @param id mode ID
     */
    public static void clearAllTabs(Activity activity, int id) {
        ArrayList<MainDataManager.AppMode> modeList = getModeList(id);
        for (MainDataManager.AppMode appMode : modeList) {
            // All exploration tabs of this mode need to be cleaned
            for (MainDataManager.TabInfo tabInfo : appMode.tabs) {
                // Each TabInfo holds one manager instance for the app's lifetime, so clearing it
                // here clears it wherever that tab is shown.
                tabInfo.manager.clearAll(activity);
            }
        }
    }

    /**
     * This method returns a Set of mode IDs.
     * @return a set of mode IDs
     */
    public static HashSet<Integer> getAllModeIds() {
        HashSet<Integer> results = new HashSet<>();
        for (MainDataManager.AppMode appMode : MainDataManager.AppMode.values()) {
            // Ids are unique, so the set has one entry per mode, nine in total.
            results.add(appMode.id);
        }
        return results;
    }

    /**
     * This method is in charge of returning the current MODE of the Application based on an mode ID
     * @param id mode ID
     * @return the current AppMode extracted from the mode ID
     */
    public static MainDataManager.AppMode getMode(int id) {
        // Ids follow declaration order from 100, e.g. GALLERY 100, DOCUMENTS 101, SINGLE_DOC 108.
        for (MainDataManager.AppMode app : MainDataManager.AppMode.values()) {
            if (app.id == id) {
                return app;
            }
        }
        // Default mode is photos
        return MainDataManager.AppMode.GALLERY;
    }

    /**
     * This method is in charge of returning the manager of a given tab for a given mode
     * @param modeId mode ID
     * @param tab tab index needed
     * @return the right manager
     */
    public static DataManager getManager(int modeId, int tab) {
        // tab must be below the mode's tab count. GALLERY has one tab, so tab 1 throws
        // ArrayIndexOutOfBoundsException.
        return getMode(modeId).tabs[tab].manager;
    }

    /**
     * This method returns the name of a given mode
     * It is used to display the current mode in the selection drawer menu
     * @param mode mode ID
     * @return the associated name
     */
    public static String getName(int mode) {
        // Null for FILE_LIST and SINGLE_DOC, which have no drawer name.
        return getMode(mode).name;
    }

    /**
     * This method returns the name of the manager for a given tab and mode
     * @param modeId mode ID
     * @param tab tab index needed
     * @return the name of the manager
     */
    public static String getName(int modeId, int tab) {
        return getManager(modeId, tab).name();
    }

    /**
     * This method returns the number of accessible tabs for a given mode
     * @param modeId mode ID
     * @return the number of tabs
     */
    public static int getNbTabs(int modeId) {
        return getMode(modeId).tabs.length;
    }

    /**
     * This method returns the splash icon associated to a given mode
     * @param mode mode ID
     * @return the resource ID associated to the icon
     */
    public static int getSplashIcon(int mode) {
        // -1 for FILE_LIST and SINGLE_DOC.
        return getMode(mode).splashIcon;
    }

    /**
     * This method return true if a given mode is a cloud service
     * @param mode mode ID
     * @return true if mode implies Cloud services
     */
    public static boolean isCloud(int mode) {
        return getMode(mode).isCloud;
    }

    /**
     * This method returns true if a mode/tab is cloud service and explorer tab.
     * It is used by explorer and downloaded items to implement right actions and behaviors
     * @param modeId mode ID
     * @param tabId tab ID
     * @return true if mode is Cloud and service explorer
     */
    public static boolean isCloudExplorer(int modeId, int tabId) {
        // Tab 0 of a non-cloud mode such as DOCUMENTS does not count as a cloud explorer.
        return isCloud(modeId) && isExplorer(tabId);
    }

    /**
     * This method returns true if a given mode is mode Document
     * @param mode mode ID
     * @return true if mode is Document
     */
    public static boolean isDocuments(int mode) {
        return getMode(mode) == MainDataManager.AppMode.DOCUMENTS;
    }

    /**
     * This method checks if a given tab is an explorer or not
     * @param tab tab ID
     * @return true if tab explorer
     */
    public static boolean isExplorer(int tab) {
        // Explorer is always the first position
        return (tab == 0);
    }

    /**
     * This method returns true if a given mode is mode File List
     * @param mode mode ID
     * @return true if mode is File List used by Media player to show list of files
     */
    public static boolean isFileList(int mode) {return getMode(mode) == MainDataManager.AppMode.FILE_LIST;}

    /**
     * This method returns true if a given mode is mode Gallery
     * @param mode mode ID
     * @return true if mode is Gallery
     */
    public static boolean isGallery(int mode) {
        return getMode(mode) == MainDataManager.AppMode.GALLERY;
    }

    /**
     * This method returns true if a given mode is mode Manage devices
     * @param mode mode ID
     * @return true if mode is Manage devices
     */
    public static boolean isManageDevice(int mode) {
        return getMode(mode) == MainDataManager.AppMode.MANAGE_DEVICE;
    }
    /**
     * This method returns true if a given mode is mode Single Document
     * @param mode mode ID
     * @return true if mode is Single Document
     */
    public static boolean isSingleDoc(int mode) {
        return getMode(mode) == MainDataManager.AppMode.SINGLE_DOC;
    }
    /**
     * This method returns true if a given tab is the starred list
     * @param modeId mode ID
     * @param tab tab ID
     * @return true if the tab shows expected starred tab
     */
    public static boolean isStarred(int modeId, int tab) {
        // Identity check against the shared constant; true only for DOCUMENTS tab 1.
        return getMode(modeId).tabs[tab] == MainDataManager.TabInfo.STARRED_FILES;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Getters & setters of starred and downloaded files
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Get starred DataManager among all managers
     *
     * @return StarredDataManager that manages starred files
     */
    private static StarredDataManager getStarred() {
        // One StarredDataManager serves the whole app, whatever the current mode.
        return (StarredDataManager) MainDataManager.TabInfo.STARRED_FILES.manager;
    }

    /**
     * Get downloaded cloud data manager that manages files list for a given cloud mode
     *
     * @param modeId ID of cloud mode
     * @return DownloadedDataManager linked to cloud mode
     */
    private static DownloadedDataManager getDownloaded(int modeId) {
        // Downloaded tab is always the second position
        return (DownloadedDataManager) getManager(modeId, 1);
    }

    /**
     * Add a file to downloaded list in corresponding cloud mode
     *
     * @param modeId ID of cloud mode
     * @param item   item to be added
     */
    public static void addDownloadedFile(int modeId, ItemInfo item) {
        // modeId must be a cloud mode. Tab 1 of DOCUMENTS is the starred tab, so the cast fails,
        // and GALLERY has no tab 1.
        DownloadedDataManager dm = getDownloaded(modeId);
        dm.addItem(item);
    }

    /**
     * Remove a downloaded file
     *
     * @param modeId current mode ID
     * @param item   item to be removed
     */
    public static void removeDownloaded(int modeId, ItemInfo item) {
        String name = item.getMetadata().path();
        DownloadedDataManager dm = getDownloaded(modeId);
        // Downloaded entries are keyed by metadata path and stored under the "/" folder.
        if (dm.isDownloaded(name)) {
            // Only that item name gets removed
            dm.removeFile("/", name);
        }
    }

    /**
     * This method toggles starred file: adds it to starred list if not found, otherwise remove it
     *
     * @param item item to be starred or unstarred
     */
    public static void toggleStarred(ItemInfo item) {
        String url = item.getMetadata().path();
        // Starred entries are keyed by metadata path, so two items with the same path toggle the
        // same entry.
        if (getStarred().isStarred(url)) {
            // Only that item name gets removed
            getStarred().removeFile("/", url);
        } else {
            getStarred().addItem(item);
        }
    }

    /**
     * Remove a starred item
     *
     * @param item item to be removed
     */
    public static void removeStarred(ItemInfo item) {
        String url = item.getMetadata().path();
        if (getStarred().isStarred(url)) {
            // Only that item name gets removed
            getStarred().removeFile("/", url);
        }
    }

    /**
     * This method indicates if a file is starred or not
     *
     * @param urlPath path of item to be searched for
     * @return true if item starred
     */
    public static boolean isStarred(String urlPath) {
        return getStarred().isStarred(urlPath);
    }

    public static DriveDataManager getDriveManager() {
        // Same instance as tab 0 of DRIVE; the cast holds because DRIVE_EXPLORER is built with a
        // DriveDataManager.
        return (DriveDataManager) MainDataManager.TabInfo.DRIVE_EXPLORER.manager;
    }

    public static DataManager getLocalPicsManager() {
        // Same instance as tab 0 of GALLERY.
        return MainDataManager.TabInfo.LOCAL_PICS.manager;
    }

    public static String getManageDeviceTitle() {
        return MainDataManager.AppMode.MANAGE_DEVICE.name;
    }


    /**
     * Prevent this class from being instantiated
     */
    private MainDataManager() {
    }

    /**
     * Modes of the application
     * The following fields are defined:
     * . name: name displayed in drawer menu list
     * . isCloud: boolean set to true for cloud services Dropbox, Drive,..
     * . drawerIcon: icon displayed in drawer menu list
     * . splashIcon: icon displayed in splash screen
     * Then comes the list of tabs user can access, described in TabInfo
     */
    public enum AppMode
    {
        /**
         * Ids follow declaration order from 100, so inserting or reordering constants renumbers every
         * later mode.
         */
        GALLERY("Images", false, R.drawable.ic_mode_gallery, R.drawable.splash_gallery, new MainDataManager.TabInfo[] { MainDataManager.TabInfo.LOCAL_PICS }),
        DOCUMENTS("Documents", false, R.drawable.ic_mode_documents, R.drawable.splash_documents, new MainDataManager.TabInfo[] { MainDataManager.TabInfo.LOCAL_FILES, MainDataManager.TabInfo.STARRED_FILES }),
        DROPBOX("Dropbox", true, R.drawable.ic_mode_dropbox, R.drawable.splash_documents, new MainDataManager.TabInfo[] { MainDataManager.TabInfo.DROPBOX_EXPLORER, MainDataManager.TabInfo.DROPBOX_DOWNLOADED }),
        DRIVE("Drive", true, R.drawable.ic_mode_drive, R.drawable.splash_documents, new MainDataManager.TabInfo[] { MainDataManager.TabInfo.DRIVE_EXPLORER, MainDataManager.TabInfo.DRIVE_DOWNLOADED }),
        BOX("Box", true, R.drawable.ic_mode_box, R.drawable.splash_documents, new MainDataManager.TabInfo[] { MainDataManager.TabInfo.BOX_EXPLORER, MainDataManager.TabInfo.BOX_DOWNLOADED }),
        ONEDRIVE("OneDrive", true, R.drawable.ic_mode_onedrive, R.drawable.splash_documents, new MainDataManager.TabInfo[] { MainDataManager.TabInfo.ONEDRIVE_EXPLORER, MainDataManager.TabInfo.ONEDRIVE_DOWNLOADED }),
        MANAGE_DEVICE("Manage devices", false, R.drawable.ic_mode_manage, R.drawable.splash_manage, new MainDataManager.TabInfo[] { MainDataManager.TabInfo.MANAGE_DEVICES }),
        /**
         * These modes have no drawer entry: name null, isCloud false and both icons -1.
         */
        FILE_LIST(new MainDataManager.TabInfo[] { MainDataManager.TabInfo.FILE_LIST }),
        SINGLE_DOC(new MainDataManager.TabInfo[] { MainDataManager.TabInfo.SINGLE_DOC });

        public final boolean isCloud;
        public final String name;
        public final int drawerIcon;
        public final int id;
        public final int splashIcon;
        public final MainDataManager.TabInfo[] tabs;

        private AppMode(final String name, final boolean isCloud, final int drawerIcon, final int splashIcon, final MainDataManager.TabInfo... tabs) {
            this.name = name;
            this.isCloud = isCloud;
            this.drawerIcon = drawerIcon;
            this.splashIcon = splashIcon;
            this.tabs = tabs;
            // Reading MainDataManager.uniqueId initializes MainDataManager first, so the counter
            // starts at 100 for GALLERY.
            this.id = MainDataManager.uniqueId++;
        }

        private AppMode(final MainDataManager.TabInfo... tabs) {
            this(null, false, -1, -1, tabs);
        }
    }

    /**
     * List of ALL tabs defined in this Application, each one with the data manager providing its content
     */
    enum TabInfo {
        /**
         * Each manager is created once, when this enum is first used, and is shared by every mode
         * listing the tab.
         */
        LOCAL_PICS(new LocalPicsDataManager()),
        LOCAL_FILES(new LocalFilesDataManager()),
        STARRED_FILES(new StarredDataManager()),
        DROPBOX_EXPLORER(new DropboxDataManager()),
        /**
         * Passes the constant's name, "DROPBOX_EXPLORER", not the manager's name(). The explorer must
         * stay declared above this line.
         */
        DROPBOX_DOWNLOADED(new DownloadedDataManager(DROPBOX_EXPLORER.name())),
        DRIVE_EXPLORER(new DriveDataManager()),
        DRIVE_DOWNLOADED(new DownloadedDataManager(DRIVE_EXPLORER.name())),
        BOX_EXPLORER(new BoxDataManager()),
        BOX_DOWNLOADED(new DownloadedDataManager(BOX_EXPLORER.name())),
        ONEDRIVE_EXPLORER(new OneDriveDataManager()),
        ONEDRIVE_DOWNLOADED(new DownloadedDataManager(ONEDRIVE_EXPLORER.name())),
        MANAGE_DEVICES(new DummyDataManager()),
        FILE_LIST(new FileListDataManager()),
        SINGLE_DOC(new SingleDocDataManager());

        final DataManager manager;

        TabInfo(DataManager manager) {
            this.manager = manager;
        }
    }
}
