/*
 * Adapts a Dropbox API entry to Metadata. The path is built from the parent path and file name,
 * and the modification date is parsed on first use.
 */
package com.ixterel.airtameapp.data.metadata;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;

public class DropboxMetadata implements Metadata {
    private DropboxAPI.Entry entry;
    /**
     * Zero means the date has not been parsed yet.
     */
    private long cachedDate;

    public DropboxMetadata(DropboxAPI.Entry entry) {
        this.entry = entry;
    }

    @Override
    public String downloadUrl() {
        return path();
    }

    @Override
    public int hashCode() {
        return path().hashCode();
    }

    @Override
    public String id() {
        // Entries carry no id, so callers always receive null.
        return null;
    }

    @Override
    public boolean isCloud() {
        return true;
    }

    @Override
    public boolean isDirectory() {
        return entry.isDir;
    }

    @Override
    public long lastModified() {
        // The date is parsed only while nothing is cached and the date string is non-null. A null
        // date string yields 0.
        if ((cachedDate == 0) && (entry.modified != null)) {
            cachedDate = RESTUtility.parseDate(entry.modified).getTime();
        }

        return cachedDate;
    }

    @Override
    public String name() {
        return entry.fileName();
    }

    @Override
    public String path() {
        // For example, parent "/docs/" and name "a.pdf" give "/docs/a.pdf". hashCode and both URL
        // methods use this value.
        return entry.parentPath() + entry.fileName();
    }

    @Override
    public long size() {
        return entry.bytes;
    }

    @Override
    public String thumbnailUrl(boolean large) {
        return path();
    }

}
