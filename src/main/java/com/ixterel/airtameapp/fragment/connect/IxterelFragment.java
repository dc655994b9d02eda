/*
 * Drives the connect bar, which has a connect button, a present button and a plus icon. The
 * connect button opens a bottom sheet listing devices, or a Wi-Fi hint when none are known, and
 * the plus icon opens the expanded bar. Between onStart and onStop the fragment is bound to
 * IxterelService and listens for a local device-list broadcast. Each broadcast refreshes the
 * icons, copies the service's sorted device list and rebuilds any open sheet. getConnectionResult
 * turns device states into sheet rows, and the listener classes in this package read and write the
 * fragment's package-private fields directly.
 */
package com.ixterel.airtameapp.fragment.connect;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.helper.Utils;
import com.ixterel.airtameapp.media.MediaModel;
import com.ixterel.airtameapp.service.IxterelService;
import com.ixterel.airtameapp.service.IxterelService.IxterelDevice;
import com.ixterel.connection.DeviceConnection.DeviceConnectionState;
import com.cocosw.bottomsheet.BottomSheet;

import java.util.TreeMap;

/* Handles the Ixterel bar button interaction and needed bottom sheets */
public class IxterelFragment extends Fragment {
    /**
     * The host activity must implement this; onAttach throws if it doesn't.
     */
    public interface IxterelCallback {
        /* starts present from the present button press */
        void startPresent();
    }

    private static final String IXTEREL_FRAGMENT_NAME = "Ixterel Bar";
    private static final String PLAYING_ENABLED = "playing_enabled";
    private static final String PRESENT_ENABLED = "present_enabled";
    /**
     * Null until the service connects and again after onStop or a disconnect; most methods check
     * it before calling the service.
     */
    IxterelService ixterelService;
    IxterelCallback callback;
    /**
     * The sheet last shown; showDeviceList and showHint each replace it with a newly built one.
     */
    BottomSheet bottomSheet;
    /**
     * True while the direct-IP section is open; updateDeviceList then appends a row with id 1001,
     * and dismissing the sheet resets this to false.
     */
    boolean directExpanded;
    /**
     * The pending circle-crop task; it is cancelled before a new one starts, and the task sets
     * this to null itself when it finishes.
     */
    AsyncTask<MediaModel, Void, Bitmap> thread;
    /**
     * Diameter in pixels of the cropped circle, read from the button_width dimension.
     */
    int imageSize;
    /**
     * Name of the device last seen connecting; when a device with that name later shows as
     * connected, the sheet closes after a short delay.
     */
    String connectingName;
    /**
     * Rows are addressed by position in this map, so a sheet item id equals the device's index
     * here.
     */
    TreeMap<String, IxterelService.IxterelDevice> deviceList = new TreeMap<String, IxterelService.IxterelDevice>();
    ImageView expandImage;
    Button presentButton;
    private Button connectButton;
    private FrameLayout expandFrame;
    private ImageView plusIcon;
    private Animation zoomInLinear, zoomOut;
    private ExpandFragment expandFragment;
    /**
     * Kept so rows can be added to the shown sheet, and so isHintSheet can tell the grid hint
     * sheet from the list.
     */
    private BottomSheet.Builder bottomBuilder;
    private boolean isPlayingEnabled, isPresentEnabled;
    /**
     * The direct-IP state last drawn; null makes the next updateDirectIP redraw.
     */
    DeviceConnectionState previousState = null;
    /**
     * Installed on detach, so a later present tap calls this no-op instead of the old activity.
     */
    private IxterelCallback dummyCallback = new IxterelCallback() {
        @Override
        public void startPresent() {
        }
    };

    /* Creates a new instance with the present and playing flags */
    public static IxterelFragment newInstance(boolean showPresent, boolean showPlaying) {
        // The flags travel in the arguments bundle and are read back in onCreate.
        IxterelFragment fragment = new IxterelFragment();
        Bundle args = new Bundle();
        args.putBoolean(PLAYING_ENABLED, showPlaying);
        args.putBoolean(PRESENT_ENABLED, showPresent);
        fragment.setArguments(args);
        return fragment;
    }

    public IxterelFragment() {
    }

    /* helper method to adjust the icons */
    final void adjustIcons() {
        // When the service isn't bound yet nothing changes; onServiceConnected calls this again
        // once it is.
        if(ixterelService != null) {
            connectButton.setBackgroundResource(ixterelService.getConnectedIcon());
            if (isPlayingVisible()) {
                MediaModel media = ixterelService.getMedia();
                if (media != null) {
                    // Cancels any crop still running so an older image can't land after the newer
                    // one.
                    stopThread();
                    thread = new CircleImageTask(this).execute(media);
                }
            }
            expandFrame.setVisibility(ixterelService.isExpandVisible() ? View.VISIBLE : View.GONE);
        }
    }

    final void adjustSheet() {
        // Only an open sheet is touched. For example, a hint sheet that is open when the first
        // device appears is replaced by a device list, and then the list is filled.
        if (isSheetVisible()) {
            if (hasDevice()) {
                if (isHintSheet()) {
                    showDeviceList();
                }
                updateDeviceList();
            } else {
                if (!isHintSheet()) {
                    showHint();
                }
            }
            updateDirectIP();
        }
    }

    /* Binds to Ixterel Service */
    private void bindToService() {
        // BIND_AUTO_CREATE creates the service if needed; the binder arrives later in
        // serviceConnection.onServiceConnected.
        Intent intent = new Intent(getActivity(), IxterelService.class);
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /* close the expanded bar */
    private void closeExpanded() {
        if (isExpanded()) {
            expandFragment.dismiss();
        }
    }

    /* close the opened bottom sheet */
    private void closeOpenedSheet() {
        if (isSheetVisible()) {
            bottomSheet.dismiss();
        }
    }

    /* helper to close the bottom sheet after a delay */
    private void dismissDelayed() {
        // Posts to the calling thread's looper; the sheet closes 200 ms later, so the connected
        // row stays on screen briefly.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bottomSheet.dismiss();
            }
        }, 200);
    }

    /* Gets a sorted device list */
    final void fetchDeviceList() {
        if (ixterelService != null) {
            deviceList = ixterelService.getSortedDeviceListCopy();
        }
    }

    /* returns animating dots */
    private Drawable getAnimatedDots() {
        // The cast requires ic_dots to be an AnimationDrawable. Starting the animation is posted
        // to the sheet window's view, so it runs on a later pass of the main thread.
        Drawable iconDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_dots);
        final AnimationDrawable animation = (AnimationDrawable) iconDrawable;
        bottomSheet.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                animation.start();
            }
        });
        return iconDrawable;
    }

    /* Create the ConnectionResult based on the device state */
    private ConnectionResult getConnectionResult(IxterelService.IxterelDevice device, boolean directIp) {
        CharSequence name;
        Drawable icon;
        boolean connected = false;
        boolean transitioning = false;

        // Direct-IP rows are labelled by address, list rows by device name.
        if (directIp) {
            name = IxterelService.getIP(device);
        } else {
            name = IxterelService.getName(device);
        }

        // Any state not listed below keeps this plain icon, with both flags false.
        icon = getResources().getDrawable(R.drawable.ic_device);
        switch (device.state) {
            case DEVICE_CONNECTING:
                connectingName = name.toString();
            // CONNECTING has no break, so it records the name and then gets the same animated dots
            // and transitioning flag as DISCONNECTING.
            case DEVICE_DISCONNECTING:
                icon = getAnimatedDots();
                transitioning = true;
                break;
            case DEVICE_CONNECTED:
                icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_device_connected);
                connected = true;
                // For example, a tap on device X shows CONNECTING and stores X. When X reports
                // CONNECTED, matched without regard to case, the sheet closes after 200 ms and the
                // name is cleared, so the sheet closes only once.
                if (connectingName != null && connectingName.equalsIgnoreCase(name.toString())) {
                    dismissDelayed();
                    connectingName = null;
                }
                break;
        }
        return new ConnectionResult(this, name, icon, connected, transitioning);
    }

    /* checks if the state differs from the last one seen and remembers it */
    private boolean hasChanged(DeviceConnectionState state) {
        // Also records the state. For example, null followed by CONNECTED gives true, and a second
        // CONNECTED gives false.
        boolean hasChanged = state != previousState;
        previousState = state;
        return hasChanged;
    }

    /* checks for if device is found */
    private boolean hasDevice() {
        return deviceList.size() > 0;
    }

    /* sets present visibility */
    private void hidePresent(boolean withAnimation) {
        // Only a VISIBLE button is hidden; with animation, the listener sets GONE when the
        // zoom-out ends, so the button stays visible while it shrinks.
        if (presentButton.getVisibility() == View.VISIBLE) {
            if (withAnimation) {
                zoomOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        presentButton.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                presentButton.startAnimation(zoomOut);
            } else {
                presentButton.setVisibility(View.GONE);
            }
        }
    }

    /* checks if the bottom bar is expanded */
    private boolean isExpanded() {
        return expandFragment != null && expandFragment.isVisible() && !isDetached();
    }

    /* checks if the currently visible sheet is a hint sheet or device list */
    final boolean isHintSheet() {
        // Only showHint builds with grid(), so a builder in grid mode marks the hint sheet; with
        // no builder yet this is false.
        return bottomBuilder != null && bottomBuilder.isGrid();
    }

    /* checks if the playing button is visible */
    private boolean isPlayingVisible() {
        // Dereferences ixterelService, so callers must check that it is bound.
        return isPlayingEnabled && ixterelService.isExpandVisible();
    }

    /* checks if the bottom sheet is visible */
    private boolean isSheetVisible() {
        return bottomSheet != null && bottomSheet.isShowing() && !isDetached();
    }

    /* loads the animations and the image size used */
    private void setupValues() {
        // Must run before setupView, whose adjustIcons call can start a crop that reads imageSize.
        zoomInLinear = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_linear);
        zoomOut = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out);
        imageSize = getActivity().getResources().getDimensionPixelSize(R.dimen.button_width);
    }

    /* helper method which sets up the initial view */
    private View setupView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.ixterel_fragment, container, false);

        connectButton = view.findViewById(R.id.connectButton);
        // Each listener gets this fragment and works on its fields directly.
        connectButton.setOnClickListener(new OnConnectClickListener(this));

        presentButton = view.findViewById(R.id.presentButton);
        presentButton.setOnClickListener(new OnPresentClickListener(this));

        plusIcon = view.findViewById(R.id.plusButton);
        plusIcon.setOnClickListener(new OnPlusClickListener(this));

        expandFrame = view.findViewById(R.id.expandFragment);
        expandImage = view.findViewById(R.id.expandImage);

        // Does nothing while ixterelService is null; onServiceConnected repeats it once the
        // service is bound.
        adjustIcons();

        return view;
    }

    /* Shows the device list sheet */
    private void showDeviceList() {
        // Dismissing the old sheet fires its dismiss listener, which resets the direct-IP and
        // connecting state.
        closeOpenedSheet();
        // The list starts with no device rows; callers fill it with updateDeviceList.
        bottomBuilder = new BottomSheet.Builder(getActivity()).title(R.string.connect_title)
                .listener(new OnSheetClickListener(this)).directConnectListener(new OnDirectIPConnectListener(this))
                .setOnDismissListener(new OnSheetDismissListener(this));
        bottomSheet = bottomBuilder.show();
    }

    /* Shows the hint sheet */
    private void showHint() {
        closeOpenedSheet();
        // The hint is a grid with a single Wi-Fi item whose id is 1001, a value
        // OnSheetClickListener ignores.
        bottomBuilder = new BottomSheet.Builder(getActivity()).title(R.string.connect_title).grid()
                .sheet(1001, R.drawable.ic_wifi_hint, R.string.wifi_connect_to_same)
                .listener(new OnSheetClickListener(this)).directConnectListener(new OnDirectIPConnectListener(this))
                .setOnDismissListener(new OnSheetDismissListener(this));
        bottomSheet = bottomBuilder.show();
    }

    /* sets present visibility */
    private void showPresent(boolean withAnimation) {
        // Acts only on GONE, or on a zoom-out still running, which would hide the button at its
        // end; an INVISIBLE button is left alone.
        if (presentButton.getVisibility() == View.GONE || presentButton.getAnimation() == zoomOut) {
            // Removing the listener stops a zoom-out that is cut short from setting the button to
            // GONE when it ends.
            zoomOut.setAnimationListener(null);
            presentButton.clearAnimation();
            presentButton.setVisibility(View.VISIBLE);
            if (withAnimation) {
                presentButton.startAnimation(zoomInLinear);
            }
        }
    }

    /* Shows dialog to activate WiFi */
    final void showWiFiDialog() {
        ActivateWifiFragment.newInstance().show(getActivity().getSupportFragmentManager(), "wifi_dialog");
    }

    /* stops updating the image */
    private void stopThread() {
        if (thread != null) {
            // cancel(true) may interrupt the crop. A cancelled AsyncTask skips onPostExecute, so
            // the image view is not updated.
            thread.cancel(true);
        }
    }

    /* updates the current device list */
    final void updateDeviceList() {
        // Needs a shown sheet and its builder. All rows are rebuilt from scratch with ids 0 to
        // n-1, which OnSheetClickListener maps back to devices through getInfo.
        bottomSheet.getMenu().clear();
        for (int i = 0; i < deviceList.size(); ++i) {
            IxterelService.IxterelDevice device = IxterelService.getInfo(deviceList, i);
            ConnectionResult result = getConnectionResult(device, false);
            bottomBuilder.sheet(i, result.icon, result.name, result.connected);
        }
        if (directExpanded) {
            bottomBuilder.sheet(1001, "");
        }
        // Redraws the sheet with the rows just added.
        bottomSheet.invalidate();
    }

    /* updates the direct IP entry when its state changed */
    private void updateDirectIP() {
        if (ixterelService != null) {
            IxterelDevice directIp = ixterelService.getDirectIpDevice();
            if (directIp != null) {
                // Redraws only when the state changes; repeated broadcasts that report the same
                // state leave the row alone until a new state arrives.
                if (hasChanged(directIp.state)) {
                    ConnectionResult result = getConnectionResult(directIp, true);
                    bottomSheet.updateDirectIP(result.icon, result.name, result.connected, result.transitioning);
                }
            }
        }
    }

    /* change present visibility */
    public void adjustPresent(boolean show) {
        adjustPresent(show, false);
    }

    /* change present visibility with animation */
    public void adjustPresent(boolean show, boolean animation) {
        // presentButton is null before onCreateView, so calls made then are dropped.
        if (presentButton != null) {
            // For example, if isPresentEnabled is false the button is hidden even when show is
            // true; setStartPresent turns it on.
            boolean hide = !isPresentEnabled || !show;
            if (hide) {
                hidePresent(animation);
            } else {
                showPresent(animation);
            }
        }
    }

    /* Expand the bar with the buttons */
    public void expandButtons() {
        // When playing is enabled, isPlayingVisible reads ixterelService, so this expects the
        // service to be bound.
        expandFragment = ExpandFragment.newInstance(isPlayingVisible());
        expandFragment.show(getActivity().getSupportFragmentManager(), "expand_buttons");
        Utils.logEvent(IXTEREL_FRAGMENT_NAME, "pressed expand", getActivity().getApplication());
    }

    /* clears the shown media and hides present when the given media (or any, if null) is shown */
    public void hideNowPlaying(String path) {
        if (ixterelService != null && ixterelService.isMediaShown()) {
            MediaModel media = ixterelService.getMedia();
            // For example, the path "/a.mp4" matches media at "/A.MP4" because the compare ignores
            // case; a null path clears whatever media is shown.
            if (path == null || (media != null && path.equalsIgnoreCase(media.getFilePath()))) {
                ixterelService.setMedia(null);
                adjustPresent(false);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails as soon as the fragment attaches if the host activity does not implement
        // IxterelCallback.
        if (!(activity instanceof IxterelCallback)) {
            throw new IllegalStateException("Activity must implement IxterelCallback");
        }
        callback = (IxterelCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isPlayingEnabled = getArguments().getBoolean(PLAYING_ENABLED);
            isPresentEnabled = getArguments().getBoolean(PRESENT_ENABLED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setupValues();
        return setupView(inflater, container);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = dummyCallback;
    }

    @Override
    public void onPause() {
        // Closes the sheet, the expanded bar and the crop task, so none of them stays open after
        // the fragment pauses.
        closeOpenedSheet();
        closeExpanded();
        stopThread();
        super.onPause();
    }

    @Override
    public void onStart() {
        // The receiver is registered before binding, and onStop undoes both. The action string
        // must match the check in deviceListUpdateReceiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceListUpdateReceiver,
                new IntentFilter("com.ixterel.airtameapp.device_list_update"));
        bindToService();
        super.onStart();
    }

    @Override
    public void onStop() {
        // onStart bound, so this unbinds even before the service has connected; clearing
        // ixterelService makes the other methods skip service work.
        getActivity().unbindService(serviceConnection);
        ixterelService = null;
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deviceListUpdateReceiver);
        super.onStop();
    }

    /* enables showing the present button */
    public void setStartPresent() {
        isPresentEnabled = true;
    }

    /* shows device list or hint sheet depending if a device is found in the list */
    public void showConnectFragment() {
        // Copies the list first so the choice between the device list and the hint reflects the
        // current devices.
        fetchDeviceList();
        if (hasDevice()) {
            showDeviceList();
            updateDeviceList();
        } else {
            showHint();
        }
        // Runs after the sheet is built because it writes into bottomSheet.
        updateDirectIP();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only works with the binder class that IxterelService returns.
            IxterelService.IxterelBinder binder = (IxterelService.IxterelBinder) service;
            ixterelService = binder.getService();
            adjustIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the service's connection drops, not on a normal unbind,
            // so onStop clears the field itself.
            ixterelService = null;
        }
    };

    /* adjust information upon service broadcast */
    private BroadcastReceiver deviceListUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Order matters: fetchDeviceList refreshes deviceList before adjustSheet chooses
            // between the list and the hint and rebuilds the rows.
            if (intent.getAction().equalsIgnoreCase("com.ixterel.airtameapp.device_list_update")) {
                adjustIcons();
                fetchDeviceList();
                adjustSheet();
            }
        }
    };
}
