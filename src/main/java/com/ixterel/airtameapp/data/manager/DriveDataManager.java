/*
 * Lists and downloads a Google Drive account's files through the Drive API client, feeding the
 * item maps inherited from DataManager. login first restores the account name saved by
 * saveCredentials. With no name it opens the account picker; otherwise it builds the API client
 * and has the hosting activity reload the explorer. scanDir asks Drive for the children of one
 * folder id: the root alias for the top level, otherwise the id of a folder File that an earlier
 * scan recorded in folderIdList, so a folder can only be scanned after its parent. Downloads send
 * the same authorization value that the client puts on its requests.
 */
package com.ixterel.airtameapp.data.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.ResultReceiver;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.ixterel.airtameapp.conversion.DownloadTracker;
import com.ixterel.airtameapp.data.metadata.DriveMetadata;
import com.ixterel.airtameapp.data.metadata.Metadata;
import com.ixterel.airtameapp.fragment.dialog.PickGoogleFragment;
import com.ixterel.airtameapp.helper.Utils;
import com.ixterel.airtameapp.interfaces.CloudStorageCallbacks;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

/**
 * Google Drive-backed manager. The account is one of the device's Google accounts, picked in
 * PickGoogleFragment; while the API object is null each remote operation logs and returns.
 */
public class DriveDataManager extends DataManager {

    /**
     * Implemented by the activity hosting the explorer, reloaded once a cloud account is signed in.
     */
    public interface DriveCallback {
        void reloadExplorerFragment();
    }

    private static final String ACCOUNT_NAME = "account_name";
    /**
     * Drive marks folders by this MIME type rather than by a flag, and isDirectory compares
     * against it.
     */
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    private static final String PICK_ACCOUNT_TAG = "pick_google_dialog";
    /**
     * scanDir compares a path against this to decide between the root alias and a recorded folder
     * id.
     */
    private final String DRIVE_ROOT = "";

    private Drive driveApi;
    /**
     * The authorization header value. buildApi sets it, and each client request and both download
     * methods read it.
     */
    private String accessToken;
    /**
     * The account chosen in the picker or restored from preferences. A null value means login must
     * show the picker.
     */
    private String accountName;
    /**
     * Set before the user leaves to add an account, and consumed once by finishLogin.
     */
    private boolean hasNewAccount;

    /**
     * Maps a path to its folder File, filled by scanDir, so a later scan of that path can resolve
     * its id.
     */
    private HashMap<String, File> folderIdList = new HashMap<>();

    public DriveDataManager() {
    }

    public static boolean isDirectory(File file) {
        return FOLDER_MIME_TYPE.equals(file.getMimeType());
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
        // Dropping the client makes the next login build a new one for this account.
        driveApi = null;
    }

    public void setHasNewAccount() {
        hasNewAccount = true;
    }

    private void clearPreferences(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("com.ixterel.airtameapp.pref_drive", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Removes every key of the Drive preferences file, not only the account name.
        editor.clear();
        editor.commit();
    }

    private void restoreCredentials(Activity activity) {
        // A name already in memory, such as one from setAccountName, wins over the saved one.
        if (accountName == null) {
            SharedPreferences prefs = activity.getSharedPreferences("com.ixterel.airtameapp.pref_drive", Context.MODE_PRIVATE);
            accountName = prefs.getString(ACCOUNT_NAME, null);
        }
    }

    /**
     * Adds the picker dialog under its tag. commitAllowingStateLoss lets this run after the
     * activity saved its state, but the transaction can then be lost on restore. The activity must
     * be a FragmentActivity, or the cast throws.
     */
    private void showAccountPicker(Activity activity) {
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .add(PickGoogleFragment.newInstance(), PICK_ACCOUNT_TAG).commitAllowingStateLoss();
    }

    /**
     * Signing in is a stand-in: the account gets a new bearer token at once. The root URL is the
     * system property stub.drive.url when set.
     */
    private Drive buildApi() {
        // Each build sets a fresh value, which the initializer below and the download methods read
        // from this field.
        accessToken = "Bearer drive-" + UUID.randomUUID();
        return new Drive.Builder(new NetHttpTransport(), new JacksonFactory(), new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) {
                // The field is read at request time rather than captured, so a later change to
                // accessToken reaches every request made afterwards.
                request.getHeaders().setAuthorization(accessToken);
            }
        }).setRootUrl(System.getProperty("stub.drive.url", Drive.DEFAULT_ROOT_URL))
                .setApplicationName("IxterelPresent").build();
    }

    @Override
    public void addItem(ItemInfo item) {
        String path = item.getMetadata().path();
        ItemInfo itemInfo = dirList.get(path);
        // Only a new path, or one that hasChanged reports as different, flags the manager as
        // changed; the map entry is replaced either way.
        boolean notify = (itemInfo == null) || hasChanged(itemInfo, item);
        dirList.put(path, item);
        if (notify) {
            setHasChanged();
        }
    }

    @Override
    public boolean canShare() {
        return false;
    }

    @Override
    public void clearCredentials(Activity activity) {
        // Clears memory as well as preferences, so the next login finds no account and shows the
        // picker.
        clearPreferences(activity);
        accountName = null;
        accessToken = null;
        driveApi = null;
    }

    /**
     * metadata.path() is the download URL (CloudStorageService wraps downloadUrl() as the path).
     */
    @Override
    public boolean downloadFile(Metadata metadata, String filePath, ResultReceiver resultReceiver, CloudStorageCallbacks callbacks) {
        boolean result = false;
        // Without a client the method returns false. It also stays false when the metadata has no
        // path.
        if (driveApi == null) {
            Log.e("IxterelPresent", "downloadFile Drive API not ready yet!");
        } else {
            String urlPath = metadata.path();
            if (urlPath != null) {
                result = Utils.downloadFromUrl(urlPath, filePath, metadata.size(), resultReceiver, callbacks, accessToken);
            }
        }
        return result;
    }

    @Override
    public void downloadImage(Metadata metadata, String filePath, boolean full) {
        if (driveApi == null) {
            Log.e("IxterelPresent", "downloadImage Drive API not ready yet!");
        } else {
            // Full downloads use the file URL and others use the small thumbnail URL. Either may
            // be null, and then nothing is fetched.
            String urlPath = full ? metadata.downloadUrl() : metadata.thumbnailUrl(false);
            if (urlPath != null) {
                // Only full downloads are counted in DownloadTracker. The remove comes after the
                // blocking download, so the count spans its whole duration.
                if (full) DownloadTracker.add();
                // Size -1 lets the server's content length be used, and no progress receiver is
                // given.
                Utils.downloadFromUrl(urlPath, filePath, -1, null, null, accessToken);
                if (full) DownloadTracker.remove();
            }
        }
    }

    /**
     * Shows the account picker again when the user came back from adding a Google account.
     */
    @Override
    public void finishLogin(Activity activity) {
        // The flag is cleared first, so the picker shows only once per added account.
        if (hasNewAccount) {
            hasNewAccount = false;
            showAccountPicker(activity);
        }
    }

    @Override
    public boolean isSupported(String path, boolean isDirectory) {
        // Folders are never offered. A file passes when the base rules accept it or when
        // Utils.isImage does, which also covers videos.
        return !isDirectory && (super.isSupported(path, isDirectory) || Utils.isImage(path));
    }

    @Override
    public void login(Activity activity) {
        // Restoring first lets a saved account skip the picker.
        restoreCredentials(activity);
        if (accountName == null) {
            showAccountPicker(activity);
        } else {
            // An existing client is reused; setAccountName and clearCredentials null it to force a
            // rebuild.
            if (driveApi == null) {
                driveApi = buildApi();
            }
            // The activity must implement DriveCallback, or the cast below throws.
            Utils.logEvent("login", "drive", activity.getApplication());
            ((DriveCallback) activity).reloadExplorerFragment();
        }
    }

    @Override
    public String name() {
        return "Drive";
    }

    @Override
    public void saveCredentials(Activity activity) {
        // Nothing is written without an account, so an earlier saved name stays in place.
        if (accountName != null) {
            SharedPreferences prefs = activity.getSharedPreferences("com.ixterel.airtameapp.pref_drive", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(ACCOUNT_NAME, accountName);
            editor.commit();
        }
    }

    @Override
    public void scanAll(Activity activity) {
        // Scans only the top level; deeper folders need their own scanDir calls with their paths.
        scanDir(activity, DRIVE_ROOT);
    }

    @Override
    public void scanDir(Activity activity, String path) {
        Log.d("IxterelPresent", "Drive scan " + path);
        // Looked up before the checks. A non-root path that was never seen in its parent's scan
        // yields null and is rejected below.
        File parent = folderIdList.get(path);
        boolean isRoot = path.equalsIgnoreCase(DRIVE_ROOT);
        if (driveApi == null) {
            Log.e("IxterelPresent", "scanDir Drive API not ready yet!");
        } else if (!isRoot && parent == null) {
            Log.e("IxterelPresent", "scanDir Drive unknown folder " + path);
        } else {
            HashMap<String, ItemInfo> childs = new HashMap<>();
            // "root" is the alias of the Drive root folder
            String id = isRoot ? "root" : parent.getId();
            try {
                // A Drive query for the direct, non-trashed children of the folder id, sent as a
                // single request that returns at most 1000 entries.
                FileList files = driveApi.files().list()
                        .setQ("'" + id + "' in parents and trashed = false")
                        .setMaxResults(1000).execute();
                for (File file : files.getItems()) {
                    // The title is appended to the path, e.g. path "/Docs" and title "a.pdf" give
                    // "/Docs/a.pdf". Two children with the same title get the same path, and the
                    // later one replaces the earlier.
                    String childPath = path + "/" + file.getTitle();
                    Log.d("IxterelPresent", "Add " + childPath);
                    ItemInfo item = new ItemInfo(new DriveMetadata(file, childPath));
                    // Top-level items go straight into dirList and the root listing. Deeper ones
                    // are gathered and stored once under their parent.
                    if (isRoot) {
                        addItem(item);
                        updateRoot(item);
                    } else {
                        childs.put(childPath, item);
                    }
                    if (isDirectory(file)) {
                        // Recording folder Files here is what lets a later scanDir on childPath
                        // find the folder's id.
                        folderIdList.put(childPath, file);
                    }
                }
                // An empty folder adds no item, so any earlier entry for it stays as it was.
                if (!isRoot && childs.size() > 0) {
                    addItem(new ItemInfo(new DriveMetadata(parent, path), childs));
                }
                Log.d("IxterelPresent", "Drive scan completed!");
            } catch (IOException e) {
                Log.e("IxterelPresent", "Drive scan error " + e.getMessage());
            }
        }
    }

    @Override
    public boolean updateRoot(ItemInfo item) {
        String path = item.getMetadata().path();
        // dirList must hold an entry under "/" before the root scan, or this throws. The item is
        // keyed by its own path in that entry's fileList.
        dirList.get("/").fileList.put(path, item);
        return false;
    }
}
