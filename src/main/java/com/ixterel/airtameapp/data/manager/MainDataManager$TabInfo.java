package com.ixterel.airtameapp.data.manager;

/**
 * List of ALL tabs defined in this Application, each one with the data manager providing its content
 */
enum MainDataManager$TabInfo {
    /**
     * Each manager is created once, when this enum is first used, and is shared by every mode
     * listing the tab.
     */
    LOCAL_PICS(new LocalPicsDataManager()),
    LOCAL_FILES(new LocalFilesDataManager()),
    STARRED_FILES(new StarredDataManager()),
    DROPBOX_EXPLORER(new DropboxDataManager()),
    /**
     * Passes the constant's name, "DROPBOX_EXPLORER", not the manager's name(). The explorer must
     * stay declared above this line.
     */
    DROPBOX_DOWNLOADED(new DownloadedDataManager(DROPBOX_EXPLORER.name())),
    DRIVE_EXPLORER(new DriveDataManager()),
    DRIVE_DOWNLOADED(new DownloadedDataManager(DRIVE_EXPLORER.name())),
    BOX_EXPLORER(new BoxDataManager()),
    BOX_DOWNLOADED(new DownloadedDataManager(BOX_EXPLORER.name())),
    ONEDRIVE_EXPLORER(new OneDriveDataManager()),
    ONEDRIVE_DOWNLOADED(new DownloadedDataManager(ONEDRIVE_EXPLORER.name())),
    MANAGE_DEVICES(new DummyDataManager()),
    FILE_LIST(new FileListDataManager()),
    SINGLE_DOC(new SingleDocDataManager());

    final DataManager manager;

    MainDataManager$TabInfo(DataManager manager) {
        this.manager = manager;
    }
}
