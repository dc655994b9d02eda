/*
 * Rebuilds a media model from the extras that MediaModel.configureIntent writes, reading the same
 * five keys. It then fetches the data manager for the restored mode and tab.
 */
package com.ixterel.airtameapp.media;

import android.content.Intent;

import com.ixterel.airtameapp.data.manager.MainDataManager;

/**
 * The MediaModel definition use when the media is restored from the extras of an intent
 */
public class IntentMediaModel extends MediaModel {

    public IntentMediaModel(Intent intent) {
        // Missing integer extras fall back to 0, and missing path extras stay null.
        this.modeId = intent.getIntExtra("com.ixterel.airtameapp.mode_id", 0);
        this.tabPosition = intent.getIntExtra("com.ixterel.airtameapp.tab_position", 0);
        this.filePath = intent.getStringExtra("com.ixterel.airtameapp.file_path");
        this.folderPath = intent.getStringExtra("com.ixterel.airtameapp.folder_path");
        this.currentPosition = intent.getIntExtra("com.ixterel.airtameapp.current_position", 0);
        this.dataManager = MainDataManager.getManager(modeId, tabPosition);
        // Set even when the paths are absent, so getNbItems will still query the manager.
        this.initialized = true;
    }

}
