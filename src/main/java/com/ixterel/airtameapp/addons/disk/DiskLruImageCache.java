/*
 * Stores and loads Bitmaps as PNG files in a DiskLruCache under the thumbnails cache directory,
 * which drops least recently used entries beyond 20 MiB. Every method is synchronized on the
 * instance and turns IOExceptions into a log line. If opening failed or the cache was cleared,
 * every call does nothing and getBitmap returns null.
 */
package com.ixterel.airtameapp.addons.disk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ixterel.airtameapp.helper.Utils;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Thumbnail cache on disk, one PNG per key, kept by DiskLruCache
 */
public class DiskLruImageCache {
    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes.
     */
    private static final long MAX_SIZE = 20 * 1024 * 1024;

    private DiskLruCache cache;

    public DiskLruImageCache(Context context) {
        try {
            // App version 1 and one value per entry; stream index 0 below is that value.
            cache = DiskLruCache.open(new File(Utils.getDiskCacheDir(context, "thumbnails")), 1, 1, MAX_SIZE);
        } catch (IOException e) {
            Log.e("IxterelPresent", "DiskLruImageCache open error " + e.getMessage());
        }
    }

    public synchronized Bitmap getBitmap(String key) {
        Bitmap bitmap = null;
        if (cache != null) {
            try {
                DiskLruCache.Snapshot snapshot = cache.get(key);
                // A null snapshot means no entry for the key, so null is returned.
                if (snapshot != null) {
                    InputStream in = snapshot.getInputStream(0);
                    bitmap = BitmapFactory.decodeStream(in);
                    snapshot.close();
                }
            } catch (IOException e) {
                Log.e("IxterelPresent", "DiskLruImageCache get error " + key);
            }
        }
        return bitmap;
    }

    public synchronized void put(String key, Bitmap bitmap) {
        if (cache != null) {
            try {
                DiskLruCache.Editor editor = cache.edit(key);
                // DiskLruCache returns null while another edit of the key is open, and the bitmap
                // is then not stored.
                if (editor != null) {
                    OutputStream out = editor.newOutputStream(0);
                    // PNG is lossless, so the quality value of 100 has no effect.
                    boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                    // Committed only if encoding worked; otherwise abort keeps any earlier entry
                    // for the key.
                    if (written) {
                        editor.commit();
                        // Flush writes the cache journal to disk now.
                        cache.flush();
                    } else {
                        editor.abort();
                    }
                }
            } catch (IOException e) {
                Log.e("IxterelPresent", "DiskLruImageCache put error " + key);
            }
        }
    }

    public synchronized void clearCache() {
        if (cache != null) {
            try {
                // Deletes the cache directory and its files; this instance then does nothing for
                // the rest of its life.
                cache.delete();
                cache = null;
            } catch (IOException e) {
                Log.e("IxterelPresent", "DiskLruImageCache clear error " + e.getMessage());
            }
        }
    }
}
