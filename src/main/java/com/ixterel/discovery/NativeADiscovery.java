package com.ixterel.discovery;

/**
 * Static bridge to the native discovery library; one listener serves the whole process.
 */
public class NativeADiscovery {

    static {
        try {
            // Libraries load in this fixed order the first time the class is used. A failed load
            // throws UnsatisfiedLinkError, which is an Error and is not caught by this Exception
            // handler.
            System.loadLibrary("websockets");
            System.loadLibrary("ixterel-browser");
            System.loadLibrary("ixterel-discovery");
            System.loadLibrary("com_ixterel_sdk");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /*
     * A Listener to the native device discovery events
     */
    private static NativeDiscoveryListener mNativeDiscoveryListener = null;


    /**
     * Handles the native device discovery and it gets called in the DeviceDiscovery thread.
     *
     * @return the result of the native handler
     */
    public static native int nativeHandle();

    /**
     * Initializes the native device discovery.
     *
     * @param deviceName The name of the device used during device discovery.
     * @return {@code true} if the native initialization was successful. Otherwise it returns {@code false}.
     */
    public static native boolean nativeInit(String deviceName);

    /**
     * Cleans up the resources used by the native device discovery.
     */
    public static native void nativeCleanup();

    /**
     * Executes a lookup on the local network.
     */
    public static native void nativeScan();

    /**
     * Called by the native device discovery when a new device has been added.
     *
     * @param deviceDescriptor the device that is online
     */
    public static void deviceOnline(DeviceDescriptor deviceDescriptor) {
        // Entry point for native code. Events that arrive while no listener is registered are
        // dropped.
        if (mNativeDiscoveryListener != null) {
            mNativeDiscoveryListener.deviceOnline(deviceDescriptor);
        }
    }

    /**
     * Sets the native device discovery listener.
     *
     * @param nativeDiscoveryListener the listener, or null to unregister
     */
    public static void setNativeDiscoveryListener(NativeDiscoveryListener nativeDiscoveryListener) {
        /*
         * Register / unregister the device discovery listener
         */
        mNativeDiscoveryListener = nativeDiscoveryListener;
    }

    /**
     * This interface is to used by the native code to notify when a
     * device was added to the network.
     */
    public interface NativeDiscoveryListener {
        void deviceOnline(DeviceDescriptor deviceDescriptor);
    }
}
