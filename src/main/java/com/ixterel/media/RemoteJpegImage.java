/*
 * Sends a JPEG file to a remote device as an in-memory byte array, scaled down first when it is
 * too large. The constructor reads only the image bounds and EXIF orientation, so no pixel data or
 * file bytes are held until showImage is first called. showImage then derives a power-of-two
 * sample size from the stored dimensions against a 1920x1080 target. If that size is above 1, the
 * file is decoded at reduced size and re-encoded as JPEG; otherwise the file bytes are read as
 * they are. The bytes are kept in mData for later calls, and the id returned by the native send
 * becomes the image id.
 */
package com.ixterel.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Log;

import com.ixterel.connection.NativeAConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class RemoteJpegImage extends RemoteImage
{
    private static final String TAG = "RemoteJpegImage";
    private String mPath;
    private byte[] mData;
    private int mHeigth;
    private int mWidth;
    private int mCameraOrientation;

    /**
     * Selects which branch calculateInSampleSize takes; MODE_AREA limits total pixel count rather
     * than each side separately.
     */
    private static final int scalingMode = RemoteJpegImage.MODE_AREA;

    /**
     * The allowed pixel count is this factor times the requested area: for 1920x1080 that is 1.5 *
     * 2,073,600 = 3,110,400 pixels.
     */
    private static final float AREA_MAX_FACTOR = 1.5f;
    private static final int MODE_BELLOW = 1;
    private static final int MODE_ABOVE = 2;
    private static final int MODE_AREA = 3;
    private static final int MODE_NO_RESIZE = 4;

    private static final int PREVIEW_WIDTH = 1920;
    private static final int PREVIEW_HEIGTH = 1080;

    public RemoteJpegImage(String path)
    {
        mPath = path;
        initDimensions();

        // Allocate memory for the picture only when required
        // This is to avoid an extra buffer being allocated and NOT being used
        // We initialize it to null
        mData = null;
    }

    /**
     * Returns 1 or a larger power of two, doubled step by step, for use as BitmapFactory
     * inSampleSize. It reads mWidth and mHeigth, so it relies on initDimensions having run in the
     * constructor.
     */
    private int calculateInSampleSize(int reqWidth, int reqHeigth)
    {
        int sampleSize = 1;

        // Raw height and width of image
        int height = mHeigth;
        int width = mWidth;

        switch (scalingMode)
        {
            // Keeps both decoded sides above the request. Example: 4000x3000 against 1920x1080
            // gives halves 2000 and 1500, which pass at sample size 1, so it doubles to 2; 2000/2
            // = 1000 is not above 1920, so the result is 2.
            case MODE_ABOVE:
                if (height > reqHeigth || width > reqWidth)
                {

                    // Calculate ratios of height and width to requested height
                    // and width
                    final int halfHeight = height / 2;
                    final int halfWidth = width / 2;

                    // Calculate the largest inSampleSize value that is a power
                    // of 2 and keeps both
                    // height and width larger than the requested height and
                    // width.
                    while ((halfHeight / sampleSize) > reqHeigth
                            && (halfWidth / sampleSize) > reqWidth)
                    {
                        sampleSize *= 2;
                    }
                }
                break;
            case MODE_BELLOW:
                if (height > reqHeigth || width > reqWidth)
                {

                    height /= sampleSize;
                    width /= sampleSize;

                    while (height > reqHeigth || width > reqHeigth)
                    {
                        sampleSize *= 2;
                        height = mHeigth / sampleSize;
                        width = mWidth / sampleSize;
                    }
                }
                break;
            // Example: 4000x3000 is 12,000,000 pixels, above 3,110,400, so the size doubles to 2,
            // giving 2000x1500 = 3,000,000, which fits, so 2 is returned. A 1920x1080 image fits
            // at once and keeps 1.
            case MODE_AREA:

                width = mWidth;
                height = mHeigth;

                float areaMax = AREA_MAX_FACTOR * reqWidth * reqHeigth;

                while (width * height > areaMax)
                {
                    Log.d(TAG, "Resizing down");
                    sampleSize *= 2;
                    width = mWidth / sampleSize;
                    height = mHeigth / sampleSize;
                }

                break;

            case MODE_NO_RESIZE:
                // no resizing needed
                break;
            default:
                break;
        }
        return sampleSize;
    }
    
    /**
     * Reads the whole file in 8 KB chunks. On an IOException it returns null, so showImage sends
     * nothing and leaves mData null.
     */
    private static byte[] convertFileToByteArray(File base_file) {
        byte[] rawBitmap = null;
        try {
            InputStream inputStream = new FileInputStream(base_file);
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024 * 8];

            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            rawBitmap = byteBuffer.toByteArray();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return rawBitmap;
    }

    private void initDimensions()
    {
        BitmapFactory.Options dimensionOptions = new BitmapFactory.Options();
        // With this flag, decodeFile only fills outWidth and outHeight and allocates no pixels, so
        // construction stays cheap even for large photos.
        dimensionOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(mPath, dimensionOptions);
        mWidth = dimensionOptions.outWidth;
        mHeigth = dimensionOptions.outHeight;

        // Read the Orientation tag and set the corresponding camera orientation
        // header attribute that will be sent to the remote device
        // Falls back to normal when the tag is missing or the file cannot be read. Mirrored and
        // transposed orientations also map to 0 below.
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try
        {
            orientation = new ExifInterface(mPath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        // The degrees value travels with the bytes to showPictureFromMemory; the pixels themselves
        // are never rotated here.
        switch (orientation)
        {
            case ExifInterface.ORIENTATION_ROTATE_90:
                mCameraOrientation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                mCameraOrientation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                mCameraOrientation = 270;
                break;
            case ExifInterface.ORIENTATION_NORMAL:
                mCameraOrientation = 0;
                break;
            default:
                mCameraOrientation = 0;
        }

        Log.d(TAG, " Initialized original bitmap dimensions to " + mWidth
                + "x" + mHeigth + " and orientation " + mCameraOrientation);
    }

    @Override
    void cacheImage(String deviceIp)
    {
        // Not implemented yet
    }

    @Override
    void showImage(String deviceIp)
    {
        try
        {
            // Only decode and send the picture if we already haven't done it
            // previously.
            if (mData == null)
            {
                // The sample size is computed once here; after mData is set, later calls skip
                // decoding entirely.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = calculateInSampleSize(PREVIEW_WIDTH,
                        PREVIEW_HEIGTH);

                // if no scaling is needed we just read the file directly
                if (options.inSampleSize != 1)
                {

                    ByteArrayOutputStream jpegBuffer = new ByteArrayOutputStream();

                    Log.d(TAG, "Delivering picture with scaling: " + options.inSampleSize);

                    options.inJustDecodeBounds = false;

                    long t1 = System.nanoTime() / 1000000;
                    Bitmap bmp = BitmapFactory.decodeFile(mPath, options);
                    long t2 = System.nanoTime() / 1000000;

                    // When decoding fails, the method returns without sending. mData stays null,
                    // so the next call tries to decode again.
                    if (bmp == null)
                    {
                        return;
                    }

                    // The reduced bitmap is encoded back to JPEG at quality 80, so the device
                    // always receives JPEG bytes. The bitmap is recycled right after, leaving only
                    // the compressed copy in memory.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, jpegBuffer);
                    long t3 = System.nanoTime() / 1000000;
                    Log.d(TAG, "Decode+resize time: " + (t2 - t1) + ", compress time: " + (t3 - t2));

                    Log.d(TAG, " Initialized scaled_bitmap dimensions to "
                            + bmp.getWidth() + "x" + bmp.getHeight()
                            + " with sampleSize " + options.inSampleSize);

                    bmp.recycle();

                    mData = jpegBuffer.toByteArray();
                } else
                {
                    Log.d(TAG, "Delivering picture without rescaling");
                    mData = convertFileToByteArray(new File(mPath));
                }
            }

            Log.d("jdoe", "Showing image from path: " + mPath);

            // The returned id is stored as mImageId. RemoteImageViewer's handler reads it after
            // this call to match later delivery-state callbacks.
            if (mData != null)
                mImageId = NativeAConnection.showPictureFromMemory(deviceIp,
                        mData, mCameraOrientation);
        } catch (OutOfMemoryError memError)
        {
            // Catching the error keeps the calling thread running. If it is thrown before mData is
            // assigned, mData stays null and a later call starts over.
            Log.w(TAG, "Out of memory error. Cannot decode and send the picture to the remote deviec");
            memError.printStackTrace();
        }
    }
}
