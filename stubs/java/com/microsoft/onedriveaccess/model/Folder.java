// Stand-in for the OneDrive access library (com.microsoft.onedriveaccess): marks an item as a folder.
package com.microsoft.onedriveaccess.model;

public class Folder {
    public Integer ChildCount;
}
