/*
 * Keeps a set of starred items keyed by their metadata path, copies each one into the "/"
 * directory entry, and stores the set as a preference list. scanDir loads the saved list once per
 * instance by passing each stored item through addItem. saveFiles rewrites the stored list from
 * the current map. clearAll empties both the in-memory state and the stored preference.
 */
package com.ixterel.airtameapp.data.manager;

import android.app.Activity;

import com.ixterel.airtameapp.helper.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class StarredDataManager extends DataManager {
    /**
     * Set after the first scanDir, so later scans do not reload and re-add the stored items.
     */
    private boolean initialized;
    private HashMap<String, ItemInfo> starredList = new HashMap<String, ItemInfo>();

    @Override
    public void addItem(ItemInfo item) {
        String path = item.getMetadata().path();

        starredList.put(path, item);
        updateRoot(item);
        setHasChanged();
    }

    @Override
    public void clearAll(Activity activity) {
        super.clearAll(null);
        starredList.clear();

        Utils.clearPreference(activity, "com.ixterel.airtameapp.pref_starred");
    }

    @Override
    public ItemInfo getFileInfo(String parentPath, String name, int pos) {
        // The name is used as the path key; parentPath and pos play no part in the lookup.
        return starredList.get(name);
    }

    public boolean isStarred(String path) {
        return starredList.containsKey(path);
    }

    @Override
    public String name() {
        return "Starred";
    }

    @Override
    public void removeFile(String parentPath, String name) {
        super.removeFile(parentPath, name);

        // Removal uses the name as the map key, so name must be the item's full path, the same key
        // addItem used.
        starredList.remove(name);
    }

    @Override
    public void saveFiles(Activity activity) {
        // Clearing before writing leaves the stored list holding exactly the current map values,
        // which drops items unstarred since the last save.
        Utils.clearPreference(activity, "com.ixterel.airtameapp.pref_starred");
        Utils.writePreference(activity,
                              new ArrayList<ItemInfo>(starredList.values()),
                              "com.ixterel.airtameapp.pref_starred");
    }

    @Override
    public void scanDir(Activity activity, String path) {
        if (!initialized) {
            for (ItemInfo item : Utils.readPreference(activity,
                                                      "com.ixterel.airtameapp.pref_starred")) {
                addItem(item);
            }
        }
        initialized = true;
    }

    @Override
    public boolean updateRoot(ItemInfo item) {
        String path = item.getMetadata().path();
        // Needs a "/" entry to exist in dirList. The method returns false in every case.
        dirList.get("/").fileList.put(path, item);
        return false;
    }
}
