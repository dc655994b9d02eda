package com.ixterel.airtameapp.data.manager;

import android.app.Activity;

public class SingleDocDataManager extends DataManager {
    private ItemInfo info;

    @Override
    public void addItem(ItemInfo item) {
        // Replaces any earlier document; this manager holds only one.
        info = item;
    }

    /**
     * Ignores path and name; returns null until addItem has run.
     */
    @Override
    public ItemInfo getFileInfo(String urlPath, String name) {
        // Only one document supported
        return info;
    }

    @Override
    public ItemInfo getFileInfo(String urlPath, String name, int pos) {
        // Only one document
        return info;
    }

    /**
     * Reports the slides downloaded so far, not a file count. addItem must run first, or info is
     * null and this throws.
     */
    @Override
    public int getFolderSize(String urlPath, String name) {
        // Only one document
        return info.getStatus().nbSlidesDownloaded;
    }

    @Override
    public void scanDir(Activity activity, String urlPath) {
        // Nothing to do. Only document is the one set by addItem
    }
}
