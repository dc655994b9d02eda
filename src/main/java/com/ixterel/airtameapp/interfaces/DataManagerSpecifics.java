/*
 * Declares what each storage backend supplies: login handling tied to an Activity and its results,
 * and file and image download from Metadata, with progress reported through CloudStorageCallbacks.
 * It also covers sharing gated by canShare, directory scanning, adding items, saving or clearing
 * credentials and files, and a display name.
 */
package com.ixterel.airtameapp.interfaces;

import android.app.Activity;
import android.content.Intent;
import android.os.ResultReceiver;

import com.ixterel.airtameapp.data.manager.ItemInfo;
import com.ixterel.airtameapp.data.metadata.Metadata;

public interface DataManagerSpecifics {

    void login(Activity activity);

    void finishLogin(Activity activity);

    void onActivityResult(Activity activity, int requestCode, Intent data);

    boolean downloadFile(Metadata metadata, String filePath, ResultReceiver resultReceiver, CloudStorageCallbacks callbacks);

    void downloadImage(Metadata metadata, String thumbnailPath, boolean full);

    boolean canShare();

    String share(Metadata metadata);

    void scanDir(Activity activity, String path);

    void addItem(ItemInfo item);

    void saveCredentials(Activity activity);

    void clearCredentials(Activity activity);

    void saveFiles(Activity activity);

    void clearAll(Activity activity);

    String name();
}
