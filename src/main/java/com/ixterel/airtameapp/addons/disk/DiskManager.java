/*
 * Keeps the app's on-disk caches in static state: one download and one slide directory per mode, a
 * single shared zip directory, and a thumbnail image cache. init must run before any other call,
 * because the getters, clearing and thumbnail extraction all use fields that init fills. Clearing
 * builds a list of directories from a mode and deletes the entries directly inside each one.
 * Thumbnail lookups try the image cache first and fall back to decoding the slide file, then store
 * the result.
 */
package com.ixterel.airtameapp.addons.disk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import com.ixterel.airtameapp.data.manager.MainDataManager;
import com.ixterel.airtameapp.data.manager.MainDataManager.AppMode;
import com.ixterel.airtameapp.helper.Utils;
import com.ixterel.airtameapp.media.MediaModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * Class for managing the disk between the different modes and caches
 */
public class DiskManager {

    /**
     * Keyed by mode id and filled by setupDownloadCache, with one directory for each mode from
     * MainDataManager.getAllModes().
     */
    private static SparseArray<File> downloadCacheList = new SparseArray<>();
    private static SparseArray<File> slideCacheList = new SparseArray<>();

    /**
     * Null until init runs; clearCache and extractThumbnail use it without checking.
     */
    private static DiskLruImageCache thumbnailCache;
    private static File zipCache;

    private DiskManager() {
    }

    /**
     * Method for clearing the cache - invoked asynchronously
     */
    static void clearCache(int mode) {
        thumbnailCache.clearCache();
        for (File cache : getClearList(mode)) {
            deleteFiles(cache);
        }
    }

    /**
     * Clears the cache asynchronously and initializes the caches again
     */
    public static void clearCacheAsync(final Activity activity, final int mode) {
        // A Handler made with no Looper argument binds to the calling thread's Looper, so the
        // clear and re-init run later on that same thread.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                clearCache(mode);
                // Runs after clearing so the thumbnail cache is rebuilt and each directory is
                // created again with mkdirs.
                init(activity);
            }
        });
    }

    private static void deleteFiles(File file) {
        Log.d("DemoPresent", "deleteFiles " + file.getName());
        // listFiles returns null when the path is not a directory or cannot be read. Only direct
        // children are deleted.
        File[] files = file.listFiles();
        if (files != null) {
            Log.d("DemoPresent", "-- size before " + files.length);
            for (File f : files) {
                f.delete();
            }
            Log.d("DemoPresent", "-- size after " + file.listFiles().length);
        }
    }

    /**
     * Extracts the thumbnail of a specific slide, for a given size
     */
    public static Bitmap extractThumbnail(MediaModel media, int page, int size) {
        return extractThumbnail(media, page, size, false);
    }

    /**
     * Extracts the thumbnail of a specific slide, for a given size
     */
    public static Bitmap extractThumbnail(MediaModel media, int page, int size, boolean isNotification) {
        Bitmap bitmap = null;
        String thumbnailKey = media.getThumbnailKey(page, size);
        // A null key skips the cache entirely, so the method returns null.
        if (thumbnailKey != null) {
            bitmap = thumbnailCache.getBitmap(thumbnailKey);
            // A recycled bitmap is treated as a cache miss and decoded again from the slide file.
            if (bitmap == null || bitmap.isRecycled()) {
                bitmap = Utils.extractThumbnail(media.getSlidePath(page, isNotification), size);
                // A failed decode is not cached, so the next call tries to decode again.
                if (bitmap != null) {
                    thumbnailCache.put(thumbnailKey, bitmap);
                }
            }
        }
        return bitmap;
    }

    private static ArrayList<File> getClearList(int mode) {
        ArrayList<File> fileList = new ArrayList<>();
        // The zip directory is included for every mode, including -1.
        fileList.add(zipCache);
        fileList.addAll(getDownloadList(mode));
        fileList.addAll(getSlideList(mode));
        return fileList;
    }

    public static String getDownloadCache(int mode) {
        // A mode id that init did not set up has no entry, so get returns null and toString throws
        // a NullPointerException.
        return downloadCacheList.get(mode).toString();
    }

    private static Collection<? extends File> getDownloadList(int mode) {
        // The HashSet drops repeated directories, for example when the given mode equals
        // FILE_LIST.id and so appears twice in the mode list.
        HashSet<File> downloadList = new HashSet<>();

        for (int id : getModeList(mode)) {
            downloadList.add(downloadCacheList.get(id));
        }

        return downloadList;
    }

    /**
     * Mode id -1 stands for all modes; otherwise the given mode plus the file list and single document modes
     */
    private static ArrayList<Integer> getModeList(int mode) {
        ArrayList<Integer> modeList = new ArrayList<>();
        // For example, mode 3 gives [3, FILE_LIST.id, SINGLE_DOC.id], while -1 gives every id from
        // MainDataManager.getAllModeIds().
        if (mode == -1) {
            modeList.addAll(MainDataManager.getAllModeIds());
        } else {
            modeList.add(mode);
            modeList.add(AppMode.FILE_LIST.id);
            modeList.add(AppMode.SINGLE_DOC.id);
        }
        return modeList;
    }


    public static String getSlideCache(int mode) {
        return slideCacheList.get(mode).toString();
    }


    private static Collection<? extends File> getSlideList(int mode) {
        HashSet<File> slideList = new HashSet<>();

        for (int id : getModeList(mode)) {
            slideList.add(slideCacheList.get(id));
        }

        return slideList;
    }

    public static String getZipCache() {
        return zipCache.toString();
    }

    /**
     * Initializes all disk caches
     */
    public static void init(Activity activity) {
        thumbnailCache = new DiskLruImageCache(activity.getApplicationContext());

        setupSlideCache(activity);
        setupZipCache(activity);
        setupDownloadCache(activity);
    }

    public static boolean isInitialized() {
        // Returns true only after init has set the thumbnail cache and zip directory and added at
        // least one slide and one download directory.
        return thumbnailCache != null && slideCacheList.size() > 0 && zipCache != null && downloadCacheList.size() > 0;
    }

    private static void setupDownloadCache(Activity activity) {
        File directory;
        for (AppMode mode : MainDataManager.getAllModes()) {
            directory = new File(Utils.getDiskCacheDir(activity.getBaseContext(), "download" + File.separator + mode.id));
            directory.mkdirs();
            // Only the download directories are explicitly marked writable; the slide and zip
            // directories are just created.
            directory.setWritable(true);
            downloadCacheList.put(mode.id, directory);
        }
    }

    private static void setupSlideCache(Activity activity) {
        File directory;
        for (AppMode mode : MainDataManager.getAllModes()) {
            directory = new File(Utils.getDiskCacheDir(activity.getBaseContext(), "slide" + File.separator + mode.id));
            directory.mkdirs();
            slideCacheList.put(mode.id, directory);
        }
    }

    private static void setupZipCache(Activity activity) {
        // A single directory shared by all modes, unlike the per-mode download and slide
        // directories.
        zipCache = new File(Utils.getDiskCacheDir(activity.getBaseContext(), "zip"));
        zipCache.mkdirs();
    }
}
