package com.ixterel.airtameapp.data.metadata;

/**
 * Shared view of a file or directory entry across storage backends.
 */
public interface Metadata {
    public abstract String downloadUrl();

    public abstract String id();

    public abstract boolean isCloud();

    public abstract boolean isDirectory();

    public abstract long lastModified();

    public abstract String name();

    /**
     * Returns the path of the file/directory
     * @return path of the entry
     */
    public abstract String path();

    public abstract long size();

    /**
     * Any implementation may return null when it has no thumbnail.
     */
    public abstract String thumbnailUrl(boolean large);
}
