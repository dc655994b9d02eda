/*
 * Builds test documents on disk and drives the Documents lists of an ExplorerActivity. pdf writes
 * a PDF through PDFBox, while odp and bundle write the same presentation entries either as a zip
 * file or as plain files in a folder. freshBroadcasts and documentsMode reset the process-wide
 * broadcast manager and the drawer preferences before the app starts. The list helpers find a
 * DocListFragment by its tab_position argument and match rows by comparing adapter items with
 * absolute file paths. Each poll is re-run through App.waitFor until the expected list, row or
 * status shows up.
 */
package com.ixterel.airtameapp;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixterel.airtameapp.data.manager.MainDataManager;
import com.ixterel.airtameapp.fragment.left.DocListFragment;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test helper for document tests: makes small documents and reads the Documents lists. */
public final class Docs {
    private Docs() {
    }

    public static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion
        // there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Children are deleted first, because File.delete does not remove a folder that still has
        // entries.
        file.delete();
    }

    /** A PDF of the given number of pages, each filled with one colour. */
    public static File pdf(File file, int pages) throws Exception {
        // The file must have a parent path, since getParentFile() is called on it directly.
        file.getParentFile().mkdirs();
        PDDocument document = new PDDocument();
        for (int i = 0; i < pages; i++) {
            // Each page is 320 by 240 points.
            PDPage page = new PDPage(new PDRectangle(320, 240));
            document.addPage(page);
            PDPageContentStream content = new PDPageContentStream(document, page);
            // Arguments are RGB: even pages (i = 0, 2, ...) get red 1,0,0 and odd pages get blue
            // 0,0,1, so neighbouring pages always differ.
            content.setNonStrokingColor(i % 2 == 0 ? 1f : 0f, 0f, i % 2 == 0 ? 0f : 1f);
            // The rectangle spans x 40..280 and y 40..200, leaving a 40-point margin on every side
            // of the 320 by 240 page.
            content.addRect(40, 40, 240, 160);
            content.fill();
            // Each page's content stream is closed before the next page is added and before the
            // document is saved.
            content.close();
        }
        document.save(file);
        // The document is closed only after save, which needs it open.
        document.close();
        return file;
    }

    private static final String PRESENTATION = "application/vnd.oasis.opendocument.presentation";

    /** The entries of an OpenDocument presentation with one page per title. */
    private static String[][] presentation(String... titles) {
        StringBuilder pages = new StringBuilder();
        for (String title : titles) {
            // Each title is used both as the page's draw:name and as its one line of text, so
            // titles "A" and "B" give two pages.
            pages.append("<draw:page draw:name=\"").append(title).append("\"><draw:frame svg:x=\"2cm\" svg:y=\"2cm\""
                    + " svg:width=\"12cm\" svg:height=\"3cm\"><draw:text-box><text:p>").append(title)
                    .append("</text:p></draw:text-box></draw:frame></draw:page>");
        }
        // odp and bundle write the entries in this order, so mimetype always comes first, followed
        // by the manifest and content.xml.
        return new String[][] {
                {"mimetype", PRESENTATION},
                {"META-INF/manifest.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><manifest:manifest"
                        + " xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\" manifest:version=\"1.2\">"
                        + "<manifest:file-entry manifest:full-path=\"/\" manifest:media-type=\"" + PRESENTATION + "\"/>"
                        + "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/>"
                        + "</manifest:manifest>"},
                {"content.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document-content"
                        + " xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
                        + " xmlns:draw=\"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0\""
                        + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\""
                        + " xmlns:svg=\"urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0\" office:version=\"1.2\">"
                        + "<office:body><office:presentation>" + pages + "</office:presentation></office:body>"
                        + "</office:document-content>"}};
    }

    /** An OpenDocument presentation (.odp) with one page per title. */
    public static File odp(File file, String... titles) throws Exception {
        file.getParentFile().mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        for (String[] entry : presentation(titles)) {
            zip.putNextEntry(new ZipEntry(entry[0]));
            // Entry names containing a slash, such as META-INF/manifest.xml, become nested paths
            // inside the zip.
            zip.write(entry[1].getBytes("UTF-8"));
            zip.closeEntry();
        }
        // close() writes the zip's central directory; a zip that is never closed cannot be read
        // back.
        zip.close();
        return file;
    }

    /** A document bundle folder: the presentation's entries as files of the folder. */
    public static File bundle(File folder, String... titles) throws Exception {
        for (String[] entry : presentation(titles)) {
            File file = new File(folder, entry[0]);
            // This also creates the folder itself and its META-INF subfolder for the manifest
            // entry.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            out.write(entry[1].getBytes("UTF-8"));
            out.close();
        }
        return folder;
    }

    /** Screens of earlier tests no longer hear this test's broadcasts, as in a new process. */
    public static void freshBroadcasts() throws Exception {
        // Clearing the static mInstance singleton makes the next LocalBroadcastManager.getInstance
        // build a new manager with no registered receivers.
        java.lang.reflect.Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** Opens the app in Documents mode next time it starts, as the drawer remembers it. */
    public static void documentsMode() throws Exception {
        // Broadcasts are reset first, so screens from earlier tests do not react to the new run.
        freshBroadcasts();
        // commit() writes synchronously, so the mode and the drawer_learned flag are stored before
        // the app next reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.ixterel.airtameapp.pref_drawer_state", Context.MODE_PRIVATE)
                .edit().putInt("com.ixterel.airtameapp.mode_id", MainDataManager.AppMode.DOCUMENTS.id)
                .putBoolean("drawer_learned", true).commit();
    }

    public static DocListFragment tab(ExplorerActivity explorer, int tab) {
        for (Fragment fragment : explorer.getSupportFragmentManager().getFragments()) {
            // A tab is identified only by the tab_position argument; null is returned while no
            // fragment for that tab exists yet.
            if (fragment instanceof DocListFragment && fragment.getArguments().getInt("com.ixterel.airtameapp.tab_position") == tab) {
                return (DocListFragment) fragment;
            }
        }
        return null;
    }

    public static int position(DocListFragment list, File entry) {
        ListAdapter adapter = list.getListAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Adapter items are path strings, so the entry is matched through its absolute path;
            // -1 means not shown, or no adapter yet.
            if (adapter.getItem(i).equals(entry.getAbsolutePath())) {
                return i;
            }
        }
        return -1;
    }

    public static DocListFragment waitForList(final ExplorerActivity explorer, final int tab, final File entry) throws Exception {
        App.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The tab is looked up on every poll, because its fragment may not exist yet or
                // may be replaced; a null entry waits only for a list with an adapter.
                return tab(explorer, tab) != null && tab(explorer, tab).getListAdapter() != null
                        && (entry == null || position(tab(explorer, tab), entry) >= 0);
            }
        });
        return tab(explorer, tab);
    }

    /** The row the list shows now for the entry. */
    public static View row(DocListFragment list, File entry) {
        int position = position(list, entry);
        if (position < 0) {
            // Failing here as an assertion names the missing entry in the test report.
            throw new AssertionError(entry + " not shown");
        }
        // Builds a new row from the adapter's current data rather than reading an on-screen view.
        return list.getListAdapter().getView(position, null, list.getListView());
    }

    public static String status(DocListFragment list, File entry) {
        // The row's document_text2 line is read as the entry's status.
        return ((TextView) row(list, entry).findViewById(R.id.document_text2)).getText().toString();
    }

    public static void tap(DocListFragment list, File entry) throws Exception {
        int position = position(list, entry);
        // The position doubles as the item id; App.run(300) then lets the tap take effect.
        list.getListView().performItemClick(row(list, entry), position, position);
        App.run(300);
    }

    public static void tapSideIcon(DocListFragment list, File entry) throws Exception {
        // Clicks the row's side icon and waits 100 through App.run for the result.
        row(list, entry).findViewById(R.id.document_side_icon).performClick();
        App.run(100);
    }

    /** Opens the folder of the entry in the list, then waits for the entry to show. */
    public static DocListFragment open(ExplorerActivity explorer, File folder, File entry) throws Exception {
        // Only tab 0 is used: the folder is tapped once it shows, then the entry is awaited in
        // that same tab.
        tap(waitForList(explorer, 0, folder), folder);
        return waitForList(explorer, 0, entry);
    }

    /** Waits until the entry's status line reads the text, and returns every status line seen on the way. */
    public static List<String> follow(final DocListFragment list, final File entry, final String last, long millis) throws Exception {
        // A LinkedHashSet keeps statuses in first-seen order and drops repeats, so a status polled
        // many times is listed once.
        final Set<String> seen = new LinkedHashSet<>();
        try {
            App.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View row = Docs.row(list, entry);
                ProgressBar bar = (ProgressBar) row.findViewById(R.id.convert_progress);
                String status = Docs.status(list, entry);
                // While the progress bar is visible its value is appended, so status "X" with the
                // bar at 40 is recorded as "X 40%".
                seen.add(status + (bar.getVisibility() == View.VISIBLE ? " " + bar.getProgress() + "%" : ""));
                // Only an exact match of the status text ends the wait; the progress suffix is not
                // part of the comparison.
                return status.equals(last);
            }
            }, millis);
        } catch (AssertionError timeout) {
            // App.waitFor's timeout is an AssertionError; it is rethrown with every status seen so
            // far, and the original kept as its cause.
            throw new AssertionError("never " + last + ": " + seen, timeout);
        }
        return new ArrayList<>(seen);
    }

}
