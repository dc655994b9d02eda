package com.ixterel.airtameapp.data.manager;

import android.app.Activity;
import android.util.Log;

import com.ixterel.airtameapp.data.metadata.LocalMetadata;
import com.ixterel.airtameapp.helper.Utils;

import java.io.File;
import java.util.HashMap;

/**
 * This class manages the local pictures.
 * Unlike local files, pictures are sorted by date
 */
public class LocalPicsDataManager extends DataManager {

    public LocalPicsDataManager() {
        // This manager's folders are ordered by date rather than the default sort.
        sortFilesBy(DataManager.SortingType.BY_DATE);
    }

    @Override
    public void addItem(ItemInfo item) {
        // Check if item already exists
        String path = item.getMetadata().path();
        ItemInfo itemInfo = dirList.get(path);
        // An existing path is replaced only when hasChanged reports a difference, so an unchanged
        // rescan neither touches dirList nor signals a change.
        if ((itemInfo == null) || hasChanged(itemInfo, item)) {
            // If directory is different, then it is safe to add it
            Log.d("IxterelPresent", "Add directory " + path);
            dirList.put(path, item);
            // Also mirrors the folder under the "/" entry.
            updateRoot(item);
            setHasChanged();
        }
    }

    @Override
    public ItemInfo getFileInfo(String folderPath, String name, int pos) {
        ItemInfo folderInfo = dirList.get(folderPath);
        if (folderInfo!=null) {
            // pos indexes the folder's date-ordered names. An unknown folder or a pos past the end
            // gives null, and pos must not be negative.
            String[] orderedList = folderInfo.getOrderedList(DataManager.SortingType.BY_DATE);
            if (pos < orderedList.length) {
                return getFileInfo(folderPath, orderedList[pos]);
            }
        }
        return null;
    }

    @Override
    public int getFolderSize(String urlPath, String name) {
        int nbSlides = 0;
        // Counts every entry stored for the folder, videos included; an unknown folder gives 0.
        ItemInfo itemInfo = dirList.get(urlPath);
        if ((itemInfo != null) && (itemInfo.fileList != null)) {
            nbSlides = itemInfo.fileList.size();
        }
        return nbSlides;
    }

    @Override
    public String getSlidePath(int modeId, ItemInfo dirInfo, int pos, boolean complete) {
        // Always the folder path, whatever the mode, position or completeness.
        return dirInfo.getMetadata().path();
    }

    @Override
    public boolean isSupported(String path, boolean isDirectory) {
        return Utils.isImage(path);
    }

    /**
     * Recursive scan of pictures; the number of videos of each directory is counted as well
     * @param activity Activity that contains the current context (thread context)
     * @param urlPath path that needs to be parsed and added to directory list
     */
    @Override
    public void scanDir(Activity activity, String urlPath) {
        File path = new File(urlPath);
        File[] fileList = path.listFiles(new ValidFileFilter());
        if (fileList != null) {
            HashMap<String, ItemInfo> dirList = new HashMap<>();
            int nbVideos = 0;
            for (File item : fileList) {
                if (item.isDirectory()) {
                    scanDir(activity, item.getAbsolutePath());
                } else {
                    String name = item.getAbsolutePath();
                    // nbVideos counts only the videos; it is passed alongside the file map.
                    if (Utils.isVideo(name))nbVideos++;
                    dirList.put(name, new ItemInfo(new LocalMetadata(item)));
                }
            }
            // Unlike local files there is no root check: any folder with at least one accepted
            // file is added.
            if (dirList.size() > 0) {
                LocalMetadata metadata = new LocalMetadata(path);
                addItem(new ItemInfo(metadata, dirList, nbVideos));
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
        // Local file system
        String path = item.getMetadata().path();
        // A "/" entry must exist in dirList before any addItem, or this throws
        // NullPointerException. Always returns false.
        ItemInfo parentItem = dirList.get("/");
        parentItem.fileList.put(path, item);
        return false;
    }

}
