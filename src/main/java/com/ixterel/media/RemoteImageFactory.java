package com.ixterel.media;

import android.graphics.Bitmap;

/**
 * A factory for creating new {@link com.ixterel.media.RemoteImage} objects.
 */
public class RemoteImageFactory
{
    /**
     * Creates a new RemoteImage object.
     *
     * @param bitmap The Bitmap of the image.
     *
     * @return a new bitmap backed image
     */
    public static RemoteImage createImage(Bitmap bitmap)
    {
        // Showing and caching are no-ops for this type.
        return new RemoteBitmapImage(bitmap);
    }

    /**
     * Creates a new RemoteImage object.
     *
     * @param filename The name of the image file.
     *
     * @return a new JPEG file backed image
     */
    public static RemoteImage createImage(String filename)
    {
        // The constructor reads the file's dimensions and EXIF orientation immediately.
        return new RemoteJpegImage(filename);
    }

}
