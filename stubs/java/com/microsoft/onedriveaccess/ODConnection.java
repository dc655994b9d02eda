// Stand-in for the OneDrive access library (com.microsoft.onedriveaccess): serves the folder of system property
// stub.onedrive.dir (default java.io.tmpdir/stub-onedrive) as the account. Item ids are made from paths, "root" is
// the root; callbacks run on a worker thread; content and thumbnail URLs point at com.ixterel.stubs.StubServer.
package com.microsoft.onedriveaccess;

import android.util.Log;

import com.ixterel.stubs.StubServer;
import com.microsoft.authenticate.AuthClient;
import com.microsoft.onedriveaccess.model.Folder;
import com.microsoft.onedriveaccess.model.Item;
import com.microsoft.onedriveaccess.model.Thumbnail;
import com.microsoft.onedriveaccess.model.ThumbnailSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

public class ODConnection {
    /**
     * Callbacks run on this single worker thread. Retrofit on Android delivers asynchronous
     * callbacks on the main thread instead.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private final AuthClient client;
    private boolean verbose;

    public ODConnection(AuthClient client) {
        this.client = client;
    }

    public void setVerboseLogcatOutput(boolean verbose) {
        this.verbose = verbose;
    }

    public IOneDriveService getService() {
        return new IOneDriveService() {
            @Override
            public void getItemId(final String itemId, final Map<String, String> options, final Callback<Item> callback) {
                EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The URL only appears in responses and log lines; no HTTP request is
                        // made. Items are read straight from the local folder, where the real
                        // library calls the OneDrive REST service.
                        String url = StubServer.httpUrl() + "v1.0/drive/items/" + itemId;
                        if (client.getSession() == null || client.getSession().isExpired()) {
                            callback.failure(RetrofitError.httpError(url, response(url, 401), null, Item.class));
                            return;
                        }
                        File f = StubServer.resolve("onedrive", itemId.equals("root") ? "" : StubServer.decode(itemId));
                        if (f == null) {
                            callback.failure(RetrofitError.httpError(url, response(url, 404), null, Item.class));
                            return;
                        }
                        String expand = options == null ? null : options.get("expand");
                        Item item = item(f, expand != null && expand.contains("thumbnails"));
                        if (f.isDirectory() && expand != null && expand.contains("children")) {
                            item.Children = new ArrayList<>();
                            for (File c : StubServer.children(f)) {
                                if (!c.isHidden()) {
                                    item.Children.add(item(c, expand.contains("children(expand=thumbnails)")));
                                }
                            }
                        }
                        if (verbose) {
                            Log.d("ODConnection", "GET " + url + " " + options);
                        }
                        callback.success(item, response(url, 200));
                    }
                });
            }
        };
    }

    private static Response response(String url, int status) {
        return new Response(url, status, status == 200 ? "OK" : "Error", Collections.<Header>emptyList(), null);
    }

    private static Item item(File f, boolean thumbnails) {
        String rel = StubServer.relative("onedrive", f);
        Item item = new Item();
        item.Id = rel.isEmpty() ? "root" : StubServer.encode(rel);
        item.Name = rel.isEmpty() ? "root" : f.getName();
        item.Size = StubServer.totalSize(f);
        item.LastModifiedDateTime = new Date(f.lastModified());
        item.Thumbnails = new ArrayList<>();
        if (f.isDirectory()) {
            item.Folder = new Folder();
            item.Folder.ChildCount = StubServer.children(f).length;
        } else {
            item.Content_downloadUrl = StubServer.httpUrl() + "file/onedrive/" + item.Id;
            if (thumbnails && StubServer.mimeType(f).startsWith("image/")) {
                ThumbnailSet set = new ThumbnailSet();
                set.Small = thumbnail(item.Id, 96);
                set.Medium = thumbnail(item.Id, 176);
                set.Large = thumbnail(item.Id, 800);
                item.Thumbnails.add(set);
            }
        }
        return item;
    }

    private static Thumbnail thumbnail(String id, int size) {
        Thumbnail t = new Thumbnail();
        t.Url = StubServer.httpUrl() + "thumb/onedrive/" + id + "?size=" + size;
        return t;
    }
}
