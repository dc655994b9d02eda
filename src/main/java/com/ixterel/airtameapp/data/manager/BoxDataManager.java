/*
 * Connects the app to Box through the Box SDK, lists folders into the shared directory tree and
 * downloads files and thumbnails. login restores a stored token or starts a fresh session, and the
 * folder and file APIs are built either right away or in the auth listener once authentication
 * succeeds. scanDir needs those APIs and resolves a path to a Box folder id through folderIdList.
 * That map is filled by earlier scans, so a folder is found by id only after its parent has been
 * scanned. Scan results go into the inherited dirList, and root children are also put under the
 * root entry.
 */
package com.ixterel.airtameapp.data.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.ResultReceiver;
import android.util.Log;

import com.ixterel.airtameapp.addons.disk.DiskManager;
import com.ixterel.airtameapp.conversion.DownloadTracker;
import com.ixterel.airtameapp.data.metadata.BoxMetadata;
import com.ixterel.airtameapp.data.metadata.Metadata;
import com.ixterel.airtameapp.helper.Utils;
import com.ixterel.airtameapp.interfaces.CloudStorageCallbacks;
import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.listeners.ProgressListener;
import com.box.androidsdk.content.models.BoxDownload;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.auth.BoxAuthentication;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class BoxDataManager extends DataManager {

    /**
     * Builds both API objects from the session and keeps the access token once authentication is
     * created; the other callbacks do nothing.
     */
    class BoxAuthListener implements BoxAuthentication.AuthListener {

        final BoxDataManager dataManager;

        BoxAuthListener(BoxDataManager dataManager) {
            this.dataManager = dataManager;
        }

        @Override
        public void onAuthCreated(BoxAuthentication.BoxAuthenticationInfo info) {
            dataManager.boxFolderApi = new BoxApiFolder(dataManager.session);
            dataManager.boxFileApi = new BoxApiFile(dataManager.session);
            dataManager.accessToken = info.accessToken();
        }

        @Override
        public void onAuthFailure(BoxAuthentication.BoxAuthenticationInfo info, Exception ex) {
        }

        @Override
        public void onLoggedOut(BoxAuthentication.BoxAuthenticationInfo info, Exception ex) {
        }

        @Override
        public void onRefreshed(BoxAuthentication.BoxAuthenticationInfo info) {
        }
    }

    private static final String ACCESS_TOKEN = "access_token";
    String accessToken;
    BoxApiFile boxFileApi;
    BoxApiFolder boxFolderApi;
    private final String CLIENT_ID = "YOUR_BOX_CLIENT_ID";
    private final String CLIENT_SECRET = "YOUR_BOX_CLIENT_SECRET";
    /**
     * Limits listing requests to these fields, which the metadata built in scanDir reads.
     */
    private final String REQUEST_FIELDS = "modified_at,name,size";
    private final String BOX_ROOT = "/";
    BoxSession session = null;

    /**
     * Maps a full path such as "/Docs" to its Box folder item, so scanDir can request that
     * folder's contents by id.
     */
    private HashMap<String, BoxItem> folderIdList = new HashMap<>();

    /**
     * Sets the Box SDK's static client credentials, which apply to every session created
     * afterwards.
     */
    public BoxDataManager() {
        BoxConfig.CLIENT_ID = CLIENT_ID;
        BoxConfig.CLIENT_SECRET = CLIENT_SECRET;
    }

    /**
     * Runs on login without a stored token, so Box's cached files and tabs from an earlier account
     * are dropped.
     */
    private void clearAllData(Activity activity) {
        DiskManager.clearCacheAsync(activity, MainDataManager.AppMode.BOX.id);
        MainDataManager.clearAllTabs(activity, MainDataManager.AppMode.BOX.id);
    }

    /**
     * With these null, downloads and scans log an error and do nothing until login runs again.
     */
    private void clearApi() {
        boxFolderApi = null;
        boxFileApi = null;
        accessToken = null;
    }

    private void clearPreferences(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(
                "com.ixterel.airtameapp.pref_box", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * The target file is prepared before the request is sent. Progress is forwarded only when
     * callbacks are given. A BoxException or IOException yields false instead of propagating.
     */
    private boolean downloadBoxFile(String fileId, String path, final ResultReceiver receiver, final CloudStorageCallbacks callbacks) {
        final File file = new File(path);
        try {
            Utils.ensureExists(file);
            BoxDownload boxFile = boxFileApi.getDownloadRequest(file, fileId)
                    .setProgressListener(new ProgressListener() {
                        @Override
                        public void onProgressChanged(long numBytes, long totalBytes) {
                            if (callbacks != null) {
                                callbacks.onProgressChanged(receiver, numBytes, totalBytes);
                            }
                        }
                    }).send();
            Log.d("IxterelPresent", "downloadBoxFile downloaded " + boxFile.getContentLength());
        } catch (BoxException be) {
            Log.e("IxterelPresent", "downloadBoxFile BoxException " + be.getMessage());
            return false;
        } catch (IOException ioe) {
            Log.e("IxterelPresent", "downloadBoxFile IOException");
            return false;
        }
        return true;
    }

    /**
     * Asks for a thumbnail at least 140 by 140; result stays false unless send completes.
     */
    private boolean downloadBoxThumbnail(String fileId, String path) {
        boolean result = false;
        File file = new File(path);
        try {
            Utils.ensureExists(file);
            BoxDownload boxFile = boxFileApi.getDownloadThumbnailRequest(file, fileId)
                    .setMinHeight(140)
                    .setMinWidth(140).send();
            Log.d("IxterelPresent", "downloadBoxImage downloaded " + boxFile.getContentLength());
            result = true;

        } catch (BoxException be) {
            Log.e("IxterelPresent", "downloadBoxImage BoxException " + be.getMessage());
        } catch (IOException ioe) {
            Log.e("IxterelPresent", "downloadBoxImage IOException " + ioe.getMessage());
        }
        return result;
    }

    /**
     * A token already in memory takes priority; preferences are read only when none is held.
     */
    private void restoreCredentials(Activity activity) {
        if (accessToken == null) {
            SharedPreferences preferences = activity.getSharedPreferences(
                    "com.ixterel.airtameapp.pref_box", Context.MODE_PRIVATE);
            accessToken = preferences.getString(ACCESS_TOKEN, null);
        }
    }

    /**
     * The entry is always replaced, but the change flag is raised only for a new path or when
     * hasChanged reports a difference.
     */
    @Override
    public void addItem(ItemInfo info) {
        String path = info.getMetadata().path();
        boolean hasChanged = dirList.get(path) == null ||
                hasChanged(dirList.get(path), info);
        dirList.put(path, info);
        if (hasChanged) {
            setHasChanged();
        }
    }

    @Override
    public boolean canShare() {
        return false;
    }

    @Override
    public void clearCredentials(Activity activity) {
        clearPreferences(activity);
        clearApi();
    }

    /**
     * Returns false without trying when the file API is missing or the metadata has no id.
     */
    @Override
    public boolean downloadFile(Metadata metadata, String path, ResultReceiver receiver, CloudStorageCallbacks callbacks) {
        boolean result = false;
        if (boxFileApi == null) {
            Log.e("IxterelPresent", "Box downloadFile api null!");
        } else {
            String fileId = metadata.id();
            if (fileId != null) {
                result = downloadBoxFile(fileId, path, receiver, callbacks);
            }
        }
        return result;
    }

    @Override
    public void downloadImage(Metadata metadata, String path, boolean full) {
        if (boxFileApi == null) {
            Log.e("IxterelPresent", "Box downloadImage api null!");
        } else {
            String id = metadata.id();
            if (id != null) {
                // Full downloads are counted in DownloadTracker while they run, so isEmpty is
                // false during them; thumbnails are not counted.
                if (full) {
                    DownloadTracker.add();
                    downloadBoxFile(id, path, null, null);
                    DownloadTracker.remove();
                } else {
                    downloadBoxThumbnail(id, path);
                }
            }
        }
    }

    @Override
    public void finishLogin(Activity activity) {
        // Nothing to do
    }

    /**
     * Directories are never supported; a file is supported if the superclass accepts it or it is
     * an image.
     */
    @Override
    public boolean isSupported(String filename, boolean isDirectory) {
        return !isDirectory && (
                super.isSupported(filename, isDirectory) ||
                        Utils.isImage(filename));
    }

    /**
     * The order matters: credentials are restored first, because whether a token exists decides
     * which session is created and whether cached Box data is cleared.
     */
    @Override
    public void login(Activity activity) {
        restoreCredentials(activity);
        if (accessToken != null) {
            session = new BoxSession(activity);
        } else {
            session = new BoxSession(activity, null);
            clearAllData(activity);
        }
        // The listener is attached before authenticate so onAuthCreated can fill in the APIs and
        // token.
        session.setSessionAuthListener(new BoxAuthListener(this));
        session.authenticate();
        // With a restored token the APIs are built at once; otherwise they stay null until the
        // listener runs.
        if (accessToken != null) {
            boxFolderApi = new BoxApiFolder(session);
            boxFileApi = new BoxApiFile(session);
        }
        Utils.logEvent("login", name().toLowerCase(), activity.getApplication());
    }

    @Override
    public String name() {
        return "Box";
    }

    /**
     * Writes only when a token is held, so an existing stored token is not overwritten with
     * nothing; commit writes synchronously.
     */
    @Override
    public void saveCredentials(Activity activity) {
        if (accessToken != null) {
            SharedPreferences.Editor editor = activity.getSharedPreferences(
                    "com.ixterel.airtameapp.pref_box", Context.MODE_PRIVATE).edit();
            editor.putString(ACCESS_TOKEN, accessToken);
            editor.commit();
        }
    }

    @Override
    public void scanAll(Activity activity) {
        scanDir(activity, BOX_ROOT);
    }

    /**
     * Does nothing but log when the folder API is not ready yet.
     */
    @Override
    public void scanDir(Activity activity, String path) {
        Log.d("IxterelPresent", "Box scan " + path);
        if (boxFolderApi == null) {
            Log.e("IxterelPresent", "scanDir Box API not ready yet!");
        } else {
            HashMap<String, ItemInfo> fileList = new HashMap<>();
            // A path not yet in folderIdList falls back to id "0" and so lists the root.
            BoxItem boxFolder = folderIdList.get(path);
            boolean isRoot = path.equalsIgnoreCase(BOX_ROOT);
            // "0" is the id of the Box root folder
            String id = boxFolder == null ? "0" : boxFolder.getId();
            try {
                for (BoxItem boxItem : boxFolderApi.getItemsRequest(id)
                        .setFields(REQUEST_FIELDS).send()) {
                    // Names get a "/" separator below the root, e.g. "/" + "Docs" gives "/Docs" and
                    // "/Docs" + "a.pptx" gives "/Docs/a.pptx".
                    String filename = (isRoot ? path : path + "/") + boxItem.getName();
                    Log.d("IxterelPresent", "Add " + filename);
                    ItemInfo item = new ItemInfo(
                            new BoxMetadata(boxItem, filename));
                    // Root children are stored individually and also under the root entry.
                    // Children of other folders are gathered and stored as one folder entry.
                    if (isRoot) {
                        addItem(item);
                        updateRoot(item);
                    } else {
                        fileList.put(filename, item);
                    }
                    // Each subfolder is remembered by full path so a later scanDir of that path
                    // can find its id.
                    if (item.isDirectory()) {
                        folderIdList.put(filename, boxItem);
                    }
                }
                // An empty subfolder adds no entry. A BoxException during the loop leaves any root
                // items added so far in place.
                if (!isRoot) {
                    if (fileList.size() > 0) {
                        ItemInfo item = new ItemInfo(new BoxMetadata(boxFolder, path), fileList);
                        addItem(item);
                    }
                }
                Log.d("IxterelPresent", "Box scan completed!");
            } catch (BoxException be) {
                Log.e("IxterelPresent", "Box scan error " + be.getMessage());
            }
        }
    }

    /**
     * Expects dirList to already hold an entry for "/", as nothing here creates it; always returns
     * false.
     */
    @Override
    public boolean updateRoot(ItemInfo item) {
        String filename = item.getMetadata().path();
        dirList.get(BOX_ROOT).fileList.put(filename, item);
        return false;
    }
}
