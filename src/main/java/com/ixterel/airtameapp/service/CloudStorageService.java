/*
 * Runs cloud storage commands in an IntentService: the COMMAND id in the parameter Bundle selects
 * either sharing a file or downloading it. Both use the MainDataManager returned for the Bundle's
 * mode id. A download passes this service as its progress callback. handleDownload sets step and
 * nextUpdate before each download, and onProgressChanged reads them to space out the percent
 * updates sent to the ResultReceiver. Results are code 0 with data, or -1 with none.
 */
package com.ixterel.airtameapp.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.ixterel.airtameapp.data.manager.MainDataManager;
import com.ixterel.airtameapp.data.metadata.DummyMetadata;
import com.ixterel.airtameapp.interfaces.CloudStorageCallbacks;

public class CloudStorageService extends IntentService implements CloudStorageCallbacks {
    // command id to process
    public static final String COMMAND = "command";
    // request parameter
    public static final String FILE_ID = "file_id";
    public static final String FILE_NAME = "file_name";
    public static final String FILE_SIZE = "file_size";
    public static final String TO_PATH = "to_path";


    // internal attributes
    private long step;
    /**
     * Progress is reported once done passes nextUpdate, and nextUpdate then moves forward by step.
     */
    private long nextUpdate;

    public CloudStorageService() {
        super("IxterelPresent");
    }

    private void handleDownload(Bundle params, ResultReceiver receiver, String url) {
        int modeId = params.getInt("com.ixterel.airtameapp.mode_id");
        String toPath = params.getString(TO_PATH);
        long fileSize = params.getLong(FILE_SIZE);
        String fileId = params.getString(FILE_ID);
        DummyMetadata file = new DummyMetadata(fileId, url, null, fileSize);

        // For example, a size of 5,000,000 gives a step of 500,000, so updates follow roughly
        // every 10%. A size of 0 or less gives an update every 10240 bytes.
        step = (fileSize > 0) ? (fileSize / 10) : (10 * 1024);
        nextUpdate = step;  // first update at 10% or after 10kB
        // On success the final message has the target path as its result and 100 as its value.
        // Progress messages instead have "percent" as their result.
        if (MainDataManager.getManager(modeId, 0).downloadFile(file, toPath, receiver, this)) {
            Log.d("IxterelPresent", "CloudStorageService downloaded " + toPath);
            Bundle resultData = new Bundle();
            resultData.putString("com.ixterel.airtameapp.response_result", toPath);
            resultData.putInt("com.ixterel.airtameapp.response_value", 100);
            receiver.send(0, resultData);
        } else {
            Log.e("IxterelPresent", "CloudStorageService can't download url " + url);
            receiver.send(-1, null);
        }
    }

    private void handleShare(Bundle params, ResultReceiver receiver, String url) {
        String fileId = params.getString(FILE_ID);
        String fileName = params.getString(FILE_NAME);
        int modeId = params.getInt("com.ixterel.airtameapp.mode_id");
        DummyMetadata file = new DummyMetadata(fileId, url, fileName, -1L);
        // A null reply means no share URL was found, and the receiver gets -1 with no data.
        String response = MainDataManager.getManager(modeId, 0).share(file);
        if (response != null) {
            Log.d("IxterelPresent", "CloudStorageService found share url " + response);
            Bundle resultData = new Bundle();
            resultData.putString("com.ixterel.airtameapp.response_result", response);
            receiver.send(0, resultData);

        } else {
            // some issues, with getting share url
            Log.e("IxterelPresent", "CloudStorageService can't find share url for " + url);
            receiver.send(-1, null);
        }
    }

    private void sendProgressUpdate(ResultReceiver receiver, long done, long total) {
        // For example, 250 done out of 1000 gives 25. An unknown total of 0 or less always reports
        // 50. The product is computed as a long before the division.
        int percent = (total > 0) ? (int)((100 * done) / total) : 50;
        Bundle resultData = new Bundle();
        resultData.putString("com.ixterel.airtameapp.response_result", "percent");
        resultData.putInt("com.ixterel.airtameapp.response_value", percent);
        receiver.send(0, resultData);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Uri uri = intent.getData();
        Bundle extras = intent.getExtras();
        if (extras == null || uri == null ||
                !extras.containsKey("com.ixterel.airtameapp.response_receiver")) {
            Log.e("IxterelPresent", "CloudStorageService invalid intent");
            return;
        }

        Log.d("IxterelPresent", "CloudStorageService " + uri);
        Bundle params = extras.getParcelable("com.ixterel.airtameapp.request_params");
        ResultReceiver receiver = extras.getParcelable("com.ixterel.airtameapp.response_receiver");
        String url = uri.toString();
        int id = params.getInt(COMMAND);
        // Id 0 maps to SHARE and id 1 to DOWNLOAD. Any other id gives null and is reported as -1.
        Command command = Command.getCommand(id);
        if (command == null) {
            Log.e("IxterelPresent", "Unknown command id " + id);
            receiver.send(-1, null);
            return;
        }
        switch (command) {
            case SHARE: {
                handleShare(params, receiver, url);
                break;
            }

            case DOWNLOAD: {
                handleDownload(params, receiver, url);
                break;
            }

            // Both constants are handled above and null returns early, so this branch runs only if
            // Command gains a constant.
            default: {
                // shouldn't happen
                Log.e("IxterelPresent", "Unknown command id " + id);
                receiver.send(-1, null);
                break;
            }
        }
    }

    public enum Command {
        SHARE(0), DOWNLOAD(1);

        private int id;

        Command(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Returns null when no constant has the id.
         */
        public static Command getCommand(int id) {
            for (Command command: values()) {
                if (command.getId() == id) {
                    return command;
                }
            }

            return null;
        }
    }

    @Override
    public void onProgressChanged(ResultReceiver receiver, long done, long total) {
        Log.d("IxterelPresent", "CloudStorageService get file " + done + "/" + total);
        // The callback where done equals total is skipped, because handleDownload sends 100
        // itself. Only one step is added per callback: with a step of 100 and done jumping to 350,
        // it sends 35% and sets nextUpdate to 200, so the next callback sends another update.
        if (done != total && done > nextUpdate) {
            sendProgressUpdate(receiver, done, total);
            nextUpdate += step;
        }
    }
}
