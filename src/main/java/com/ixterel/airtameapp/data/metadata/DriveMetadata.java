/*
 * Adapts a Google Drive File to Metadata. The download URL is worked out once when the object is
 * built, and every other field is read from the file on each call.
 */
package com.ixterel.airtameapp.data.metadata;

import com.ixterel.airtameapp.data.manager.DriveDataManager;
import com.google.api.services.drive.model.File;

import java.util.Map;

public class DriveMetadata implements Metadata {
    private File file;
    private final String path;
    private final String url;

    public DriveMetadata(File file, String path) {
        this.file = file;
        this.path = path;
        // Computed once here, so downloadUrl returns this cached value.
        url = adjustUrl();
    }

    private String adjustUrl() {
        String url = file.getDownloadUrl();

        // Fall back to the PDF export link when there is no direct download URL
        if (url == null) {
            url = getExportPdfUrl();
        }

        // Strip the last query parameter from non-PDF URLs
        if (url != null && ! url.endsWith("pdf") && url.lastIndexOf("&") >= 0) {
            return url.substring(0, url.lastIndexOf("&"));
        } else {
            return url;
        }
    }

    private String getExportPdfUrl() {
        Map<String, String> exportLinks = file.getExportLinks();
        // Returns null when the file has no export links or has no PDF entry among them.
        return (exportLinks != null) ? exportLinks.get("application/pdf") : null;
    }

    @Override
    public String downloadUrl() {
        return url;
    }

    @Override
    public int hashCode() {
        return file.getId().hashCode();
    }

    @Override
    public String id() {
        // The id is built from the File object's hash code, while hashCode uses the Drive id
        // string.
        return Integer.toString(file.hashCode());
    }

    @Override
    public boolean isCloud() {
        return true;
    }

    @Override
    public boolean isDirectory() {
        return DriveDataManager.isDirectory(file);
    }

    @Override
    public long lastModified() {
        return file.getModifiedDate().getValue();
    }

    @Override
    public String name() {
        return file.getTitle();
    }

    @Override
    public String path() {
        return path;
    }

    @Override
    public long size() {
        Long fileSize = file.getFileSize();
        // A missing file size is reported as 0.
        return (fileSize == null) ? 0 : fileSize;
    }

    @Override
    public String thumbnailUrl(boolean large) {
        return file.getThumbnailLink();
    }
}
