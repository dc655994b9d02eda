/*
 * Shows the devices known to a bound IxterelService as a swipe-refresh list and sends taps to the
 * host activity through ManageListCallback. onStart registers a local list-update receiver and a
 * connectivity receiver and binds the service; onStop undoes all three and empties the list. When
 * the service connects or a broadcast arrives, updateListView copies the service's sorted map into
 * deviceList, and a non-empty map makes the list visible. Without Wi-Fi, or while the map stays
 * empty, a network indicator replaces the list. While resumed, scanHandler runs the refresh
 * spinner in a loop, 2 s on and 15 s off.
 */
package com.ixterel.airtameapp.fragment.left;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.adapter.DeviceListAdapter;
import com.ixterel.airtameapp.adapter.DeviceListAdapter.DeviceListCallback;
import com.ixterel.airtameapp.data.manager.MainDataManager;
import com.ixterel.airtameapp.helper.FontManager;
import com.ixterel.airtameapp.helper.FontManager.FontType;
import com.ixterel.airtameapp.helper.Utils;
import com.ixterel.airtameapp.interfaces.LeftFragmentInterface;
import com.ixterel.airtameapp.service.IxterelService;
import com.ixterel.airtameapp.service.IxterelService.IxterelDevice;
import com.ixterel.connection.DeviceConnection.DeviceConnectionState;

import java.util.TreeMap;

public class ManageListFragment extends ListFragment implements DeviceListCallback, LeftFragmentInterface {
    /**
     * Set only in onServiceConnected and nulled in onServiceDisconnected, so every use first
     * checks for null.
     */
    IxterelService ixterelService;

    SwipeRefreshLayout swipeContainer;
    private DeviceListAdapter listAdapter;
    private ListView listView;
    /**
     * Positions from scrollToConnected and onListItemClick index into this map through
     * IxterelService.getInfo. updateListView replaces the map rather than editing it.
     */
    TreeMap<String, IxterelDevice> deviceList = new TreeMap<String, IxterelDevice>();
    /**
     * Set in onResume and cleared by the next showList, so only the first showing after a resume
     * scrolls.
     */
    private boolean updateScroll;
    /** Runs the spinner cycle; onResume drops a cycle still pending from before a pause. */
    private final Handler scanHandler = new Handler();

    private int mediumAnimationDuration;

    private LinearLayout networkIndicator;

    /**
     * Ignores selections; used before onAttach and after onDetach so onListItemClick never calls a
     * null callback.
     */
    private ManageListCallback dummyCallback = new ManageListCallback() {
        @Override
        public void deviceSelected(IxterelDevice device) {
            // NOOP
        }
    };

    private BroadcastReceiver deviceListUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.ixterel.airtameapp.device_list_update")) {
                updateListView();
            }
        }
    };
    /**
     * With Wi-Fi it refreshes the list and schedules the empty-list check; without Wi-Fi it shows
     * the indicator and hides the list at once.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Utils.isWiFiDataAvailable(context)) {
                updateListView();

                // Delay showing of connect note
                checkWifiDelayed();
            } else {
                showConnectTo();
            }
        }
    };

    /**
     * Uses its own Handler, not scanHandler, so onResume does not cancel it. After 5000 ms the
     * indicator appears only if no device has arrived by then.
     */
    final void checkWifiDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (deviceList.isEmpty()) {
                    showConnectTo();
                }
            }
        }, 5000);
    }

    public static ManageListFragment newInstance() {
        return new ManageListFragment();
    }

    /**
     * Starts a scan and fills the list right away instead of waiting for the first update
     * broadcast.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            IxterelService.IxterelBinder binder = (IxterelService.IxterelBinder) service;
            ixterelService = binder.getService();
            ixterelService.scan();
            updateListView();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ixterelService = null;
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        // Keeps clicks that arrive after detaching from reaching the old activity.
        callback = dummyCallback;
    }

    private ManageListCallback callback = dummyCallback;

    public interface ManageListCallback {
        void deviceSelected(IxterelDevice device);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("IxterelPresent", "onCreateView ExplorerFragment");
        // setupValues must run before setupView can fade the indicator, since it supplies the
        // animation duration.
        setupValues();
        setupActionBar();
        return setupView();
    }

    private View setupView() {
        View v = getActivity().getLayoutInflater().inflate(R.layout.ixterel_list_fragment, null);
        listView = v.findViewById(android.R.id.list);
        swipeContainer = v.findViewById(R.id.swipe_container);
        swipeContainer.setOnRefreshListener(new OnScanRefreshListener());
        swipeContainer.setColorSchemeResources(R.color.primary);
        swipeContainer.setRefreshing(false);
        networkIndicator = v.findViewById(R.id.network_indicator);
        TextView connectingToTextView = v.findViewById(R.id.connecting_to_device);
        FontManager.setTypeface(getActivity(), connectingToTextView, FontType.GOTHAM_ROUNDED_BOOK);

        // The adapter starts with the keys deviceList holds when the view is built, which is empty
        // after an onStop.
        listAdapter = new DeviceListAdapter(this, R.layout.device_list_item, deviceList.keySet().toArray(new String[] {})
                , false);
        listView.setAdapter(listAdapter);

        return v;
    }

    @Override
    public void goBack() {
        // NOOP
    }

    private void setupActionBar() {
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(FontManager.applyFont(getActivity(),
                MainDataManager.getManageDeviceTitle()));
    }

    private void setupValues() {
        mediumAnimationDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
    }

    /**
     * Without a bound service the current map is kept. An empty map does not hide the list; only
     * showConnectTo does that. The adapter is notified in both cases.
     */
    final void updateListView() {

        if (ixterelService != null) {
            deviceList = ixterelService.getSortedDeviceListCopy();
        }

        if (!deviceList.isEmpty()) {
            showList();
        }

        listAdapter.notifyDataSetChanged();
    }

    private void showFirstScan() {
        // Delays the first spinner cycle by 500 ms. The isResumed check drops it if the fragment
        // pauses first.
        scanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isResumed()) showScan();
            }
        }, 500);
    }

    /**
     * Turns on only the spinner; scanning itself is started in onServiceConnected and onRefresh.
     * This spinner-on step and stopScan post each other through scanHandler.
     */
    final void showScan() {
        swipeContainer.setRefreshing(true);

        // Stop scan after 2 sec
        scanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScan();
            }
        }, 2000);
    }

    final void stopScan() {
        swipeContainer.setRefreshing(false);

        // Scan again after 15 sec
        scanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isResumed()) showScan();
            }
        }, 15000);
    }

    /**
     * A pull starts a real scan when bound. The spinner is cleared 2000 ms later on a separate
     * Handler, apart from the scanHandler cycle.
     */
    class OnScanRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {

            if (ixterelService != null) {
                ixterelService.scan();
            }

            // Stop scan after 2 sec
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeContainer.setRefreshing(false);
                }
            }, 2000);
        }
    }

    private void showList() {
        networkIndicator.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);

        if (updateScroll) {
            scrollToConnected();
        }

        // Only scroll the first time the list is shown
        updateScroll = false;
    }

    final void showConnectTo() {
        // Fades from alpha 0 to 1 only when the indicator is hidden, so repeated calls do not
        // restart the animation; the list is hidden on every call.
        if (networkIndicator.getVisibility() != View.VISIBLE) {
            networkIndicator.setVisibility(View.VISIBLE);
            networkIndicator.setAlpha(0.0f);
            networkIndicator.animate().alpha(1.0f).setDuration(mediumAnimationDuration);
        }

        listView.setVisibility(View.GONE);
    }

    /**
     * Scrolls to the first connected or connecting device in map order. For example, if index 0 is
     * idle and index 2 is connecting, it scrolls to 2. Nothing happens when no device matches.
     */
    private void scrollToConnected() {
        for (int i = 0; i < deviceList.size(); i++) {
            IxterelDevice device = IxterelService.getInfo(deviceList, i);
            if (device.state == DeviceConnectionState.DEVICE_CONNECTED
                    || device.state == DeviceConnectionState.DEVICE_CONNECTING) {
                listView.smoothScrollToPosition(i);
                break;
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Assumes list positions follow the same map order that getInfo uses.
        IxterelDevice dev = IxterelService.getInfo(deviceList, position);
        callback.deviceSelected(dev);
    }

    @Override
    public void onResume() {
        // Drops spinner runnables left from before a pause so two cycles never run together.
        scanHandler.removeCallbacksAndMessages(null);
        showFirstScan();

        updateScroll = true;

        super.onResume();
    }

    @Override
    public void onStart() {
        // Register receiver which listens to updated lists of devices available
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceListUpdateReceiver,
                new IntentFilter("com.ixterel.airtameapp.device_list_update"));

        // Register network change receiver
        IntentFilter filter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(networkReceiver, filter);

        // And bind to the IxterelService to get list updates
        Intent intent = new Intent(getActivity(), IxterelService.class);
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        super.onStart();
    }

    @Override
    public void onStop() {
        // Unbind from the service, also before it has connected
        getActivity().unbindService(serviceConnection);

        // Remove update receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deviceListUpdateReceiver);

        // and network receiver
        getActivity().unregisterReceiver(networkReceiver);

        // Clears whichever map is current, so after a restart the delayed Wi-Fi check sees an
        // empty list until the service supplies a new copy.
        deviceList.clear();

        super.onStop();
    }

    @Override
    public TreeMap<String, IxterelDevice> getDeviceList() {
        // Returns the live map, not a copy.
        return deviceList;
    }

    @Override
    public void disconnectDevice() {
        // NOOP
    }

    @Override
    public boolean onOptionsMenuSelected(MenuItem item) {
        // NOOP
        return false;
    }

    @Override
    public void onQueryTextChange(String s) {
        
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement ManageListCallback; otherwise attaching fails at once.
        if (!(activity instanceof ManageListCallback))
            throw new IllegalStateException("Activity must implement ManageListCallback.");

        callback = (ManageListCallback) activity;
    }

    @Override
    public boolean isSubDir() {
        return false;
    }

    @Override
    public void clearTabs() {
    }

    @Override
    public void reload() {
        
    }

    @Override
    public void adjustHistory() {
        
    }

    @Override
    public void onQueryTextSubmit(String query) {
        
    }

    @Override
    public int getCurrentTab() {

        // This list has a single view, so the tab index is always 0.
        return 0;
    }

    @Override
    public void closeSearch() {
        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
