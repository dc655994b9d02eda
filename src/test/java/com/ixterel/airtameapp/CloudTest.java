/*
 * Runs the app's screens against each cloud mode end to end. StubServer serves, for each mode, a
 * folder this class fills with pictures, a presentation and a nested folder, and the tests drive
 * ExplorerActivity and FullscreenActivity as a user would. Static helpers create those folders,
 * replace every tab's manager to mimic a new process, start or restart the app signed in, and read
 * back what a list fragment shows, what each service kept of a sign-in, and the colour of a shown
 * picture. Waits go through App.waitFor or waitForList, which poll until the screens catch up with
 * background scans. CloudRulesTest and ConversionRulesTest reuse these helpers.
 */
package com.ixterel.airtameapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixterel.airtameapp.addons.SlidingTab;
import com.ixterel.airtameapp.addons.disk.DiskManager;
import com.ixterel.airtameapp.data.manager.DownloadedDataManager;
import com.ixterel.airtameapp.data.manager.MainDataManager;
import com.ixterel.airtameapp.data.manager.MainDataManager.AppMode;
import com.ixterel.airtameapp.fragment.left.AlbumListFragment;
import com.ixterel.airtameapp.fragment.left.DocListFragment;
import com.ixterel.airtameapp.media.ListMediaModel;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import com.ixterel.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The four cloud accounts from the app's start, each against its stand-in serving a folder this test makes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudTest {
    /**
     * The root listing of every mode's folder as setUp builds it; waitForList compares it in any
     * order.
     */
    private static final List<String> ROOT = Arrays.asList("/Talks", "/photo.jpg");
    /**
     * The Talks folder's entries in the default listing order, which browse asserts exactly, with
     * the folder Old first.
     */
    private static final List<String> TALKS = Arrays.asList("/Talks/Old", "/Talks/b.jpg", "/Talks/c.jpg", "/Talks/d.pptx");

    /** The folder standing for the account, as App.start names it. */
    static File folder(AppMode mode) {
        // The lower-cased mode name keys both the system property and the default folder, e.g. a
        // mode named "Box" reads stub.box.dir and falls back to target/cloud/box.
        String service = mode.name.toLowerCase();
        return new File(System.getProperty("stub." + service + ".dir", new File("target/cloud/" + service).getAbsolutePath()));
    }

    static File jpeg(File file, int color) throws Exception {
        // Creates the parents, so callers can name a file in folders that do not exist yet.
        file.getParentFile().mkdirs();
        // A 400 by 300 picture of one colour: the width lets browse tell a scaled-down thumbnail,
        // narrower than 400, from the full file, and the single colour lets assertColor check its
        // centre.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** Gives every tab a new manager, as a new process of the app has. */
    static void newManagers() throws Exception {
        // The enum and its manager field are reached through reflection; setAccessible is needed
        // because the field is not public.
        Class<?> tabs = Class.forName("com.ixterel.airtameapp.data.manager.MainDataManager$TabInfo");
        Field manager = tabs.getDeclaredField("manager");
        manager.setAccessible(true);
        for (Object tab : tabs.getEnumConstants()) {
            String name = ((Enum<?>) tab).name();
            // A Downloaded tab gets a DownloadedDataManager keyed by its explorer twin, e.g.
            // BOX_DOWNLOADED becomes BOX_EXPLORER; any other tab gets a new instance of its
            // current manager's class, which therefore needs a no-argument constructor.
            manager.set(tab, name.endsWith("_DOWNLOADED") ? new DownloadedDataManager(name.replace("_DOWNLOADED", "_EXPLORER"))
                    : manager.get(tab).getClass().getDeclaredConstructor().newInstance());
        }
    }

    /** Ends the app (saving what its screens save on stop) and starts a new process of it in the same mode. */
    static ExplorerActivity restart(ExplorerActivity explorer) throws Exception {
        // Pause, stop and destroy run in the platform's order, so whatever the screens save on
        // pause or stop is written before the managers are replaced.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(explorer);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(explorer);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(explorer);
        // Services are stopped before the managers are replaced and the app is started again.
        App.stopServices();
        newManagers();
        return App.start();
    }

    @Before
    public void setUp() throws Exception {
        // before the managers load: DropboxDataManager reads the stand-in's address when it loads
        StubServer.start(0);
        newManagers();
        // the device's storage, where Starred and Downloaded tabs begin their scan
        App.STORAGE.mkdirs();
        for (AppMode mode : MainDataManager.getCloudList()) {
            File root = folder(mode);
            // Each folder is cleared and refilled, so a file a test added, such as Talks/f.pdf or
            // new.pdf, or deleted, such as photo.jpg, does not carry over.
            Docs.delete(root);
            jpeg(new File(root, "photo.jpg"), Color.RED);
            jpeg(new File(root, "Talks/b.jpg"), Color.GREEN);
            jpeg(new File(root, "Talks/c.jpg"), Color.BLUE);
            Files.write(new File(root, "Talks/d.pptx").toPath(), new byte[10]);
            // Old is made before e.doc is written, because Files.write does not create parent
            // folders.
            new File(root, "Talks/Old").mkdirs();
            Files.write(new File(root, "Talks/Old/e.doc").toPath(), new byte[10]);
        }
        // One Google account on the device, so the account picker offers it plus an "Add account"
        // row, the two rows pickGoogleAccount asserts.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("tester@example.com", "com.google"));
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The account added in the drawer and its mode the one to restore. */
    static void added(AppMode mode) {
        // commit writes synchronously, so the added account and the mode to restore are stored
        // before the next App.start.
        prefs("com.ixterel.airtameapp.pref_drawer_state").edit()
                .putStringSet("cloud_id_list", Collections.singleton("" + mode.id))
                .putInt("com.ixterel.airtameapp.mode_id", mode.id).putBoolean("drawer_learned", true).commit();
    }

    /** Starts the app in the given cloud mode, already added in the drawer; Drive picks the Google account. */
    static ExplorerActivity start(AppMode mode) throws Exception {
        added(mode);
        ExplorerActivity explorer = App.start();
        // Drive signs in by choosing a device account in a dialog; the other modes sign in on a
        // screen outside the app, whose return is mimicked by a pause followed by a resume.
        if (mode == AppMode.DRIVE) {
            pickGoogleAccount(explorer);
        } else {
            // back from the service's sign-in screen
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(explorer);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(explorer);
            // Gives the work after the return time to run; callers still poll the list through
            // waitForList.
            App.run(300);
        }
        return explorer;
    }

    static void pickGoogleAccount(final ExplorerActivity explorer) throws Exception {
        // The dialog appears asynchronously, so this polls until the fragment exists and its
        // dialog is showing.
        App.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DialogFragment pick = (DialogFragment) explorer.getSupportFragmentManager().findFragmentByTag("pick_google_dialog");
                return pick != null && pick.getDialog() != null && pick.getDialog().isShowing();
            }
        });
        DialogFragment pick = (DialogFragment) explorer.getSupportFragmentManager().findFragmentByTag("pick_google_dialog");
        ListView accounts = ((AlertDialog) pick.getDialog()).getListView();
        // the account, then the "Add account" row
        assertEquals(2, accounts.getAdapter().getCount());
        // Row 0 is the single added account; App.run then lets the Drive sign-in proceed.
        accounts.performItemClick(accounts.getAdapter().getView(0, null, accounts), 0, 0);
        App.run(200);
    }

    static DocListFragment tab(ExplorerActivity explorer, int tab) {
        // Several DocListFragments may exist, one per tab; only an attached one whose tab_position
        // argument matches is returned, otherwise null, which shown turns into an empty list.
        for (Fragment fragment : explorer.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DocListFragment && fragment.isAdded() && fragment.getArguments().getInt("com.ixterel.airtameapp.tab_position") == tab) {
                return (DocListFragment) fragment;
            }
        }
        return null;
    }

    static List<String> shown(DocListFragment list) {
        List<String> paths = new ArrayList<>();
        // A missing fragment, or one with no view, yields an empty list instead of an exception,
        // so polling can start before the screen is built.
        ListAdapter adapter = list == null || list.getView() == null ? null : list.getListAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            paths.add((String) adapter.getItem(i));
        }
        return paths;
    }

    /** Waits until the tab lists these entries, in any order. */
    static DocListFragment waitForList(final ExplorerActivity explorer, final int tab, final List<String> entries) throws Exception {
        App.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> shown = shown(tab(explorer, tab));
                // Equal size plus containsAll accepts the entries in any order.
                return shown.size() == entries.size() && shown.containsAll(entries);
            }
        });
        return tab(explorer, tab);
    }

    static View row(DocListFragment list, String entry) {
        // The row view is built fresh from the adapter at the entry's position; an entry that is
        // not shown gives position -1.
        int position = shown(list).indexOf(entry);
        return list.getListAdapter().getView(position, null, list.getListView());
    }

    static void tap(DocListFragment list, String entry) throws Exception {
        int position = shown(list).indexOf(entry);
        // The click goes through the ListView's item listener, with a row built for that position,
        // as a real tap would.
        list.getListView().performItemClick(row(list, entry), position, position);
        App.run(200);
    }

    static void pullToRefresh(DocListFragment list) throws Exception {
        // The listener is held in the private mListener field, so it is read by reflection and
        // called, running the same refresh that a pull starts.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getView().findViewById(R.id.swipe_container))).onRefresh();
    }

    static void menu(ExplorerActivity explorer, int id) {
        // The options menu is inflated into a PopupMenu that is never shown, only to obtain a
        // MenuItem with this id for onOptionsItemSelected.
        PopupMenu menu = new PopupMenu(explorer, null);
        explorer.getMenuInflater().inflate(R.menu.explorer_menu, menu.getMenu());
        explorer.onOptionsItemSelected(menu.getMenu().findItem(id));
    }

    static Bitmap shownBitmap(final ImageView image) throws Exception {
        App.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Pictures load in the background, so this waits until the image is visible and
                // holds a bitmap.
                return image.getVisibility() == View.VISIBLE && image.getDrawable() instanceof BitmapDrawable;
            }
        });
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    static void assertColor(int expected, Bitmap bitmap) {
        // Only the centre pixel is read. Each channel may differ from the expected colour by less
        // than 40, which allows for JPEG compression at quality 90, and a failure reports the
        // pixel in hex.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.red(expected)) < 40
                && Math.abs(Color.green(pixel) - Color.green(expected)) < 40 && Math.abs(Color.blue(pixel) - Color.blue(expected)) < 40);
    }

    /** Root listing with a cloud thumbnail, folders, search, sort, refresh, up; a picture fullscreen, downloaded whole, then swiped. */
    private void browse(AppMode mode) throws Exception {
        ExplorerActivity explorer = start(mode);
        DocListFragment list = waitForList(explorer, 0, ROOT);
        assertEquals(mode.name, explorer.getSupportActionBar().getTitle().toString());

        // the row of a cloud picture shows the service's thumbnail, scaled down from the real picture
        int position = shown(list).indexOf("/photo.jpg");
        // getChildAt counts from the first visible row, so the position is made relative to it;
        // the photo's row must be on screen.
        View photo = list.getListView().getChildAt(position - list.getListView().getFirstVisiblePosition());
        assertColor(Color.RED, shownBitmap((ImageView) photo.findViewById(R.id.cloud_image)));
        // The file-type icon is hidden while the service's thumbnail is shown.
        assertEquals(View.GONE, photo.findViewById(R.id.document_type).getVisibility());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With false, the slide path is the cached thumbnail. Only its bounds are decoded, and a
        // width from 1 to 399 shows it was scaled down from the 400-wide original.
        BitmapFactory.decodeFile(new ListMediaModel(mode.id, 0, position).getSlidePath(position, false), bounds);
        assertTrue(bounds.outWidth + "", bounds.outWidth > 0 && bounds.outWidth < 400);

        tap(list, "/Talks");
        list = waitForList(explorer, 0, TALKS);
        assertEquals(TALKS, shown(list));
        // The .pptx row's icon is checked by the drawable resource it was created from.
        assertEquals(R.drawable.folder_type_ppt_selector,
                shadowOf(((ImageView) row(list, "/Talks/d.pptx").findViewById(R.id.document_type)).getDrawable()).getCreatedFromResId());

        explorer.searchItem.expandActionView();
        ((SearchView) explorer.searchItem.getActionView()).setQuery("PPT", false);
        assertEquals(Arrays.asList("/Talks/d.pptx"), shown(list));
        ((SearchView) explorer.searchItem.getActionView()).setQuery("", false);
        // The query is cleared before collapsing, so the full list is back for the sort check.
        explorer.searchItem.collapseActionView();
        menu(explorer, R.id.action_sort_by_name);
        // Sorting by name puts the folder Old after the files, unlike the default order in TALKS.
        assertEquals(Arrays.asList("/Talks/b.jpg", "/Talks/c.jpg", "/Talks/d.pptx", "/Talks/Old"), shown(list));

        // A file added on the served side appears only after the refresh rescans the folder.
        Files.write(new File(folder(mode), "Talks/f.pdf").toPath(), new byte[10]);
        pullToRefresh(list);
        list = waitForList(explorer, 0, Arrays.asList("/Talks/b.jpg", "/Talks/c.jpg", "/Talks/d.pptx", "/Talks/f.pdf", "/Talks/Old"));

        tap(list, "/Talks/b.jpg");
        final FullscreenActivity full = App.follow(explorer, FullscreenActivity.class);
        assertColor(Color.GREEN, shownBitmap((ImageView) full.viewPager.findViewWithTag(0).findViewById(R.id.activity_fullscreen_content)));
        // With true, the slide path is the downloaded file, and it must equal the served file byte
        // for byte, so it is the whole picture and not the thumbnail.
        assertArrayEquals(Files.readAllBytes(new File(folder(mode), "Talks/b.jpg").toPath()),
                Files.readAllBytes(new File(full.media.getSlidePath(0, true)).toPath()));
        // Swiping to page 1 loads the folder's next picture, the blue c.jpg.
        full.viewPager.setCurrentItem(1);
        App.run(200);
        assertColor(Color.BLUE, shownBitmap((ImageView) full.viewPager.findViewWithTag(1).findViewById(R.id.activity_fullscreen_content)));
        full.finish();

        // Back leaves Talks for the root, whose order puts the file before the folder, and the
        // title returns to the mode's name.
        explorer.onBackPressed();
        assertEquals(Arrays.asList("/photo.jpg", "/Talks"), shown(waitForList(explorer, 0, ROOT)));
        assertEquals(mode.name, explorer.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void browseDropbox() throws Exception {
        browse(AppMode.DROPBOX);
    }

    @Test
    public void browseBox() throws Exception {
        browse(AppMode.BOX);
    }

    @Test
    public void browseOneDrive() throws Exception {
        browse(AppMode.ONEDRIVE);
    }

    @Test
    public void browseDrive() throws Exception {
        browse(AppMode.DRIVE);
    }

    /** Back from the sign-in screen only after the first listing was read: the list is shown. */
    @Test
    public void listingReadWhileTheSignInScreenIsUpShowsOnReturn() throws Exception {
        // The account is added, but unlike start no return from the sign-in screen is mimicked
        // yet.
        added(AppMode.ONEDRIVE);
        ExplorerActivity explorer = App.start();
        // Polls for up to 40 seconds until the OneDrive manager holds the first listing, while the
        // activity still counts as away on sign-in.
        long end = System.currentTimeMillis() + 40000;
        while (MainDataManager.getManager(AppMode.ONEDRIVE.id, 0).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Returning only now checks that a listing read earlier is shown on resume.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(explorer);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(explorer);
        waitForList(explorer, 0, ROOT);
    }

    /** What each service keeps of a sign-in: the app's token, OneDrive's own sign-in, Drive's account. */
    static String signIn(AppMode mode) {
        // Each mode keeps its sign-in in a different preferences file and key; Drive is the
        // default branch, so any mode not listed reads Drive's account name.
        switch (mode) {
            case DROPBOX:
                return prefs("com.ixterel.airtameapp.pref_dropbox").getString("access_token", null);
            case BOX:
                return prefs("com.ixterel.airtameapp.pref_box").getString("access_token", null);
            case ONEDRIVE:
                return prefs("com.microsoft.authenticate.stub").getString("refresh_token", null);
            default:
                return prefs("com.ixterel.airtameapp.pref_drive").getString("account_name", null);
        }
    }

    /** Signed in at the start; switch account from the menu signs in anew; what is kept signs the next start in. */
    private void signInSwitchAndRestart(AppMode mode) throws Exception {
        ExplorerActivity explorer = start(mode);
        waitForList(explorer, 0, ROOT);
        // The activity is stopped before the preferences are read, and started again afterwards so
        // the menu can be used.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(explorer);
        String first = signIn(mode);
        assertNotNull(first);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(explorer);

        // With photo.jpg gone on the served side, a fresh scan after switching shows only Talks,
        // which tells it apart from the old listing.
        new File(folder(mode), "photo.jpg").delete();
        // For Drive the kept account changes at once and the picker comes back; the other modes
        // reach the list without a picker.
        menu(explorer, R.id.clear_credentials);
        if (mode == AppMode.DRIVE) {
            assertNotEquals(first, signIn(mode));
            pickGoogleAccount(explorer);
        }
        waitForList(explorer, 0, Arrays.asList("/Talks"));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(explorer);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(explorer);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(explorer);
        String second = signIn(mode);
        assertNotNull(second);
        // Drive keeps the account name, which stays the same after picking the same account, so
        // only the other modes must change.
        if (mode != AppMode.DRIVE) {
            assertNotEquals(first, second);
        }
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(explorer);

        // the next start lists the account with no sign-in screen and no new sign-in
        explorer = restart(explorer);
        waitForList(explorer, 0, Arrays.asList("/Talks"));
        // No picker means Drive restored the kept account.
        assertEquals(null, explorer.getSupportFragmentManager().findFragmentByTag("pick_google_dialog"));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(explorer);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(explorer);
        // The restart must leave the kept sign-in as it was.
        assertEquals(second, signIn(mode));
    }

    @Test
    public void signInDropbox() throws Exception {
        signInSwitchAndRestart(AppMode.DROPBOX);
    }

    @Test
    public void signInBox() throws Exception {
        signInSwitchAndRestart(AppMode.BOX);
    }

    @Test
    public void signInOneDrive() throws Exception {
        signInSwitchAndRestart(AppMode.ONEDRIVE);
    }

    @Test
    public void signInDrive() throws Exception {
        signInSwitchAndRestart(AppMode.DRIVE);
    }

    static ListView dialogList(ExplorerActivity explorer, String tag) {
        // Reads the list inside the AlertDialog held by the DialogFragment with this tag; the
        // dialog must be showing.
        return ((AlertDialog) ((DialogFragment) explorer.getSupportFragmentManager().findFragmentByTag(tag)).getDialog()).getListView();
    }

    @Test
    public void addAccountFromTheDrawerThenRemoveIt() throws Exception {
        ExplorerActivity explorer = App.start();
        ListView drawer = (ListView) explorer.findViewById(R.id.drawer_list);
        // On phone, Images, Documents, delimiter, Connected accounts, Add account
        assertEquals(6, drawer.getAdapter().getCount());
        // Row 5 is "Add account", which opens a dialog offering the four cloud modes.
        drawer.performItemClick(drawer.getAdapter().getView(5, null, drawer), 5, 5);
        App.run(200);
        ListView offered = dialogList(explorer, "cloud_add_dialog");
        assertEquals(4, offered.getAdapter().getCount());
        // Box is the offer's row 2, the one picked next.
        assertEquals(AppMode.BOX, offered.getAdapter().getItem(2));
        offered.performItemClick(offered.getAdapter().getView(2, null, offered), 2, 2);
        waitForList(explorer, 0, ROOT);
        assertEquals("Box", explorer.getSupportActionBar().getTitle().toString());

        // With Box added the drawer gains a row, so "Add account" moves to row 6, and the offer
        // drops to the three modes not yet added.
        drawer.performItemClick(drawer.getAdapter().getView(6, null, drawer), 6, 6);
        App.run(200);
        offered = dialogList(explorer, "cloud_add_dialog");
        assertEquals(3, offered.getAdapter().getCount());
        assertFalse(Arrays.asList(offered.getAdapter().getItem(0), offered.getAdapter().getItem(1), offered.getAdapter().getItem(2))
                .contains(AppMode.BOX));
        ((DialogFragment) explorer.getSupportFragmentManager().findFragmentByTag("cloud_add_dialog")).dismiss();

        // a converted file of Box's
        final File slide = new File(DiskManager.getSlideCache(AppMode.BOX.id), "slide.jpg");
        // A file in Box's slide cache shows whether removing the account clears that cache.
        Files.write(slide.toPath(), new byte[10]);

        // A long press on row 5, now the Box account, asks to remove it.
        drawer.getOnItemLongClickListener().onItemLongClick(drawer, drawer.getAdapter().getView(5, null, drawer), 5, 5);
        App.run(200);
        Dialog remove = ((DialogFragment) explorer.getSupportFragmentManager().findFragmentByTag("cloud_remove_dialog")).getDialog();
        assertEquals("Remove Box account?", ((TextView) remove.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) remove).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The cache is cleared in the background, so the test polls until the file is gone before
        // checking the drawer.
        App.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !slide.exists();
            }
        });
        App.run(500);
        // With its open account removed, the app falls back to the albums fragment and the drawer
        // is back to six rows.
        assertTrue(explorer.getLeftFragment() instanceof AlbumListFragment);
        assertEquals(6, drawer.getAdapter().getCount());
        assertTrue(MainDataManager.getManager(AppMode.BOX.id, 0).isEmpty());
    }

    @Test
    public void downloadedTabListsConvertedFilesAcrossARestartAndClearsFromTheMenu() throws Exception {
        // A two-page PDF, so converting it leaves at least two slides in Dropbox's cache, as
        // checked below.
        PDDocument pdf = new PDDocument();
        pdf.addPage(new PDPage());
        pdf.addPage(new PDPage());
        pdf.save(new File(folder(AppMode.DROPBOX), "Talks/slides.pdf"));
        pdf.close();
        final ExplorerActivity explorer = start(AppMode.DROPBOX);
        DocListFragment list = waitForList(explorer, 0, ROOT);
        tap(list, "/Talks");
        list = waitForList(explorer, 0, Arrays.asList("/Talks/Old", "/Talks/b.jpg", "/Talks/c.jpg", "/Talks/d.pptx", "/Talks/slides.pdf"));
        // The side icon starts the download and conversion, after which tab 1 lists the file.
        row(list, "/Talks/slides.pdf").findViewById(R.id.document_side_icon).performClick();
        waitForList(explorer, 1, Arrays.asList("/Talks/slides.pdf"));
        // Gives the conversion time to write the slides before the restart.
        App.run(500);

        // saved when the screen stops, restored by the next start
        final ExplorerActivity again = restart(explorer);
        waitForList(again, 0, ROOT);
        ((ViewGroup) ((SlidingTab) again.findViewById(R.id.tabsPager)).getChildAt(0)).getChildAt(1).performClick();
        waitForList(again, 1, Arrays.asList("/Talks/slides.pdf"));

        final File slides = new File(DiskManager.getSlideCache(AppMode.DROPBOX.id));
        // Both PDF slides are cached by now; the thumbnail of photo.jpg may share the folder.
        assertTrue(slides.list().length >= 2);
        menu(again, R.id.clear_files);
        App.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the root picture's thumbnail may come back; both slides must not
                return slides.list().length <= 1 && MainDataManager.getManager(AppMode.DROPBOX.id, 1).isEmpty() && shown(tab(again, 1)).isEmpty();
            }
        });
    }

    static void network(boolean connected) throws Exception {
        // Replaces the active network with a Wi-Fi one in the given state and broadcasts the
        // connectivity change, so the app's receivers notice; App.run gives them time to react.
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        App.run(200);
    }

    @Test
    public void withoutNetworkTheBannerShowsFoldersStayShutAndTheListRescansWhenItReturns() throws Exception {
        ExplorerActivity explorer = start(AppMode.ONEDRIVE);
        DocListFragment list = waitForList(explorer, 0, ROOT);
        View banner = explorer.findViewById(R.id.networkStatus);
        assertEquals(View.GONE, banner.getVisibility());
        network(false);
        // Offline, tapping a folder shows the banner and leaves the root list unchanged.
        tap(list, "/Talks");
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(ROOT, shown(list));

        // new.pdf, written while offline, can appear only through the rescan that starts when the
        // network returns.
        Files.write(new File(folder(AppMode.ONEDRIVE), "new.pdf").toPath(), new byte[10]);
        network(true);
        waitForList(explorer, 0, Arrays.asList("/Talks", "/new.pdf", "/photo.jpg"));
    }
}
