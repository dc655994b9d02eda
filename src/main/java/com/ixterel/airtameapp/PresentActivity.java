/*
 * Presenter screen that shows one MediaModel, read from the starting intent, in two ViewPagers: a
 * large one and a thumbnail strip, each with its own PresentAdapter. While started it binds to
 * IxterelService and registers itself as a client. A tapped slide sets the model's current
 * position, moves both pagers and, if the service is connected, is sent to it. The adapters' loads
 * are stopped in onStop and their pages rebuilt on restart, and every finish() puts the current
 * position into the result.
 */
package com.ixterel.airtameapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.ixterel.airtameapp.adapter.PresentAdapter;
import com.ixterel.airtameapp.media.IntentMediaModel;
import com.ixterel.airtameapp.media.MediaModel;
import com.ixterel.airtameapp.service.IxterelService;
import com.ixterel.airtameapp.service.IxterelService.IxterelBinder;

/**
 * Presenter screen: big slides above a thumbnail strip, both over the media of the starting
 * intent. A tapped slide becomes current and is shown on the device. Finishing returns the
 * current position to the caller (request 100).
 */
public class PresentActivity extends ActionBarActivity {
    /**
     * Shared by both adapters; its current position is what finish() returns.
     */
    MediaModel media;
    ViewPager bigPager;
    ViewPager smallPager;
    private PresentAdapter bigAdapter;
    private PresentAdapter smallAdapter;
    IxterelService ixterelService;
    /**
     * Fills ixterelService once bound and adds this activity as a client; until then taps change
     * slides only locally.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            IxterelBinder binder = (IxterelBinder) service;
            ixterelService = binder.getService();
            ixterelService.addClient(PresentActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            ixterelService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before the adapters that read it.
        media = new IntentMediaModel(getIntent());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.present_activity);

        bigAdapter = new PresentAdapter(this, media, true);
        bigPager = (ViewPager) findViewById(R.id.bigPager);
        bigPager.setAdapter(bigAdapter);
        // Both pagers open at the position carried by the intent.
        bigPager.setCurrentItem(media.getCurrentPosition());

        smallAdapter = new PresentAdapter(this, media, false);
        smallPager = (ViewPager) findViewById(R.id.smallPager);
        smallPager.setAdapter(smallAdapter);
        smallPager.setCurrentItem(media.getCurrentPosition());
    }

    /**
     * Both pagers move to the tapped slide. The small adapter is rebuilt so only the new current
     * thumbnail is undimmed.
     */
    public void onSlideLayoutClicked(boolean isBig, int position) {
        // The model is updated first, so the adapter refresh and showMedia see the new position.
        media.setCurrentPosition(position);
        bigPager.setCurrentItem(position);
        smallPager.setCurrentItem(position);
        smallAdapter.notifyDataSetChanged();
        // Null before the service connects or after onStop, in which case the device is not
        // updated.
        if (ixterelService != null) {
            ixterelService.showMedia(media);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void finish() {
        Intent data = new Intent();
        // Every path through finish(), including Up and Back, carries this position back.
        data.putExtra("com.ixterel.airtameapp.current_position", media.getCurrentPosition());
        setResult(Activity.RESULT_OK, data);
        super.finish();
    }

    /**
     * onStop cancelled the slide loads, so every page is rebuilt.
     */
    @Override
    protected void onRestart() {
        bigAdapter.notifyDataSetChanged();
        smallAdapter.notifyDataSetChanged();
        super.onRestart();
    }

    @Override
    protected void onStart() {
        // ixterelService is null on the first start and after each onStop, so the bind branch runs
        // then; addClient follows later, in onServiceConnected.
        if (ixterelService != null) {
            ixterelService.addClient(this);
        } else {
            bindService(new Intent(this, IxterelService.class), serviceConnection, BIND_AUTO_CREATE);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Stops the adapters' loads while the screen is hidden; onRestart rebuilds the pages.
        bigAdapter.stopThreads();
        smallAdapter.stopThreads();
        // Unbinds only when a connection was made; the field is then cleared so the next onStart
        // binds again.
        if (ixterelService != null) {
            ixterelService.removeClient(this);
            unbindService(serviceConnection);
        }
        ixterelService = null;
        super.onStop();
    }
}
