/*
 * Zips a folder tree into one archive file. onHandleIntent takes the source folder from the
 * intent's data URI and the destination from the "zip" request parameter, calls zipFolder, and
 * reports to the caller's ResultReceiver. addFolderToZip and addFileToZip call each other
 * recursively, carrying an entry path prefix built from folder names.
 */
package com.ixterel.airtameapp.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZIPService extends IntentService {
    public static final String ZIP = "zip";

    public ZIPService() {
        super("IxterelPresent");
    }

    /**
     * Adds a file to the zip under the given path, or the contents of a folder.
     *
     * @throws IOException if an error occurred when zipping a file.
     */
    private static void addFileToZip(String path, String srcFile, ZipOutputStream zip) throws IOException {
        File folder = new File(srcFile);

        // A directory is recursed into rather than added as an entry, so an empty folder leaves
        // nothing in the archive.
        if (folder.isDirectory()) {
            addFolderToZip(path, srcFile, zip);
        } else {
            byte[] buf      = new byte[8192];
            int     len;
            FileInputStream in = new FileInputStream(srcFile);

            try {
                // Entry names join the prefix and file name with "/": zipping /a/b holding c.txt
                // and d/e.png gives entries b/c.txt and b/d/e.png, so the archive root is the
                // source folder's own name.
                zip.putNextEntry(new ZipEntry(path + "/" + folder.getName()));
                while ((len = in.read(buf)) > 0) {
                    zip.write(buf, 0, len);
                }
            } finally {
                in.close();
            }
        }
    }

    private static void addFolderToZip(String path, String srcFolder, ZipOutputStream zip) throws IOException {
        File folder = new File(srcFolder);

        for (String fileName : folder.list()) {
            // An empty prefix marks the top call, so the top folder's name starts the prefix
            // without a leading "/".
            if (path.equals("")) {
                addFileToZip(folder.getName(), srcFolder + "/" + fileName, zip);
            } else {
                addFileToZip(path + "/" + folder.getName(), srcFolder + "/" + fileName, zip);
            }
        }
    }

    public static void zipFolder(String srcFolder, String destZipFile) throws IOException {
        ZipOutputStream zip = null;
        FileOutputStream fileWriter = null;

        fileWriter = new FileOutputStream(destZipFile);
        zip = new ZipOutputStream(fileWriter);
        try {
            addFolderToZip("", srcFolder, zip);
            zip.flush();
        } finally {
            // Closing the ZipOutputStream finishes the archive and also closes the
            // FileOutputStream beneath it.
            zip.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final Uri data = intent.getData();
        final Bundle extras = intent.getExtras();

        if (extras == null || data == null || !extras.containsKey("com.ixterel.airtameapp.response_receiver")) {
            Log.e("IxterelPresent", "ZIPService invalid intent");
            return;
        }

        Log.d("IxterelPresent", "ZIPService " + data);

        final Bundle requestParams  = extras.getParcelable("com.ixterel.airtameapp.request_params");
        final String zip            = requestParams.getString(ZIP);
        final ResultReceiver rec    = extras.getParcelable("com.ixterel.airtameapp.response_receiver");
        final String path           = data.toString();

        // Any exception, including an IOException from reading or writing, is reported as -1 with
        // no bundle; success sends 0 with the destination zip path.
        try {
            zipFolder(path, zip);
            Bundle result = new Bundle();

            result.putString("com.ixterel.airtameapp.response_result", zip);
            rec.send(0, result);
        }
        catch(Exception e) {
            Log.e("IxterelPresent", "ZIPService error " + e.getMessage());
            rec.send(-1, null);
        }
    }
}
