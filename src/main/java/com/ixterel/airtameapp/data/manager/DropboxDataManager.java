/*
 * Connects the app to a Dropbox account and exposes it through the shared DataManager interface
 * for listing, downloading, thumbnailing and sharing files. Sign-in has an order: login builds the
 * session and either reuses a stored OAuth2 token or starts the browser flow, finishLogin takes
 * the token once that flow returns, and saveCredentials writes it to private preferences. Every
 * remote operation goes through the single dropboxApi field and only logs and returns early while
 * it is null. Scanning fills the inherited dirList, with root entries also copied under the "/"
 * item.
 */
package com.ixterel.airtameapp.data.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.ResultReceiver;
import android.util.Log;

import com.ixterel.airtameapp.conversion.DownloadTracker;
import com.ixterel.airtameapp.data.metadata.DropboxMetadata;
import com.ixterel.airtameapp.data.metadata.Metadata;
import com.ixterel.airtameapp.helper.Utils;
import com.ixterel.airtameapp.interfaces.CloudStorageCallbacks;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.DropboxAPI.ThumbFormat;
import com.dropbox.client2.DropboxAPI.ThumbSize;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AppKeyPair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

@SuppressWarnings("deprecation")
public class DropboxDataManager extends DataManager {
    /**
     * The path scanAll hands to scanDir, and the one scanDir compares against, ignoring case, to
     * choose root handling over subdirectory handling.
     */
    private final String DROPBOX_ROOT = "";
    private static final String ACCESS_TOKEN = "access_token";
    /**
     * Prefix that searchForUrl looks for in each line of the HTML page behind a share link.
     */
    private static final String SEARCH_PATTERN = "https://www.dropbox.com/s/";
    /**
     * Base for the direct link built by searchForUrl; the system property "stub.dropbox.url"
     * replaces it when set.
     */
    private static final String DROPBOX_URL = System.getProperty("stub.dropbox.url", "https://api-content.dropbox.com/s/");

    // Needed to track authentication and logged status
    private DropboxAPI<AndroidAuthSession> dropboxApi;
    /**
     * Filled from preferences by restoreCredentials or from the session by finishLogin, written
     * back by saveCredentials, and cleared by clearApi.
     */
    private String accessToken;

    public DropboxDataManager() {
    }

    /**
     * With dropboxApi null, the next login builds a fresh session, and downloads, scans and shares
     * log an error until then.
     */
    private void clearApi() {
        accessToken = null;
        dropboxApi = null;
    }

    /**
     * commit writes synchronously, so the stored token is gone before clearApi runs and a later
     * restoreCredentials finds nothing.
     */
    private void clearPreferences(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("com.ixterel.airtameapp.pref_dropbox", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Streams the whole file into filePath and returns false only for a local
     * FileNotFoundException or a DropboxException; any other exception reaches the caller.
     */
    private boolean downloadDropboxFile(final String dropboxPath, String filePath, final ResultReceiver receiver, final CloudStorageCallbacks callbacks) {
        OutputStream outStream = null;
        boolean result = true;
        File dest = new File(filePath);

        try {
            outStream = new FileOutputStream(dest);
            DropboxAPI.DropboxFileInfo info = dropboxApi.getFile(dropboxPath, null, outStream, new ProgressListener() {
                @Override
                public void onProgress(long current, long total) {
                    // The final callback, where current equals total, is skipped, so callers see
                    // completion through the return value rather than through onProgressChanged.
                    if (current != total)
                        callbacks.onProgressChanged(receiver, current, total);
                }
            });
            Log.d("IxterelPresent", "-- Dropbox finished getting file " + info.getFileSize());
        } catch (FileNotFoundException e) {
            Log.e("IxterelPresent", "Download file not found " + e.getMessage());
            result = false;
        } catch (DropboxException e) {
            Log.e("IxterelPresent", "Download Dropbox error " + e.getMessage());
            result = false;
        } finally {
            if (outStream != null) {
                try {
                    outStream.flush();
                    outStream.close();
                } catch (IOException e) {
                    Log.e("IxterelPresent", "Download IOException");
                }
            }
        }
        return result;
    }

    /**
     * Errors are only logged and nothing is returned, so callers cannot tell a failed image fetch
     * from a successful one.
     */
    private void downloadDropboxImage(String dropboxPath, String filePath, long fileSize, boolean fullSize) {
        OutputStream outStream = null;
        File dest = new File(filePath);

        try {
            outStream = new FileOutputStream(dest);
            DropboxAPI.DropboxFileInfo info;
            if (fullSize) {
                // Files below 1920x1080 pixels worth of bytes are fetched as is, larger ones as thumbnail
                if (fileSize < 2073600) {
                    info = dropboxApi.getFile(dropboxPath, null, outStream, null);
                } else {
                    ThumbSize thumbSize = ThumbSize.BESTFIT_1024x768;
                    ThumbFormat thumbFormat = ThumbFormat.JPEG;
                    info = dropboxApi.getThumbnail(dropboxPath, outStream, thumbSize, thumbFormat, null);
                }
            } else {
                // Non-full-size requests always get a 128x128 JPEG icon, whatever the file size.
                ThumbSize thumbSize = ThumbSize.ICON_128x128;
                ThumbFormat thumbFormat = ThumbFormat.JPEG;
                info = dropboxApi.getThumbnail(dropboxPath, outStream, thumbSize, thumbFormat, null);
            }
            Log.d("IxterelPresent", "Dropbox read image size=" + info.getFileSize());
        } catch (FileNotFoundException e) {
            Log.e("IxterelPresent", "Download file not found " + e.getMessage());
        } catch (DropboxException e) {
            Log.e("IxterelPresent", "Download Dropbox error " + e.getMessage());
        } finally {
            if (outStream != null) {
                try {
                    outStream.flush();
                    outStream.close();
                } catch (IOException e) {
                    Log.e("IxterelPresent", "downloadImage error" + e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * A token already in memory wins; preferences are read only when none is held, and the result
     * stays null when nothing was saved.
     */
    private void restoreCredentials(Activity activity) {
        if (accessToken == null) {
            SharedPreferences prefs = activity.getSharedPreferences("com.ixterel.airtameapp.pref_dropbox", Context.MODE_PRIVATE);
            accessToken = prefs.getString(ACCESS_TOKEN, null);
        }
    }

    /**
     * Returns null when no line holds the prefix; a match at the very first character of a line is
     * passed over because the test is index > 0.
     */
    private String searchForUrl(BufferedReader buf, String fileName) throws IOException {
        String result;
        String line = buf.readLine();

        result = null;
        while (line != null) {
            int index = line.indexOf(SEARCH_PATTERN);
            // If found pattern on line, extract url key from it
            if (index > 0) {
                Log.d("IxterelPresent", "Found url at " + index);
                line = line.substring(index + SEARCH_PATTERN.length());
                String key = line.substring(0, line.indexOf("/"));
                result = DROPBOX_URL + key + "/" + fileName;
                break;
            }
            line = buf.readLine();
        }
        return result;
    }

    /**
     * Gets a share link from Dropbox, downloads the page it points to and scans that page for the
     * direct-link key; every listed failure is logged and yields null.
     */
    private String shareDropboxFile(String dropboxPath, String fileName) {
        String result = null;
        BufferedReader buf = null;

        try {
            DropboxAPI.DropboxLink link = dropboxApi.share(dropboxPath);
            if (link != null && link.url != null) {
                URL url = new URL(link.url);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                // Runs before getInputStream, so whatever it configures is in place before the
                // connection is first read.
                Utils.setupSecureConnection();

                InputStream inStream = conn.getInputStream();
                buf = new BufferedReader(new InputStreamReader(inStream));
                result = searchForUrl(buf, fileName);
            }
        } catch (DropboxException e) {
            Log.e("IxterelPresent", "shareFile error " + e.getLocalizedMessage());
        } catch (MalformedURLException e) {
            Log.e("IxterelPresent", "shareFile error " + e.getLocalizedMessage());
        } catch (KeyManagementException e) {
            Log.e("IxterelPresent", "shareFile error " + e.getLocalizedMessage());
        } catch (NoSuchAlgorithmException e) {
            Log.e("IxterelPresent", "shareFile error " + e.getLocalizedMessage());
        } catch (IOException e) {
            Log.e("IxterelPresent", "shareFile error " + e.getLocalizedMessage());
        } finally {
            if (buf != null) {
                try {
                    buf.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Entries are keyed by metadata path, so a rescan replaces the old entry; the change flag is
     * raised only for a new path or when hasChanged reports a difference.
     */
    @Override
    public void addItem(ItemInfo item) {
        String key = item.getMetadata().path();
        ItemInfo oldItem = dirList.get(key);
        boolean changed = (oldItem == null);

        if (!changed) {
            changed = hasChanged(oldItem, item);
        }
        dirList.put(key, item);
        if (changed) {
            setHasChanged();
        }
    }

    @Override
    public boolean canShare() {
        return true;
    }

    /**
     * Removes both the stored and in-memory token, so the next login starts the OAuth2 flow again.
     */
    @Override
    public void clearCredentials(Activity activity) {
        clearPreferences(activity);
        clearApi();
    }

    /**
     * Returns false when the session is missing or the metadata has no path, as well as on the
     * download failures of downloadDropboxFile.
     */
    @Override
    public boolean downloadFile(Metadata metadata, String localFilePath, ResultReceiver resultReceiver, CloudStorageCallbacks callbacks) {
        boolean result = false;

        if (dropboxApi == null) {
            Log.e("IxterelPresent", "Dropbox downloadFile api null!");
        } else {
            String path = metadata.path();

            if (path != null) {
                result = downloadDropboxFile(path, localFilePath, resultReceiver, callbacks);
            }
        }
        return result;
    }

    /**
     * The Dropbox path comes from thumbnailUrl(false), and only full-size fetches are counted by
     * DownloadTracker around the call.
     */
    @Override
    public void downloadImage(Metadata metadata, String localFilePath, boolean fullSize) {
        if (dropboxApi == null) {
            Log.e("IxterelPresent", "Dropbox downloadImage api null!");
        } else {
            String url = metadata.thumbnailUrl(false);

            if (url != null) {
                if (fullSize) {
                    DownloadTracker.add();
                }
                downloadDropboxImage(url, localFilePath, metadata.size(), fullSize);
                if (fullSize) {
                    DownloadTracker.remove();
                }
            }
        }
    }

    /**
     * Call after the activity returns from the browser flow started by login; without a successful
     * session nothing changes and accessToken stays as it was.
     */
    @Override
    public void finishLogin(Activity activity) {
        if (dropboxApi != null && dropboxApi.getSession().authenticationSuccessful()) {
            try {
                // Complete auth, which sets the access token on the session
                dropboxApi.getSession().finishAuthentication();

                // Store it locally in our app for later use
                accessToken = dropboxApi.getSession().getOAuth2AccessToken();
            } catch (IllegalStateException e) {
                Log.e("IxterelPresent", "Dropbox error authenticating " + e.getMessage());
            }
        }
    }

    public DropboxAPI<AndroidAuthSession> getApi() {
        return dropboxApi;
    }

    /**
     * Directories are never reported as supported; a file qualifies when the base class accepts it
     * or its path is an image.
     */
    @Override
    public boolean isSupported(String path, boolean isDirectory) {
        return !isDirectory && (super.isSupported(path, isDirectory) || Utils.isImage(path));
    }

    /**
     * The session is created once and reused; with a saved token the session is ready at once,
     * otherwise startOAuth2Authentication leaves the activity and finishLogin must follow.
     */
    @Override
    public void login(Activity activity) {
        if (dropboxApi == null) {
            // Start the remote authentication
            AppKeyPair appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
            AndroidAuthSession session = new AndroidAuthSession(appKeys);
            dropboxApi = new DropboxAPI<>(session);
        }
        restoreCredentials(activity);
        if (accessToken != null) {
            dropboxApi.getSession().setOAuth2AccessToken(accessToken);
        } else {
            dropboxApi.getSession().startOAuth2Authentication(activity);
        }
        Utils.logEvent("login", "dropbox", activity.getApplication());
    }

    @Override
    public String name() {
        return "Dropbox";
    }

    @Override
    public void saveCredentials(Activity activity) {
        // Save persistently OAuth token for future uses
        if (accessToken != null) {
            SharedPreferences prefs = activity.getSharedPreferences("com.ixterel.airtameapp.pref_dropbox", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(ACCESS_TOKEN, accessToken);
            editor.commit();
        }
    }

    @Override
    public void scanAll(Activity activity) {
        scanDir(activity, DROPBOX_ROOT);
    }

    /**
     * Asks for the metadata of dir with up to 1000 children; root children go into dirList one by
     * one and into the "/" item, while a subdirectory's children are grouped under one item keyed
     * by that directory.
     */
    @Override
    public void scanDir(Activity activity, String dir) {
        Log.d("IxterelPresent", "Dropbox scan " + dir);

        if (dropboxApi == null) {
            Log.e("IxterelPresent", "scanDir Dropbox API not ready yet!");
        } else {
            // Fetch the whole dropbox list contents
            HashMap<String, ItemInfo> childs = new HashMap<>();
            int maxListCount = 1000;
            boolean isRoot = dir.equalsIgnoreCase(DROPBOX_ROOT);

            try {
                Entry entries = dropboxApi.metadata(dir, maxListCount, null, true, null);

                for (Entry entry : entries.contents) {
                    Log.d("IxterelPresent", "Add " + entry.path);

                    ItemInfo item = new ItemInfo(new DropboxMetadata(entry));

                    if (isRoot) {
                        addItem(item);
                        updateRoot(item);
                    } else {
                        childs.put(entry.path, item);
                    }
                }
                // Add subdirectory to root list
                if (!isRoot && childs.size() > 0) {
                    addItem(new ItemInfo(new DropboxMetadata(entries), childs));

                }
                Log.d("IxterelPresent", "Dropbox scan completed!");
            } catch (DropboxException e) {
                Log.e("IxterelPresent", "DropBox error " + e.getMessage());
            }
        }
    }

    /**
     * Returns null when the session, path or name is missing, or when shareDropboxFile finds no
     * link.
     */
    @Override
    public String share(Metadata metadata) {
        String result = null;

        if (dropboxApi == null) {
            Log.e("IxterelPresent", "Dropbox shareFile api null!");
        } else {
            String path = metadata.path();

            if (path == null) {
                Log.e("IxterelPresent", "Dropbox shareFile null path");
            } else {
                String name = metadata.name();

                if (name == null) {
                    Log.e("IxterelPresent", "Dropbox shareFile null name");
                } else {
                    result = shareDropboxFile(path, name);
                }
            }
        }
        return result;
    }

    /**
     * Expects dirList to already hold an item under "/"; the added item goes into its fileList by
     * path, and the result is always false.
     */
    @Override
    public boolean updateRoot(ItemInfo toAdd) {
        final boolean hasChanged = false;
        String key = toAdd.getMetadata().path();
        ItemInfo item = dirList.get("/");

        item.fileList.put(key, toAdd);
        return hasChanged;
    }
}
