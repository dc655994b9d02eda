/*
 * Starts the explorer in its manage-devices mode and checks that screen's device list and device
 * pages. The mode comes from a mode id stored in the drawer-state preferences, and `Devices.setUp`
 * supplies one stub device named Alpha. `setUp` waits until the list shows that single row, the
 * tests share the `explorer` and `list` fields, and `tearDown` stops the services after each test.
 * The tests cover a pull-to-refresh that finds a second device, bound service connections after a
 * quick start and stop, the wifi note replacing the list, and a device opening four web pages.
 */
package com.ixterel.airtameapp;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixterel.airtameapp.fragment.left.ManageListFragment;
import com.ixterel.airtameapp.fragment.right.ManageDeviceFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 7, job 10: the manage-devices screen, restored as the app restores its last mode (the
 * drawer row that opens it shows only in the dev variant).
 */
@RunWith(RobolectricTestRunner.class)
public class ManageDevicesTest {
    /**
     * Set in `setUp` and shared by every test.
     */
    private ExplorerActivity explorer;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        Devices.setUp("ManageDevicesTest", "Alpha@127.0.0.2");
        RuntimeEnvironment.getApplication().getSharedPreferences("com.ixterel.airtameapp.pref_drawer_state", Context.MODE_PRIVATE)
                .edit().putInt("com.ixterel.airtameapp.mode_id", 106).commit();
        explorer = App.start();
        Fragment left = explorer.getSupportFragmentManager().findFragmentById(R.id.explorer_container);
        assertTrue(left instanceof ManageListFragment);
        list = ((ManageListFragment) left).getListView();
        // Each test starts only after the single stub device is listed.
        App.waitFor(() -> list.getCount() == 1);
    }

    @After
    public void tearDown() {
        App.stopServices();
    }

    /**
     * Builds a fresh row view for the position and reads its device name.
     */
    private String name(int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.device_name)).getText().toString();
    }

    @Test
    public void pullToRefreshFindsNewDevices() throws Exception {
        assertEquals("Alpha", name(0));
        // The property now lists two comma-separated name@host entries, so the next refresh should
        // find Beta.
        System.setProperty("STUB_DEVICES", "Alpha@127.0.0.2,Beta@127.0.0.3");
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) explorer.findViewById(R.id.swipe_container);
        // The test waits for a refresh to start and then end, so the manual pull begins while the
        // layout is not refreshing.
        App.waitFor(() -> swipe.isRefreshing());
        App.waitFor(() -> !swipe.isRefreshing());
        // The drag goes down from y=10 to y=600 in 20 px steps, then lifts there. That is far
        // enough for the layout to start refreshing.
        long down = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 600; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(swipe.isRefreshing());
        // Robolectric plays no view animation to its end, where the layout calls its listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // `setAccessible` is needed because `mListener` is a private field of SwipeRefreshLayout.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The refresh must grow the list to two rows, with Beta second.
        App.waitFor(() -> list.getCount() == 2);
        assertEquals("Beta", name(1));
    }

    /** Sent to the background again before the service has answered a bind: the screen lets go of it all the same. */
    @Test
    public void stoppedBeforeTheServiceAnswersLetsGoOfIt() throws Exception {
        // `kept` counts the connections bound after a normal stop. A start followed at once by a
        // stop must end with the same count, so a bind begun by the start is not left behind.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(explorer);
        int kept = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(explorer);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(explorer);
        assertEquals(kept, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void wifiNoteReplacesTheListWithoutWifi() throws Exception {
        View note = explorer.findViewById(R.id.network_indicator);
        assertEquals(View.GONE, note.getVisibility());
        // After `Devices.wifi(false, true)` and 300 ms, the note is shown and the device list is
        // gone.
        Devices.wifi(false, true);
        App.run(300);
        assertEquals(View.VISIBLE, note.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void choosingADeviceOpensItsPages() throws Exception {
        // Choosing row 0 puts a ManageDeviceFragment in the right slot. The fragment's pager holds
        // four pages.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        App.run(500);
        Fragment right = explorer.getSupportFragmentManager().findFragmentByTag("right_fragment");
        assertTrue(right instanceof ManageDeviceFragment);
        ViewPager pages = (ViewPager) right.getView().findViewById(R.id.webViewPager);
        assertEquals(4, pages.getAdapter().getCount());
        WebView page = (WebView) pages.getChildAt(0).findViewById(R.id.webView);
        // The first page's WebView loads the device's address with a `#setup` fragment, and the
        // present button stays hidden.
        assertEquals("http://127.0.0.2/#setup", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.GONE, explorer.findViewById(R.id.presentButton).getVisibility());
    }
}
