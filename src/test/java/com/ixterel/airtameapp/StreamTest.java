/*
 * Robolectric tests, run with native graphics, cover the full-screen picture screen streaming to a
 * recorded device named Alpha. The tests check the command lines that Devices.commands reads back
 * from that device's record file. setUp makes a red and a green picture and the device record, and
 * tearDown stops the services and clears the folder. Every test starts with showAndConnect, which
 * opens the first picture, connects from the sheet and waits until the device has the picture.
 * pictures() and zooms() filter the record, and pinch() builds a synthetic two-finger gesture from
 * touch() events.
 */
package com.ixterel.airtameapp;

import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ixterel.airtameapp.service.IxterelService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7, jobs 7-9: the picture on the device, zoom, the expand bar, the streaming notification. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StreamTest {
    /**
     * File returned by Devices.setUp for Alpha; pictures() and zooms() re-read its command lines
     * on each call, so they always reflect what the device has received so far.
     */
    private File record;
    /**
     * Set only by showAndConnect, so every helper that reads fullscreen needs that call first.
     */
    private FullscreenActivity fullscreen;
    private ExplorerActivity explorer;

    @Before
    public void setUp() throws Exception {
        Grids.clean("StreamTest");
        // Two pictures give the pager a second page, which
        // pictureFollowsPagerAndRotationWithDeliveryPie swipes to.
        App.picture("StreamTest/a.jpg", Color.RED);
        App.picture("StreamTest/b.jpg", Color.GREEN);
        record = Devices.setUp("StreamTest", "Alpha@127.0.0.2");
    }

    @After
    public void tearDown() {
        App.stopServices();
        Grids.clean("StreamTest");
    }

    /** The delivery progress that the full screen hears from now on. */
    private List<Integer> progress() {
        // The receiver stays registered for the rest of the test, so it only sees broadcasts sent
        // after this call. A broadcast without the progress extra adds -1.
        final List<Integer> progress = new ArrayList<>();
        LocalBroadcastManager.getInstance(fullscreen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getIntExtra("com.ixterel.airtameapp.delivery_progress", -1));
            }
        }, new IntentFilter("com.ixterel.airtameapp.image_delivery_update"));
        return progress;
    }

    /** Opens the first picture full screen, then connects to Alpha from its connect button and waits out its delivery. */
    private void showAndConnect() throws Exception {
        explorer = App.start();
        final IxterelService service = Devices.service();
        // Exactly one device must be listed, so that tapping entry 0 of the sheet picks Alpha.
        App.waitFor(() -> service.getSortedDeviceListCopy().size() == 1);
        fullscreen = Devices.openFullscreen(explorer, "StreamTest", 0);
        // The listener is registered before the tap, so the first delivery's final 100 cannot be
        // missed.
        final List<Integer> progress = progress();
        Devices.tap(Devices.openSheet(fullscreen), 0);
        final View pie = fullscreen.findViewById(R.id.loading_progress_bar);
        // The wait needs all three signs of a finished delivery: one picture command on the
        // device, a broadcast of 100, and the pie hidden again.
        App.waitFor(() -> pictures().size() == 1 && progress.contains(100) && pie.getVisibility() == View.GONE);
    }

    private List<String> pictures() throws Exception {
        List<String> pictures = new ArrayList<>();
        for (String line : Devices.commands(record)) {
            if (line.contains(" picture ")) {
                // The path is the last space-separated token. For "x picture /p/a.jpg",
                // lastIndexOf(' ') + 1 points at "/p/a.jpg".
                pictures.add(line.substring(line.lastIndexOf(' ') + 1));
            }
        }
        return pictures;
    }

    private List<String> zooms() throws Exception {
        List<String> zooms = new ArrayList<>();
        for (String line : Devices.commands(record)) {
            if (line.contains(" zoom ")) {
                // The whole line is kept; pinchInLandscapeZoomsTheDevice splits it and reads token
                // 2 as the zoom factor.
                zooms.add(line);
            }
        }
        return zooms;
    }

    private byte[] current() throws Exception {
        // Reads the bytes of the file now shown full screen, so they can be compared with the file
        // named in the device's picture command.
        return Files.readAllBytes(new File(fullscreen.media.getCurrentPath()).toPath());
    }

    private static byte[] bytes(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    @Test
    public void pictureFollowsPagerAndRotationWithDeliveryPie() throws Exception {
        showAndConnect();
        assertArrayEquals(current(), bytes(pictures().get(0)));
        // A fresh listener, so this list holds only the second picture's progress.
        final List<Integer> progress = progress();
        final View pie = fullscreen.findViewById(R.id.loading_progress_bar);
        fullscreen.viewPager.setCurrentItem(1);
        // The test waits for the pie to show before waiting for it to hide; otherwise the hidden
        // state left by the first delivery would pass at once.
        App.waitFor(() -> pie.getVisibility() == View.VISIBLE);
        App.waitFor(() -> pie.getVisibility() == View.GONE && pictures().size() == 2);
        assertEquals(Arrays.asList(10, 30, 50, 70, 90, 100), progress);
        assertArrayEquals(current(), bytes(pictures().get(1)));
        // Rotating re-sends the current picture as a third picture command; only that file's size
        // is checked below.
        fullscreen.onOptionsItemSelected(new RoboMenuItem(R.id.fullscreen_rotate_item));
        App.waitFor(() -> pictures().size() == 3);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so outWidth and outHeight are filled without building a
        // bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pictures().get(2), options);
        assertEquals(48, options.outWidth);
        assertEquals(64, options.outHeight);
    }

    @Test
    @Config(qualifiers = "land")
    public void pinchInLandscapeZoomsTheDevice() throws Exception {
        showAndConnect();
        pinch();
        App.waitFor(() -> zooms().size() == 1);
        String[] zoom = zooms().get(0).split(" ");
        // The whole command line is the failure message; token 2 must show a spread larger than
        // 1.5.
        assertTrue(zooms().get(0), Float.parseFloat(zoom[2]) > 1.5f);
    }

    @Test
    public void pinchInPortraitShowsHintAndRotationDialog() throws Exception {
        showAndConnect();
        pinch();
        // Waits 300 ms so the hint and the rotation dialog triggered by the gesture have time to
        // appear.
        App.run(300);
        assertEquals(View.VISIBLE, fullscreen.findViewById(R.id.zoom_indicator).getVisibility());
        assertNotNull(fullscreen.getSupportFragmentManager().findFragmentByTag("rotation_dialog"));
        // In portrait the pinch only shows the hint and dialog and sends no zoom to the device.
        assertTrue(zooms().isEmpty());
    }

    @Test
    public void expandBarHidesShowsStopsAndItsThumbnailReopensMedia() throws Exception {
        showAndConnect();
        fullscreen.onBackPressed();
        // onStop is called directly, since onBackPressed alone does not run the full screen's stop
        // step here.
        new Instrumentation().callActivityOnStop(fullscreen);
        App.run(300);
        explorer.findViewById(R.id.plusButton).performClick();
        App.run(300);
        Dialog bar = ((DialogFragment) explorer.getSupportFragmentManager().findFragmentByTag("expand_buttons")).getDialog();
        bar.findViewById(R.id.hideScreen).performClick();
        // The second click on the same button undoes the first: the record shows hide_screen and
        // then show_screen.
        bar.findViewById(R.id.hideScreen).performClick();
        final ImageView thumbnail = (ImageView) bar.findViewById(R.id.playingImage);
        // The thumbnail is filled later, so the click waits until a drawable is set.
        App.waitFor(() -> thumbnail.getDrawable() != null);
        thumbnail.performClick();
        FullscreenActivity reopened = App.follow(explorer, FullscreenActivity.class);
        assertEquals(Devices.service().getMedia(), reopened.media);
        bar.findViewById(R.id.killMedia).performClick();
        assertTrue(Devices.service().isMediaKilled());
        // subList(2, 5) skips the first two recorded lines and takes the three commands sent from
        // the bar, in order.
        assertEquals(Arrays.asList("127.0.0.2 hide_screen", "127.0.0.2 show_screen", "127.0.0.2 kill_media"),
                Devices.commands(record).subList(2, 5));
    }

    @Test
    public void leavingWhileConnectedNotifiesAndTheNotificationReopensMedia() throws Exception {
        showAndConnect();
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnStop(fullscreen);
        // Both activities are stopped while still connected, which is the case that should post
        // notification 666.
        instrumentation.callActivityOnStop(explorer);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(666);
        assertNotNull(notification);
        assertEquals("Streaming to Alpha", shadowOf(notification).getContentText().toString());
        // The notification's saved intent is used to build a new full screen, just as tapping the
        // notification would.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        FullscreenActivity reopened = Robolectric.buildActivity(FullscreenActivity.class, open).setup().get();
        App.run(300);
        assertEquals(Devices.service().getMedia(), reopened.media);
    }

    /** Two fingers spread apart on the picture shown, and lifted. */
    private void pinch() throws Exception {
        // Each pager page is tagged with its position, so the view for the current page is found
        // by getPosition().
        final View image = fullscreen.viewPager.findViewWithTag(fullscreen.getPosition()).findViewById(R.id.activity_fullscreen_content);
        App.waitFor(() -> ((ImageView) image).getDrawable() != null);
        float x = image.getWidth() / 2f, y = image.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(image, down, MotionEvent.ACTION_DOWN, x - 100, y);
        // The second finger's pointer index (1) is shifted into the action bits, so this is a
        // pointer-down for pointer 1.
        touch(image, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 100, y, x + 100, y);
        // Each step spreads the fingers 20 px further on each side. After 10 steps they are at x ±
        // 300, three times the starting 200 px gap. The 10 ms sleep makes each event's time later
        // than the last.
        for (int step = 1; step <= 10; step++) {
            SystemClock.sleep(10);
            touch(image, down, MotionEvent.ACTION_MOVE, x - 100 - 20 * step, y, x + 100 + 20 * step, y);
        }
        touch(image, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 300, y, x + 300, y);
        touch(image, down, MotionEvent.ACTION_UP, x - 300, y);
    }

    private static void touch(View view, long down, int action, float... points) {
        // points holds x,y pairs, so 4 floats give 2 pointers with ids 0 and 1.
        int count = points.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[2 * i];
            coords[i].y = points[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // All events share the same down time, which ties them into one gesture; event time is
        // now. The remaining arguments are meta 0, buttons 0, precision 1 × 1, device 0, edges 0,
        // touchscreen source and flags 0.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }
}
