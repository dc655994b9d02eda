/*
 * Loads a list of items supplied by the caller, which may come from different folders, into the
 * file-list data manager for tab 0. It replaces that manager's previous contents and passes it the
 * index map.
 */
package com.ixterel.airtameapp.media;

import android.util.SparseIntArray;

import com.ixterel.airtameapp.data.manager.FileListDataManager;
import com.ixterel.airtameapp.data.manager.ItemInfo;
import com.ixterel.airtameapp.data.manager.MainDataManager;

import java.util.ArrayList;

/**
 * The MediaModel definition use when the media are inside different folders
 */
public class MultiplePathMediaModel extends MediaModel {

    public MultiplePathMediaModel(ArrayList<ItemInfo> itemList, SparseIntArray indices) {
        modeId = MainDataManager.AppMode.FILE_LIST.id;
        dataManager = MainDataManager.getManager(modeId, 0);
        // Clearing first keeps items from any earlier load out of this list.
        dataManager.clearAll(null);
        for (ItemInfo itemInfo : itemList) {
            dataManager.addItem(itemInfo);
        }
        ((FileListDataManager) dataManager).setIndexList(indices);
        initialized = true;
    }

}
