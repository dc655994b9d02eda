/*
 * Shows a splash screen while app data loads in the background, then opens the explorer screen. It
 * reads the last mode from preferences to pick a data manager and a splash icon. It then starts a
 * 500 ms timer and a background task that restores the conversion option, initializes disk access
 * and scans media. Two flags record which of the timer and the task has finished, and whichever
 * finishes second starts the exit animation, whose end launches the next activity. When disk
 * access is already initialized, the splash is skipped entirely.
 */
package com.ixterel.airtameapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ixterel.airtameapp.addons.disk.DiskManager;
import com.ixterel.airtameapp.conversion.ConversionTracker;
import com.ixterel.airtameapp.data.manager.DataManager;
import com.ixterel.airtameapp.data.manager.MainDataManager;
import com.ixterel.airtameapp.helper.Constants;
import com.ixterel.airtameapp.helper.Utils;

import net.hockeyapp.android.CrashManager;

public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.initVariant(this);
        setPreviousMode();
        if (!DiskManager.isInitialized()) {
            // The handler posts to the main thread, as does onPostExecute, so the two flags are
            // never set concurrently. The splash stays up for at least 500 ms even when the scan
            // is faster.
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            minTimeExpired = true;
                            if (scanCompleted) {
                                animateIconsOut();
                            }
                        }
                    }, 500);
            setContentView(R.layout.activity_splash);
            setupView();
            new PrefetchData().execute();
        } else {
            // Nothing needs loading, so the explorer opens at once without showing the splash
            // layout.
            startNextActivity();
        }
    }

    private void setPreviousMode() {
        SharedPreferences prefs =
                this.getSharedPreferences("com.ixterel.airtameapp.pref_drawer_state", Context.MODE_PRIVATE);
        // Mode id 0 is used when no mode was saved; the same id also selects the splash icon in
        // setupView.
        savedModeId = prefs.getInt("com.ixterel.airtameapp.mode_id", 0);
        dataManager = MainDataManager.getManager(savedModeId, 0);
    }

    private void setupView() {
        topIcon = findViewById(R.id.splashTopIcon);
        topIcon.setImageResource(MainDataManager.getSplashIcon(savedModeId));
        bottomIcon = findViewById(R.id.splashBottomIcon);
    }

    @Override
    protected void onResume() {
        CrashManager.register(this, Constants.HOCKEY_APP_ID, Utils.getCrashListener());
        super.onResume();
    }

    class PrefetchData extends AsyncTask<Void, Void, Void> {
       @Override
        protected Void doInBackground(Void... params) {
            init();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            scanCompleted = true;
            if (minTimeExpired) {
                animateIconsOut();
            }
        }

        /**
         * Runs on the background thread: the preference first, then disk initialization, so the
         * scan only starts once DiskManager is ready; a null data manager skips the scan.
         */
        private void init() {
            restorePreference();
            if (!DiskManager.isInitialized()) {
                DiskManager.init(SplashActivity.this);
            }
            if (dataManager != null) {
                dataManager.scanAll(SplashActivity.this);
            }
        }
    }

    final void animateIconsOut() {
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.icon_exit_bottom);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the bottom icon's animation ends the splash; the top one just hides its own
                // icon.
                startNextActivity();
                bottomIcon.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        bottomIcon.startAnimation(animation);

        animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.icon_exit_top);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                topIcon.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        topIcon.startAnimation(animation);
    }

    final void startNextActivity() {
        startActivity(getExplorerIntent());
        // finish removes the splash from the back stack, so Back does not return to it.
        finish();
    }

    private Intent getExplorerIntent() {
        return new Intent(this, ExplorerActivity.class);
    }

    final void restorePreference() {
        SharedPreferences prefs =
                this.getSharedPreferences("com.ixterel.airtameapp.pref_app_options", Context.MODE_PRIVATE);

        // Only turns conversion on; a false or missing preference leaves the tracker as it is.
        if (prefs.getBoolean("com.ixterel.airtameapp.convert_allowed", false))
            ConversionTracker.allowConversion();
    }

    DataManager dataManager;
    private int savedModeId;
    /**
     * Set on the main thread by the timer and the task respectively; the exit animation runs only
     * once both are true.
     */
    boolean minTimeExpired;
    boolean scanCompleted;
    ImageView topIcon;
    ImageView bottomIcon;

}
