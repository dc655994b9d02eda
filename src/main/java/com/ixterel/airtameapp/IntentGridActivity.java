/*
 * Shows a single PDF received through a share intent as a slide grid and tracks its conversion
 * progress. onCreate takes the file path from the intent on a fresh start, or from the saved
 * bundle on recreation, and then builds the grid, loading and presenting fragments. While the
 * activity is started, a local broadcast receiver listens for conversion updates for that path.
 * Each update refreshes the loading indicator, and the grid stays locked with presenting disabled
 * until conversion completes or fails. The lock flag and the path are saved in
 * onSaveInstanceState, so a recreated activity returns to the same state.
 */
package com.ixterel.airtameapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;

import com.ixterel.airtameapp.conversion.ConversionManager;
import com.ixterel.airtameapp.fragment.connect.ActivateWifiFragment;
import com.ixterel.airtameapp.fragment.connect.IxterelFragment;
import com.ixterel.airtameapp.fragment.dialog.LoadingFragment;
import com.ixterel.airtameapp.fragment.right.GridFragment;
import com.ixterel.airtameapp.helper.Utils;
import com.ixterel.airtameapp.media.IntentMediaModel;
import com.ixterel.airtameapp.media.MediaModel;

import java.io.File;

public class IntentGridActivity extends ActionBarActivity
        implements IxterelFragment.IxterelCallback, GridFragment.GridCallback,
        ActivateWifiFragment.ActivateWiFiCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a fresh launch, so the path comes from the intent; on recreation the
        // intent is not parsed again and the values stored by onSaveInstanceState are used
        // instead.
        if (savedInstanceState == null) {
            handleIntent();
        } else {
            isLocked = savedInstanceState.getBoolean(GRID_LOCKED);
            filePath = savedInstanceState.getString(FILE_PATH);
        }
        // Covers an intent that is not a PDF share, a missing stream, or a path whose file does
        // not exist; layout setup is skipped because the activity is finishing.
        if (filePath == null) {
            Log.e("IxterelPresent", "Invalid single file intent");
            finish();
        } else {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            setContentView(R.layout.activity_grid);

            setupView(savedInstanceState);
        }
    }

    private void handleIntent() {
        Intent intent = getIntent();

        // Any other action leaves filePath null, which makes onCreate finish the activity.
        if (isSendPdf(intent))
            filePath = handleSendPdf(intent);
    }

    @Override
    public void startPresent() {
        gridFragment.startPresent();
    }

    @Override
    public void showConnectFragment() {
        if (ixterelFragment != null) {
            ixterelFragment.showConnectFragment();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        state.putBoolean(GRID_LOCKED, isLocked);
        state.putString(FILE_PATH, filePath);
        super.onSaveInstanceState(state);
    }

    private void setupView(Bundle savedInstanceState) {
        // On recreation the fragment manager has already restored the grid fragment, so it is
        // looked up by tag rather than adding a second copy.
        if (savedInstanceState == null) {
            gridFragment = GridFragment.newInstance(filePath);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.gridView, gridFragment, GRID_FRAGMENT)
                    .commit();
        } else {
            gridFragment = (GridFragment)getSupportFragmentManager().
                    findFragmentByTag(GRID_FRAGMENT);
        }
        // Applies the restored lock, so a grid recreated during a conversion stays locked until
        // the next update arrives.
        gridFragment.adjustLock(isLocked);
        // Both fragments come from the inflated layout and are found by id rather than created
        // here.
        loadingFragment = (LoadingFragment) getSupportFragmentManager()
                .findFragmentById(R.id.loadingFragment);
        ixterelFragment = (IxterelFragment) getSupportFragmentManager()
                .findFragmentById(R.id.ixterelFragment);
        ixterelFragment.setStartPresent();
    }

    @Override
    protected void onStart() {
        // Registered in onStart and removed in onStop, so updates are only received while the
        // activity is visible; the action must match the one checked in the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(conversionUpdateReceiver,
                new IntentFilter("com.ixterel.airtameapp.conversion_update"));
        super.onStart();
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(conversionUpdateReceiver);
        super.onStop();
    }

    final void updateConversion(MediaModel media, ConversionManager.ConversionState state) {
        ConversionManager.ConversionStatus status = media.getItemInfo().getStatus();
        // With 3 of 12 slides downloaded this gives 300 / 12 = 25. A total of zero (an unreadable
        // PDF) gives 0.
        int percentComplete = (status.nbSlidesTotal > 0) ?
                (status.nbSlidesDownloaded * 100) / status.nbSlidesTotal : 0;
        loadingFragment.showLoadingIndicator();
        loadingFragment.updateLoadingIndicator(percentComplete);
        // Any state other than COMPLETE or ERROR, including UNDEFINED, keeps the grid locked and
        // presenting disabled.
        isLocked = (state != ConversionManager.ConversionState.COMPLETE &&
                state != ConversionManager.ConversionState.ERROR);
        ixterelFragment.adjustPresent(!isLocked);
        gridFragment.adjustLock(isLocked);
        gridFragment.refresh();
    }

    private BroadcastReceiver conversionUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.ixterel.airtameapp.conversion_update")) {
                MediaModel media = new IntentMediaModel(intent);
                // Updates for other files are ignored by comparing paths without regard to case.
                if (media.getFilePath().equalsIgnoreCase(filePath)) {
                    // A missing state extra maps to UNDEFINED, which keeps the grid locked.
                    int messageCode = intent.getIntExtra("com.ixterel.airtameapp.conversion_state",
                            ConversionManager.ConversionState.UNDEFINED.getInt());
                    ConversionManager.ConversionState state =
                            ConversionManager.ConversionState.getState(messageCode);
                    updateConversion(media, state);
                }
            }
        }
    };

    private boolean isSendPdf(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();

        // Only ACTION_SEND with a non-null MIME type counts, and startsWith also accepts a PDF
        // type followed by parameters; a send with another type logs and calls finish but still
        // returns true.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (!type.startsWith("application/pdf")) {
                Log.e("IxterelPresent", "invalid single intent type " + type);
                finish();
            }
            return true;
        }
        return false;
    }


    /**
     * Returns the extracted path only when that file exists on disk, otherwise null so that
     * onCreate finishes.
     */
    private String handleSendPdf(Intent intent) {
        Utils.initApplication(this);
        String path = getPdfPath(intent);
        return (path != null && new File(path).exists()) ? path : null;
    }

    private String getPdfPath(Intent intent) {
        // The shared content arrives as a Uri in EXTRA_STREAM, and Utils.extractPath turns it into
        // a file path.
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        return (uri != null) ? Utils.extractPath(this, uri, "pdf") : null;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Log.d("IxterelPresent", "onOptionsItemSelected activity " + item.getItemId());

        // Up navigation finishes the activity; other items go first to the grid fragment, then to
        // the superclass, and false is returned only when neither handles them.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                if (!gridFragment.onOptionsItemSelected(item)) {
                    if (!super.onOptionsItemSelected(item)) {
                        handled = false;
                    }
                }
                break;
        }
        return handled;
    }

    @Override
    public void gridLoaded() {
    }

    /**
     * Tag used to find the grid fragment again after recreation, followed by the bundle keys
     * shared by onSaveInstanceState and onCreate.
     */
    private static final String GRID_FRAGMENT = "grid_fragment";
    private static final String GRID_LOCKED = "grid_locked";
    private static final String FILE_PATH = "file_path";

    /**
     * Path of the shared PDF; the receiver compares incoming update paths against it, and null
     * makes onCreate finish.
     */
    String filePath;
    private GridFragment gridFragment;
    /**
     * True while a conversion is running; it drives both the grid lock and the present control.
     */
    private boolean isLocked;
    private LoadingFragment loadingFragment;
    private IxterelFragment ixterelFragment;
}
