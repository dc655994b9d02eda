// Stand-in for the Box Android content SDK (com.box.androidsdk.content): file requests.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequestsFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BoxApiFile {
    private final BoxSession session;

    public BoxApiFile(BoxSession session) {
        this.session = session;
    }

    public BoxRequestsFile.DownloadFile getDownloadRequest(File target, String fileId) throws IOException {
        if (!target.exists()) {
            throw new FileNotFoundException(target.getPath());
        }
        return new BoxRequestsFile.DownloadFile(fileId, target, session);
    }

    public BoxRequestsFile.DownloadThumbnail getDownloadThumbnailRequest(File target, String fileId) throws IOException {
        if (!target.exists()) {
            throw new FileNotFoundException(target.getPath());
        }
        return new BoxRequestsFile.DownloadThumbnail(fileId, target, session);
    }
}
