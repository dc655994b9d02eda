package com.ixterel.discovery;

import android.util.Log;

import java.util.HashMap;

/**
 * This class is responsible for discovering Ixterel devices on the local network.
 */
public class DeviceDiscovery implements NativeADiscovery.NativeDiscoveryListener, Runnable {
    /**
     * Timing: timeouts are checked once more than 22 s have passed. A device expires after 10 * 22
     * s = 220 s of silence and counts as about to expire after 7.5 * 22 s = 165 s.
     */
    static String TAG = "DeviceDiscovery";
    static boolean DEBUG = true;

    /*
     * Sleep time in milliseconds of the discovery thread's loop
     */
    private static final int THREAD_WAITING_TIME = 1000;

    /*
     * Interval in milliseconds between two checks
     * of the device list for expired devices
     */
    private static final int CHECK_TIMEOUT_INTERVAL = 22 * 1000;


    /*
     * For any device, this is the timeout after which the respective
     * device will no longer be listed as available on the local network
     * if no advertisement packet is received within DEVICE_TIMEOUT milliseconds
     */
    private static final int DEVICE_TIMEOUT = 10 * CHECK_TIMEOUT_INTERVAL;

    /**
     * Loop flag for run(). init() sets it before the thread starts, and clean() clears it to end
     * the loop.
     */
    private volatile boolean running;

    /*
     * Holds the previous time the device was checked for timeout
     */
    private long previousCheckTimeoutTime = System.currentTimeMillis();

    /*
     * This list contains all the ixterel devices found on the network.
     * It is implemented as a HashMap keyed by the device ip
     */
    public static HashMap<String, DeviceInfo> mDeviceList;

    /*
     * A thread handling the timing operations and timeouts
     */
    private Thread mDiscoveryThread;

    /*
     * A listener providing feedback upon adding
     * and removing devices on the network
     */
    private DeviceDiscoveryListener mDeviceDiscoveryListener;

    /*
     * The name of the device
     */
    private String mDeviceName;

    static {
        // The map is static, so every DeviceDiscovery instance shares the same device list.
        mDeviceList = new HashMap<String, DeviceInfo>();
    }

    /**
     * Constructor
     *
     * @param deviceName the desired name of the device
     */
    public DeviceDiscovery(String deviceName)
    {
        /*
         * Save the device name
         */
        mDeviceName = deviceName;
        running = false;
    }

    /**
     * Checks the timer managed by each {@link DeviceInfo} entry in the list of devices on the network.
     * Expired devices are removed from the list and reported to the listener. If any device
     * is about to expire, a scan request is sent.
     */
    private void checkDeviceTimeouts()
    {
        if(DEBUG) Log.d(TAG ,"check device timeouts..");
        boolean aboutToExpire = false;

        /*
         * Iterate through the keys of the device list.
         */
        String[] ips = mDeviceList.keySet().toArray(new String[0]);
        // Iterate over a copy of the keys, because removing entries while iterating the HashMap
        // itself would throw ConcurrentModificationException.
        for (String ip : ips) {

            /*
             * Extract the device information from the device list
             */
            DeviceInfo deviceInfo = mDeviceList.get(ip);

            /*
             * Check if the device is expired
             */
            if (deviceInfo.hasExpired()) {
                if(DEBUG) Log.w(TAG, "Device timeout ! " + deviceInfo.device.getName() );

                /*
                 * Notify the listener about the situation.
                 */
                if (mDeviceDiscoveryListener != null) {
                    // The listener is told before the entry leaves the list, so the map still
                    // holds the device during the callback.
                    mDeviceDiscoveryListener.deviceRemoved(deviceInfo.device);
                }

                /*
                 * Remove the device from the list
                 */
                mDeviceList.remove(deviceInfo.device.getIP());

                /*
                 * Check if the device is about to expire
                 */
            } else if (deviceInfo.isAboutToExpire()) {
                if(DEBUG) Log.w(TAG, "Device will soon timeout! " + deviceInfo.device.getName() );

                /*
                 * raise the flag so that a scan request is sent
                 * outside the loop
                 */
                aboutToExpire = true;

            }
        }

        /*
         * Send a scan request to the network.
         */
        if (aboutToExpire) {
            // One scan covers every device near expiry. Any reply that reaches deviceOnline resets
            // that device's timer.
            scan();
        }
    }

    /**
     * @return True if <code>CHECK_TIMEOUT_INTERVAL</code> milliseconds
     * have elapsed since the previously recorded timeout check.
     */
    private boolean isCheckTimeoutTime()
    {
        // The first check happens at least 22 s after construction, because
        // previousCheckTimeoutTime starts at construction time.
        long deltaTime = System.currentTimeMillis() - previousCheckTimeoutTime;
        return deltaTime > CHECK_TIMEOUT_INTERVAL;
    }

    /**
     * Adds a device discovery listener to monitor the
     * device discovery results.
     *
     * @param deviceDiscoveryListener the listener to notify
     */
    public void addDiscoveryListener(DeviceDiscoveryListener deviceDiscoveryListener) {
        /*
         * Set the device discovery listener
         */
        mDeviceDiscoveryListener = deviceDiscoveryListener;
    }

    /**
     * Removes a device discovery listener from monitoring the
     * device discovery results.
     *
     * @param deviceDiscoveryListener the listener to remove
     */
    public void removeDiscoveryListener(DeviceDiscoveryListener deviceDiscoveryListener) {

        /*
         * Remove the device discovery listener
         */
        mDeviceDiscoveryListener = null;
    }

    /**
     * Cleans the resources used by the device discovery.
     */
    public void clean() {
        /*
         * Stop the thread
         */
        running = false;
        // Requires a successful init(), since mDiscoveryThread is null until then. Joining first
        // means the loop has stopped calling nativeHandle before the native resources are freed.
        try {
            // Waits up to one loop pass: the current nativeHandle call plus a 1 s sleep.
            mDiscoveryThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        /*
         * Delete the resources allocated by the native code
         */
        NativeADiscovery.nativeCleanup();
    }

    /*
     * Updates the device list and handles the device discovery notifications by delegating it to the {@link mDeviceDiscoveryListener}.
     * @see com.ixterel.discovery.NativeADiscovery.NativeDiscoveryListener#deviceOnline(com.ixterel.discovery.DeviceDescriptor)
     */
    @Override
    public void deviceOnline(DeviceDescriptor deviceDescriptor) {
        /*
         * Log the call
         */
        if(DEBUG) Log.d(TAG,"Device online " + deviceDescriptor.getName());

        /*
         * Check if the device is already in the list of known devices
         */
        if (mDeviceList.containsKey(deviceDescriptor.getIP())) {
            /* reset the device info timer */
            mDeviceList.get(deviceDescriptor.getIP()).resetTimer();
        } else {
            /* add device to list */
            mDeviceList.put(deviceDescriptor.getIP(), new DeviceInfo(deviceDescriptor));
        }

        // Entries are keyed by ip, so a repeat advertisement only resets the stored entry's timer
        // and keeps the first descriptor. deviceAdded still fires on every advertisement, repeats
        // included.
        if (mDeviceDiscoveryListener != null) {
            mDeviceDiscoveryListener.deviceAdded(deviceDescriptor);
        }

    }

    /**
     * Initializes the device discovery resources.
     *
     * @return true if the native device discovery was initialized, false otherwise
     */
    public boolean init() {
        boolean ret = false;
        /*
         * Call the native device discovery's initialization
         */
        if (NativeADiscovery.nativeInit(mDeviceName)) {
            /*
             * Initialize the worker thread and set its variables
             */
            mDiscoveryThread = new java.lang.Thread(this);
            // Set before start() so the new thread does not see false and exit at once. The native
            // listener is registered before the thread starts handling events.
            running = true;

            /*
             * Register the native device discovery listener
             */
            NativeADiscovery.setNativeDiscoveryListener(this);

            /*
             * Start the worker thread.
             */
            mDiscoveryThread.start();

            if(DEBUG) Log.d(TAG,"Native device discovery initialized successfully");
            ret = true;
        }

        return ret;
    }

    /**
     * Manages the scan thread and checks the list of devices for expired ones
     */
    @Override
    public void run() {
        // Each pass takes one nativeHandle call plus a 1 s sleep. The timeout check therefore runs
        // at the first pass after 22 s have elapsed.
        while (running) {
            /*
             * Call the native device discovery handler
             */
            NativeADiscovery.nativeHandle();

            /*
             * check if enough time has elapsed since previous device timeout check
             */
            if (isCheckTimeoutTime()) {

                /*
                 * Check the list for devices about to expire or expired
                 */
                checkDeviceTimeouts();

                /*
                 * Update previous timeout check time
                 */
                previousCheckTimeoutTime = System.currentTimeMillis();
            }

            /*
             * wait before the next iteration
             */
            try {
                Thread.sleep(THREAD_WAITING_TIME);
            } catch (InterruptedException e) {
                // An interrupt only shortens the sleep; the loop ends only when running becomes
                // false.
                e.printStackTrace();
            }
        }
    }

    /**
     * This method calls the native scan.
     *
     */
    public void scan() {
        // Called by clients and also from the discovery thread when a device is about to expire.
        NativeADiscovery.nativeScan();
    }

    /**
     * This represents a device descriptor information.
     */
    class DeviceInfo {

        /**
         * Time of the last advertisement seen for this device.
         */
        private long timestamp;
        DeviceDescriptor device;

        public DeviceInfo(DeviceDescriptor device) {

            this.device = device;

            this.timestamp = getCurrentTime();

        }

        private long getCurrentTime() {
            return System.currentTimeMillis();
        }

        public boolean hasExpired() {

            long deltaTime = getCurrentTime() - timestamp;
            // Expired once more than 220000 ms have passed since the last advertisement.
            return deltaTime > DeviceDiscovery.DEVICE_TIMEOUT;
        }

        public boolean isAboutToExpire() {
            long deltaTime = getCurrentTime() - timestamp;
            // 22000 * 7.5 = 165000 ms, compared as a double. Checks run about every 22 s, so a
            // device is flagged a few checks before it reaches 220000 ms. Each flag triggers a
            // rescan.
            return (deltaTime > (DeviceDiscovery.CHECK_TIMEOUT_INTERVAL * (7.5)));
        }

        public void resetTimer() {
            if (DeviceDiscovery.DEBUG)
                Log.d(DeviceDiscovery.TAG, "reset timer for " + device.getName());
            timestamp = getCurrentTime();
        }
    }
}
