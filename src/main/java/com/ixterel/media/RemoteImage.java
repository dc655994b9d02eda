package com.ixterel.media;

import android.graphics.Bitmap;

import com.ixterel.connection.NativeAConnection;

/**
 * This class represents a image that can be sent
 * to a remote Ixterel device.
 * It is an abstract class.
 */
public abstract class RemoteImage
{
    private int mImageCacheId;
    /**
     * Starts at zoom 1.0 at point (0, 0), so a first call with exactly those values sends nothing.
     * Float != is exact, and NaN always compares unequal, so NaN always sends.
     */
    private float mPreviousZoomLevel = 1.0f;
    private float mPreviousZoomX;
    private float mPreviousZoomY;

    /**
     * Set by subclasses when a picture is shown. The viewer matches it against delivery
     * notifications.
     */
    protected int mImageId;
    protected Bitmap mThumbnail;

    /**
     * Shows the image on the remote device with the specified ip address.
     *
     * @param deviceIp the ip address of the remote device
     */
    abstract void showImage(String deviceIp);

    /**
     * Caches the image on the remote device with the specified ip address.
     *
     * @param deviceIp the ip address of the remote device
     */
    abstract void cacheImage(String deviceIp);

    /**
     * Returns the id of the image
     * @return the image id.
     */
    public int getImageId()
    {
        return mImageId;
    }

    /**
     * Sets the bitmap thumbnail for the image.
     *
     * @param thumbnail the thumbnail bitmap
     */
    public void setBitmapThumbnail(Bitmap thumbnail)
    {
        mThumbnail = thumbnail;
    }

    /**
     * Allows zooming at the specified point in the picture and the zoom level.
     *
     * @param deviceIp the ip address of the remote device
     * @param zoomFactor the zoom level
     * @param posX the x coordinate of the zoom point
     * @param posY the y coordinate of the zoom point
     */
    public void zoomImage(String deviceIp, float zoomFactor, float posX, float posY)
    {
        /**
         * Only zoom if the last zoom levels are different from the current zoom levels.
         */
        if(zoomFactor != mPreviousZoomLevel || posX != mPreviousZoomX || posY != mPreviousZoomY)
            NativeAConnection.zoomImage(deviceIp, zoomFactor,posX,posY);

        /**
         * Save the previous zoom levels.
         */
        mPreviousZoomLevel = zoomFactor;
        // Stored whether or not a command was sent; when nothing was sent, the values were already
        // equal.
        mPreviousZoomX = posX;
        mPreviousZoomY = posY;
    }
}
