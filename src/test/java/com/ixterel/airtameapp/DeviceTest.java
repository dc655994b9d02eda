package com.ixterel.airtameapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.cocosw.bottomsheet.BottomSheet;
import com.ixterel.airtameapp.service.IxterelService;
import com.ixterel.airtameapp.service.IxterelService.IxterelDevice;
import com.ixterel.connection.DeviceConnection.DeviceConnectionState;
import com.ixterel.connection.NativeAConnection;
import com.ixterel.discovery.DeviceDiscovery;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 7, jobs 1-6: the service, discovery, the connect sheet, direct and automatic connections. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private static final String TWO = "Alpha@127.0.0.2,Beta@127.0.0.3";

    @After
    public void tearDown() {
        // Stops services and removes the test's files so the next test starts with no device
        // service running.
        App.stopServices();
        Grids.clean("DeviceTest");
    }

    private static void listed(final IxterelService service, final int count) throws Exception {
        // Waits until the service lists exactly count devices.
        App.waitFor(() -> service.getSortedDeviceListCopy().size() == count);
    }

    private static BottomSheet sheet() {
        // The most recent dialog, taken as the sheet; a scan can replace it with a new one.
        return (BottomSheet) ShadowDialog.getLatestDialog();
    }

    @Test
    public void serviceFollowsWifiAndConnectsAgainWhenItReturns() throws Exception {
        File record = Devices.setUp("DeviceTest", TWO);
        ExplorerActivity explorer = App.start();
        final IxterelService service = Devices.service();
        listed(service, 2);
        // Connects to row 0, Alpha.
        Devices.tap(Devices.openSheet(explorer), 0);
        App.waitFor(() -> service.isDeviceConnected());
        // With Wi-Fi off, a scan must empty the device list.
        Devices.wifi(false, true);
        App.run(300);
        service.scan();
        App.run(1500);
        assertTrue(service.getSortedDeviceListCopy().isEmpty());
        // With Wi-Fi back, devices return and Alpha can be reconnected; the record shows a
        // disconnect between the two connects.
        Devices.wifi(true, true);
        listed(service, 2);
        Devices.tap(Devices.openSheet(explorer), 0);
        App.waitFor(() -> service.isDeviceConnected());
        assertEquals(Arrays.asList("127.0.0.2 connect", "127.0.0.2 disconnect", "127.0.0.2 connect"), Devices.commands(record));
    }

    @Test
    public void sheetShowsHintThenDevicesSortedByName() throws Exception {
        // With no devices the sheet has one row, the hint to join the same Wi-Fi.
        Devices.setUp("DeviceTest", "");
        ExplorerActivity explorer = App.start();
        BottomSheet sheet = Devices.openSheet(explorer);
        assertEquals(1, Devices.rows(sheet).getCount());
        assertEquals(explorer.getString(R.string.wifi_connect_to_same), Devices.text(sheet, 0));
        // Changing the stub and scanning replaces the sheet, so the wait looks for a different
        // sheet with two items.
        System.setProperty("STUB_DEVICES", "Beta@127.0.0.3,alpha@127.0.0.2");
        Devices.service().scan();
        App.waitFor(() -> sheet() != sheet && sheet().getMenu().size() == 2);
        // Sorting ignores case: "alpha" comes before "Beta", though a plain ordinal compare would
        // put upper-case "B" first.
        assertEquals("alpha", Devices.text(sheet(), 0));
        assertEquals("Beta", Devices.text(sheet(), 1));
    }

    @Test
    public void silentDeviceExpires() throws Exception {
        Devices.setUp("DeviceTest", TWO);
        ExplorerActivity explorer = App.start();
        listed(Devices.service(), 2);
        final BottomSheet sheet = Devices.openSheet(explorer);
        // Only Alpha stays in the stub; both entries are aged, Beta further back.
        System.setProperty("STUB_DEVICES", "Alpha@127.0.0.2");
        age("127.0.0.2", 170000);
        age("127.0.0.3", 221000);
        // the discovery thread checks every 22 s at the latest
        App.waitFor(() -> sheet.getMenu().size() == 1, 60000);
        assertEquals("Alpha", Devices.text(sheet, 0));
        // Beta must also leave the discovery map, not just the sheet.
        App.waitFor(() -> !DeviceDiscovery.mDeviceList.containsKey("127.0.0.3"), 60000);
    }

    @Test
    public void tapConnectsThenDisconnects() throws Exception {
        File record = Devices.setUp("DeviceTest", TWO);
        ExplorerActivity explorer = App.start();
        final IxterelService service = Devices.service();
        listed(service, 2);
        final BottomSheet sheet = Devices.openSheet(explorer);
        Devices.tap(sheet, 0);
        // While connecting, the row icon is an animation.
        App.waitFor(() -> icon(sheet, 0) instanceof AnimationDrawable);
        App.waitFor(() -> !sheet.isShowing());
        assertTrue(service.isDeviceConnected());
        BottomSheet again = Devices.openSheet(explorer);
        // A connected row shows its close icon; tapping the row again disconnects.
        assertEquals(View.VISIBLE, Devices.row(again, 0).findViewById(R.id.bs_list_close).getVisibility());
        Devices.tap(again, 0);
        App.waitFor(() -> service.getSortedDeviceListCopy().get("Alpha").state == DeviceConnectionState.DEVICE_DISCONNECTED);
        assertFalse(service.isDeviceConnected());
        assertEquals(Arrays.asList("127.0.0.2 connect", "127.0.0.2 disconnect"), Devices.commands(record));
    }

    @Test
    public void connectingToAnotherDeviceDisconnectsTheFirst() throws Exception {
        File record = Devices.setUp("DeviceTest", TWO);
        ExplorerActivity explorer = App.start();
        final IxterelService service = Devices.service();
        listed(service, 2);
        final BottomSheet first = Devices.openSheet(explorer);
        Devices.tap(first, 0);
        App.waitFor(() -> !first.isShowing());
        final BottomSheet sheet = Devices.openSheet(explorer);
        // Tapping Beta while Alpha is connected: the record shows Alpha's disconnect before Beta's
        // connect.
        Devices.tap(sheet, 1);
        App.waitFor(() -> !sheet.isShowing());
        assertEquals(DeviceConnectionState.DEVICE_CONNECTED, service.getSortedDeviceListCopy().get("Beta").state);
        assertEquals(DeviceConnectionState.DEVICE_DISCONNECTED, service.getSortedDeviceListCopy().get("Alpha").state);
        assertEquals(Arrays.asList("127.0.0.2 connect", "127.0.0.2 disconnect", "127.0.0.3 connect"), Devices.commands(record));
    }

    @Test
    public void typedAddressConnectsAndTakesTheDiscoveredDevice() throws Exception {
        File record = Devices.setUp("DeviceTest", TWO);
        ExplorerActivity explorer = App.start();
        final IxterelService service = Devices.service();
        listed(service, 2);
        final BottomSheet sheet = Devices.openSheet(explorer);
        // Opens the form for typing an address.
        sheet.findViewById(R.id.enterDirect).performClick();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.directLayout).getVisibility());
        ((EditText) sheet.findViewById(R.id.directText)).setText("127.0.0.3");
        sheet.findViewById(R.id.directConnect).performClick();
        App.waitFor(() -> !sheet.isShowing());
        assertTrue(service.isDeviceConnected());
        // After a scan the direct device takes the discovered name Beta and stays connected, with
        // a single connect recorded.
        service.scan();
        App.waitFor(() -> service.getDirectIpDevice().descriptor.getName().equals("Beta"));
        assertEquals(DeviceConnectionState.DEVICE_CONNECTED, service.getDirectIpDevice().state);
        assertEquals(Arrays.asList("127.0.0.3 connect"), Devices.commands(record));
    }

    @Test
    public void addressWithNoDeviceIsUnreachable() throws Exception {
        Devices.setUp("DeviceTest", TWO);
        ExplorerActivity explorer = App.start();
        BottomSheet sheet = Devices.openSheet(explorer);
        sheet.findViewById(R.id.enterDirect).performClick();
        ((EditText) sheet.findViewById(R.id.directText)).setText("127.0.0.9");
        sheet.findViewById(R.id.directConnect).performClick();
        App.waitFor(() -> "Unreachable IP address".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Devices.service().isDeviceConnected());
    }

    @Test
    public void joiningADevicesWifiConnectsToItAndKeepsListingOthers() throws Exception {
        File record = Devices.setUp("DeviceTest", "Alpha@127.0.0.2,Home@127.0.0.1");
        App.start();
        final IxterelService service = Devices.service();
        listed(service, 2);
        // Joining the device's Wi-Fi with these hardware and IP addresses must connect to the Home
        // entry at 127.0.0.1.
        Devices.join("38:4b:76:00:00:01", "127.0.0.5");
        App.waitFor(() -> service.isDeviceConnected());
        service.scan();
        // Discovery still lists the other device; keys come in sorted order.
        App.waitFor(() -> service.getSortedDeviceListCopy().keySet().toString().equals("[Alpha, Home]"));
        IxterelDevice home = service.getSortedDeviceListCopy().get("Home");
        // The automatic connection gives Home this fixed ID.
        assertEquals("auto_connection_uuid", home.descriptor.getID());
        assertEquals(DeviceConnectionState.DEVICE_CONNECTED, home.state);
        assertEquals(Arrays.asList("127.0.0.1 connect"), Devices.commands(record));
    }

    @Test
    public void unknownNativeStateDropsTheConnection() throws Exception {
        Devices.setUp("DeviceTest", TWO);
        ExplorerActivity explorer = App.start();
        final IxterelService service = Devices.service();
        listed(service, 2);
        Devices.tap(Devices.openSheet(explorer), 1);
        App.waitFor(() -> service.isDeviceConnected());
        // State code 7 is reported for Beta; the service must drop the connection and toast.
        NativeAConnection.connectionStateChanged("127.0.0.3", 7);
        App.waitFor(() -> "Disconnected from Beta".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(DeviceConnectionState.DEVICE_DISCONNECTED, service.getSortedDeviceListCopy().get("Beta").state);
    }

    @Test
    public void withWifiOffEachConnectButtonOffersToTurnItOn() throws Exception {
        Devices.setUp("DeviceTest", TWO);
        // A picture for fullscreen at index 0, and a file holding only the PDF header line to
        // share.
        App.picture("DeviceTest/a.jpg");
        File pdf = new File(App.STORAGE, "DeviceTest/a.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
        ExplorerActivity explorer = App.start();
        FullscreenActivity fullscreen = Devices.openFullscreen(explorer, "DeviceTest", 0);
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf));
        IntentGridActivity grid = Robolectric.buildActivity(IntentGridActivity.class, share).setup().get();
        WifiManager wifi = (WifiManager) explorer.getSystemService(Context.WIFI_SERVICE);
        // The same check for the connect button of each screen: explorer, fullscreen and the share
        // grid.
        for (FragmentActivity host : Arrays.asList(explorer, fullscreen, grid)) {
            // Wi-Fi goes off before each tap, as the previous pass turned it on.
            Devices.wifi(false, true);
            host.findViewById(R.id.connectButton).performClick();
            App.run(200);
            DialogFragment ask = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("wifi_dialog");
            ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            App.run(200);
            assertTrue(wifi.isWifiEnabled());
            assertTrue(sheet().isShowing());
            // Dismissed so the next host's sheet is the latest dialog.
            sheet().dismiss();
        }
    }

    /**
     * Drawable of a row's image, used to see the connecting animation.
     */
    private static Object icon(BottomSheet sheet, int position) {
        return ((ImageView) Devices.row(sheet, position).findViewById(R.id.bs_list_image)).getDrawable();
    }

    /**
     * Returns a declared field made accessible, for reading private state.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Makes a discovered device look silent for that long, and lets the next pass check at once. */
    private static void age(String ip, long millis) throws Exception {
        // mDeviceList is keyed by IP; the entry's timestamp is moved back by millis.
        Object info = DeviceDiscovery.mDeviceList.get(ip);
        field(info.getClass(), "timestamp").setLong(info, System.currentTimeMillis() - millis);
        // The check time lives on the service's discovery instance, read from its private field.
        Object discovery = field(IxterelService.class, "deviceDiscovery").get(Devices.service());
        field(DeviceDiscovery.class, "previousCheckTimeoutTime").setLong(discovery, 0);
    }
}
