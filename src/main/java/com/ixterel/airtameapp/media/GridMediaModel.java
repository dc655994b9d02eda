package com.ixterel.airtameapp.media;

import com.ixterel.airtameapp.data.manager.MainDataManager;

/**
 * The MediaModel definition use when the media is displayed as grid view inside the content view
 */
public class GridMediaModel extends MediaModel {

    public GridMediaModel(int currentMode, int tabPosition, String folderPath, String filePath) {
        this.modeId = currentMode;
        this.tabPosition = tabPosition;
        this.folderPath = folderPath;
        this.filePath = filePath;
        this.dataManager = MainDataManager.getManager(currentMode, tabPosition);
        // Marked initialized without checking the paths. currentPosition keeps its default of 0.
        this.initialized = true;
    }
}
