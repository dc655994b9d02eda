/*
 * Adapts a OneDrive Item to Metadata. Each field is read from the item on every call, and a
 * thumbnail URL is chosen from the item's first thumbnail set, falling back through smaller sizes.
 */
package com.ixterel.airtameapp.data.metadata;

import com.microsoft.onedriveaccess.model.Item;
import com.microsoft.onedriveaccess.model.Thumbnail;
import com.microsoft.onedriveaccess.model.ThumbnailSet;

import java.util.List;

public class OneDriveMetadata implements Metadata {
    private Item item;
    private final String path;

    public OneDriveMetadata(Item item, String path) {
        this.item = item;
        this.path = path;
    }

    /**
     * Fallback order: when large is true it tries Large, then Medium, then Small; otherwise
     * Medium, then Small. Example: with large true and only Small present, Large and Medium are
     * both null, so Small is picked below. Only the first set is consulted, and the result may
     * still be null.
     */
    private Thumbnail getBestThumbnail(List<ThumbnailSet> thumbnailSet, boolean large) {
        Thumbnail thumbnail = (large) ? thumbnailSet.get(0).Large : thumbnailSet.get(0).Medium;

        if (thumbnail == null) {
            thumbnail = (large) ? thumbnailSet.get(0).Medium : thumbnailSet.get(0).Small;
        }

        if (thumbnail == null && large) { // Neither large nor medium available
            thumbnail = thumbnailSet.get(0).Small;
        }

        return thumbnail;
    }

    private String getThumbnailUrl(boolean large) {
        List<ThumbnailSet> thumbnailSet = item.Thumbnails;
        // An empty list returns null without calling getBestThumbnail, which reads get(0).
        if (thumbnailSet.size() > 0) {
            Thumbnail thumbnail = getBestThumbnail(thumbnailSet, large);
            // Either a missing thumbnail or a missing URL leads to null.
            if (thumbnail != null && thumbnail.Url != null) {
                return thumbnail.Url.toString();
            }
        }
        return null;
    }

    @Override
    public String downloadUrl() {
        return item.Content_downloadUrl;
    }

    @Override
    public int hashCode() {
        // The hash follows the path the caller supplied, not the item id.
        return path().hashCode();
    }

    @Override
    public String id() {
        return item.Id;
    }

    @Override
    public boolean isCloud() {
        return true;
    }

    @Override
    public boolean isDirectory() {
        // An item counts as a folder exactly when its Folder facet is present.
        return (item.Folder != null);
    }

    @Override
    public long lastModified() {
        return item.LastModifiedDateTime.getTime();
    }

    @Override
    public String name() {
        return item.Name;
    }

    @Override
    public String path() {
        return path;
    }

    @Override
    public long size() {
        return item.Size;
    }

    @Override
    public String thumbnailUrl(boolean large) {
        return getThumbnailUrl(large);
    }

}
