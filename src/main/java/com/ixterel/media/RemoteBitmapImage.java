package com.ixterel.media;

import android.graphics.Bitmap;

/**
 * This class represents an image backed by a Bitmap.
 *
 * Showing and caching are not implemented.
 */
public class RemoteBitmapImage extends RemoteImage
{
    /**
     * Holds only the bitmap. Show and cache do nothing, so mImageId stays at 0.
     */
    Bitmap mBitmap;
    public RemoteBitmapImage(Bitmap bitmap)
    {
        mBitmap = bitmap;
    }

    @Override
    void showImage(String deviceIp)
    {
        //TODO: add implementation
    }
    @Override
    void cacheImage(String deviceIp)
    {
        //TODO: add implementation
    }
}
