// Stand-in for the OneDrive access library (com.microsoft.onedriveaccess): a drive item.
package com.microsoft.onedriveaccess.model;

import java.util.Date;
import java.util.List;

public class Item {
    public String Id;
    public String Name;
    public Long Size;
    public Date LastModifiedDateTime;
    public Folder Folder;
    public List<ThumbnailSet> Thumbnails;
    public List<Item> Children;
    public String Content_downloadUrl;
}
