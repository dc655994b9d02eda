// Stand-in for the Box Android content SDK (com.box.androidsdk.content): lists a folder of the directory of system
// property stub.box.dir (default java.io.tmpdir/stub-box); ids are made from paths, "0" is the root.
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;
import com.ixterel.stubs.StubServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class BoxRequestsFolder {

    static File find(String id, BoxSession session) throws BoxException {
        if (!session.isAuthenticated()) {
            throw new BoxException("Unauthorized: not signed in");
        }
        File f = StubServer.resolve("box", id.equals("0") ? "" : StubServer.decode(id));
        if (f == null) {
            throw new BoxException("Not found: " + id);
        }
        return f;
    }

    public static class GetFolderItems {
        private final String folderId;
        private final BoxSession session;
        private List<String> fields;

        public GetFolderItems(String folderId, BoxSession session) {
            this.folderId = folderId;
            this.session = session;
        }

        /** Only the named fields (comma separated) come back filled in, besides id and type. */
        public GetFolderItems setFields(String... fields) {
            this.fields = new ArrayList<>();
            for (String f : fields) {
                this.fields.addAll(Arrays.asList(f.split(",")));
            }
            return this;
        }

        /**
         * With no setFields call every field comes back filled in here, while the Box service
         * returns only its default fields.
         */
        private boolean has(String field) {
            return fields == null || fields.contains(field);
        }

        /**
         * Reads the local folder at once and returns all its children in one result, where the SDK
         * request calls the Box service and pages its items.
         */
        public BoxIteratorItems send() throws BoxException {
            File dir = find(folderId, session);
            if (!dir.isDirectory()) {
                throw new BoxException("Not a folder: " + folderId);
            }
            List<BoxItem> items = new ArrayList<>();
            for (File c : StubServer.children(dir)) {
                // Hidden local files are left out.
                if (c.isHidden()) {
                    continue;
                }
                String id = StubServer.encode(StubServer.relative("box", c));
                String name = has("name") ? c.getName() : null;
                Date modified = has("modified_at") ? new Date(c.lastModified()) : null;
                Long size = has("size") ? StubServer.totalSize(c) : null;
                items.add(c.isDirectory() ? new BoxFolder(id, name, modified, size) : new BoxItem(id, name, modified, size));
            }
            return new BoxIteratorItems(items);
        }
    }
}
