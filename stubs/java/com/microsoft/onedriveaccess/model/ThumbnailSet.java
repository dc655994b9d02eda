// Stand-in for the OneDrive access library (com.microsoft.onedriveaccess): an item's thumbnails in three sizes.
package com.microsoft.onedriveaccess.model;

public class ThumbnailSet {
    public Thumbnail Large;
    public Thumbnail Medium;
    public Thumbnail Small;
}
