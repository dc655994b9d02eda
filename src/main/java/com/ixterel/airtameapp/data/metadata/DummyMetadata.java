/*
 * Plain value holder that implements Metadata from fields set by one of three constructors. It
 * never reports a download or thumbnail URL and is never marked as cloud.
 */
package com.ixterel.airtameapp.data.metadata;

public class DummyMetadata implements Metadata {
    private String id;
    private String name;
    private String path;
    private long size;
    private long lastModified;
    private boolean isDirectory;
    private int hashCode;

    /**
     * Directory form: size and hashCode are set to -1, and the modification time is taken from the
     * current clock.
     */
    public DummyMetadata(String name, String path) {
        id = null;
        this.name = name;
        this.path = path;
        size = -1;
        lastModified = System.currentTimeMillis();
        isDirectory = true;
        hashCode = -1;
    }

    /**
     * File form: every value, including the hash code, comes from the caller.
     */
    public DummyMetadata(String name, String path, long size, long lastModified, int hashCode) {
        id = null;
        this.name = name;
        this.path = path;
        this.size = size;
        this.lastModified = lastModified;
        isDirectory = false;
        this.hashCode = hashCode;
    }

    /**
     * File form with an id. Path comes before name here, the reverse of the first constructor's
     * (name, path) order. The time is taken from the clock and hashCode is set to -1.
     */
    public DummyMetadata(String id, String path, String name, long size) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.size = size;
        lastModified = System.currentTimeMillis();
        isDirectory = false;
        hashCode = -1;
    }

    @Override
    public String downloadUrl() {
        return null;
    }

    @Override
    public int hashCode() {
        // Returns the stored value, so every instance built by the first or third constructor
        // hashes to -1.
        return hashCode;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public boolean isCloud() {
        return false;
    }

    @Override
    public boolean isDirectory() {
        return isDirectory;
    }

    @Override
    public long lastModified() {
        return lastModified;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String path() {
        return path;
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public String thumbnailUrl(boolean large) {
        return null;
    }

}
