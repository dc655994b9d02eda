/*
 * Keeps downloaded items as a flat list under "/" and saves them to a preference store named from
 * the constructor id. Items go into downloadedList and, through the overridden updateRoot,
 * straight into the root's fileList with no nesting. scanDir loads the stored list once per
 * instance, saveFiles writes the whole map back, and clearAll and removeFile keep the map, tree
 * and store in step.
 */
package com.ixterel.airtameapp.data.manager;

import android.app.Activity;

import com.ixterel.airtameapp.helper.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadedDataManager extends DataManager {

    private final String prefName;
    /**
     * Maps a download path to its ItemInfo; lookups here ignore the folder.
     */
    private HashMap<String, ItemInfo> downloadedList = new HashMap<>();
    private boolean initialized;

    public DownloadedDataManager(String id) {
        super();
        // Each id gets its own preference store, so managers for different ids never share saved
        // downloads.
        this.prefName = "com.ixterel.airtameapp.pref_downloaded_" + id;

    }

    @Override
    public void addItem(ItemInfo info) {

        String key = info.getMetadata().path();
        downloadedList.put(key, info);
        updateRoot(info);
        setHasChanged();
    }

    @Override
    public void clearAll(Activity activity) {
        super.clearAll(activity);
        downloadedList.clear();
        Utils.clearPreference(activity, prefName);
    }

    @Override
    public ItemInfo getFileInfo(String pathKey, String key, int position) {
        return downloadedList.get(key);
    }

    public boolean isDownloaded(String key) {
        return downloadedList.containsKey(key);
    }

    @Override
    public String name() {
        return "Downloaded";
    }

    @Override
    public void removeFile(String pathKey, String itemKey) {
        super.removeFile(pathKey, itemKey);
        downloadedList.remove(itemKey);
    }

    @Override
    public void saveFiles(Activity activity) {
        // The store is cleared before writing so that removed downloads do not persist.
        Utils.clearPreference(activity, prefName);
        Utils.writePreference(activity, new ArrayList<>(downloadedList.values()), prefName);
    }

    @Override
    public void scanDir(Activity activity, String key) {
        if (!initialized) {
            ArrayList<ItemInfo> list = Utils.readPreference(activity, prefName);
            for (ItemInfo info : list) {
                addItem(info);
            }
        }
        initialized = true;
    }

    @Override
    public boolean updateRoot(ItemInfo info) {
        boolean result = false;
        String key = info.getMetadata().path();
        HashMap<String, ItemInfo> rootList = dirList.get("/").fileList;
        rootList.put(key, info);

        return result;
    }
}
