/*
 * Adapts a java.io.File to the Metadata interface for device storage. Name, size, date and type
 * are read from the file system on each call. The absolute path serves as path, id and hash
 * source, and there is no download or thumbnail URL.
 */
package com.ixterel.airtameapp.data.metadata;

import java.io.File;

/**
 * A file or directory of the device storage; its absolute path is the key everywhere
 */
public class LocalMetadata implements Metadata {
    private File file;

    public LocalMetadata(File file) {
        this.file = file;
    }

    @Override
    public String downloadUrl() {
        return null;
    }

    @Override
    public int hashCode() {
        // Equal paths give equal hashes, and Utils.generateFileKey turns these hashes into cache
        // keys.
        return path().hashCode();
    }

    @Override
    public String id() {
        return path();
    }

    @Override
    public boolean isCloud() {
        return false;
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public long lastModified() {
        return file.lastModified();
    }

    @Override
    public String name() {
        return file.getName();
    }

    @Override
    public String path() {
        return file.getAbsolutePath();
    }

    @Override
    public long size() {
        return file.length();
    }

    @Override
    public String thumbnailUrl(boolean large) {
        return null;
    }
}
