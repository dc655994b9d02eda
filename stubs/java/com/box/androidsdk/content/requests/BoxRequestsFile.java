// Stand-in for the Box Android content SDK (com.box.androidsdk.content): downloads a file, or a thumbnail scaled from it.
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.listeners.ProgressListener;
import com.box.androidsdk.content.models.BoxDownload;
import com.box.androidsdk.content.models.BoxSession;
import com.ixterel.stubs.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BoxRequestsFile {

    public static class DownloadFile {
        private final String fileId;
        private final File target;
        private final BoxSession session;
        private ProgressListener listener;

        public DownloadFile(String fileId, File target, BoxSession session) {
            this.fileId = fileId;
            this.target = target;
            this.session = session;
        }

        public DownloadFile setProgressListener(ProgressListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Copies a local file looked up by BoxRequestsFolder.find into target, reporting progress
         * through StubServer. The Box SDK instead downloads the file from Box over the network.
         */
        public BoxDownload send() throws BoxException {
            File f = BoxRequestsFolder.find(fileId, session);
            if (f.isDirectory()) {
                throw new BoxException("Not a file: " + fileId);
            }
            try (OutputStream out = new FileOutputStream(target)) {
                long n = StubServer.copy(f, out, listener == null ? null : new StubServer.Progress() {
                    @Override
                    public void onProgress(long done, long total) {
                        listener.onProgressChanged(done, total);
                    }
                });
                return new BoxDownload(target, n);
            } catch (IOException e) {
                throw new BoxException(e.getMessage());
            }
        }
    }

    public static class DownloadThumbnail {
        private final String fileId;
        private final File target;
        private final BoxSession session;
        private int minWidth = 32;
        private int minHeight = 32;

        public DownloadThumbnail(String fileId, File target, BoxSession session) {
            this.fileId = fileId;
            this.target = target;
            this.session = session;
        }

        public DownloadThumbnail setMinWidth(int minWidth) {
            this.minWidth = minWidth;
            return this;
        }

        public DownloadThumbnail setMinHeight(int minHeight) {
            this.minHeight = minHeight;
            return this;
        }

        /** Box thumbnails come in fixed sizes: the smallest of 32, 64, 128, 256 that meets the minimum. */
        public BoxDownload send() throws BoxException {
            File f = BoxRequestsFolder.find(fileId, session);
            int size = 32;
            while (size < 256 && (size < minWidth || size < minHeight)) {
                size *= 2;
            }
            try (OutputStream out = new FileOutputStream(target)) {
                // The thumbnail is scaled locally from that file by StubServer, not fetched from
                // Box; a negative count means no thumbnail could be made.
                long n = StubServer.thumbnail(f, size, size, out);
                if (n < 0) {
                    throw new BoxException("No thumbnail for " + fileId);
                }
                return new BoxDownload(target, n);
            } catch (IOException e) {
                throw new BoxException(e.getMessage());
            }
        }
    }
}
