/*
 * Keeps an in-memory tree of storage items and a browsing position within it. dirList maps a
 * folder path to an ItemInfo whose fileList maps child keys to their ItemInfo; the constructor
 * creates the "/" entry and clearAll recreates it. pathHistory is a navigation stack whose last
 * entry is the current folder. getCachedSortedFileList reads that folder's children, or the search
 * results while search mode is on, sorts them with one of three comparators, and caches the result
 * until the folder, sort order, search mode or change flag differs. Storage-specific work such as
 * scanDir, login and downloads does nothing here and is overridden by subclasses.
 */
package com.ixterel.airtameapp.data.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.SparseIntArray;

import com.ixterel.airtameapp.conversion.ConversionManager.ConversionStatus;
import com.ixterel.airtameapp.data.metadata.DummyMetadata;
import com.ixterel.airtameapp.data.metadata.Metadata;
import com.ixterel.airtameapp.helper.Constants;
import com.ixterel.airtameapp.helper.Utils;
import com.ixterel.airtameapp.interfaces.CloudStorageCallbacks;
import com.ixterel.airtameapp.interfaces.DataManagerSpecifics;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

public abstract class DataManager implements DataManagerSpecifics {
    /**
     * Maps a folder path to its ItemInfo; children live in that ItemInfo's fileList, so a child
     * lookup goes through dirList and then fileList.
     */
    protected HashMap<String, ItemInfo> dirList = new HashMap<>();
    /**
     * Set by any change to the tree and cleared only when getCachedSortedFileList rebuilds its
     * list.
     */
    private boolean hasChanged;
    /**
     * Child keys of the searched folder whose names matched in the last searchFiles call.
     */
    private ArrayList<String> matchingFiles = new ArrayList<>();
    /**
     * Navigation stack: the first entry is the root and the last is the current folder.
     */
    private LinkedList<String> pathHistory = new LinkedList<>();
    private boolean isSearchMode;
    private SortingType sortingType = SortingType.BY_TYPE;
    /**
     * Maps a shown position to a slide position; null means no selection, so positions pass
     * through unchanged.
     */
    private SparseIntArray selectedSlideList;
    /**
     * Storage directories that scanAll found readable; isRootPath compares against them.
     */
    private ArrayList<String> rootPathList = new ArrayList<>();
    // Cached Info
    private boolean cachedSearching;
    private SortingType cachedSorting;
    private String cachedPath;
    private String[] cachedList;

    public DataManager() {
        super();
        setupRoot();
    }

    /**
     * Keys come from matchingFiles in search mode or from the folder's fileList otherwise. Each
     * key is looked up under folderPath to get its Metadata, and the sorted Metadata are mapped
     * back to paths. Every key must have an entry under folderPath, because getFileInfo returns
     * null otherwise.
     */
    private String[] getSortedFileList(String folderPath) {
        String[] list = null;
        Log.w("IxterelPresent", "--- getFileList " + folderPath);
        if (isSearchMode)
            list = matchingFiles.toArray(new String[]{});
        else {
            list = getUnsortedFileList(folderPath);
        }
        ArrayList<Metadata> files = new ArrayList<>();
        for (String s : list)
            files.add(getFileInfo(folderPath, s).getMetadata());

        ArrayList<String> sortedFiles = new ArrayList<>();
        // The output uses Metadata.path(), which matches the fileList keys when items are keyed by
        // path, as addItem does.
        for (Metadata t : sortList(files, sortingType))
            sortedFiles.add(t.path());

        return sortedFiles.toArray(new String[]{});
    }

    /**
     * This is a suffix test on the lower-cased absolute path, so with an entry "cache" both
     * "/data/Cache" and "/data/mycache" count as hidden.
     */
    final boolean isHiddenDirectory(File f) {
        for (String s : Constants.HIDDEN_DIRECTORIES)
            if (f.getAbsolutePath().toLowerCase(Locale.getDefault()).endsWith(s.toLowerCase(Locale.getDefault())))
                return true;

        return false;
    }

    /**
     * The root is a placeholder folder keyed "/" and is also the first history entry, which isRoot
     * and goToRoot rely on.
     */
    private void setupRoot() {
        Metadata rootFolder = new DummyMetadata("/", "/");
        dirList.put("/", new ItemInfo(rootFolder));
        pathHistory.add("/");
    }

    /**
     * Builds and returns a new sorted array, leaving the files list in its original order.
     */
    public static Metadata[] sortList(ArrayList<Metadata> files, SortingType sortingType) {
        Metadata[] list = files.toArray(new Metadata[files.size()]);
        switch (sortingType) {
            case BY_DATE:
                Arrays.sort(list, new ReverseLastModifiedComparator());
                break;
            case BY_NAME:
                Arrays.sort(list, new NameComparator());
                break;
            case BY_TYPE:
                Arrays.sort(list, new TypeComparator());
            default:
                break;
        }

        return list;
    }

    @Override
    public void addItem(ItemInfo info) {
        String key = info.getMetadata().path();
        ItemInfo oldInfo = dirList.get(key);
        if (oldInfo == null) {
            boolean wasDir = updateRoot(info);
            if (info.getMetadata().isDirectory() || !wasDir)
                setHasChanged();
        }

        dirList.put(key, info);
    }

    @Override
    public boolean canShare() {
        return false;
    }

    @Override
    public void clearAll(Activity activity) {
        dirList.clear();
        pathHistory.clear();
        setupRoot();
        setHasChanged();
    }

    @Override
    public void clearCredentials(Activity activity) {
    }

    @Override
    public boolean downloadFile(Metadata file, String targetPath, ResultReceiver receiver, CloudStorageCallbacks callbacks) {
        return false;
    }

    @Override
    public void downloadImage(Metadata metadata, String targetPath, boolean full) {

    }

    public boolean exists(String key) {
        return dirList.get(key) != null;
    }

    @Override
    public void finishLogin(Activity activity) {
        return;
    }

    /**
     * Rebuilds when the current folder differs (ignoring case), the tree changed, the sort order
     * changed, or search mode is or was on; otherwise it returns the same array. On the first call
     * cachedPath is null, so the path test already succeeds and compareTo never receives the null
     * cachedSorting. While searching, every call rebuilds, so new results appear at once.
     */
    public String[] getCachedSortedFileList() {
        if (!getFolderPath().equalsIgnoreCase(cachedPath) || hasChanged || sortingType.compareTo(cachedSorting) != 0 || isSearchMode || cachedSearching != isSearchMode) {
            cachedSearching = isSearchMode;
            cachedSorting = sortingType;
            cachedPath = getFolderPath();
            cachedList = getSortedFileList(cachedPath);
            hasChanged = false;
        }

        return cachedList;
    }

    /**
     * Two-level lookup, first the folder's ItemInfo and then the child in its fileList; returns
     * null when either is missing.
     */
    public ItemInfo getFileInfo(String pathKey, String key) {
        ItemInfo info = dirList.get(pathKey);
        if (info != null)
            return info.fileList.get(key);
        else
            return null;
    }

    /**
     * The position is ignored here; DownloadedDataManager overrides this method to look items up
     * by key alone.
     */
    public ItemInfo getFileInfo(String pathKey, String key, int position) {
        return getFileInfo(pathKey, key);
    }

    /**
     * getLast needs at least one history entry. setupRoot and goToRoot keep one, but goBack can
     * remove the last one.
     */
    public String getFolderPath() {
        return pathHistory.getLast();
    }

    public int getFolderSize(String pathKey) {
        ItemInfo info = dirList.get(pathKey);
        if (info != null)
            return info.fileList.size();
        else
            return 0;
    }

    /**
     * For a file entry this is its slide count from the conversion status, not a child count; it
     * is 0 when the item is unknown.
     */
    public int getFolderSize(String pathKey, String fileKey) {
        ItemInfo info = getFileInfo(pathKey, fileKey);
        if (info != null)
            return info.getStatus().nbSlidesTotal;
        else
            return 0;
    }

    public LinkedList<String> getHistory() {
        return pathHistory;
    }

    public ItemInfo getItemInfo(String key) {
        return dirList.get(key);
    }

    /**
     * The slash is kept: a current folder of "/sdcard/Docs" gives "/Docs", and root "/" gives "/".
     */
    public String getLastPath() {
        String currentPath = getFolderPath();
        int pos = currentPath.lastIndexOf("/");
        return currentPath.substring(pos);
    }

    /**
     * With a selection set and withRealData false, the count is the number of selected slides;
     * otherwise it is the file's total slide count.
     */
    public int getNbItems(String pathKey, String fileKey, boolean withRealData) {
        if (withRealData || selectedSlideList == null)
            return getFolderSize(pathKey, fileKey);
        return selectedSlideList.size();
    }

    /**
     * Takes the last segment, slash included, of the entry before the current one: a history of
     * ["/", "/a", "/a/b"] gives "/a". With two entries or fewer, the parent is root.
     */
    public String getParentPath() {
        LinkedList<String> list = getHistory();
        if (list.size() > 2) {
            String previous = list.get(list.size() - 2);
            int pos = previous.lastIndexOf("/");
            return previous.substring(pos);
        } else
            return "/";
    }

    public int getPosition(int position) {
        if (selectedSlideList != null)
            return getSelectedPosition(position);
        return position;
    }

    /**
     * SparseIntArray.get returns 0 for a position with no mapping.
     */
    public int getSelectedPosition(int position) {
        if (selectedSlideList != null)
            return selectedSlideList.get(position);
        else
            return position;
    }

    public String getSlidePath(int modeId, ItemInfo info, int selectedPosition,
                               boolean forPresent) {
        return Utils.generateSlidePath(modeId, Utils.generateSlideKey(info.getMetadata(), selectedPosition));
    }

    public String getThumbnailKey(ItemInfo info, final int position, final int size) {
        return Utils.generateThumbnailKey(info.getMetadata(), position, size);
    }

    /**
     * HashMap key order is unspecified, which is why getSortedFileList sorts.
     */
    public String[] getUnsortedFileList(String folderPath) {
        if (exists(folderPath))
            return dirList.get(folderPath).fileList.keySet().toArray(new String[]{});

        return new String[]{};
    }

    /**
     * Removing the only remaining entry leaves the history empty, after which getFolderPath and
     * goToRoot fail.
     */
    public void goBack() {
        pathHistory.removeLast();
    }

    /**
     * Keeps only the first entry, whatever it is.
     */
    public void goToRoot() {
        String root = pathHistory.getFirst();
        pathHistory.clear();
        pathHistory.add(root);
    }

    public boolean hasChanged() {
        return hasChanged;
    }

    /**
     * Compares child counts only, so swapping one child for another reports no change.
     */
    protected boolean hasChanged(ItemInfo oldInfo, ItemInfo newInfo) {
        return oldInfo.fileList.size() != newInfo.fileList.size();
    }

    /**
     * Relies on the "/" entry that setupRoot always creates.
     */
    public boolean isEmpty() {
        return dirList.get("/").fileList.isEmpty();
    }

    /**
     * The root view has one history entry; an empty history also counts as root.
     */
    public boolean isRoot() {
        return pathHistory.size() <= 1;
    }

    /**
     * Uses a case-insensitive exact match, unlike the suffix tests elsewhere.
     */
    protected boolean isRootPath(String path) {
        for (String r : rootPathList)
            if (r.equalsIgnoreCase(path))
                return true;

        return false;
    }

    public boolean isSearchMode() {
        return isSearchMode;
    }

    public boolean isSupported(Metadata metadata) {
        return isSupported(metadata.path(), metadata.isDirectory());
    }

    public boolean isSupported(File file) {
        return isSupported(file.getPath(), file.isDirectory());
    }

    /**
     * Directories are tested against folder suffixes and files against file suffixes. The path is
     * lower-cased but the suffixes are not, so a suffix containing capitals never matches.
     */
    public boolean isSupported(String path, boolean isDirectory) {
        if (isDirectory) {
            for (String s : Constants.SUPPORTED_DOCS_FOLDERS) {
                if (path.toLowerCase(Locale.getDefault()).endsWith(s))
                    return true;
            }
            return false;
        } else {
            for (String s : Constants.SUPPORTED_DOCS_FILES) {
                if (path.toLowerCase(Locale.getDefault()).endsWith(s))
                    return true;
            }
            return false;
        }
    }

    public void leaveSearchMode() {
        isSearchMode = false;
    }

    @Override
    public void login(Activity activity) {
        return;
    }

    @Override
    public String name() {
        return null;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, Intent resultData) {
        return;
    }

    public void removeFile(String pathKey, String itemKey) {
        // The folder must be registered, because a missing pathKey makes dirList.get return null.
        // Removing an absent itemKey changes nothing but still sets the change flag.
        dirList.get(pathKey).fileList.remove(itemKey);
        setHasChanged();
    }

    @Override
    public void saveCredentials(Activity activity) {
        return;
    }

    @Override
    public void saveFiles(Activity activity) {
        return;
    }

    /**
     * Each STORAGE_DIR entry may list several paths joined by colons, as in "/a:/b". Only
     * directories whose listFiles is non-null are recorded as roots and passed to scanDir.
     */
    public void scanAll(Activity activity) {
        for (String paths : Constants.STORAGE_DIR) {
            if (paths != null) {
                String[] split = paths.split("\\:");
                for (String path : split) {
                    File dir = new File(path);
                    if (dir.isDirectory() && dir.listFiles() != null) {
                        rootPathList.add(path);
                        scanDir(activity, dir.getAbsolutePath());
                    }
                }
            }
        }
    }

    @Override
    public void scanDir(Activity activity, String key) {
        return;
    }

    /**
     * Searches only the direct children of pathKey, by case-insensitive substring of the name: key
     * "rep" matches "Report.pdf". getSortedFileList looks the matches up under the current folder,
     * so pathKey should be that folder. Search mode stays on until leaveSearchMode is called.
     */
    public void searchFiles(String pathKey, String key) {
        isSearchMode = true;
        matchingFiles.clear();
        String[] list = getUnsortedFileList(pathKey);
        for (String s : list) {
            if (getFileInfo(pathKey, s).getMetadata().name()
                                       .toLowerCase(Locale.getDefault())
                                       .contains(key.toLowerCase(Locale.getDefault())))
                matchingFiles.add(s);
        }

        Log.d("IxterelPresent", "searchFiles " + matchingFiles.size());
    }

    public void setHasChanged() {
        hasChanged = true;
    }

    /**
     * Stored as given; null turns selection off.
     */
    public void setSelectedItems(SparseIntArray list) {
        selectedSlideList = list;
    }

    public void setStatus(String pathKey, String key, ConversionStatus status) {
        ItemInfo info = getFileInfo(pathKey, key);
        if (info != null)
            info.setStatus(status);
    }

    @Override
    public String share(Metadata metadata) {
        return null;
    }

    /**
     * Takes effect on the next getCachedSortedFileList call, which compares it with the cached
     * order.
     */
    public void sortFilesBy(SortingType sortingType) {
        this.sortingType = sortingType;
    }

    /**
     * Matching is by path prefix. Adding "/sdcard/Docs" takes "/sdcard/Docs/a.pdf" out of root into
     * the item, and leaves "/sdcard/Docs2" in root. The item itself is then placed in root.
     * Returns whether anything was moved.
     */
    public boolean updateRoot(ItemInfo info) {
        boolean result = false;
        String key = info.getMetadata().path();
        ItemInfo rootInfo = dirList.get("/");
        HashMap<String, ItemInfo> rootList = rootInfo.fileList;
        // Keys are copied first so that removing from rootList inside the loop does not disturb
        // iteration over the map.
        String[] rootContent = rootList.keySet().toArray(new String[]{});
        // Move root entries lying under this item's path into the item
        for (String s : rootContent) {
            if (s.startsWith(key + "/")) {
                result = true;
                info.fileList.put(s, rootList.get(s));
                rootList.remove(s);
                Log.d("IxterelPresent", "updateRoot.. " + s);
            }
        }

        // Replaces any root entry with the same key.
        rootList.put(key, info);

        Log.d("IxterelPresent", "Root list : " + rootList.keySet().toString());

        return result;
    }

    public enum SortingType {
        BY_NAME,
        BY_DATE,
        BY_TYPE
    }

    static class NameComparator implements Comparator<Object> {
        @Override
        public int compare(Object object1, Object object2) {
            // Compares names lower-cased in the default locale; names that differ only in case
            // compare as equal.
            return (((Metadata) (object1)).name().toLowerCase(Locale.getDefault())).compareTo((((Metadata) (object2)).name().toLowerCase(
                            Locale.getDefault())));
        }
    }

    /**
     * Camera folders come first, then the newest lastModified comes first, also among camera
     * folders.
     */
    static class ReverseLastModifiedComparator implements Comparator<Object> {
        @Override
        public int compare(Object object1, Object object2) {
            boolean camera1 = Utils.isCamera(((Metadata) object1).name());
            if (camera1 != Utils.isCamera(((Metadata) object2).name()))
                return camera1 ? -1 : 1;

            // Among items that agree on isCamera, an item named exactly "Camera" (any case) goes
            // before the others.
            boolean named1 = ((Metadata) object1).name().equalsIgnoreCase("Camera");
            if (named1 != ((Metadata) object2).name().equalsIgnoreCase("Camera"))
                return named1 ? -1 : 1;

            // A larger lastModified sorts first, hence -1 when object1 is newer.
            if (((Metadata) object1).lastModified() > ((Metadata) object2).lastModified())
                return -1;
            else if (((Metadata) object1).lastModified() < ((Metadata) object2).lastModified())
                return 1;
            else
                return 0;
        }
    }

    /**
     * Directories sort before files. Within each group, items compare by the strings
     * Utils.getFileExtension returns for their paths, taken as is, and then by lower-cased name.
     */
    static class TypeComparator implements Comparator<Object> {
        @Override
        public int compare(Object object1, Object object2) {
            int type = 0;
            if (((Metadata) object1).isDirectory() && !((Metadata) object2).isDirectory()) {
                return -1;
            } else if (((Metadata) object2).isDirectory() && !((Metadata) object1).isDirectory()) {
                return 1;
            } else {
                type = Utils.getFileExtension(((Metadata) object1).path()).compareTo(Utils.getFileExtension(((Metadata) object2).path()));

                if (type == 0)
                    type = ((Metadata) object1).name().toLowerCase(Locale.getDefault()).compareTo((((Metadata) object2).name().toLowerCase(
                            Locale.getDefault())));
                return type;
            }
        }
    }

    /**
     * Hidden files are rejected outright. A directory passes unless isHiddenDirectory matches; a
     * matching directory falls through to isSupported and still passes if it ends with a supported
     * folder suffix. A file passes only with a supported file suffix.
     */
    public class ValidFileFilter implements FileFilter {

        protected ValidFileFilter() {
        }

        @Override
        public boolean accept(File pathname) {
            if (pathname.isHidden())
                return false;

            if (pathname.isDirectory() && !isHiddenDirectory(pathname))
                return true;

            return isSupported(pathname);
        }
    }
}
