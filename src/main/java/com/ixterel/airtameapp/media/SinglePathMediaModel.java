package com.ixterel.airtameapp.media;

import com.ixterel.airtameapp.data.manager.ItemInfo;
import com.ixterel.airtameapp.data.manager.MainDataManager;

/**
 * The MediaModel definition use when only one item is added to the file list data manager
 */
public class SinglePathMediaModel extends MediaModel {

    public SinglePathMediaModel(ItemInfo itemInfo) {
        modeId = MainDataManager.AppMode.FILE_LIST.id;
        dataManager = MainDataManager.getManager(modeId, 0);
        // Reuses and clears the FILE_LIST manager at tab 0. filePath and folderPath stay null.
        dataManager.clearAll(null);
        dataManager.addItem(itemInfo);
        initialized = true;
    }
}
