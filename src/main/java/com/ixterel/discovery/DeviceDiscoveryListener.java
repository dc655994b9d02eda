package com.ixterel.discovery;

/**
 * This interface is to be used to obtain the device discovery results.
 */
public interface DeviceDiscoveryListener {
    /**
     * This method is called when a new device is found
     * @param deviceDescriptor the new device that was added
     */
    void deviceAdded(DeviceDescriptor deviceDescriptor);

    /**
     * This method is called when a device goes offline or timeouts
     *
     * @param deviceDescriptor the removed device
     */
    void deviceRemoved(DeviceDescriptor deviceDescriptor);
}
