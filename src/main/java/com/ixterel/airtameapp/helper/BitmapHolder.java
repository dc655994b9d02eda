package com.ixterel.airtameapp.helper;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.ixterel.airtameapp.media.MediaModel;

/**
 * Thumbnails in memory, per media and position, shared by the grid, list, fullscreen and present views
 */
public class BitmapHolder {

    private static final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };

    private BitmapHolder() {
    }

    private static String getKey(MediaModel media, int position) {
        return media.getModeId() + "|" + media.getFolderPath() + "|" + media.getFilePath() + "|" + position;
    }

    public static Bitmap get(MediaModel media, int position) {
        String key = getKey(media, position);
        Bitmap bitmap = cache.get(key);
        // Views recycle the bitmaps they drop, so a recycled one is gone.
        if (bitmap != null && bitmap.isRecycled()) {
            cache.remove(key);
            bitmap = null;
        }
        return bitmap;
    }

    public static void put(MediaModel media, int position, Bitmap bitmap) {
        cache.put(getKey(media, position), bitmap);
    }

    public static void remove(MediaModel media, int position) {
        cache.remove(getKey(media, position));
    }

    public static void clearAll() {
        cache.evictAll();
    }
}
