package com.ixterel.media;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ixterel.connection.DeviceConnection;
import com.ixterel.connection.NativeAConnection;
import com.ixterel.connection.NativeAConnection.PictureDeliveryState;

/**
 * This class is responsible for showing images on a remote ixterel device
 * as well as other operations on images and pictures like waiting for delivery.
 */
public class RemoteImageViewer implements NativeAConnection.NativePictureDeliveryStateListener
{
    private static final String TAG = "RemoteImageViewer";
    /**
     * The worker blocks for at most this long per picture while waiting for the delivered state.
     */
    private static final long PICTURE_DELIVERY_TIMEOUT_MS = 5000;

    DeviceConnection mDeviceConnection;
    Object mPictureDeliveryLock = new Object();
    int mImagePictureId;

    private WorkerThread mWorkerThread;
    private DeliveryProgressListener mProgressListener;

    public RemoteImageViewer(DeviceConnection deviceConnection)
    {
        mDeviceConnection = deviceConnection;
        // start() blocks until the worker's handler exists, so showImage can post messages right
        // after construction.
        mWorkerThread = new WorkerThread(this);
        mWorkerThread.start();
        // Delivery events come through a static native listener, so this viewer receives them for
        // any device and checks the ip itself.
        NativeAConnection.setNativePictureDeliveryStateListener(this);
    }

    /**
     * Caches the specified image.
     *
     * @param image the image to cache
     */
    public void cacheImage(RemoteImage image)
    {
        image.cacheImage(mDeviceConnection.getDeviceIp());
    }

    /**
     * Hides the current screen.
     */
    public void hideScreen()
    {
        NativeAConnection.hideScreen(mDeviceConnection.getDeviceIp());
    }

    /**
     * Stops any currently playing video or picture.
     */
    public void killMedia()
    {
        NativeAConnection.killMedia(mDeviceConnection.getDeviceIp());
    }

    /*
     * An method to be called from the native code to notify the picture delivery state.
     *
     * @see com.ixterel.connection.NativeAConnection.NativePictureDeliveryStateListener#pictureDeliveryState(java.lang.String, int, com.ixterel.connection.NativeAConnection.PictureDeliveryState, int)
     */
    @Override
    public void pictureDeliveryState(String deviceIp, int pictureId, PictureDeliveryState state, int progress)
    {
        Log.d(TAG, "Picture " + pictureId + " changed state to " + state +
                    " on " + deviceIp + " progress=" + progress);

        synchronized (mPictureDeliveryLock)
        {
            // Wakes the worker only for the picture it is waiting on, in the delivered state, on
            // this viewer's device. notify is called while holding the lock, as Object.notify
            // requires.
            if (pictureId == mImagePictureId && state == PictureDeliveryState.PICTURE_STATE_DELIVERED && mDeviceConnection.getDeviceIp().equals(deviceIp))
                mPictureDeliveryLock.notify();
        }

        // Progress is forwarded for every state change, whatever the picture or device.
        if (mProgressListener != null)
            mProgressListener.progressChanged(deviceIp, pictureId, progress);
    }

    /**
     * Sets the delivery progress listener.
     *
     * @param listener the listener to notify about delivery progress
     */
    public void setDeliveryProgressListener(DeliveryProgressListener listener)
    {
        mProgressListener = listener;
    }

    /**
     * Sends the specified image to the device.
     *
     * @param image the image to show
     */
    public void showImage(RemoteImage image)
    {
        // mHandler is set once start() has returned; it can be null only if that wait was
        // interrupted.
        if (mWorkerThread.mHandler != null)
        {
            Message msg = mWorkerThread.mHandler.obtainMessage(PictureHandler.MSG_SHOW_PICTURE, image);
            // Drops every queued show request so only the newest image is shown. The picture the
            // worker is handling now is not affected. The message obtained above is not yet
            // queued, so it survives this.
            mWorkerThread.mHandler.removeCallbacksAndMessages(null);
            Log.d(TAG,"Sending a new showImage message");
            mWorkerThread.mHandler.sendMessage(msg);
        }
    }

    public void showScreen()
    {
        NativeAConnection.showScreen(mDeviceConnection.getDeviceIp());
    }

    /**
     * Zooms in on the image.
     *
     * @param image the image to zoom
     * @param zoomLevel the zoom level
     * @param zoomX the x coordinate of the zoom point
     * @param zoomY the y coordinate of the zoom point
     */
    public void zoomImage(RemoteImage image, float zoomLevel, float zoomX, float zoomY)
    {
        image.zoomImage(mDeviceConnection.getDeviceIp(), zoomLevel,zoomX,zoomY);
    }

    /**
     * This interface is used to report the delivery progress
     * of pictures sent to the remote Ixterel device.
     */
    public interface DeliveryProgressListener
    {
        /**
         * Called when the delivery state of a picture changes.
         * @param deviceIp the device ip.
         * @param pictureId the id of the picture.
         * @param progress the delivery progress.
         */
        void progressChanged(String deviceIp, int pictureId, int progress);
    }

    /**
     * Runs on the worker's looper. Overriding dispatchMessage handles each message directly,
     * without a callback.
     */
    static class PictureHandler extends Handler
    {
        static final int MSG_SHOW_PICTURE = 0;

        final RemoteImageViewer viewer;
        PictureHandler(RemoteImageViewer imageViewer)
        {
            this.viewer = imageViewer;
        }

        @Override
        public void dispatchMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_SHOW_PICTURE:
                    RemoteImage image = (RemoteImage) msg.obj;
                    // Decoding and sending run here on the worker thread, not on the caller's
                    // thread.
                    image.showImage(viewer.mDeviceConnection.getDeviceIp());
                    synchronized (viewer.mPictureDeliveryLock)
                    {
                        // Read after showImage, because showImage is what assigns the image id.
                        viewer.mImagePictureId = image.getImageId();
                        try {
                            // Blocks the worker, so later show requests wait in the queue. It
                            // resumes on delivery or after 5 s, whichever comes first.
                            viewer.mPictureDeliveryLock.wait(PICTURE_DELIVERY_TIMEOUT_MS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    static class WorkerThread extends Thread
    {
        final RemoteImageViewer viewer;

        private Object mLock = new Object();
        Handler mHandler = null;

        public WorkerThread(RemoteImageViewer imageViewer)
        {
            this.viewer = imageViewer;
        }

        public void run()
        {
            // Must run before the Handler is created, since the Handler binds to this thread's
            // looper.
            Looper.prepare();

            mHandler = new PictureHandler(viewer);
            synchronized (mLock)
            {
                // Signals start() only after mHandler has been assigned.
                mLock.notifyAll();
            }

            // Processes messages until the looper quits; nothing shown here quits it.
            Looper.loop();
        }

        public synchronized void start()
        {
            super.start();

            try
            {
                // Wait until the worker thread has created its handler
                synchronized (mLock)
                {
                    // The loop covers both spurious wakeups and the case where run() already
                    // notified before this wait began.
                    while (mHandler == null)
                    {
                        mLock.wait();
                    }
                }
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }
}
