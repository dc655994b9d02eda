package com.ixterel.airtameapp.data.manager;

import android.app.Activity;
import android.util.SparseIntArray;

import com.ixterel.airtameapp.helper.Utils;

import java.util.LinkedList;

/**
 * A self defined data manager containing
 * a raw incoming list of all infos for diaporama
 * 
 */
public class FileListDataManager extends DataManager {
    /**
     * Kept in insertion order; the index getters ignore cookie and keys, so list position is the
     * slide index.
     */
    private LinkedList<ItemInfo> infoList = new LinkedList<ItemInfo>();
    private SparseIntArray indexList;

    /**
     * Check if the conversion index is linked to the bitmap kind
     * 
     * @param kind
     *            The kind of bitmap
     * 
     * @return boolean True is linked to conversion index
     */
    private boolean isBitmapHolder(int kind) {
        return kind == -1;
    }

    @Override
    public void addItem(ItemInfo item) {
        infoList.add(item);
    }

    @Override
    public void clearAll(Activity activity) {
        super.clearAll(activity);
        infoList.clear();
        // Dropping the mapping makes thumbnail keys fall back to raw positions.
        indexList = null;
    }

    @Override
    public ItemInfo getFileInfo(String cookie, String fileKey, int index) {
        // An index outside the list throws IndexOutOfBoundsException.
        return infoList.get(index);
    }

    @Override
    public int getFolderSize(String cookie, String key) {
        return infoList.size();
    }

    @Override
    public String getSlidePath(int modeId, ItemInfo info, int position, boolean complete) {
        String result = null;

        // Cloud items refer to the downloaded directory
        if (info.getMetadata().isCloud()) {
            result = Utils.getDownloadPath(modeId, Utils.generateDownloadKey(info.getMetadata(), complete), "jpg");
        } else
            result = info.getMetadata().path();
        return result;
    }

    @Override
    public String getThumbnailKey(ItemInfo parentInfo, int position, int size) {
        // For size -1 with an index list set, the position is remapped. SparseIntArray.get yields
        // 0 for a position with no mapping.
        return super.getThumbnailKey(parentInfo, isBitmapHolder(size) && indexList != null ? indexList.get(position) : position, size);
    }

    @Override
    public void scanDir(Activity activity, String dir) {
    }

    public void setIndexList(SparseIntArray array) {
        indexList = array;
    }
}
