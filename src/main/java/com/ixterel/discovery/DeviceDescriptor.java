package com.ixterel.discovery;

/**
 * This class represents a device descriptor.
 */
public class DeviceDescriptor {

    private String name;
    private String ip;
    private int port;
    private String uniqueID;

    public DeviceDescriptor(String name, String ip, int port, String uniqueID) {
        this.name = name;
        this.ip = ip;
        this.port = port;
        this.uniqueID = uniqueID;
    }

    /**
     * Two descriptors match only when both the unique id and the ip agree; name and port are
     * ignored. A null argument or a null unique id throws NullPointerException.
     */
    public boolean equals(DeviceDescriptor deviceDescriptor) {
        return this.uniqueID.equals(deviceDescriptor.getID()) && this.ip.equals(deviceDescriptor.getIP());
    }

    /**
     * Gets the unique id of a remote connection device.
     * @return the unique id of a device.
     */
    public String getID() {
        return this.uniqueID;
    }

    /**
     * Gets the ip address of a device connection.
     * @return the ip address of the device.
     */
    public String getIP() {
        return this.ip;
    }

    /**
     * Gets the friendly name of a remote connection device.
     * @return the name of a device.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Gets the port number of a device connection.
     * @return the port number of a device.
     */
    public int getPort() {
        return this.port;
    }

    @Override
    public String toString() {
        return "[name: " + this.name + ":" + this.uniqueID + ":" + this.ip + ":" + this.port + "]";
    }
}
