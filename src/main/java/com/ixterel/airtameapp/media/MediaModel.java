/*
 * Holds the selection a media viewer works on, which is mode, tab, folder, file and current
 * position, and answers questions about it by delegating to the DataManager chosen for that mode
 * and tab. Subclasses fill the protected fields in their constructors and set initialized;
 * getNbItems returns 0 until they do. Type checks combine mode tests from MainDataManager with the
 * file path and, for PDFs, the item's download URL. configureIntent writes the state as intent
 * extras so IntentMediaModel can rebuild it, and currentImage keeps one bitmap at a time,
 * recycling the one it replaces.
 */
package com.ixterel.airtameapp.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixterel.airtameapp.FullscreenActivity;
import com.ixterel.airtameapp.conversion.DownloadTracker;
import com.ixterel.airtameapp.data.manager.DataManager;
import com.ixterel.airtameapp.data.manager.ItemInfo;
import com.ixterel.airtameapp.data.manager.MainDataManager;
import com.ixterel.airtameapp.helper.Utils;

import java.io.File;

/**
 * The main MediaModel definition containing all the results of a file browsing classified
 * into different possible modes session.
 * It's used to separate the view from the model data.
 */
public class MediaModel {

    protected int modeId;
    protected int tabPosition;
    protected DataManager dataManager;
    protected String filePath;
    protected String folderPath;
    protected int currentPosition;
    protected boolean initialized;
    protected Bitmap currentImage;
    /**
     * Activity class paired with currentImage; it stays FullscreenActivity until setCurrentImage
     * replaces it.
     */
    protected Class<? extends Activity> clazz = FullscreenActivity.class;

    protected MediaModel() {
    }

    /**
     * Copies are rebuilt through constructors rather than by copying fields. A SingleDocMediaModel
     * is recreated from its current item, which clears and refills the single-doc manager. Any
     * other model becomes a ListMediaModel, which takes its folder and file path from the
     * manager's cached sorted list rather than from this object.
     */
    public MediaModel copy() {
        return (this instanceof SingleDocMediaModel) ?
                new SingleDocMediaModel(getItemInfo()) :
                new ListMediaModel(modeId, tabPosition, currentPosition);
    }

    public boolean isGallery() {
        return MainDataManager.isGallery(modeId);
    }

    public boolean isDocumentDirectory() {
        final ItemInfo item = getItemInfo();
        // Because of short-circuit order, filePath is tested only once an item exists and is a
        // directory.
        return item != null && item.isDirectory() && Utils.isDocumentDirectory(filePath);
    }

    /**
     * Catches PDFs whose local path has no extension, such as a cloud item whose download URL ends
     * in "/doc.pdf".
     */
    private boolean isDownloadUrlPdf() {
        boolean downloadUrlPdf = false;
        final ItemInfo itemInfo = getItemInfo(currentPosition);
        if (itemInfo != null) {
            final String downloadUrl = itemInfo.getMetadata().downloadUrl();
            if ((downloadUrl != null) && downloadUrl.endsWith("pdf")) {
                downloadUrlPdf = true;
            }
        }
        return downloadUrlPdf;
    }

    public boolean isFileList() {
        return MainDataManager.isFileList(modeId);
    }

    public boolean isVideo(int position) {
        final ItemInfo item = getItemInfo(position);
        return item != null && Utils.isVideo(item.getMetadata().path());
    }

    public boolean isLocalDocument() {
        return MainDataManager.isDocuments(modeId);
    }

    public boolean isPdf() {
        // The path is checked first, so filePath must be non-null here or a NullPointerException
        // is thrown.
        return filePath.endsWith(".pdf") || isDownloadUrlPdf();
    }

    public boolean isCloud() {
        return MainDataManager.isCloud(modeId);
    }

    public boolean isLocalPdf() {
        // Local means either the documents mode or a single opened document, and the path or URL
        // test from isPdf must also pass.
        return (isLocalDocument() || MainDataManager.isSingleDoc(modeId)) && isPdf();
    }

    public boolean isCloudImage() {
        final ItemInfo item = getItemInfo(currentPosition);
        return item != null && item.isCloud() && item.isImage();
    }

    public boolean isCloudPdf() {
        return isCloud() && isPdf();
    }

    public boolean isCloudShareable() {
        // PDFs are excluded even when the manager can share.
        return isCloud() && canShare() && (!isPdf());
    }

    public boolean isReady() {
        boolean ready = false;
        // Any entry in DownloadTracker makes this false even if the file already exists on disk.
        if (DownloadTracker.isEmpty()) {
            final String path = getCurrentPath();
            if (path != null) {
                ready = new File(path).exists();
            }
        }
        return ready;
    }

    public boolean canShare() {
        // Looks the manager up again from mode and tab instead of using the dataManager field.
        return MainDataManager.getManager(modeId, tabPosition).canShare();
    }

    public String getFilePath() {
        return filePath;
    }

    public void useFilePathAsFolder() {
        folderPath = filePath;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public String getTitle() {
        // Gallery mode shows the adjusted folder name of folderPath; other modes show the file
        // name of filePath with its first letter capitalized.
        return isGallery() ? Utils.adjustFolderName(Utils.getFolderName(folderPath)) : Utils.capitalizeFirstLetter(Utils.getFileName(filePath));
    }

    public ItemInfo getItemInfo() {
        return dataManager.getFileInfo(folderPath, filePath);
    }

    public int getSelectedPosition(int position) {
        return dataManager.getPosition(position);
    }

    public ItemInfo getItemInfo(int position) {
        return dataManager.getFileInfo(folderPath, filePath, position);
    }

    public ItemInfo getFolderInfo() {
        return dataManager.getItemInfo(filePath);
    }

    public int getNbItems(boolean onlyFiles) {
        // An uninitialized model, for example a ListMediaModel whose position was past the end of
        // the cached list, reports zero items without calling the manager.
        return !initialized ? 0 : dataManager.getNbItems(folderPath, filePath, onlyFiles);
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public int getModeId() {
        return modeId;
    }

    public int getTabPosition() {
        return tabPosition;
    }

    public Bitmap getCurrentImage() {
        return currentImage;
    }

    public Class<? extends Activity> getClazz() {
        return clazz;
    }

    public DataManager getManager() {
        return dataManager;
    }

    public void setCurrentPosition(int position) {
        currentPosition = position;
    }

    public void setCurrentImage(Bitmap bitmap, Class<? extends Activity> clazz) {
        // The previous bitmap is recycled before it is replaced, so callers must stop drawing it
        // once they hand in a new one.
        if (currentImage != null) {
            Log.w("IxterelPresent", "setCurrentImage recycle.. size=" + currentImage.getByteCount());
            currentImage.recycle();

        }
        currentImage = bitmap;
        this.clazz = clazz;
    }

    public String getCurrentPath() {
        String currentPath = null;
        // currentPosition is first mapped through the manager's selected position, and the lookup
        // and the complete path both use the mapped index.
        final int position = dataManager.getSelectedPosition(currentPosition);
        final ItemInfo itemInfo = getItemInfo(position);
        if (itemInfo != null) {
            currentPath = dataManager.getSlidePath(modeId, itemInfo, position, true);
        }
        return currentPath;
    }

    /**
     * Unlike getCurrentPath, position is used as given, with no selected-position mapping; the
     * result is null when there is no item at that position.
     */
    public String getSlidePath(int position, boolean complete) {
        String path = null;
        final ItemInfo itemInfo = getItemInfo(position);
        if (itemInfo != null) {
            path = dataManager.getSlidePath(modeId, itemInfo, position, complete);
        }
        return path;
    }

    /**
     * Null when there is no item at position; otherwise the manager derives the key from the item,
     * its position and the size.
     */
    public String getThumbnailKey(int position, int thumbnailSize) {
        String key = null;
        final ItemInfo itemInfo = getItemInfo(position);
        if (itemInfo != null) {
            key = dataManager.getThumbnailKey(itemInfo, position, thumbnailSize);
        }
        return key;
    }

    /**
     * These keys must match the ones IntentMediaModel reads; currentImage and clazz are not
     * carried.
     */
    public void configureIntent(Intent intent) {
        intent.putExtra("com.ixterel.airtameapp.mode_id", modeId);
        intent.putExtra("com.ixterel.airtameapp.tab_position", tabPosition);
        intent.putExtra("com.ixterel.airtameapp.file_path", filePath);
        intent.putExtra("com.ixterel.airtameapp.folder_path", folderPath);
        intent.putExtra("com.ixterel.airtameapp.current_position", currentPosition);
    }
}
