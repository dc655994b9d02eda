package com.ixterel.airtameapp.media;

import com.ixterel.airtameapp.data.manager.MainDataManager;

/**
 * The MediaModel definition use when the media is not singularly accessible in the data manager (ex. File list)
 */
public class ListMediaModel extends MediaModel {

    public ListMediaModel(int currentMode, int tabPosition, int currentPosition) {
        this.modeId = currentMode;
        this.tabPosition = tabPosition;
        this.currentPosition = currentPosition;
        this.dataManager = MainDataManager.getManager(modeId, tabPosition);
        this.folderPath = this.dataManager.getFolderPath();
        final String[] files = this.dataManager.getCachedSortedFileList();
        // If the cached list is null or too short for currentPosition, the model stays
        // uninitialized. getNbItems then returns 0 and filePath stays null.
        if (files != null) {
            if (files.length > currentPosition) {
                this.filePath = files[currentPosition];
                this.initialized = true;
            }
        }
    }

}
