/*
 * Static bridge to the native connection libraries. Native methods carry calls out, keyed by
 * device IP, and native code calls back into connectionStateChanged and pictureDeliveryState.
 * Those callbacks turn integer codes into enums and forward them to one listener of each kind,
 * held in static fields. Because each slot holds a single object, setting a listener replaces the
 * previous one, and events that arrive while a slot is null are dropped.
 */
package com.ixterel.connection;

import android.util.Log;

public class NativeAConnection {
    static {
        try {
            System.loadLibrary("websockets");
            System.loadLibrary("ixterel-browser");
            System.loadLibrary("ixterel-discovery");
            System.loadLibrary("com_ixterel_sdk");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read on every connectionStateChanged call; while it is null, native state changes are only
     * logged.
     */
    public static NativeConnectionStateListener mNativeConnectionListener = null;
    public static NativePictureDeliveryStateListener mNativePicDeliveryStateListener = null;

    // Native methods
    public static native void nativeClean();
    /**
     * ConnectionManager treats any non-zero return from nativeInit as failure.
     */
    public static native int  nativeInit(int portNo, String webRootPath);

    public static native int  nativeDeviceConnect(String ip, int port);
    public static native int  nativeDeviceDisconnect(String ip);
    public static native int  showScreen(String ip);
    public static native int  hideScreen(String ip);
    public static native int  killMedia(String ip);
    public static native int  showPictureFromMemory(String ip, byte[] pictureData, int rotation);
    public static native int  cachePictureFromMemory(String ip, byte[] pictureData);
    public static native int  showCachedImage(String ip, int pictureSize);
    public static native int  zoomImage(String ip, float newScale, float originX, float originY);

    public static native int  showPictureFromPath(String ip, String picturePath);

    // Methods that will be called from Native code.
    public static void connectionStateChanged(String ip, int newState) {
        Log.d("nilo", "Connection change of " + ip + " to " + newState);

        // State codes go through State.mapNativeState first, so the listener never sees raw
        // integers.
        if (mNativeConnectionListener != null) {
            mNativeConnectionListener.clientConnectionStateChanged(ip, State.mapNativeState(newState));
        }
    }

    public static void pictureDeliveryState(String ip, int pictureId, int state, int detail) {
        // Only the state code is mapped; detail is passed through unchanged.
        if (mNativePicDeliveryStateListener != null) {
            mNativePicDeliveryStateListener.pictureDeliveryState(ip, pictureId, PictureDeliveryState.mapNativePicState(state), detail);
        }
    }

    /**
     * One listener serves every connection, so the last caller to set it receives events for all
     * IPs and has to filter by IP itself.
     */
    public static void setNativeConnectionStateListener(NativeConnectionStateListener nativeConnectionListener) {
        mNativeConnectionListener = nativeConnectionListener;
    }

    public static void setNativePictureDeliveryStateListener(NativePictureDeliveryStateListener nativePictureDeliveryStateListener) {
        mNativePicDeliveryStateListener = nativePictureDeliveryStateListener;
    }

    public interface NativeConnectionStateListener {
        /**
         * Callback method indicating change of the client connection state.
         *
         * @param ip    The client IP being connected to.
         * @param state The new connection state.
         */
        void clientConnectionStateChanged(String ip, State state);
    }

    public interface NativePictureDeliveryStateListener {
        void pictureDeliveryState(String ip, int pictureId, PictureDeliveryState state, int detail);
    }

    public enum PictureDeliveryState {
        PICTURE_STATE_DELIVERING,
        PICTURE_STATE_DELIVERED,
        ;
        /**
         * Code 0 maps to DELIVERING and 1 to DELIVERED; any other code also maps to DELIVERED.
         */
        static PictureDeliveryState mapNativePicState(int pictureDeliveryState) {
            PictureDeliveryState state;
            switch (pictureDeliveryState) {
                case 0:
                    state = PICTURE_STATE_DELIVERING;
                    break;
                case 1:
                    state = PICTURE_STATE_DELIVERED;
                    break;
                default:
                    state = PICTURE_STATE_DELIVERED;
                    break;
            }

            return state;
        }
    }

    enum State {
        NATIVE_CONN_STATE_CONNECTING,
        NATIVE_CONN_STATE_CONNECTED,
        NATIVE_CONN_STATE_DISCONNECTING,
        NATIVE_CONN_STATE_DISCONNECTED,
        ;

        /**
         * Codes 0 to 3 map in order to CONNECTING, CONNECTED, DISCONNECTING and DISCONNECTED; any
         * other value, such as -1 or 4, maps to DISCONNECTED.
         */
        static State mapNativeState(int nativeState) {
            State state;
            switch (nativeState) {
                case 0:
                    state = NATIVE_CONN_STATE_CONNECTING;
                    break;
                case 1:
                    state = NATIVE_CONN_STATE_CONNECTED;
                    break;
                case 2:
                    state = NATIVE_CONN_STATE_DISCONNECTING;
                    break;
                case 3:
                    state = NATIVE_CONN_STATE_DISCONNECTED;
                    break;
                default:
                    state = NATIVE_CONN_STATE_DISCONNECTED;
                    break;
            }

            return state;
        }
    }
}
