/*
 * Bound Android service that discovers display devices over Wi-Fi, lists them in deviceList by
 * descriptor id, and drives at most one IxterelConnection held in currentConnection. A
 * connectivity receiver builds the discovery and connection stack when Wi-Fi data appears and
 * tears it down when it goes; when the IP changes and the access point's BSSID matches a prefix,
 * it also connects to the subnet's .1 address. Discovery callbacks add, refresh and remove
 * entries, while IxterelDeviceConnectionListener applies connection state changes and connects
 * pendingDevice once the old connection is gone. Media commands reach the device through
 * currentConnection's viewer; cloud images are polled on a one-thread scheduled executor. Changes
 * reach the UI as local broadcasts, toasts posted to a UiHandler, and an ongoing notification
 * shown when the last client leaves while connected.
 */
package com.ixterel.airtameapp.service;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.helper.Utils;
import com.ixterel.airtameapp.media.MediaModel;
import com.ixterel.connection.ConnectionManager;
import com.ixterel.connection.DeviceConnection;
import com.ixterel.connection.DeviceConnectionOptions;
import com.ixterel.discovery.DeviceDescriptor;
import com.ixterel.discovery.DeviceDiscovery;
import com.ixterel.discovery.DeviceDiscoveryListener;
import com.ixterel.media.RemoteImage;
import com.ixterel.media.RemoteImageFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class IxterelService extends Service implements DeviceDiscoveryListener {
    /**
     * Fixed ids for entries created from a typed or automatic IP, so deviceList holds at most one
     * entry of each kind and a new one replaces the old.
     */
    private static final String AUTO_CONNECTION_ID = "auto_connection_uuid";
    private static final String DEFAULT_DEVICE_NAME = "IXTEREL device";
    private static final String DIRECT_CONNECTION_ID = "direct_connection_uuid";
    /**
     * Passed to DeviceDiscovery as this phone's name, for example the manufacturer and product
     * joined by one space.
     */
    private static final String MOBILE_DEVICE_ID = Build.MANUFACTURER + " " + Build.PRODUCT;

    /**
     * Null when there is no connection; set only by performConnection, and cleared by
     * performDisconnection, deviceRemoved and closeConnection. Its id is the key of its entry in
     * deviceList.
     */
    IxterelConnection currentConnection;
    /**
     * Counts bound activities, never going below zero; the notification is shown only when it
     * drops to zero.
     */
    private int clientCounter;
    private ConnectionManager connectionManager;
    private DeviceDiscovery deviceDiscovery;
    /**
     * Set by disconnectDevice and read and reset by the listener on DISCONNECTED, so that a
     * requested disconnect shows no toast.
     */
    boolean disconnectFromUser;
    HashMap<String, IxterelDevice> deviceList;
    boolean initialized;
    /**
     * Last media passed to showMedia, kept across connections and re-sent on DEVICE_CONNECTED;
     * cleared by killMedia, resetLastMedia and the automatic .1 connection.
     */
    MediaModel lastMedia;
    /**
     * Device to connect once the current connection reports DISCONNECTED; connect sets it,
     * performDisconnection consumes it.
     */
    IxterelDevice pendingDevice;
    private final IBinder binder;
    /**
     * Future of the latest scheduled showDelayed poll, or null once a poll has shown its image.
     */
    Future<?> showDelayedThread;
    /**
     * A single thread, so cloud-image polls never run concurrently with each other.
     */
    ScheduledExecutorService threadPoolExecutor;
    private UiHandler uiHandler;

    private BroadcastReceiver networkStateReceiver;

    public IxterelService() {
        networkStateReceiver = new BroadcastReceiver() {
            // Starts at 0, so the first connected broadcast with a nonzero address counts as an IP
            // change.
            private int previousIp;

            // Address ending in .1 on the current /24 network
            private String getDirectIp(int ipAddress) {
                int a = ipAddress & 0xff;
                int b = (ipAddress >> 8) & 0xff;
                int c = (ipAddress >> 16) & 0xff;

                return String.format(Locale.getDefault(), "%d.%d.%d", a, b, c) + ".1";
            }

            // Access point whose BSSID carries the Ixterel vendor prefix
            private boolean isIxterelMac(String macAddress) {
                return macAddress != null && macAddress.startsWith("38:4b:76");
            }

            public void onReceive(Context context, Intent intent) {
                Log.d("IxterelPresent", "IxterelService received network change");
                boolean isConnected = Utils.isWiFiDataAvailable(context);
                // The stack is closed when Wi-Fi data goes and built when it returns; the
                // initialized flag keeps repeated broadcasts from doing either twice.
                if (initialized && !isConnected) {
                    closeService();
                } else if (!initialized && isConnected) {
                    initService();
                }
                if (isConnected) {
                    WifiInfo wifiInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                    String mac = wifiInfo.getBSSID();
                    int ipAddress = wifiInfo.getIpAddress();
                    // After an IP change the old entries are stale. With no connection they are
                    // cleared at once; otherwise the connection is disconnected as a user request,
                    // so no toast appears, and the entries stay.
                    if (ipAddress != previousIp) {
                        if (currentConnection == null) {
                            deviceList.clear();
                        } else {
                            disconnectDevice();
                        }
                    }
                    if (ipAddress != previousIp && isIxterelMac(mac)) {
                        // Cleared so that the automatic connection does not re-send media from an
                        // earlier session when it connects.
                        lastMedia = null;
                        performConnectToIp(getDirectIp(ipAddress), false);
                    }
                    previousIp = ipAddress;
                }
                // Sent on every broadcast, including loss of Wi-Fi, so the UI always re-reads the
                // list.
                sendDeviceListUpdate();
            }
        };
        // The receiver is only created here; onCreate registers it.
        binder = new IxterelBinder(this);
        deviceList = new HashMap();
        threadPoolExecutor = Executors.newScheduledThreadPool(1);
    }

    private void cancelPrevious() {
        if (this.showDelayedThread != null) {
            // cancel(true) also interrupts a poll that is already running.
            this.showDelayedThread.cancel(true);
        }
    }

    private void closeConnection() {
        if (this.currentConnection != null) {
            this.currentConnection.connection.disconnect();
        }
        // Its DISCONNECTED comes after closeDiscovery emptied the list and is dropped, so the
        // connection is forgotten here; otherwise every later connect would be ignored.
        this.currentConnection = null;
        if (this.connectionManager != null) {
            this.connectionManager.clean();
        }
        this.connectionManager = null;
    }

    private void closeDiscovery() {
        if (this.deviceDiscovery != null) {
            this.deviceDiscovery.clean();
        }
        this.deviceDiscovery = null;
        // Cleared after discovery is cleaned; later events for old ids then find no entry.
        this.deviceList.clear();
    }

    final void closeService() {
        closeDiscovery();
        closeConnection();
        removeNotification();
        // Reset so that the receiver builds the stack again when Wi-Fi data returns.
        this.initialized = false;
        Log.d("IxterelPresent", "============ Ixterel stack closed ============ ");
    }

    /**
     * Requires currentConnection and its entry in deviceList; removeClient checks both through
     * isDeviceConnected before calling. Tapping the notification opens the media's activity class
     * if media is set, otherwise the leaving activity's class. FLAG_UPDATE_CURRENT keeps a single
     * PendingIntent and replaces its extras. The notification id is the one removeNotification
     * cancels.
     */
    private void displayNotification(Activity activity) {
        Log.d("IxterelPresent", "! displayNotification !" + activity.getClass().getName());
        IxterelDevice device = this.deviceList.get(this.currentConnection.id);
        MediaModel media = this.currentConnection.media;
        Class clazz = activity.getClass();
        if (media != null) {
            clazz = media.getClazz();
        }
        Intent intent = new Intent(this, clazz);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("com.ixterel.airtameapp.from_notification", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ixterel_logo_notif)
                .setContentTitle("Ixterel").setOngoing(true)
                .setContentText("Streaming to " + device.descriptor.getName());
        if (media != null) {
            Bitmap icon = getMediaImage();
            if (icon != null) {
                builder.setLargeIcon(icon);
            }
        }
        builder.setContentIntent(contentIntent);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(666, builder.build());
    }

    public static String getIP(IxterelDevice deviceInfo) {
        return deviceInfo.descriptor.getIP();
    }

    /**
     * Positions follow the HashMap's key iteration order, not the sorted order of
     * getSortedDeviceListCopy; a position outside the map's size throws.
     */
    public static IxterelDevice getInfo(Map<String, IxterelDevice> deviceList, int position) {
        String[] listKeys = deviceList.keySet().toArray(new String[0]);
        return deviceList.get(listKeys[position]);
    }

    public static String getName(IxterelDevice deviceInfo) {
        String name = deviceInfo.descriptor.getName();
        // A device that reports an empty name is shown by its IP instead.
        return name.isEmpty() ? deviceInfo.descriptor.getIP() : name;
    }

    private boolean initConnection() {
        this.connectionManager = new ConnectionManager(this);
        return this.connectionManager.init();
    }

    private boolean initDiscovery() {
        this.deviceDiscovery = new DeviceDiscovery(MOBILE_DEVICE_ID);
        boolean ret = this.deviceDiscovery.init();
        if (ret) {
            // The service listens only when discovery started, so a failed start produces no
            // callbacks.
            this.deviceDiscovery.addDiscoveryListener(this);
        }
        return ret;
    }

    private void initNetworkListener() {
        registerReceiver(this.networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    final void initService() {
        // Clears any notification left from before. Without Wi-Fi data nothing is built and
        // initialized stays false, leaving it to the network receiver.
        removeNotification();
        Log.d("IxterelPresent", "************* Ixterel stack init ************ ");
        if (Utils.isWiFiDataAvailable(this)) {
            if (!initDiscovery()) {
                Log.e("IxterelPresent", "Ixterel discovery init failed");
                // Discovery is built first; if either step fails the service stops itself and
                // initialized stays false.
                stopSelf();
            } else if (!initConnection()) {
                Log.e("IxterelPresent", "Ixterel connection init failed");
                stopSelf();
            } else {
                scan();
                this.initialized = true;
            }
        }
    }

    private void initUIThread() {
        // Toasts are posted to a handler on its own HandlerThread; onDestroy quits that looper.
        HandlerThread handlerThread = new HandlerThread("UIHandler");
        handlerThread.start();
        this.uiHandler = new UiHandler(this, handlerThread.getLooper());
    }

    private boolean isConnected() {
        // True if any listed device is connected; isDeviceConnected instead checks only the
        // current connection's entry.
        for (IxterelDevice device : this.deviceList.values()) {
            if (device.state == DeviceConnection.DeviceConnectionState.DEVICE_CONNECTED) {
                return true;
            }
        }
        return false;
    }

    private boolean isCurrent(DeviceDescriptor descriptor) {
        return this.currentConnection != null && this.currentConnection.id.equalsIgnoreCase(descriptor.getID());
    }

    private boolean isDirectDevice(IxterelDevice current) {
        return current.descriptor.getID().equalsIgnoreCase(DIRECT_CONNECTION_ID);
    }

    final void notifyDeviceDisconnected(IxterelDevice device) {
        // Requires uiHandler, which onCreate builds before initService, so the toast text reaches
        // the handler thread as the message's obj.
        Message uiMessage = this.uiHandler.obtainMessage(UiHandler.DISPLAY_UI_TOAST);
        uiMessage.obj = "Disconnected from " + device.descriptor.getName();
        this.uiHandler.sendMessage(uiMessage);
    }

    private void notifyDeviceRemoved(DeviceDescriptor descriptor) {
        Message uiMessage = this.uiHandler.obtainMessage(UiHandler.DISPLAY_UI_TOAST);
        uiMessage.obj = "Ixterel device " + descriptor.getName() + " was removed";
        this.uiHandler.sendMessage(uiMessage);
    }

    final void notifyIPAdressUnreachable(IxterelDevice device) {
        Message uiMessage = this.uiHandler.obtainMessage(UiHandler.DISPLAY_UI_TOAST);
        uiMessage.obj = "Unreachable IP address";
        this.uiHandler.sendMessage(uiMessage);
    }

    /**
     * Replaces currentConnection, and IxterelConnection starts connecting immediately. If there is
     * no connection manager, nothing changes.
     */
    final void performConnection(IxterelDevice device) {
        Log.w("IxterelPresent", ">> connectToDevice " + device.descriptor.getName() + " " + device.descriptor.getID() + " " + device.descriptor.getIP());
        DeviceConnectionOptions options = new DeviceConnectionOptions();
        // Only the descriptor's IP is put into the options.
        options.IP = device.descriptor.getIP();
        if (this.connectionManager != null) {
            // Every caller here reaches this only while currentConnection is null, so no live
            // connection is replaced.
            this.currentConnection = new IxterelConnection(this, this.connectionManager.createDeviceConnection(options), device.descriptor.getID());
        }
    }

    private void removeNetworkListener() {
        unregisterReceiver(this.networkStateReceiver);
    }

    final void removeNotification() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(666);
    }

    final void sendDeviceListUpdate() {
        // Carries no extras; receivers read the new state back from the service.
        Intent intent = new Intent("com.ixterel.airtameapp.device_list_update");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    final void sendImageDeliveryUpdate(int progress) {
        Intent intent = new Intent("com.ixterel.airtameapp.image_delivery_update");
        intent.putExtra("com.ixterel.airtameapp.delivery_progress", progress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Requires currentConnection with media set; when reached from showDelayed it runs on the
     * executor thread. The event label is the first matching check, so a cloud image gives "cloud
     * image" even if isCloud is also true.
     */
    final void show(String mediaPath) {
        RemoteImage image = RemoteImageFactory.createImage(mediaPath);
        this.currentConnection.showImage(image);
        String logValue = this.currentConnection.media.isGallery() ? "local image" : this.currentConnection.media.isCloudImage() ? "cloud image" : this.currentConnection.media.isCloud() ? "cloud slide" : "local slide";
        Utils.logEvent("Now playing", logValue, getApplication());
    }

    final void showCurrentMedia() {
        // Requires currentConnection with media set; both callers set media just before.
        String mediaPath = this.currentConnection.media.getCurrentPath();
        // Videos and null paths are not sent, and nothing is logged for them.
        if (mediaPath != null && !Utils.isVideo(mediaPath)) {
            if (this.currentConnection.viewer != null) {
                if (!this.currentConnection.media.isCloudImage() || this.currentConnection.media.isReady()) {
                    // A wait still pending for an earlier cloud image would show it over this one.
                    cancelPrevious();
                    show(mediaPath);
                    return;
                } else {
                    cancelPrevious();
                    showDelayed(mediaPath, 0);
                    return;
                }
            }
            Log.e("IxterelPresent", "Viewer is null!");
        }
    }

    // Retries every 500 ms until the cloud image is ready, giving up waiting after 20 attempts
    final void showDelayed(final String mediaPath, final int attempts) {
        Log.w("IxterelPresent", "showDelayed " + attempts);
        Runnable runnable = new Runnable() {
            public void run() {
                // Polls run 500 ms apart: the call with attempts 0 checks after 500 ms, and the
                // one with attempts 20 shows the image regardless after 21 × 500 ms = 10.5 s.
                if (currentConnection.media.isReady() || attempts >= 20) {
                    show(mediaPath);
                    showDelayedThread = null;
                    return;
                }
                showDelayed(mediaPath, attempts + 1);
            }
        };
        // Each call replaces the future, so cancelPrevious always reaches the newest pending poll.
        this.showDelayedThread = this.threadPoolExecutor.schedule(runnable, 500, TimeUnit.MILLISECONDS);
    }

    private void updateAutoConnection(DeviceDescriptor descriptor) {
        // The discovered name, IP and port replace the entry but keep the fixed id and the current
        // state, so a connected entry stays connected. deviceAdded checks that the entry exists.
        IxterelDevice device = new IxterelDevice(this, new DeviceDescriptor(descriptor.getName(), descriptor.getIP(), descriptor.getPort(), AUTO_CONNECTION_ID));
        device.state = this.deviceList.get(AUTO_CONNECTION_ID).state;
        this.deviceList.put(AUTO_CONNECTION_ID, device);
    }

    private void updateDirectConnection(DeviceDescriptor descriptor) {
        IxterelDevice device = new IxterelDevice(this, new DeviceDescriptor(descriptor.getName(), descriptor.getIP(), descriptor.getPort(), DIRECT_CONNECTION_ID));
        device.state = this.deviceList.get(DIRECT_CONNECTION_ID).state;
        this.deviceList.put(DIRECT_CONNECTION_ID, device);
    }

    /**
     * A client in the foreground makes the notification unnecessary, so it is removed each time
     * one is added.
     */
    public void addClient(Activity activity) {
        Log.d("IxterelPresent", ">> addClient " + this.clientCounter + " " + activity.getClass().getName());
        this.clientCounter++;
        removeNotification();
    }

    public void connect(IxterelDevice device) {
        // With no connection it connects at once. If some device is connected and this one is not
        // the current one, it disconnects and queues this device. If a connection exists but is
        // still connecting, or it is the same device, nothing changes.
        if (this.currentConnection == null) {
            performConnection(device);
        } else if (isConnected() && !isCurrent(device.descriptor)) {
            disconnectDevice();
            this.pendingDevice = device;
        }
        // Logged whichever branch was taken, even when nothing changed.
        Utils.logEvent("connection state", "connecting", getApplication());
    }

    public void deviceAdded(DeviceDescriptor descriptor) {
        // A direct or auto entry is refreshed by the discovered device at its ip, which is then
        // not listed a second time.
        if (this.deviceList.containsKey(DIRECT_CONNECTION_ID) && descriptor.getIP().equals(this.deviceList.get(DIRECT_CONNECTION_ID).descriptor.getIP())) {
            Log.d("IxterelPresent", "--> Update direct connection " + descriptor.getName() + " " + descriptor.getIP());
            updateDirectConnection(descriptor);
        } else if (this.deviceList.containsKey(AUTO_CONNECTION_ID) && descriptor.getIP().equals(this.deviceList.get(AUTO_CONNECTION_ID).descriptor.getIP())) {
            Log.d("IxterelPresent", "--> Update auto connection " + descriptor.getName() + " " + descriptor.getIP());
            updateAutoConnection(descriptor);
        } else if (!isCurrent(descriptor) && !this.deviceList.containsKey(descriptor.getID())) {
            Log.w("IxterelPresent", "--> Device added " + descriptor.getName() + " " + descriptor.getID() + " " + descriptor.getIP());
            this.deviceList.put(descriptor.getID(), new IxterelDevice(this, descriptor));
        }
        sendDeviceListUpdate();
    }

    public void deviceRemoved(DeviceDescriptor descriptor) {
        Log.w("IxterelPresent", "<-- Device removed " + descriptor.getName() + " " + descriptor.getID() + " " + descriptor.getIP());
        // The entry is removed before the current check, which compares against
        // currentConnection's id rather than the list.
        this.deviceList.remove(descriptor.getID());
        if (isCurrent(descriptor)) {
            Utils.logEvent("connection state", "lost", getApplication());
            // Dropped without calling disconnect; later listener events for it find no current
            // connection or no entry and are only logged.
            this.currentConnection = null;
            removeNotification();
            notifyDeviceRemoved(descriptor);
        }
        sendDeviceListUpdate();
    }

    public void disconnectDevice() {
        // Requires currentConnection. Entries stay listed; the listener updates their state when
        // DISCONNECTED arrives.
        Log.w("IxterelPresent", "<< disconnectDevice " + this.currentConnection.id + " " + this.currentConnection.connection.getDeviceIp());
        this.disconnectFromUser = true;
        this.currentConnection.connection.disconnect();
        Utils.logEvent("connection state", "disconnecting", getApplication());
    }

    public int getConnectedIcon() {
        return isDeviceConnected() ? R.drawable.icn_list_connected : R.drawable.icn_list_connect;
    }

    public IxterelDevice getDirectIpDevice() {
        return this.deviceList.get(DIRECT_CONNECTION_ID);
    }

    public int getHideScreenIcon() {
        return this.currentConnection != null ? this.currentConnection.getHideScreenIcon() : R.drawable.icn_popup_hide;
    }

    public MediaModel getMedia() {
        return this.currentConnection != null ? this.currentConnection.media : null;
    }

    public Bitmap getMediaImage() {
        return (this.currentConnection == null || this.currentConnection.media == null) ? null : this.currentConnection.media.getCurrentImage();
    }

    public TreeMap<String, IxterelDevice> getSortedDeviceListCopy() {
        // Keys are names compared case-insensitively, so two devices whose names match ignoring
        // case share one key and the later one replaces the earlier one's value.
        TreeMap<String, IxterelDevice> sortedMap = new TreeMap(new NameComparator(this));
        // Iterates over a copy of deviceList rather than the live map; the direct-IP entry is left
        // out and is read through getDirectIpDevice.
        Iterator<IxterelDevice> it = new HashMap<String, IxterelDevice>(this.deviceList).values().iterator();
        while (it.hasNext()) {
            IxterelDevice current = it.next();
            if (!isDirectDevice(current)) {
                sortedMap.put(current.descriptor.getName(), current);
            }
        }
        return sortedMap;
    }

    public boolean isDeviceConnected() {
        if (this.currentConnection != null) {
            // False when there is no connection, when its entry has been removed, or when its
            // state is anything but CONNECTED.
            IxterelDevice deviceInfo = this.deviceList.get(this.currentConnection.id);
            if (deviceInfo != null) {
                return deviceInfo.state == DeviceConnection.DeviceConnectionState.DEVICE_CONNECTED;
            } else {
                Log.e("IxterelPresent", "isDeviceConnected : info is null!");
            }
        }
        return false;
    }

    public boolean isExpandVisible() {
        return isMediaShown() && !isMediaKilled();
    }

    public boolean isMediaKilled() {
        return this.currentConnection != null ? this.currentConnection.isMediaKilled() : false;
    }

    public boolean isMediaShown() {
        return (this.currentConnection == null || this.currentConnection.media == null) ? false : true;
    }

    public void killMedia() {
        if (this.currentConnection != null) {
            this.currentConnection.killMedia();
            sendDeviceListUpdate();
            // Clearing lastMedia keeps the killed media from being re-sent on the next
            // DEVICE_CONNECTED.
            resetLastMedia();
        }
    }

    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    public void onCreate() {
        super.onCreate();
        // The network listener and the UI handler are set up before initService, so toasts and
        // network changes have somewhere to go.
        initNetworkListener();
        initUIThread();
        initService();
    }

    public void onDestroy() {
        // The receiver is unregistered before the stack is closed, so a late broadcast cannot
        // build it again; shutdownNow also cancels any pending cloud-image poll.
        removeNetworkListener();
        closeService();
        uiHandler.getLooper().quit();
        threadPoolExecutor.shutdownNow();
        super.onDestroy();
    }

    public void performConnectToIp(String ip, boolean isDirectConnection) {
        IxterelDevice device = new IxterelDevice(this, ip, isDirectConnection);
        // put replaces any earlier entry with the same fixed id, so only the newest typed or
        // automatic IP stays listed.
        this.deviceList.put(device.descriptor.getID(), device);
        connect(device);
    }

    public void removeClient(Activity activity) {
        Log.d("IxterelPresent", "<< removeClient " + this.clientCounter + " " + activity.getClass().getName());
        if (this.clientCounter > 0) {
            this.clientCounter--;
        }
        // The notification appears only when the last client leaves while the current device is
        // connected.
        if (this.clientCounter == 0 && isDeviceConnected()) {
            displayNotification(activity);
        }
    }

    public void resetLastMedia() {
        this.lastMedia = null;
    }

    public void resetZoom() {
        if (this.currentConnection != null) {
            this.currentConnection.zoomImage(1.0f, 0.5f, 0.5f);
        }
    }

    public void scan() {
        if (this.deviceDiscovery != null) {
            Log.d("IxterelPresent", "..... Scan .....");
            this.deviceDiscovery.scan();
        }
    }

    public void setMedia(MediaModel media) {
        if (this.currentConnection != null) {
            this.currentConnection.setMedia(media);
            sendDeviceListUpdate();
        }
    }

    public void showMedia(MediaModel media) {
        Log.d("IxterelPresent", ">>> showMedia " + media.getCurrentPath());
        if (this.currentConnection != null) {
            this.currentConnection.setMedia(media);
            showCurrentMedia();
        }
        // Stored even with no connection, so the next DEVICE_CONNECTED sends it.
        this.lastMedia = media;
    }

    public void toggleHideScreen() {
        if (this.currentConnection != null) {
            this.currentConnection.toggleHideScreen();
        }
    }

    public void zoom(float zoomFactor, float focusX, float focusY) {
        if (this.currentConnection != null) {
            this.currentConnection.zoomImage(zoomFactor, focusX, focusY);
        }
    }

    public static class IxterelBinder extends Binder {
        final IxterelService service;

        public IxterelBinder(IxterelService service) {
            this.service = service;
        }

        public IxterelService getService() {
            return this.service;
        }
    }

    /**
     * Pairs a descriptor with its connection state; each starts DISCONNECTED and only the listener
     * and updateAuto/DirectConnection change the state.
     */
    public static class IxterelDevice {
        final IxterelService service;
        public DeviceDescriptor descriptor;
        public DeviceConnection.DeviceConnectionState state;

        public IxterelDevice(IxterelService service, DeviceDescriptor descriptor) {
            this.service = service;
            this.descriptor = descriptor;
            this.state = DeviceConnection.DeviceConnectionState.DEVICE_DISCONNECTED;
        }

        public IxterelDevice(IxterelService service, String ip, boolean isDirectConnection) {
            this.service = service;
            // Port 0 and the default name are placeholders until discovery reports a device at the
            // same IP and deviceAdded refreshes the entry.
            this.descriptor = new DeviceDescriptor(DEFAULT_DEVICE_NAME, ip, 0, isDirectConnection ? DIRECT_CONNECTION_ID : AUTO_CONNECTION_ID);
            this.state = DeviceConnection.DeviceConnectionState.DEVICE_DISCONNECTED;
        }
    }
}
