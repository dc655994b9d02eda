/*
 * Robolectric tests of the explorer's Documents mode, run over a file tree under
 * App.STORAGE/DocumentsTest. Before each test the tree is rebuilt with fixed sizes and ages, the
 * static Documents manager is returned to its root, out of search, sorted by type, and the drawer
 * preferences are set so the app opens in Documents mode. Helpers find a tab's DocListFragment,
 * turn its adapter items into paths relative to ROOT, build and tap rows, and read private fields
 * by reflection for the drawer toggle and the swipe listener. Each test starts the app, navigates,
 * and checks list order, row texts, titles and dialogs.
 */
package com.ixterel.airtameapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixterel.airtameapp.addons.SlidingTab;
import com.ixterel.airtameapp.addons.disk.DiskManager;
import com.ixterel.airtameapp.data.manager.DataManager;
import com.ixterel.airtameapp.data.manager.MainDataManager;
import com.ixterel.airtameapp.data.metadata.LocalMetadata;
import com.ixterel.airtameapp.fragment.dialog.FileDetailsFragment;
import com.ixterel.airtameapp.fragment.drawer.DrawerFragment;
import com.ixterel.airtameapp.fragment.left.DocListFragment;
import com.ixterel.airtameapp.helper.Utils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Documents mode: the folder scan, navigation, refresh, search, sorts, file details and the Starred tab. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    private static final File ROOT = new File(App.STORAGE, "DocumentsTest");
    /**
     * Rounded down to a whole second, for example 12345 becomes 12000, so modification times set
     * from NOW match what the tests compute even on file systems that store whole seconds.
     */
    private static final long NOW = System.currentTimeMillis() / 1000 * 1000;

    private static File file(String path, int size, long age) throws Exception {
        File file = new File(ROOT, path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // The file holds size zero bytes, so size alone drives the size shown in the details
        // dialog.
        out.write(new byte[size]);
        out.close();
        // age is in milliseconds before NOW; a.pdf at 3000000 is fifty minutes older than the
        // files with age 0.
        file.setLastModified(NOW - age);
        return file;
    }

    @Before
    public void setUp() throws Exception {
        Docs.delete(ROOT);
        file("Talks/Old/c.doc", 10, 0);
        // Ages give the date order: Talks/Old at 1000000 is newest, then b.pptx at 2000000, then
        // a.pdf at 3000000.
        file("Talks/a.pdf", 1500, 3000000);
        file("Talks/b.pptx", 10, 2000000);
        // notes.txt is the one file here that the lists are expected to leave out.
        file("Talks/notes.txt", 10, 0);
        // This must follow the write of c.doc, because creating a file inside Old resets Old's own
        // modification time.
        new File(ROOT, "Talks/Old").setLastModified(NOW - 1000000);
        file("Starring/s.pdf", 10, 0);
        // The Android/data and .private files exist so the root list can be checked to leave both
        // folders out.
        file("Android/data/app/h.pdf", 10, 0);
        file(".private/p.pdf", 10, 0);
        // the managers are static: each test starts at the root, as a new process would
        DataManager documents = MainDataManager.getManager(MainDataManager.AppMode.DOCUMENTS.id, 0);
        documents.goToRoot();
        documents.leaveSearchMode();
        documents.sortFilesBy(DataManager.SortingType.BY_TYPE);
        // Same preferences as Docs.documentsMode, written without resetting the broadcast manager.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.ixterel.airtameapp.pref_drawer_state", Context.MODE_PRIVATE)
                .edit().putInt("com.ixterel.airtameapp.mode_id", MainDataManager.AppMode.DOCUMENTS.id)
                .putBoolean("drawer_learned", true).commit();
    }

    @AfterClass
    public static void tearDown() {
        // Runs once after all tests, removing the tree from shared storage.
        Docs.delete(ROOT);
    }

    private static DocListFragment tab(ExplorerActivity explorer, int tab) {
        for (Fragment fragment : explorer.getSupportFragmentManager().getFragments()) {
            // Matches on the tab_position argument; null while the tab's fragment does not exist
            // yet.
            if (fragment instanceof DocListFragment && fragment.getArguments().getInt("com.ixterel.airtameapp.tab_position") == tab) {
                return (DocListFragment) fragment;
            }
        }
        return null;
    }

    /** This class's entries shown by the list, relative to its folder, in list order. */
    private static List<String> shown(DocListFragment list) {
        List<String> mine = new ArrayList<>();
        ListAdapter adapter = list.getListAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            String path = (String) adapter.getItem(i);
            // Entries outside ROOT, such as documents from other test folders in storage, are
            // skipped.
            if (path.startsWith(ROOT.getAbsolutePath())) {
                // Strips ROOT and its separator, so ROOT/Talks/a.pdf becomes "Talks/a.pdf".
                mine.add(path.substring(ROOT.getAbsolutePath().length() + 1));
            }
        }
        return mine;
    }

    private static DocListFragment waitForList(final ExplorerActivity explorer, final int tab, final String entry) throws Exception {
        App.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The tab is looked up on every poll, since its fragment may not exist yet when
                // the wait begins.
                return tab(explorer, tab) != null && shown(tab(explorer, tab)).contains(entry);
            }
        });
        return tab(explorer, tab);
    }

    private static int position(DocListFragment list, String entry) {
        ListAdapter adapter = list.getListAdapter();
        // Requires an adapter; unlike Docs.position this throws instead of returning -1 when the
        // entry is missing.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).equals(new File(ROOT, entry).getAbsolutePath())) {
                return i;
            }
        }
        throw new AssertionError(entry + " not shown");
    }

    private static View row(DocListFragment list, String entry) {
        // A null convertView gives a fresh row built from the adapter's current data.
        return list.getListAdapter().getView(position(list, entry), null, list.getListView());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void tap(DocListFragment list, String entry) throws Exception {
        int position = position(list, entry);
        list.getListView().performItemClick(row(list, entry), position, position);
        // App.run(300) lets the tap's navigation or dialog happen before the caller checks the
        // list.
        App.run(300);
    }

    private static boolean hamburger(ExplorerActivity explorer) throws Exception {
        // mDrawerToggle is private to DrawerFragment, so it is read by reflection from the
        // fragment in drawer_fragment.
        Field toggle = DrawerFragment.class.getDeclaredField("mDrawerToggle");
        toggle.setAccessible(true);
        // True while the toggle shows its drawer indicator, which the tests expect at the root and
        // not inside a folder.
        return ((ActionBarDrawerToggle) toggle.get(explorer.getSupportFragmentManager().findFragmentById(R.id.drawer_fragment)))
                .isDrawerIndicatorEnabled();
    }

    private static View tabView(ExplorerActivity explorer, int tab) {
        // The SlidingTab's first child is taken as the strip holding the tab views, and the tab-th
        // view in it is returned.
        return ((ViewGroup) ((SlidingTab) explorer.findViewById(R.id.tabsPager)).getChildAt(0)).getChildAt(tab);
    }

    @Test
    public void foldersOpenGoUpGoToRootAndRefresh() throws Exception {
        ExplorerActivity explorer = App.start();
        DocListFragment list = waitForList(explorer, 0, "Talks");
        // folders holding supported documents; hidden folders and unsupported files left out
        assertEquals(Arrays.asList("Starring", "Talks"), shown(list));
        String talks = text(row(list, "Talks"), R.id.document_text2);
        // Talks holds the Old folder, a.pdf and b.pptx; notes.txt is expected to add no count to
        // this status line.
        assertTrue(talks, talks.startsWith("1 directory, ") && talks.contains("1 pdf") && talks.contains("1 ppt"));
        assertTrue(hamburger(explorer));

        tap(list, "Talks");
        assertEquals(Arrays.asList("Talks/Old", "Talks/a.pdf", "Talks/b.pptx"), shown(list));
        assertFalse(hamburger(explorer));
        // Inside a folder the action bar title switches to the app name; at the root it reads
        // "Documents".
        assertEquals(explorer.getString(R.string.app_name), explorer.getSupportActionBar().getTitle().toString());
        View pdf = row(list, "Talks/a.pdf");
        assertEquals("A.pdf", text(pdf, R.id.document_name));
        assertEquals("Needs to be converted", text(pdf, R.id.document_text2));
        // The shadow of the shown drawable reports which resource it was created from.
        assertEquals(R.drawable.folder_type_pdf_selector,
                shadowOf(((ImageView) pdf.findViewById(R.id.document_type)).getDrawable()).getCreatedFromResId());
        // A folder row counts the documents inside it, here Old's single c.doc.
        assertEquals("1 doc", text(row(list, "Talks/Old"), R.id.document_text2));
        tap(list, "Talks/Old");
        assertEquals(Arrays.asList("Talks/Old/c.doc"), shown(list));

        // Back goes up one level, from Old to Talks.
        explorer.onBackPressed();
        assertEquals(Arrays.asList("Talks/Old", "Talks/a.pdf", "Talks/b.pptx"), shown(list));
        // Tapping the current tab goes straight to the root and brings the drawer indicator back.
        tabView(explorer, 0).performClick();
        assertEquals(Arrays.asList("Starring", "Talks"), shown(list));
        assertTrue(hamburger(explorer));
        assertEquals("Documents", explorer.getSupportActionBar().getTitle().toString());

        // Fresh is created after the first scan, so it can only appear once the list refreshes.
        file("Fresh/e.odt", 10, 0);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getView().findViewById(R.id.swipe_container);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Fresh sorts ahead of Starring and Talks by name at the root.
        assertEquals(Arrays.asList("Fresh", "Starring", "Talks"), shown(waitForList(explorer, 0, "Fresh")));
    }

    /** Sent to the background before the first scan has run: back in front, the scan runs and the list shows. */
    @Test
    public void firstScanStoppedByAPauseRunsOnResume() throws Exception {
        Activity splash = App.splash();
        // Waits until the splash screen has started the next activity, so follow() has something
        // to pick up.
        App.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // the tab has no data yet, so it opens with its first scan
        MainDataManager.getManager(MainDataManager.AppMode.DOCUMENTS.id, 0).clearAll(null);
        // the explorer's tasks wait until the pause and the resume are done
        Runnable release = App.holdTasks();
        ExplorerActivity explorer = App.follow(splash, ExplorerActivity.class);
        // Pause and resume both happen while tasks are held, so the first scan cannot run before
        // the pause; release then lets it run.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(explorer);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(explorer);
        release.run();
        waitForList(explorer, 0, "Talks");
    }

    @Test
    public void searchByNameAndTheThreeSorts() throws Exception {
        ExplorerActivity explorer = App.start();
        DocListFragment list = waitForList(explorer, 0, "Talks");
        tap(list, "Talks");
        // Extra time lets the Talks list settle before search starts.
        App.run(500);
        explorer.searchItem.expandActionView();
        SearchView search = (SearchView) explorer.searchItem.getActionView();
        // The upper-case query "PDF" matching a.pdf shows the name search ignores case; passing
        // false does not submit the query.
        search.setQuery("PDF", false);
        assertEquals(Arrays.asList("Talks/a.pdf"), shown(list));
        search.setQuery("", false);
        // Clearing the query brings back all three entries of Talks.
        assertEquals(3, shown(list).size());
        explorer.searchItem.collapseActionView();

        // The PopupMenu only hosts an inflated explorer_menu, giving real MenuItems to pass to
        // onOptionsItemSelected.
        PopupMenu menu = new PopupMenu(explorer, null);
        explorer.getMenuInflater().inflate(R.menu.explorer_menu, menu.getMenu());
        explorer.onOptionsItemSelected(menu.getMenu().findItem(R.id.action_sort_by_name));
        assertEquals(Arrays.asList("Talks/a.pdf", "Talks/b.pptx", "Talks/Old"), shown(list));
        explorer.onOptionsItemSelected(menu.getMenu().findItem(R.id.action_sort_by_date));
        // Newest first, following the ages set in setUp: Old, then b.pptx, then a.pdf.
        assertEquals(Arrays.asList("Talks/Old", "Talks/b.pptx", "Talks/a.pdf"), shown(list));
        explorer.onOptionsItemSelected(menu.getMenu().findItem(R.id.action_sort_by_type));
        // The type sort is the order set in setUp, matching the list seen on first entering Talks.
        assertEquals(Arrays.asList("Talks/Old", "Talks/a.pdf", "Talks/b.pptx"), shown(list));
    }

    @Test
    public void fileDetailsShowNameSizeDateAndConvert() throws Exception {
        ExplorerActivity explorer = App.start();
        DocListFragment list = waitForList(explorer, 0, "Talks");
        tap(list, "Talks");
        // a.pdf has no converted slides yet, and tapping it is expected to open the details dialog
        // tagged details_dialog.
        tap(list, "Talks/a.pdf");
        FileDetailsFragment details = (FileDetailsFragment) explorer.getSupportFragmentManager().findFragmentByTag("details_dialog");
        Dialog dialog = details.getDialog();
        assertTrue(dialog.isShowing());
        Calendar created = Calendar.getInstance();
        // The expected date comes from a.pdf's modification time, set to NOW - 3000000 in setUp.
        created.setTimeInMillis(NOW - 3000000);
        assertEquals("A.pdf", ((TextView) dialog.findViewById(R.id.details_file_name)).getText().toString());
        // 1500 bytes reads as 1.5 kB, which fits 1000-byte units; 1024-byte units would give about
        // 1.46.
        assertEquals("File size: 1.5 kB", ((TextView) dialog.findViewById(R.id.details_file_size)).getText().toString());
        // The date is day, full month name in the default locale, then year.
        assertEquals("Created: " + created.get(Calendar.DAY_OF_MONTH) + " "
                        + created.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + created.get(Calendar.YEAR),
                ((TextView) dialog.findViewById(R.id.details_file_date)).getText().toString());
        // The Convert button is expected to be visible because a.pdf has not been converted.
        assertEquals(View.VISIBLE, ((Button) dialog.findViewById(R.id.details_convert)).getVisibility());
    }

    @Test
    public void starredTabShowsAStarredDocument() throws Exception {
        ExplorerActivity explorer = App.start();
        File star = new File(ROOT, "Starring/s.pdf");
        // s.pdf converted: its first slide is on disk
        String slide = Utils.generateSlidePath(MainDataManager.AppMode.DOCUMENTS.id, Utils.generateSlideKey(new LocalMetadata(star), 0));
        Utils.writeImage(android.graphics.Bitmap.createBitmap(8, 6, android.graphics.Bitmap.Config.ARGB_8888), slide, true);
        // DiskManager must be initialised by now, since the status below is expected to count this
        // slide.
        assertTrue(DiskManager.isInitialized());
        final DocListFragment list = waitForList(explorer, 0, "Starring");
        tap(list, "Starring");
        final View row = row(list, "Starring/s.pdf");
        App.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The status line is expected to become "1 slide", counting the single image
                // written above.
                return text(row, R.id.document_text2).equals("1 slide");
            }
        });
        // Checks that s.pdf is not yet in the Starred tab before its star is set.
        assertFalse(shown(tab(explorer, 1)).contains("Starring/s.pdf"));
        // The side icon of the row stars the document.
        row.findViewById(R.id.document_side_icon).performClick();
        tabView(explorer, 1).performClick();
        // After switching to tab 1, the starred file is expected to be the only entry from this
        // tree.
        assertEquals(Arrays.asList("Starring/s.pdf"), shown(waitForList(explorer, 1, "Starring/s.pdf")));
    }
}
