/*
 * Robolectric tests of turning documents into slide images from the Documents screens: local PDFs,
 * office files and folder bundles sent to a conversion service, consent to convert, cancelling,
 * retrying, clearing converted files, starring, and a PDF shared from another app. Each test
 * builds files under ROOT with the Docs helpers, starts the explorer with App.start, drives list
 * rows, dialogs and the grid, then checks the status texts that Docs.follow returns, the slide
 * files at the paths slide() computes, and ConversionTracker. setUp wipes ROOT, rebuilds the
 * managers and clears the tracker before each test, so no test sees another's documents or running
 * conversions.
 */
package com.ixterel.airtameapp;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ixterel.airtameapp.addons.ProgressPieView;
import com.ixterel.airtameapp.addons.disk.DiskManager;
import com.ixterel.airtameapp.conversion.ConversionTracker;
import com.ixterel.airtameapp.data.manager.MainDataManager;
import com.ixterel.airtameapp.data.metadata.LocalMetadata;
import com.ixterel.airtameapp.fragment.dialog.LoadingFragment;
import com.ixterel.airtameapp.fragment.left.DocExplorerFragment;
import com.ixterel.airtameapp.fragment.left.DocListFragment;
import com.ixterel.airtameapp.fragment.right.GridFragment;
import com.ixterel.airtameapp.helper.Utils;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: converting documents into slides from the Documents screens. */
@RunWith(AppTestRunner.class)
public class ConversionTest {
    /**
     * All documents of these tests live in this folder, which setUp deletes first so the lists
     * show only what the current test wrote.
     */
    private static final File ROOT = new File(App.STORAGE, "ConversionTest");
    /**
     * Mode id given with each slide key to build slide paths, as slide() does, and passed to
     * ListMediaModel to read a row's item.
     */
    private static final int DOCUMENTS = MainDataManager.AppMode.DOCUMENTS.id;
    /**
     * Longer wait given to Docs.follow for files that go through the conversion service; local
     * PDFs get 20000.
     */
    private static final long OFFICE = 180000;

    @Before
    public void setUp() throws Exception {
        // Removes the documents an earlier test left under ROOT.
        Docs.delete(ROOT);
        Docs.documentsMode();
        // A new process: the lists are scanned again
        CloudTest.newManagers();
        // Clears ConversionTracker so a conversion from an earlier test is not reported for this
        // one.
        ConversionTracker.clear();
    }

    /** Consent given earlier, as the splash screen restores it at the start of a process. */
    private static void allowConversions() {
        // Writes the same consent flag into the app options preferences that a later start reads
        // back, and also sets it in memory, so office files convert without the consent dialog.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.ixterel.airtameapp.pref_app_options", Context.MODE_PRIVATE)
                .edit().putBoolean("com.ixterel.airtameapp.convert_allowed", true).commit();
        ConversionTracker.allowConversion();
    }

    /**
     * Expected file of one slide: the key joins the document's metadata with the zero-based slide
     * index, and the path is built for the Documents mode. A two-page PDF should give files for 0
     * and 1 and none for 2.
     */
    private static File slide(File document, int slide) {
        return new File(Utils.generateSlidePath(DOCUMENTS, Utils.generateSlideKey(new LocalMetadata(document), slide)));
    }

    private static DocExplorerFragment explorerFragment(ExplorerActivity explorer) {
        return (DocExplorerFragment) explorer.getSupportFragmentManager().findFragmentById(R.id.explorer_container);
    }

    /**
     * Reads a TextView of the explorer fragment. Only the conversion status line is checked for
     * visibility: when hidden it yields an empty string, while any other view returns its text
     * whether shown or not.
     */
    private static String shown(ExplorerActivity explorer, int id) {
        TextView view = (TextView) explorerFragment(explorer).getView().findViewById(id);
        return view.getVisibility() == View.VISIBLE || id != R.id.conversionStatus ? view.getText().toString() : "";
    }

    /**
     * Returns the AlertDialog of the dialog fragment with this tag, or null when the fragment is
     * absent, has no dialog, or its dialog is not showing, so assertNull means dismissed or never
     * opened.
     */
    private static AlertDialog dialog(ExplorerActivity explorer, String tag) {
        DialogFragment fragment = (DialogFragment) explorer.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing()
                ? null : (AlertDialog) fragment.getDialog();
    }

    private static GridView grid(ExplorerActivity explorer) {
        // The right-hand fragment that holds the slide grid of the document last opened.
        GridFragment grid = (GridFragment) explorer.getSupportFragmentManager().findFragmentByTag("right_fragment");
        return (GridView) grid.getView().findViewById(R.id.grid);
    }

    @Test
    public void localPdfFromTheSideIconBecomesSlidesShownAsGridAndFullscreen() throws Exception {
        File deck = new File(ROOT, "Deck");
        File pdf = Docs.pdf(new File(deck, "two.pdf"), 2);
        ExplorerActivity explorer = App.start();
        DocListFragment list = Docs.open(explorer, deck, pdf);
        // A PDF with no slides on disk shows this status.
        assertEquals("Needs to be converted", Docs.status(list, pdf));

        // Tapping the side icon of an unconverted row starts its conversion; follow collects the
        // statuses shown until "2 slides" appears.
        Docs.row(list, pdf).findViewById(R.id.document_side_icon).performClick();
        List<String> seen = Docs.follow(list, pdf, "2 slides", 20000);
        // The first step reported is slide 1 of 2; the whole list is the failure message, so every
        // step shows when this fails.
        assertEquals(seen.toString(), "Converting 1 / 2 slides... 33%", seen.get(0));
        assertTrue(slide(pdf, 0).isFile() && slide(pdf, 1).isFile());
        // One image per page: exactly two, nothing at index 2.
        assertFalse(slide(pdf, 2).exists());

        // Tapping a converted row opens its slides in the grid.
        Docs.tap(list, pdf);
        GridView cells = grid(explorer);
        assertEquals(2, cells.getAdapter().getCount());
        // Clicking the second cell must open fullscreen on that slide, index 1, with both slides
        // in its media.
        cells.performItemClick(cells.getAdapter().getView(1, null, cells), 1, 1);
        FullscreenActivity full = App.follow(explorer, FullscreenActivity.class);
        App.run(500);
        assertEquals(1, full.viewPager.getCurrentItem());
        assertEquals(2, full.media.getNbItems(false));
    }

    /** A new process: no consent in memory, disk caches and lists not set up, so the splash screen runs again. */
    private static void newProcess() throws Exception {
        // Resets the in-memory consent flag that allowConversion sets; the field is static, hence
        // the null target.
        Field allowed = ConversionTracker.class.getDeclaredField("conversionAllowed");
        allowed.setAccessible(true);
        allowed.setBoolean(null, false);
        // Drops the static thumbnail cache, as a new process would start without it.
        Field thumbnails = DiskManager.class.getDeclaredField("thumbnailCache");
        thumbnails.setAccessible(true);
        thumbnails.set(null, null);
        CloudTest.newManagers();
    }

    @Test
    public void firstNonPdfConversionAsksConsentAndEnableIsRemembered() throws Exception {
        File talks = new File(ROOT, "Talks");
        File first = Docs.odp(new File(talks, "first.odp"), "One");
        File second = Docs.odp(new File(talks, "second.odp"), "Two");
        newProcess();
        ExplorerActivity explorer = App.start();
        DocListFragment list = Docs.open(explorer, talks, first);

        // The first office conversion without consent in memory opens the consent dialog;
        // declining must leave the file untracked and its status unchanged.
        Docs.tapSideIcon(list, first);
        dialog(explorer, "convert_dialog").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.run(300);
        assertNull(dialog(explorer, "convert_dialog"));
        assertNull(ConversionTracker.get(first.getAbsolutePath()));
        assertEquals("Needs to be converted", Docs.status(list, first));

        // Accepting stores the flag in the app options and starts the upload at once.
        Docs.tapSideIcon(list, first);
        dialog(explorer, "convert_dialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.run(100);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("com.ixterel.airtameapp.pref_app_options",
                Context.MODE_PRIVATE).getBoolean("com.ixterel.airtameapp.convert_allowed", false));
        assertEquals("Uploading...", Docs.status(list, first));
        // A second tap on a running conversion cancels it, so no upload is left running.
        Docs.tapSideIcon(list, first);
        Docs.follow(list, first, "Conversion cancelled", 20000);

        // The app ends and starts again in a new process: the saved consent is read back, no dialog
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(explorer);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(explorer);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(explorer);
        // Services stop and the static state is reset, so only the saved preference can carry the
        // consent into the next start.
        App.stopServices();
        newProcess();
        explorer = App.start();
        list = Docs.open(explorer, talks, second);
        Docs.tapSideIcon(list, second);
        // Consent comes from the preference alone: no dialog, and the upload starts directly.
        assertNull(dialog(explorer, "convert_dialog"));
        assertEquals("Uploading...", Docs.status(list, second));
        Docs.tapSideIcon(list, second);
        Docs.follow(list, second, "Conversion cancelled", 20000);
    }

    @Test
    public void officeDocumentsGoThroughTheServiceWithBannerAndResultPanel() throws Exception {
        allowConversions();
        File talks = new File(ROOT, "Talks");
        File broken = new File(talks, "broken.odp");
        talks.mkdirs();
        // The broken file begins with the ZIP signature bytes but holds only text, and the service
        // must fail on it.
        java.nio.file.Files.write(broken.toPath(), "PK\3\4 not a document".getBytes("UTF-8"));
        File slides = Docs.odp(new File(talks, "slides.odp"), "One", "Two");
        ExplorerActivity explorer = App.start();
        DocListFragment list = Docs.open(explorer, talks, slides);
        // The result panel that reports success or failure and is tapped to retry or to view.
        View panel = explorerFragment(explorer).getView().findViewById(R.id.conversionDone);
        View present = explorer.findViewById(R.id.presentButton);
        // The present button stays hidden until converted slides are shown in the grid.
        assertEquals(View.GONE, present.getVisibility());

        // The service answers with an error step: the failure panel offers a retry
        Docs.tapSideIcon(list, broken);
        // The banner counts files: one file queued right after the tap.
        assertEquals("Converting 1/1 files...", shown(explorer, R.id.conversionStatus));
        Docs.follow(list, broken, "Conversion failed", OFFICE);
        App.run(300);
        // The panel shows the file name with its first letter upper-cased.
        assertEquals("Failed converting \"Broken.odp\"", shown(explorer, R.id.conversionDoneFile));
        assertEquals("Tap to retry", shown(explorer, R.id.conversionDoneTap));
        panel.performClick();
        assertEquals("Retrying...", shown(explorer, R.id.conversionDoneTap));
        // More than one step seen means the retry ran the conversion again before failing.
        assertTrue(Docs.follow(list, broken, "Conversion failed", OFFICE).size() > 1);
        // The failure panel must hide before the next conversion starts.
        waitGone(panel);

        // The service turns the presentation into a PDF, which is converted again into one JPEG a page
        Docs.tapSideIcon(list, slides);
        List<String> seen = Docs.follow(list, slides, "2 slides", OFFICE);
        // Steps must include "Converting..." followed later by "Uploading...", and a "Downloading
        // " step for the result.
        int converting = seen.toString().indexOf("Converting...");
        assertTrue(seen.toString(), converting >= 0 && seen.toString().indexOf("Uploading...", converting) > 0);
        assertTrue(seen.toString(), seen.toString().contains("Downloading "));
        // Percent steps must never go back and never exceed 100. The number is the text between
        // the last space and the final %: "Converting 1 / 2 slides... 33%" gives 33.
        int last = 0;
        for (String step : seen) {
            if (!step.endsWith("%")) {
                continue;
            }
            int percent = Integer.parseInt(step.substring(step.lastIndexOf(' ') + 1, step.length() - 1));
            assertTrue(seen.toString(), percent >= last && percent <= 100);
            last = percent;
        }
        assertTrue(slide(slides, 0).isFile() && slide(slides, 1).isFile());
        assertFalse(slide(slides, 2).exists());
        App.run(300);
        // After success the same panel names the file and offers to view it.
        assertEquals("Finished converting \"Slides.odp\"", shown(explorer, R.id.conversionDoneFile));
        assertEquals("Tap to view", shown(explorer, R.id.conversionDoneTap));
        // on screen, at the top
        assertEquals(0f, panel.getY(), 0f);
        // Tapping it opens the two slides in the grid and reveals the present button.
        panel.performClick();
        App.run(300);
        assertEquals(2, grid(explorer).getAdapter().getCount());
        assertEquals(View.VISIBLE, present.getVisibility());
    }

    /**
     * Waits through App.waitFor until the view's visibility is GONE.
     */
    private static void waitGone(final View view) throws Exception {
        App.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void bundleFolderIsZippedUploadedConvertedAndTheZipRemoved() throws Exception {
        allowConversions();
        File talks = new File(ROOT, "Talks");
        // A folder named like a .key presentation, built by Docs.bundle with two slides.
        File bundle = Docs.bundle(new File(talks, "Talk.key"), "One", "Two");
        ExplorerActivity explorer = App.start();
        DocListFragment list = Docs.open(explorer, talks, bundle);
        // Where the folder is zipped before upload: the zip cache, named by the folder's file key
        // plus ".key.zip".
        final File zip = new File(DiskManager.getZipCache(), Utils.generateFileKey(new LocalMetadata(bundle)) + ".key.zip");

        Docs.tapSideIcon(list, bundle);
        // Seeing the zip appear shows the folder was packed as part of this conversion.
        App.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return zip.isFile();
            }
        });
        Docs.follow(list, bundle, "2 slides", OFFICE);
        App.run(300);
        // Once slides arrive the zip is deleted.
        assertFalse(zip.exists());
        assertTrue(slide(bundle, 1).isFile());
    }

    @Test
    public void fileDetailsConvertButtonConvertsTheFile() throws Exception {
        File deck = new File(ROOT, "Details");
        File pdf = Docs.pdf(new File(deck, "details.pdf"), 1);
        ExplorerActivity explorer = App.start();
        DocListFragment list = Docs.open(explorer, deck, pdf);
        // Tapping an unconverted PDF opens its details dialog instead of a grid; its convert
        // button starts the conversion.
        Docs.tap(list, pdf);
        DialogFragment details = (DialogFragment) explorer.getSupportFragmentManager().findFragmentByTag("details_dialog");
        details.getDialog().findViewById(R.id.details_convert).performClick();
        Docs.follow(list, pdf, "1 slide", 20000);
        // The details dialog is closed by the time the slide is done.
        assertFalse(details.getDialog() != null && details.getDialog().isShowing());
        assertTrue(slide(pdf, 0).isFile());
    }

    @Test
    public void sideIconCancelsARunningServerConversion() throws Exception {
        allowConversions();
        File talks = new File(ROOT, "Talks");
        File slides = Docs.odp(new File(talks, "cancel.odp"), "One", "Two");
        ExplorerActivity explorer = App.start();
        DocListFragment list = Docs.open(explorer, talks, slides);
        Docs.tapSideIcon(list, slides);
        // Waits until the service works on the file, then reads the URL of its process from the
        // row's item status.
        Docs.follow(list, slides, "Converting...", OFFICE);
        String process = new com.ixterel.airtameapp.media.ListMediaModel(DOCUMENTS, 0, Docs.position(list, slides))
                .getItemInfo().getStatus().uploadUrl;

        Docs.row(list, slides).findViewById(R.id.document_side_icon).performClick();
        // Cancelling shows at once, and the side icon is hidden while it runs.
        assertEquals("Cancelling...", Docs.status(list, slides));
        assertEquals(View.INVISIBLE, Docs.row(list, slides).findViewById(R.id.document_side_icon).getVisibility());
        Docs.follow(list, slides, "Conversion cancelled", 20000);
        // After cancellation the tracker no longer holds the path.
        assertNull(ConversionTracker.get(slides.getAbsolutePath()));
        // The service was told, and its process ended
        javax.net.ssl.HttpsURLConnection status = (javax.net.ssl.HttpsURLConnection) new java.net.URL(process).openConnection();
        String body = new String(status.getInputStream().readAllBytes(), "UTF-8");
        // The status JSON from the service must end on an error step carrying the cancel message.
        assertTrue(body, body.contains("\"step\":\"error\",\"message\":\"Conversion cancelled\""));
        App.run(500);
        // No slide is written for a cancelled conversion, even after a further wait.
        assertFalse(slide(slides, 0).exists());
    }

    @Test
    public void longPressClearsOneConvertedFileAndTheMenuClearsAllOfTheMode() throws Exception {
        File deck = new File(ROOT, "Clear");
        File one = Docs.pdf(new File(deck, "one.pdf"), 1);
        File two = Docs.pdf(new File(deck, "two.pdf"), 2);
        ExplorerActivity explorer = App.start();
        // Both were converted before: their slides are on disk
        for (File slide : new File[] {slide(one, 0), slide(two, 0), slide(two, 1)}) {
            // Writes an 8x6 image at each expected slide path, so the list counts one and two
            // slides.
            Utils.writeImage(android.graphics.Bitmap.createBitmap(8, 6, android.graphics.Bitmap.Config.ARGB_8888), slide.getPath(), true);
        }
        final DocListFragment list = Docs.open(explorer, deck, two);
        Docs.follow(list, two, "2 slides", 20000);
        // Tapping the side icon of a converted row stars it instead of converting.
        Docs.tapSideIcon(list, two);
        assertTrue(MainDataManager.isStarred(two.getAbsolutePath()));

        int position = Docs.position(list, two);
        // Calls the list's long-click listener directly with the row and its position, as a long
        // press would.
        list.getListView().getOnItemLongClickListener().onItemLongClick(list.getListView(), Docs.row(list, two), position, position);
        App.run(300);
        AlertDialog clear = dialog(explorer, "clear_dialog");
        // The clear dialog names the file with its first letter upper-cased.
        assertEquals("Clear converted file \"Two.pdf\"?", shadowOf(clear).getMessage().toString());
        clear.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.run(300);
        // Clearing one file deletes all its slides and its star; the other PDF keeps its slide.
        assertFalse(slide(two, 0).exists() || slide(two, 1).exists());
        assertFalse(MainDataManager.isStarred(two.getAbsolutePath()));
        assertEquals("Needs to be converted", Docs.status(list, two));
        assertEquals("1 slide", Docs.status(list, one));

        // The PopupMenu only supplies a Menu to inflate the explorer menu into, so the clear-all
        // item can be passed to onOptionsItemSelected.
        PopupMenu menu = new PopupMenu(explorer, null);
        explorer.getMenuInflater().inflate(R.menu.explorer_menu, menu.getMenu());
        explorer.onOptionsItemSelected(menu.getMenu().findItem(R.id.clear_files));
        // Waits until the remaining slide file is deleted.
        App.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !slide(one, 0).exists();
            }
        });
        // Goes back to the root of tab 0 and into the folder again to read the status from a fresh
        // list.
        DocListFragment root = Docs.waitForList(explorer, 0, deck);
        Docs.tap(root, deck);
        assertEquals("Needs to be converted", Docs.status(Docs.waitForList(explorer, 0, one), one));
    }

    @Test
    public void sharedPdfIsConvertedWithItsProgressPieThenTheGridUnlocks() throws Exception {
        // A three-page PDF shared with ACTION_SEND to IntentGridActivity.
        File pdf = Docs.pdf(new File(ROOT, "Shared/shared.pdf"), 3);
        // Starts IxterelService before the share arrives.
        App.service(com.ixterel.airtameapp.service.IxterelService.class.getName());
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf))
                .setClass(RuntimeEnvironment.getApplication(), IntentGridActivity.class);
        final IntentGridActivity activity = Robolectric.buildActivity(IntentGridActivity.class, send).setup().get();
        final GridFragment grid = (GridFragment) activity.getSupportFragmentManager().findFragmentByTag("grid_fragment");
        LoadingFragment loading = (LoadingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.loadingFragment);
        // Private fields read by reflection: the grid's lock and the pie's progress value.
        final Field locked = GridFragment.class.getDeclaredField("isLocked");
        locked.setAccessible(true);
        final Field progress = ProgressPieView.class.getDeclaredField("progress");
        progress.setAccessible(true);
        final ProgressPieView pie = (ProgressPieView) loading.getView().findViewById(R.id.loading_progress_bar);
        // Distinct pie values in the order first seen; the starting value is recorded before any
        // update.
        final Set<Integer> seen = new LinkedHashSet<>();
        seen.add(progress.getInt(pie));
        // heard right after the activity's own receiver: the pie as each progress step leaves it
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    seen.add(progress.getInt(pie));
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }, new IntentFilter("com.ixterel.airtameapp.conversion_update"));
        // The grid unlocks once the conversion has finished.
        App.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !locked.getBoolean(grid);
            }
        });
        List<Integer> pies = new ArrayList<>(seen);
        // At least one value between must have shown, and the last new value must be 100.
        assertTrue(pies.toString(), pies.contains(33) || pies.contains(66));
        assertEquals(100, (int) pies.get(pies.size() - 1));
        GridView cells = (GridView) grid.getView().findViewById(R.id.grid);
        assertEquals(3, cells.getAdapter().getCount());
        // Clicking the third cell must start FullscreenActivity.
        cells.performItemClick(cells.getAdapter().getView(2, null, cells), 2, 2);
        assertEquals(FullscreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void starAndUnstarAConvertedDocumentTheStarredTabFollowsAndNowPlayingHides() throws Exception {
        Devices.setUp("ConversionTest", "Alpha@127.0.0.2");
        File folder = new File(ROOT, "Star");
        File pdf = Docs.pdf(new File(folder, "star.pdf"), 2);
        ExplorerActivity explorer = App.start();
        final com.ixterel.airtameapp.service.IxterelService service = Devices.service();
        DocListFragment list = Docs.open(explorer, folder, pdf);
        Docs.tapSideIcon(list, pdf);
        Docs.follow(list, pdf, "2 slides", 20000);

        // Tapping the side icon of a converted PDF stars it; tab 1 must then list it.
        Docs.tapSideIcon(list, pdf);
        assertTrue(MainDataManager.isStarred(pdf.getAbsolutePath()));
        Docs.waitForList(explorer, 1, pdf);

        // Shown on the device
        App.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.getSortedDeviceListCopy().size() == 1;
            }
        });
        // Opens the first slide fullscreen and sends it to the single device through the sheet.
        Docs.tap(list, pdf);
        GridView cells = grid(explorer);
        cells.performItemClick(cells.getAdapter().getView(0, null, cells), 0, 0);
        FullscreenActivity full = App.follow(explorer, FullscreenActivity.class);
        Devices.tap(Devices.openSheet(full), 0);
        App.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.isMediaShown();
            }
        });
        full.finish();
        App.run(300);

        // Unstarring hides the media on the device and removes the row from the starred tab, where
        // position -1 means absent.
        Docs.tapSideIcon(list, pdf);
        assertFalse(MainDataManager.isStarred(pdf.getAbsolutePath()));
        assertFalse(service.isMediaShown());
        assertEquals(-1, Docs.position(Docs.tab(explorer, 1), pdf));
        // Stops the device service this test started, as the class has no tearDown.
        App.stopServices();
    }
}
