// Stand-in for the Box Android content SDK (com.box.androidsdk.content): result of a download.
package com.box.androidsdk.content.models;

import java.io.File;

public class BoxDownload {
    private final File target;
    private final long contentLength;

    public BoxDownload(File target, long contentLength) {
        this.target = target;
        this.contentLength = contentLength;
    }

    public long getContentLength() {
        return contentLength;
    }

    public File getOutputFile() {
        return target;
    }
}
