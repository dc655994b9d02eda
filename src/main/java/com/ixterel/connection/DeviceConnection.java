package com.ixterel.connection;

import com.ixterel.CONSTANTS;

/**
 *  Class for handling an Ixterel device connection.
 *
 */
public class DeviceConnection implements NativeAConnection.NativeConnectionStateListener {
    private DeviceConnectionListener mConnectionListener;
    private int    mDevicePort;
    private String mDeviceIp;

    DeviceConnection(DeviceConnectionOptions connectionOptions) {
        mDeviceIp   = connectionOptions.IP;
        // The port is always 80; the options only supply the IP.
        mDevicePort = CONSTANTS.DEFAULT_REMOTE_LISTENING_PORT;
    }

    /**
     * NativeConnectionStateListener interface functions
     */
    @Override
    public void clientConnectionStateChanged(String ip, NativeAConnection.State newState) {
        // The native listener is one static slot, so only the connection that last called
        // connect() receives events. Events for other IPs, and every event while no listener is
        // set, are dropped.
        if (mConnectionListener != null && mDeviceIp.equals(ip)) {
            switch (newState) {
                case NATIVE_CONN_STATE_CONNECTING:
                    mConnectionListener.connectionStateChanged(ip, DeviceConnectionState.DEVICE_CONNECTING);
                    break;
                case NATIVE_CONN_STATE_CONNECTED:
                    mConnectionListener.connectionStateChanged(ip, DeviceConnectionState.DEVICE_CONNECTED);
                    break;
                case NATIVE_CONN_STATE_DISCONNECTING:
                    mConnectionListener.connectionStateChanged(ip, DeviceConnectionState.DEVICE_DISCONNECTING);
                    break;
                case NATIVE_CONN_STATE_DISCONNECTED:
                    mConnectionListener.connectionStateChanged(ip, DeviceConnectionState.DEVICE_DISCONNECTED);
                    break;
            }
        }
    }

    /**
     * Connect to an Ixterel device.
     */
    public void connect() {
        // Add the connection listener callback to be notified of connection changes.
        NativeAConnection.setNativeConnectionStateListener(this);

        // Trigger the actual connection request.
        NativeAConnection.nativeDeviceConnect(mDeviceIp, mDevicePort);
    }

    /**
     * Disconnect from an Ixterel device.
     */
    public void disconnect() {
        // The native listener stays registered after a disconnect, so later state events for this
        // IP still arrive.
        NativeAConnection.nativeDeviceDisconnect(mDeviceIp);
    }

    public String getDeviceIp() {
        return mDeviceIp;
    }

    public void setDeviceConnectionListener(DeviceConnectionListener connectionListener) {
        mConnectionListener = connectionListener;
    }

    /**
     * The native return code is not passed back to the caller.
     */
    public void showPicture(String localPath) {
        NativeAConnection.showPictureFromPath(mDeviceIp, localPath);
    }

    public interface DeviceConnectionListener {
        /**
         * Callback method indicating change of the Ixterel device connection state.
         *
         * @param ip The IP address of the device to which the connection is associated to.
         * @param state The new connection state
         */
        void connectionStateChanged(String ip, DeviceConnectionState state);
    }

    public enum DeviceConnectionState {
        DEVICE_CONNECTING,
        DEVICE_CONNECTED,
        DEVICE_DISCONNECTING,
        DEVICE_DISCONNECTED
    }
}
