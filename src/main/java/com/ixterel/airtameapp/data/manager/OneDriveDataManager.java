package com.ixterel.airtameapp.data.manager;

import android.app.Activity;
import android.os.ResultReceiver;
import android.util.Log;

import com.ixterel.airtameapp.conversion.DownloadTracker;
import com.ixterel.airtameapp.data.metadata.Metadata;
import com.ixterel.airtameapp.data.metadata.OneDriveMetadata;
import com.ixterel.airtameapp.helper.Utils;
import com.ixterel.airtameapp.interfaces.CloudStorageCallbacks;
import com.microsoft.authenticate.AuthClient;
import com.microsoft.authenticate.AuthException;
import com.microsoft.authenticate.AuthListener;
import com.microsoft.authenticate.AuthSession;
import com.microsoft.authenticate.AuthStatus;
import com.microsoft.onedriveaccess.IOneDriveService;
import com.microsoft.onedriveaccess.ODConnection;
import com.microsoft.onedriveaccess.OneDriveOAuthConfig;
import com.microsoft.onedriveaccess.model.Item;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OneDriveDataManager extends DataManager {
    final private String CLIENT_ID = "YOUR_ONEDRIVE_CLIENT_ID";
    private static final String EXPAND_QUERY_OPTION_NAME = "expand";
    // Expands the children with their thumbnails, as well as the thumbnails of the item itself
    private static final String EXPAND_OPTIONS_FOR_CHILDREN_AND_THUMBNAILS = "children(expand=thumbnails),thumbnails";
    /**
     * Requested by the interactive login that the auth listener starts.
     */
    final static List<String> SCOPES = Arrays.asList("wl.offline_access", "wl.signin", "onedrive.readwrite");

    private final String ONEDRIVE_ROOT = "";

    // null until authenticated
    public IOneDriveService oneDriveApi;
    /**
     * This same map is sent with every getItemId call.
     */
    private final Map<String, String> queryOptions = new HashMap<String, String>();

    /**
     * Maps a path to its folder Item, filled by scanDir, so a later scan of that path can resolve
     * its Id.
     */
    private HashMap<String, Item> folderIdList = new HashMap<String, Item>();
    private boolean logoutRequired;
    AuthSession session;
    AuthClient client;

    public OneDriveDataManager() {
        // affect all REST calls with this URL parameter:
        queryOptions.put(EXPAND_QUERY_OPTION_NAME, EXPAND_OPTIONS_FOR_CHILDREN_AND_THUMBNAILS);
    }

    /**
     * logoutRequired makes the next login log out before authenticating again.
     */
    private void clearApi() {
        oneDriveApi = null;
        session = null;
        logoutRequired = true;
    }

    @Override
    public void clearCredentials(Activity activity) {
        clearApi();
    }

    @Override
    public boolean canShare() {
        return false;
    }

    @Override
    public void addItem(ItemInfo item) {
        String path = item.getMetadata().path();
        boolean notify = false;
        ItemInfo itemInfo = dirList.get(path);
        // Unlike the pictures manager, the item is always stored; only a new or changed item
        // raises setHasChanged.
        if ((itemInfo == null) || hasChanged(itemInfo, item)) {
            // If item is different, then it is safe to update and notify dataManager view
            notify = true;
        }
        dirList.put(path, item);
        if (notify) {
            setHasChanged();
        }
    }

    /**
     * Each cloud service needs to implement a different way of downloading a file
     *
     * @param metadata metadata of file to be downloaded
     * @param filePath local destination of the file
     */
    @Override
    public boolean downloadFile(Metadata metadata, String filePath, ResultReceiver resultReceiver, CloudStorageCallbacks cloudStorageCallbacks) {
        // Returns false when not authenticated or when the metadata has no path.
        boolean result = false;
        if (oneDriveApi == null) {
            Log.e("IxterelPresent", "downloadFile OneDrive API not ready yet!");
        } else {
            String urlPath = metadata.path();
            if (urlPath != null) {
                result = Utils.downloadFromUrl(urlPath, filePath, metadata.size(), resultReceiver, cloudStorageCallbacks, null);
            }
        }
        return result;
    }

    @Override
    public void downloadImage(Metadata metadata, String filePath, boolean full) {
        if (oneDriveApi == null) {
            Log.e("IxterelPresent", "downloadImage OneDrive API not ready yet!");
        } else {
            String urlPath = getImageUrl(metadata, full);
            if (urlPath != null) {
                // Full-image downloads are counted in DownloadTracker while the download runs.
                if (full) DownloadTracker.add();
                Utils.downloadFromUrl(urlPath, filePath, -1, null, null, null);
                if (full) DownloadTracker.remove();
            }
        }
    }

    /**
     * This method returns the url of the image to be downloaded for a given item
     *
     * @param metadata path you want to get url for
     * @param full boolean set to true if the full image is expected by user
     * @return the right url path
     */
    private String getImageUrl(Metadata metadata, boolean full) {
        String urlPath;
        // Full-image requests for items of size up to 2073600 fetch the whole file. Larger items
        // and thumbnail requests use thumbnailUrl(full).
        if (full && (metadata.size() <= 2.0736E06)) {
            // Small files are downloaded whole
            urlPath = metadata.downloadUrl();
        } else {
            urlPath = metadata.thumbnailUrl(full);
        }
        return urlPath;
    }

    @Override
    public boolean isSupported(String path, boolean isDirectory) {
        // Directories are never supported
        return !isDirectory && (super.isSupported(path, isDirectory) || Utils.isImage(path));
    }

    @Override
    public void finishLogin(Activity activity) {
    }

    @Override
    public String name() {
        return "OneDrive";
    }

    @Override
    public void login(final Activity activity) {
        // After clearApi the old client is logged out first. Its listener then sees a status other
        // than CONNECTED and starts a fresh login.
        if (logoutRequired && (client != null)) {
            client.logout(new OneDriveAuthListener(this, activity));
            logoutRequired = false;
        } else {
            // An unexpired session is reused and no new client is created.
            if ((session == null) || session.isExpired()) {
                client = new
                        AuthClient(activity, OneDriveOAuthConfig.getInstance(),
                        CLIENT_ID);
                client.initialize(new OneDriveAuthListener(this, activity));
            }
            Utils.logEvent("login",  "onedrive", activity.getApplication());
        }
    }

    @Override
    public void saveCredentials(Activity activity) {
    }

    @Override
    public void scanAll(Activity activity) {
        // Scanning from root is same action as scanning the first directory
        scanDir(activity, ONEDRIVE_ROOT);
    }

    @Override
    public void scanDir(Activity activity, String urlPath) {
        /*scan children of specified urlPath*/
        Log.d("IxterelPresent", "OneDrive scan " + urlPath);
        if (oneDriveApi == null) {
            Log.e("IxterelPresent", "scanDir OneDrive API not ready yet!");
        } else {
            HashMap<String, ItemInfo> dirList = new HashMap<>();
            Item parentItem = folderIdList.get(urlPath);
            boolean isRoot = urlPath.equalsIgnoreCase(ONEDRIVE_ROOT);
            // A path never recorded in folderIdList, the root included, is looked up with the
            // "root" id, so parent folders must be scanned before their children.
            String itemId = (parentItem == null) ? "root" : parentItem.Id;
            try {
                ItemCallback callback = new ItemCallback(this);
                oneDriveApi.getItemId(itemId, queryOptions, callback);
                // Blocks this thread, polling every 500 ms. Success and failure both set result,
                // so the loop ends either way.
                while (callback.result == null) {
                    Log.d("IxterelPresent", "OneDrive scan wait.. " + itemId);
                    Thread.sleep(500);
                }
                // A failed call leaves itemList null and is only logged.
                if ((callback.result != null) && (callback.result.itemList != null)) {
                    for (Item item : callback.result.itemList) {
                        String itemName = urlPath + File.separator + item.Name;
                        Log.d("IxterelPresent", "Add " + itemName);
                        ItemInfo id = new ItemInfo(new OneDriveMetadata(item, itemName));
                        // Root children are stored one by one and mirrored under "/"; deeper
                        // levels are grouped into one entry for the parent path.
                        if (isRoot) {
                            addItem(id);
                            updateRoot(id);
                        } else {
                            dirList.put(itemName, id);
                        }
                        // Folders are remembered so that scanning them later can resolve their Id.
                        if (id.isDirectory()) {
                            folderIdList.put(itemName, item);
                        }
                    }
                    // An empty folder below the root is not added.
                    if (!isRoot && (dirList.size() > 0)) {
                        addItem(new ItemInfo(new OneDriveMetadata(parentItem, urlPath), dirList));
                    }
                    Log.d("IxterelPresent", "OneDrive scan completed!");
                } else {
                    Log.e("IxterelPresent", "OneDrive null scan result!");
                }
            } catch (InterruptedException e) {
                // An interruption is only logged; nothing from this level is added.
                Log.e("IxterelPresent", "OneDrive scan interrupted " + e.getMessage());
            }
        }
    }

    /**
     * Reproduce the folder tree structure in the root directory. This way we do not need
     * to specify the src and dest paths elsewhere
     *
     * @param item children being added
     * @return true if root has changed (parent removed)
     */
    @Override
    public boolean updateRoot(ItemInfo item) {
        String path = item.getMetadata().path();
        // Requires a "/" entry in dirList, or this throws NullPointerException. Always returns
        // false.
        ItemInfo parentItem = dirList.get("/");
        parentItem.fileList.put(path, item);
        return false;
    }

    static class ItemCallback implements Callback<Item>
    {
        final OneDriveDataManager manager;
        /**
         * Written on the callback thread and read by scanDir's polling loop; null until either
         * callback runs.
         */
        volatile ItemCallbackResult result;
    
        ItemCallback(final OneDriveDataManager manager) {
            this.manager = manager;
        }
    
        @Override
        public void failure(final RetrofitError retrofitError) {
            // A failed call still sets result, with a null list, so the polling loop in scanDir stops.
            this.result = new ItemCallbackResult(this.manager, null);
        }
    
        @Override
        public void success(final Item item, final Response response) {
            // Only the children folders and files are kept
            this.result = new ItemCallbackResult(this.manager, item.Children);
        }
    }

    static class ItemCallbackResult
    {
        List<Item> itemList;
        final OneDriveDataManager manager;
    
        public ItemCallbackResult(final OneDriveDataManager manager, final List list) {
            this.itemList = new ArrayList<>();
            this.manager = manager;
            // itemList ends as the given list; null marks a failed call.
            this.itemList = list;
        }
    }

    /**
     * Listens to OneDrive authentication and creates the API service once connected
     */
    static class OneDriveAuthListener implements AuthListener
    {
        private final Activity activity;
        final OneDriveDataManager manager;
    
        public OneDriveAuthListener(final OneDriveDataManager manager, final Activity activity) {
            this.manager = manager;
            this.activity = activity;
        }
    
        @Override
        public void onAuthComplete(final AuthStatus authStatus, final AuthSession session, final Object o) {
            Log.d("IxterelPresent", "OneDrive onAuthComplete status=" + authStatus);
            if (authStatus == AuthStatus.CONNECTED) {
                // Builds the API from the manager's current client and keeps the session so later
                // logins can reuse it.
                final ODConnection service = new ODConnection(this.manager.client);
                service.setVerboseLogcatOutput(false);
                this.manager.oneDriveApi = service.getService();
                // The activity must implement DriveDataManager.DriveCallback. The explorer is reloaded
                // only after the API is set.
                this.manager.session = session;
                ((DriveDataManager.DriveCallback) this.activity).reloadExplorerFragment();
                return;
            }
            // Any status other than CONNECTED, including the one after a logout, starts an interactive
            // login with a fresh listener.
            this.manager.client.login(this.activity, OneDriveDataManager.SCOPES, new OneDriveAuthListener(this.manager, this.activity));
        }
    
        @Override
        public void onAuthError(final AuthException ex, final Object o) {
            // Only logged; oneDriveApi is not set here, so scans and downloads report the API as not
            // ready.
            Log.e("IxterelPresent", "OneDrive authentication error " + ex.getLocalizedMessage());
        }
    }
}
