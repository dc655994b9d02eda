/*
 * Sets up and drives the device side of a Robolectric run. setUp must come first: it empties a
 * per-test record folder, publishes the device list and that folder through the STUB_DEVICES and
 * STUB_DEVICE_RECORD system properties, and turns Wi-Fi on quietly. wifi and join then change what
 * ConnectivityManager and WifiManager report, commands reads back the folder's commands.log, and
 * the remaining helpers click through the connect BottomSheet and the explorer's album and picture
 * grids, waiting through App between steps.
 */
package com.ixterel.airtameapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.ixterel.airtameapp.fragment.left.AlbumListFragment;
import com.ixterel.airtameapp.media.ListMediaModel;
import com.ixterel.airtameapp.service.IxterelService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Test helper for the streaming device: the stand-in's settings and record, Wi-Fi, the connect sheet. */
final class Devices {
    private Devices() {
    }

    /** Names the stand-in devices and gives the run an empty record folder. */
    static File setUp(String testName, String devices) throws Exception {
        // The path is relative to the working directory, and each test name gets its own folder,
        // so records of different tests never mix.
        File record = new File("target/device-record/" + testName).getAbsoluteFile();
        // Only the folder's direct children are deleted, so commands() reads nothing left by an
        // earlier run of the same test.
        if (record.exists()) {
            for (File f : record.listFiles()) {
                f.delete();
            }
        }
        record.mkdirs();
        // System properties are process-wide, so each setUp call replaces the previous test's
        // device list and record path.
        System.setProperty("STUB_DEVICES", devices);
        System.setProperty("STUB_DEVICE_RECORD", record.getPath());
        // Wi-Fi starts connected but no broadcast is sent, so the state is simply there when the
        // app first asks for it.
        wifi(true, false);
        return record;
    }

    /** Wi-Fi data on or off, as the connectivity service reports it, optionally broadcast. */
    static void wifi(boolean on, boolean broadcast) {
        Context app = RuntimeEnvironment.getApplication();
        // On reports a connected TYPE_WIFI network; off sets the active network to null, so no
        // network is reported at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
        if (broadcast) {
            // Without this broadcast only code that queries later sees the change; registered
            // CONNECTIVITY_ACTION receivers are not told.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /** Joins a Wi-Fi network with the given access point and phone address, and broadcasts it. */
    static void join(String bssid, String phoneIp) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        // BSSID and address go on a fresh WifiInfo and are installed before wifi(true, true)
        // broadcasts, so receivers read the new network.
        shadowOf(info).setBSSID(bssid);
        // Given an IP literal, InetAddress.getByName parses it without a name lookup.
        shadowOf(info).setInetAddress(InetAddress.getByName(phoneIp));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        wifi(true, true);
    }

    static IxterelService service() throws Exception {
        // App.service looks the service up by its class name, and the result is cast to
        // IxterelService.
        return (IxterelService) App.service(IxterelService.class.getName());
    }

    /** The commands the stand-in devices received so far. */
    static List<String> commands(File record) throws Exception {
        File log = new File(record, "commands.log");
        // A missing log means no command has arrived yet, so an empty list is returned instead of
        // an exception.
        return log.exists() ? Files.readAllLines(log.toPath()) : Collections.<String>emptyList();
    }

    /** Taps the connect button of the screen and returns the sheet it shows. */
    static BottomSheet openSheet(Activity activity) throws Exception {
        activity.findViewById(R.id.connectButton).performClick();
        // App.run(200) gives the click time to build and show the sheet before it is fetched.
        App.run(200);
        // getLatestDialog returns the most recently shown dialog; the cast throws if that is not a
        // BottomSheet.
        return (BottomSheet) ShadowDialog.getLatestDialog();
    }

    static GridView rows(BottomSheet sheet) {
        return (GridView) sheet.findViewById(R.id.bottom_sheet_gridview);
    }

    static View row(BottomSheet sheet, int position) {
        GridView grid = rows(sheet);
        // A null convertView makes the adapter build a new view from its current data rather than
        // reuse an on-screen one.
        return grid.getAdapter().getView(position, null, grid);
    }

    static String text(BottomSheet sheet, int position) {
        return ((TextView) row(sheet, position).findViewById(R.id.bs_list_title)).getText().toString();
    }

    static void tap(BottomSheet sheet, int position) {
        GridView grid = rows(sheet);
        // Fires the grid's item-click listener with a freshly built row and the adapter's own id,
        // as a user tap would.
        grid.performItemClick(row(sheet, position), position, grid.getAdapter().getItemId(position));
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        App.waitFor(condition);
    }

    /** Taps the album of that folder, then the picture at that place of its grid. */
    static FullscreenActivity openFullscreen(ExplorerActivity explorer, final String album, final int item) throws Exception {
        final AlbumListFragment albums = (AlbumListFragment) explorer.getSupportFragmentManager().findFragmentById(R.id.explorer_container);
        // Waits until the named album is listed; the index is looked up again on the next line
        // because the lambda keeps no result.
        App.waitFor(() -> album(albums, album) >= 0);
        int position = album(albums, album);
        ListView list = albums.getListView();
        // The position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Gives the album tap time to put the right_fragment grid in place before it is looked up.
        App.run(300);
        final GridView grid = (GridView) explorer.getSupportFragmentManager().findFragmentByTag("right_fragment")
                .getView().findViewById(R.id.grid);
        // The grid must hold more than item entries, so for item 2 the count must reach at least
        // 3.
        App.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > item);
        grid.performItemClick(grid.getAdapter().getView(item, null, grid), item, item);
        return App.follow(explorer, FullscreenActivity.class);
    }

    private static int album(AlbumListFragment albums, String name) {
        ListAdapter adapter = albums.getListAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row index i is matched by building ListMediaModel(0, 0, i) and comparing its
            // metadata name; -1 is returned when no row matches or no adapter is set yet.
            if (name.equals(new ListMediaModel(0, 0, i).getItemInfo().getMetadata().name())) {
                return i;
            }
        }
        return -1;
    }
}
