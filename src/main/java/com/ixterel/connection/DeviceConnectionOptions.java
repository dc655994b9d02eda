package com.ixterel.connection;

/**
 * Options with which to create an Ixterel connection.
 */
public class DeviceConnectionOptions {
    /*
     * The IP address of the Ixterel device to be connected to.
     */
    public String IP;
}
