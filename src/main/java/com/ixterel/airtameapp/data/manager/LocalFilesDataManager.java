package com.ixterel.airtameapp.data.manager;

import android.app.Activity;

import com.ixterel.airtameapp.data.metadata.LocalMetadata;

import java.io.File;
import java.util.HashMap;

/**
 * The goal of this class is to get all documents from the phone (only files that can be converted
 * in Ixterel). The implementation of scanDir() is different from others because it covers the
 * full directory tree. Most of other sources consider only one directory level.
 */
public class LocalFilesDataManager extends DataManager {
    @Override
    public String name() {
        return "Local";
    }

    /**
     * This function is called at the end of scan when all files have already been parsed.
     * It is used to make sure that a directory is added only if it has at least one file.
     * No need to return a directory for a set of empty sub-directories.
     * @param dirList files found in the scanned directory
     */
    private boolean hasFiles(HashMap<String, ItemInfo> dirList) {
        // One non-directory entry is enough to return true; an empty map returns false.
        for (ItemInfo it : dirList.values()) {
            if (!it.getMetadata().isDirectory()) {
                // It actually has at least one file
                return true;
            }
        }
        // No file in that list
        return false;
    }

    /**
     * The local document exploration is complicated because it can be any sort of directory tree
     * in Android. The nice way to do it is to do a recursive scan that goes down the sub-directories
     * This way we do not miss any file and we do not require the user to specify the directory
     * where the files are located.
     *
     * @param activity Activity that contains the current context (thread context)
     * @param urlPath path that needs to be parsed and added to directory list
     */
    @Override
    public void scanDir(Activity activity, String urlPath) {
        File path = new File(urlPath);
        // listFiles gives null when the path is not a readable directory; then nothing is added
        // for this level.
        File[] fileList = path.listFiles(new ValidFileFilter());
        if (fileList != null) {
            HashMap<String, ItemInfo> dirList = new HashMap<>();
            // Browse all children and sub-directories
            for (File item : fileList) {
                if (item.isDirectory() && !isSupported(item)) {
                    // Sub-directories are scanned first and add themselves, so deeper folders are
                    // added before their parent and never enter this level's map.
                    scanDir(activity, item.getAbsolutePath());
                } else {
                    dirList.put(item.getAbsolutePath(), new ItemInfo(new LocalMetadata(item)));
                }
            }
            // A directory is added only if it directly holds at least one accepted file; a root
            // path must also pass hasFiles.
            if ((dirList.size() > 0) && (!isRootPath(urlPath) || hasFiles(dirList))) {
                LocalMetadata metadata = new LocalMetadata(path);
                addItem(new ItemInfo(metadata, dirList));
            }
        }
    }
}
