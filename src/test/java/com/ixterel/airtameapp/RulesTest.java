/*
 * Robolectric tests of the data manager rules: starred and downloaded lists saved and read back by
 * new managers, how a root takes in folders and orders them by date, which extensions count as
 * documents, pictures or videos, and the form of thumbnail keys. Managers come from
 * MainDataManager by app mode id and are shared between tests, so the second test clears the
 * managers it uses before adding entries. file() writes fixed-size, fixed-time files, so metadata
 * can be compared exactly after a restart.
 */
package com.ixterel.airtameapp;

import android.app.Activity;
import android.graphics.Bitmap;

import com.ixterel.airtameapp.addons.disk.DiskManager;
import com.ixterel.airtameapp.data.manager.DataManager;
import com.ixterel.airtameapp.data.manager.DownloadedDataManager;
import com.ixterel.airtameapp.data.manager.ItemInfo;
import com.ixterel.airtameapp.data.manager.MainDataManager;
import com.ixterel.airtameapp.data.manager.StarredDataManager;
import com.ixterel.airtameapp.data.metadata.LocalMetadata;
import com.ixterel.airtameapp.data.metadata.Metadata;
import com.ixterel.airtameapp.helper.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Issue 3's rules: saved lists read back by a fresh manager find their slides; extension, type and key rules. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Mode ids, used both to fetch managers and to build slide paths.
     */
    private static final int DOCUMENTS = MainDataManager.AppMode.DOCUMENTS.id;
    private static final int DROPBOX = MainDataManager.AppMode.DROPBOX.id;

    private static File file(String name) throws Exception {
        // Writes 1234 zero bytes and sets the time to 1400000000000 ms, the values the restored
        // metadata is checked against.
        File file = new File(App.STORAGE, "RulesTest/" + name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[1234]);
        out.close();
        file.setLastModified(1400000000000L);
        return file;
    }

    @Test
    public void starredAndDownloadedListsComeBackAfterARestartAndFindTheirSlides() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // DiskManager is set up with the activity before any slide path is generated or written.
        DiskManager.init(activity);
        File deck = file("deck.pdf");
        ItemInfo starred = new ItemInfo(new LocalMetadata(deck), 3);
        for (int slide = 0; slide < 3; slide++) {
            // Three 4x3 slides are written at the paths of slide keys 0 to 2, so a restored entry
            // can find and count them.
            Utils.writeImage(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888),
                    Utils.generateSlidePath(DOCUMENTS, Utils.generateSlideKey(starred.getMetadata(), slide)), true);
        }
        MainDataManager.toggleStarred(starred);
        // Saves the list after the change, so a new manager can read it.
        MainDataManager.getManager(DOCUMENTS, 1).saveFiles(activity);
        ItemInfo downloaded = new ItemInfo(new LocalMetadata(file("cloud.pptx")), 2);
        MainDataManager.addDownloadedFile(DROPBOX, downloaded);
        MainDataManager.getManager(DROPBOX, 1).saveFiles(activity);

        // A new manager holds nothing until scanAll reads the saved state.
        StarredDataManager restart = new StarredDataManager();
        restart.scanAll(activity);
        ItemInfo back = restart.getFileInfo("/", deck.getAbsolutePath(), 0);
        Metadata metadata = back.getMetadata();
        assertEquals("deck.pdf", metadata.name());
        assertEquals(1234, metadata.size());
        assertEquals(1400000000000L, metadata.lastModified());
        assertEquals(3, back.getStatus().nbSlidesTotal);
        // The restored metadata must give the same slide key as the original, or the slides
        // written above would not be found.
        assertEquals(Utils.generateSlideKey(starred.getMetadata(), 2), Utils.generateSlideKey(metadata, 2));
        assertEquals(3, Utils.getNbSlides(DOCUMENTS, back));
        // The thumbnail key must survive the restart too, so cached thumbnails stay valid.
        assertEquals(MainDataManager.getManager(DOCUMENTS, 0).getThumbnailKey(starred, 0, 96),
                restart.getThumbnailKey(back, 0, 96));

        // Downloads are listed per explorer: the Dropbox list holds the file and the Drive list
        // does not.
        DownloadedDataManager dropbox = new DownloadedDataManager("DROPBOX_EXPLORER");
        dropbox.scanAll(activity);
        assertTrue(dropbox.isDownloaded(downloaded.getMetadata().path()));
        DownloadedDataManager drive = new DownloadedDataManager("DRIVE_EXPLORER");
        drive.scanAll(activity);
        assertFalse(drive.isDownloaded(downloaded.getMetadata().path()));

        // unstarred and removed: the saved lists hold only what is left
        MainDataManager.toggleStarred(starred);
        MainDataManager.getManager(DOCUMENTS, 1).saveFiles(activity);
        MainDataManager.removeDownloaded(DROPBOX, downloaded);
        MainDataManager.getManager(DROPBOX, 1).saveFiles(activity);
        restart = new StarredDataManager();
        restart.scanAll(activity);
        // After unstarring and saving, a fresh manager no longer knows the deck.
        assertNull(restart.getFileInfo("/", deck.getAbsolutePath(), 0));
        dropbox = new DownloadedDataManager("DROPBOX_EXPLORER");
        dropbox.scanAll(activity);
        assertFalse(dropbox.isDownloaded(downloaded.getMetadata().path()));
    }

    /** A folder added to the root takes in only the entries below it, and the date order follows each new folder. */
    @Test
    public void rootTakesInOnlyEntriesBelowANewFolderAndItsOrderFollowsNewFolders() throws Exception {
        DataManager documents = MainDataManager.getManager(DOCUMENTS, 0);
        documents.clearAll(null);
        String talks = new File(App.STORAGE, "RulesTest/Talks").getAbsolutePath();
        // "Talks 2" starts with the same characters as "Talks" but is not inside it, so it must
        // stay at the root when Talks is added.
        documents.addItem(new ItemInfo(new LocalMetadata(new File(talks + " 2")), new HashMap<String, ItemInfo>()));
        documents.addItem(new ItemInfo(new LocalMetadata(new File(talks + "/Old")), new HashMap<String, ItemInfo>()));
        // Adding Talks last moves Talks/Old under it, while Talks 2 stays at the root.
        documents.addItem(new ItemInfo(new LocalMetadata(new File(talks)), new HashMap<String, ItemInfo>()));
        assertNotNull(documents.getFileInfo("/", talks + " 2"));
        assertNull(documents.getFileInfo("/", talks + "/Old"));
        assertNotNull(documents.getFileInfo(talks, talks + "/Old"));

        DataManager pictures = MainDataManager.getLocalPicsManager();
        pictures.clearAll(null);
        // Folder times are set after the files are written inside them, since writing a file
        // updates its folder's time.
        File older = file("Older/a.jpg").getParentFile(), newer = file("Newer/b.jpg").getParentFile();
        older.setLastModified(1400000000000L);
        newer.setLastModified(1500000000000L);
        pictures.addItem(new ItemInfo(new LocalMetadata(older), new HashMap<String, ItemInfo>()));
        // Index 0 of the root holds the newest folder: older while it is alone, then newer, with
        // older moving to 1.
        assertEquals(older.getAbsolutePath(), pictures.getFileInfo("/", null, 0).getMetadata().path());
        pictures.addItem(new ItemInfo(new LocalMetadata(newer), new HashMap<String, ItemInfo>()));
        assertEquals(newer.getAbsolutePath(), pictures.getFileInfo("/", null, 0).getMetadata().path());
        assertEquals(older.getAbsolutePath(), pictures.getFileInfo("/", null, 1).getMetadata().path());
    }

    @Test
    public void documentsAndPicturesAreToldApartByExtension() {
        DataManager documents = MainDataManager.getManager(DOCUMENTS, 0);
        // Extensions match regardless of case.
        assertTrue(documents.isSupported("/s/Report.PDF", false));
        assertTrue(documents.isSupported("/s/Deck.key", true));
        // A KEY.zip double extension counts as a document, unlike a plain .zip.
        assertTrue(documents.isSupported("/s/Deck.KEY.zip", false));
        assertFalse(documents.isSupported("/s/archive.zip", false));
        assertFalse(documents.isSupported("/s/notes.txt", false));
        assertFalse(documents.isSupported("/s/Reports.pdf.d", true));
        // The extension is lowercased and keeps both parts of key.zip.
        assertEquals("key.zip", Utils.getFileExtension("/s/Deck.KEY.zip"));
        // A dot in a folder name does not count, so README has no extension.
        assertEquals("", Utils.getFileExtension("/s/v1.2/README"));

        DataManager pictures = MainDataManager.getLocalPicsManager();
        assertTrue(pictures.isSupported("/s/IMG_1.JPG", false));
        // The pictures manager takes videos as well as pictures, and refuses documents.
        assertTrue(pictures.isSupported("/s/clip.mp4", false));
        assertFalse(pictures.isSupported("/s/Report.pdf", false));
        assertTrue(Utils.isVideo("/s/clip.MOV"));
        assertFalse(Utils.isVideo("/s/IMG_1.jpg"));
    }

    @Test
    public void thumbnailKeysSuitTheDiskCacheAndChangeWhenAPictureIsRewritten() throws Exception {
        // An empty file in the cache directory, with a fixed time.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");
        new FileOutputStream(picture).close();
        picture.setLastModified(1400000000000L);
        ItemInfo info = new ItemInfo(new LocalMetadata(picture));
        DataManager pictures = MainDataManager.getLocalPicsManager();
        String key = pictures.getThumbnailKey(info, 0, 9216);
        // Lowercase letters, digits, '_' and '-', at most 64 characters, the form the disk cache
        // needs for its keys.
        assertTrue(key, key.matches("[a-z0-9_-]{1,64}"));
        // A new File for the same path gives the same key, so the key depends on path and time,
        // not on the object.
        assertEquals(key, pictures.getThumbnailKey(new ItemInfo(new LocalMetadata(new File(picture.getPath()))), 0, 9216));
        // A two-second step, so the new time differs even where times are stored in whole seconds.
        picture.setLastModified(1400000002000L);
        assertFalse(key.equals(pictures.getThumbnailKey(info, 0, 9216)));
        // The key also depends on the size argument.
        assertFalse(key.equals(pictures.getThumbnailKey(info, 0, 4096)));
    }
}
