package com.ixterel.connection;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.ixterel.CONSTANTS;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Class to manage all communication with Ixterel devices via Ixterel communication
 * protocol. An object of this class should be initialized first. Once initialized, the
 * communication with an Ixterel device can be enabled by creating a DeviceConnection object.
 */
public class ConnectionManager {
    private static final String LOGTAG = "ConnectionManager";
    private static final int    DEFAULT_BUFFER_SIZE = 1024 * 4;
    private Context             mContext;
    private AssetManager        mAssetManager;
    private ArrayList<DeviceConnection> mDeviceConnections;
    private String mResourcesPath;  // absolute folder path to which the resources will be copied.

    /**
     * Constructor
     *
     * @param context A Context object used for getting acccess to assets folder from where web
     *                page resources will be extracted.
     */
    public ConnectionManager(Context context) {
        mContext = context;
        mDeviceConnections = new ArrayList<>();
        mAssetManager = mContext.getAssets();
    }

    /**
     * Method to copy a stream from "from" to another stream of "to".
     * @param from The InputStream from which the data is read.
     * @param to The OutputStream to write to.
     * @return The number of read bytes.
     * @throws IOException if reading or writing fails.
     * @throws InterruptedException if the operation was interrupted.
     */
    private int copy(InputStream from, OutputStream to) throws IOException, InterruptedException {
        // The interrupt flag is checked only after each chunk is written, so a started write
        // completes first. Thread.interrupted() also clears the flag.
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int    bytesRead;
        int    totalRead = 0;

        try {
            while ((bytesRead = from.read(buffer)) != -1) {
                to.write(buffer, 0, bytesRead);
                totalRead += bytesRead;
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
            }
        } finally {
            from.close();
            to.close();
        }
        return totalRead;
    }

    /**
     * Cleans up the native connection layer.
     */
    public void clean() {
        // Only the list is cleared here; DeviceConnection objects still held by callers stay
        // reachable.
        NativeAConnection.nativeClean();
        mDeviceConnections.clear();
    }

    /**
     * Creates a DeviceConnection object for the DeviceConnectionOptions specified.
     *
     * @param connectionOptions The connection options to use for the DeviceConnection.
     * @return A DeviceConnection object to which DeviceConnectionListener should be set to receive
     * state updates.
     */
    public DeviceConnection createDeviceConnection(DeviceConnectionOptions connectionOptions) {
        DeviceConnection deviceConnection = new DeviceConnection(connectionOptions);

        // Kept in the list so that clean() can drop every connection this manager created.
        mDeviceConnections.add(deviceConnection);
        return deviceConnection;
    }

    /**
     * Initialize the ConnectionManager to enable establishing communication with a device.
     */
    public boolean init() {
        boolean isInitialized = false;

        // The trailing separator lets asset names be appended directly.
        mResourcesPath = mContext.getCacheDir().getAbsolutePath() + File.separator + CONSTANTS.WEBSERVER_RESOURCES_NAME + File.separator;
        Log.d(LOGTAG, "Initializing the ConnectionManager to " + mResourcesPath);
        new File(mResourcesPath).mkdirs();

        try {
            String[] files = mAssetManager.list(CONSTANTS.WEBSERVER_RESOURCES_NAME);
            for (String fileName: files) {
                Log.d(LOGTAG, "Copying " + fileName + " to " + mResourcesPath);
                try {
                    // Opening a folder asset throws FileNotFoundException, which is what sends it
                    // to the folder branch below. Only one level is copied, so a nested folder
                    // inside fails to open and ends init with false.
                    copy(mAssetManager.open(CONSTANTS.WEBSERVER_RESOURCES_NAME + File.separator + fileName),
                         new FileOutputStream(new File(mResourcesPath + fileName)));
                } catch(FileNotFoundException e) {
                    // This might be a folder - copy all its contents, without recursive
                    // implementation for the sake of simplicity.
                    Log.d(LOGTAG, "Copying files of folder" + fileName + " to " + mResourcesPath + File.separator + fileName);
                    String[] subFiles = mAssetManager.list(CONSTANTS.WEBSERVER_RESOURCES_NAME + File.separator + fileName);
                    new File(mResourcesPath + File.separator + fileName).mkdirs();
                    for (String subFile: subFiles) {
                        String srcPath = CONSTANTS.WEBSERVER_RESOURCES_NAME + File.separator + fileName + File.separator + subFile;
                        String dstPath = mResourcesPath + File.separator + fileName + File.separator + subFile;
                        Log.d(LOGTAG, "Copying sub-files " + srcPath + " to " + dstPath);
                        copy(mAssetManager.open(srcPath), new FileOutputStream(new File(dstPath)));
                    }
                }
            }

            Log.d(LOGTAG, "Assets were successfully copied");

            // The native webserver is started on port 1986 and serves the folder just filled. A
            // non-zero return means it failed to start.
            if (0 != NativeAConnection.nativeInit(CONSTANTS.DEFAULT_LOCAL_LISTENING_PORT, mResourcesPath)) {
                Log.d(LOGTAG, "Failed to init the native webserver");
            } else {
                Log.d(LOGTAG, "Successfully initialized the native webserver");
                isInitialized = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Returns false after an I/O error, an interruption or a native init failure. Assets are
        // copied again on every call.
        return isInitialized;
    }
}
