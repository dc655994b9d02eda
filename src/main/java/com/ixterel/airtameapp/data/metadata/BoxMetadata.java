/*
 * Adapts a Box SDK item to Metadata. Name, id, size, date and folder status come from the item,
 * while identity rests on the path the caller supplies.
 */
package com.ixterel.airtameapp.data.metadata;

import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;

public class BoxMetadata implements Metadata {
    private BoxItem item;
    private final String path;

    public BoxMetadata(BoxItem item, String path) {
        this.item = item;
        this.path = path;
    }

    @Override
    public String downloadUrl() {
        // Both downloadUrl and thumbnailUrl hand back the stored path rather than a URL.
        return path();
    }

    @Override
    public int hashCode() {
        // The hash follows the stored path, so two instances built with the same path hash alike.
        return path().hashCode();
    }

    @Override
    public String id() {
        return item.getId();
    }

    @Override
    public boolean isCloud() {
        return true;
    }

    @Override
    public boolean isDirectory() {
        return (item instanceof BoxFolder);
    }

    @Override
    public long lastModified() {
        return item.getModifiedAt().getTime();
    }

    @Override
    public String name() {
        return item.getName();
    }

    @Override
    public String path() {
        return path;
    }

    @Override
    public long size() {
        return item.getSize();
    }

    @Override
    public String thumbnailUrl(boolean large) {
        return path();
    }

}
