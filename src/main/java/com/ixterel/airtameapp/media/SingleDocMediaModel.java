package com.ixterel.airtameapp.media;

import com.ixterel.airtameapp.data.manager.ItemInfo;
import com.ixterel.airtameapp.data.manager.MainDataManager;

/**
 * The MediaModel definition use when only one document is needed for media viewing
 */
public class SingleDocMediaModel extends MediaModel {


    public SingleDocMediaModel(ItemInfo itemInfo) {
        filePath = itemInfo.getMetadata().path();
        modeId = MainDataManager.AppMode.SINGLE_DOC.id;
        dataManager = MainDataManager.getManager(modeId, 0);
        // The SINGLE_DOC manager is cleared so it holds only this item. folderPath stays null.
        dataManager.clearAll(null);
        dataManager.addItem(itemInfo);
        initialized = true;
    }
}
