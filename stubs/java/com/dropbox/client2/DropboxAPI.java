// Stand-in for the Dropbox Core SDK v1 (com.dropbox.client2): serves the folder of system property
// stub.dropbox.dir (default java.io.tmpdir/stub-dropbox) as the account; "" or "/" is its root.
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.ixterel.stubs.StubServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DropboxAPI<SESS_T extends AndroidAuthSession> {
    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    private File find(String path) throws DropboxException {
        if (!session.isLinked()) {
            throw new DropboxException("Unauthorized: not signed in");
        }
        File f = StubServer.resolve("dropbox", path.startsWith("/") ? path.substring(1) : path);
        if (f == null) {
            throw new DropboxException("Path not found: " + path);
        }
        return f;
    }

    private static Entry entry(File f, String path, boolean list) {
        Entry e = new Entry();
        e.path = path;
        e.isDir = f.isDirectory();
        e.bytes = f.isDirectory() ? 0 : f.length();
        e.modified = new SimpleDateFormat(RESTUtility.DATE_FORMAT, Locale.US).format(new Date(f.lastModified()));
        if (list && e.isDir) {
            e.contents = new ArrayList<>();
            for (File c : StubServer.children(f)) {
                if (!c.isHidden()) {
                    e.contents.add(entry(c, (path.equals("/") ? "" : path) + "/" + c.getName(), false));
                }
            }
        }
        return e;
    }

    /**
     * The hash and rev are ignored, so each call lists afresh and never reports an unchanged
     * folder; too many entries give a plain DropboxException here, not the SDK's
     * DropboxServerException with status 406.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        String p = path.isEmpty() ? "/" : path;
        Entry e = entry(find(p), p, list);
        if (e.contents != null && e.contents.size() > fileLimit) {
            throw new DropboxException("Too many entries: " + e.contents.size());
        }
        return e;
    }

    /**
     * The rev is ignored, so the current local file is always copied.
     */
    public DropboxFileInfo getFile(String path, String rev, OutputStream os, final ProgressListener listener) throws DropboxException {
        File f = find(path);
        if (f.isDirectory()) {
            throw new DropboxException("Is a folder: " + path);
        }
        try {
            return new DropboxFileInfo(StubServer.copy(f, os, listener == null ? null : new StubServer.Progress() {
                @Override
                public void onProgress(long done, long total) {
                    listener.onProgress(done, total);
                }
            }));
        } catch (IOException e) {
            throw new DropboxException(e.getMessage());
        }
    }

    public DropboxFileInfo getThumbnail(String path, OutputStream os, ThumbSize size, ThumbFormat format, ProgressListener listener) throws DropboxException {
        try {
            long written = StubServer.thumbnail(find(path), size.width, size.height, os);
            if (written < 0) {
                throw new DropboxException("No thumbnail for " + path);
            }
            if (listener != null) {
                listener.onProgress(written, written);
            }
            return new DropboxFileInfo(written);
        } catch (IOException e) {
            throw new DropboxException(e.getMessage());
        }
    }

    /**
     * The link holds no expiry date here, unlike the SDK's DropboxLink, which also carries one.
     */
    public DropboxLink share(String path) throws DropboxException {
        File f = find(path);
        String rel = StubServer.relative("dropbox", f);
        return new DropboxLink(StubServer.httpsUrl() + "s/" + StubServer.encode(rel) + "/"
                + URLEncoder.encode(f.getName(), StandardCharsets.UTF_8).replace("+", "%20"));
    }

    public static class Entry {
        public List<Entry> contents;
        public String path;
        public boolean isDir;
        public String modified;
        public long bytes;

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        /** The parent folder with its trailing "/", "" for the root. */
        public String parentPath() {
            return path.equals("/") ? "" : path.substring(0, path.lastIndexOf('/') + 1);
        }
    }

    public static class DropboxFileInfo {
        private final long fileSize;

        DropboxFileInfo(long fileSize) {
            this.fileSize = fileSize;
        }

        public long getFileSize() {
            return fileSize;
        }
    }

    public static class DropboxLink {
        public final String url;

        DropboxLink(String url) {
            this.url = url;
        }
    }

    /**
     * Only two of the SDK's thumbnail sizes are offered here.
     */
    public enum ThumbSize {
        ICON_128x128(128, 128), BESTFIT_1024x768(1024, 768);

        final int width;
        final int height;

        ThumbSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * The SDK also offers PNG; only JPEG exists here.
     */
    public enum ThumbFormat {
        JPEG
    }
}
