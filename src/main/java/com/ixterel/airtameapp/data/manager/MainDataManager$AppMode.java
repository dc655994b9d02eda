package com.ixterel.airtameapp.data.manager;

/**
 * Modes of the application
 * The following fields are defined:
 * . name: name displayed in drawer menu list
 * . isCloud: boolean set to true for cloud services Dropbox, Drive,..
 * . drawerIcon: icon displayed in drawer menu list
 * . splashIcon: icon displayed in splash screen
 * Then comes the list of tabs user can access, described in TabInfo
 */
public enum MainDataManager$AppMode
{
    /**
     * Ids follow declaration order from 100, so inserting or reordering constants renumbers every
     * later mode.
     */
    GALLERY("Images", false, 2130837628, 2130837688, new MainDataManager$TabInfo[] { MainDataManager$TabInfo.LOCAL_PICS }),
    DOCUMENTS("Documents", false, 2130837624, 2130837689, new MainDataManager$TabInfo[] { MainDataManager$TabInfo.LOCAL_FILES, MainDataManager$TabInfo.STARRED_FILES }),
    DROPBOX("Dropbox", true, 2130837626, 2130837689, new MainDataManager$TabInfo[] { MainDataManager$TabInfo.DROPBOX_EXPLORER, MainDataManager$TabInfo.DROPBOX_DOWNLOADED }),
    DRIVE("Drive", true, 2130837625, 2130837689, new MainDataManager$TabInfo[] { MainDataManager$TabInfo.DRIVE_EXPLORER, MainDataManager$TabInfo.DRIVE_DOWNLOADED }),
    BOX("Box", true, 2130837623, 2130837689, new MainDataManager$TabInfo[] { MainDataManager$TabInfo.BOX_EXPLORER, MainDataManager$TabInfo.BOX_DOWNLOADED }),
    ONEDRIVE("OneDrive", true, 2130837627, 2130837689, new MainDataManager$TabInfo[] { MainDataManager$TabInfo.ONEDRIVE_EXPLORER, MainDataManager$TabInfo.ONEDRIVE_DOWNLOADED }),
    MANAGE_DEVICE("Manage devices", false, 2130837614, 2130837686, new MainDataManager$TabInfo[] { MainDataManager$TabInfo.MANAGE_DEVICES }),
    /**
     * These modes have no drawer entry: name null, isCloud false and both icons -1.
     */
    FILE_LIST(new MainDataManager$TabInfo[] { MainDataManager$TabInfo.FILE_LIST }),
    SINGLE_DOC(new MainDataManager$TabInfo[] { MainDataManager$TabInfo.SINGLE_DOC });
    
    public final boolean isCloud;
    public final String name;
    public final int drawerIcon;
    public final int id;
    public final int splashIcon;
    public final MainDataManager$TabInfo[] tabs;
    
    private MainDataManager$AppMode(final String name, final boolean isCloud, final int drawerIcon, final int splashIcon, final MainDataManager$TabInfo... tabs) {
        this.name = name;
        this.isCloud = isCloud;
        this.drawerIcon = drawerIcon;
        this.splashIcon = splashIcon;
        this.tabs = tabs;
        // Reading MainDataManager.uniqueId initializes MainDataManager first, so the counter
        // starts at 100 for GALLERY.
        this.id = MainDataManager.uniqueId++;
    }
    
    private MainDataManager$AppMode(final MainDataManager$TabInfo... tabs) {
        this(null, false, -1, -1, tabs);
    }
}
