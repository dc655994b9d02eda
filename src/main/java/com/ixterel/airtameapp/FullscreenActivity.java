/*
 * Shows a swipeable fullscreen pager of media items and mirrors the selected item to a bound
 * IxterelService. onCreate builds a MediaModel from the launching intent, which may be one shared
 * image, several shared images, a notification relaunch or any other intent. It turns cloud media
 * into a list of only its image files, then wires the ViewPager, LayoutManager and
 * FullscreenAdapter around the model. onStart binds to the service and onStop saves a snapshot and
 * unbinds. Page changes go through OnSlidePageChangeListener, which updates the model's position,
 * reapplies the layout, pauses videos and resends the media to the service.
 */
package com.ixterel.airtameapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixterel.airtameapp.adapter.FullscreenAdapter;
import com.ixterel.airtameapp.addons.disk.DiskManager;
import com.ixterel.airtameapp.data.manager.ItemInfo;
import com.ixterel.airtameapp.data.manager.MainDataManager;
import com.ixterel.airtameapp.data.metadata.LocalMetadata;
import com.ixterel.airtameapp.fragment.connect.ActivateWifiFragment.ActivateWiFiCallback;
import com.ixterel.airtameapp.fragment.connect.IxterelFragment;
import com.ixterel.airtameapp.fragment.connect.IxterelFragment.IxterelCallback;
import com.ixterel.airtameapp.fragment.dialog.EnableRotationFragment;
import com.ixterel.airtameapp.fragment.dialog.LoadingFragment;
import com.ixterel.airtameapp.helper.BitmapHolder;
import com.ixterel.airtameapp.helper.Constants;
import com.ixterel.airtameapp.helper.LayoutManager;
import com.ixterel.airtameapp.helper.Utils;
import com.ixterel.airtameapp.media.IntentMediaModel;
import com.ixterel.airtameapp.media.ListMediaModel;
import com.ixterel.airtameapp.media.MediaModel;
import com.ixterel.airtameapp.media.MultiplePathMediaModel;
import com.ixterel.airtameapp.media.SinglePathMediaModel;
import com.ixterel.airtameapp.service.IxterelService;
import com.ixterel.airtameapp.service.IxterelService.IxterelBinder;

import java.io.File;
import java.util.ArrayList;

import net.hockeyapp.android.CrashManager;

public class FullscreenActivity extends ActionBarActivity implements IxterelCallback, ActivateWiFiCallback {
    private FullscreenAdapter pagerAdapter;
    /**
     * Package-private fields such as this one are read directly by OnSlidePageChangeListener and
     * the service callback.
     */
    ViewPager viewPager;
    LayoutManager layoutManager;
    IxterelFragment ixterelFragment;
    private FrameLayout fullscreenLayout;
    /**
     * Assigned in onCreateOptionsMenu, so it stays null until the menu exists.
     */
    MenuItem rotateItem;
    MediaModel media;
    private LoadingFragment loadingFragment;
    /**
     * Created on the first portrait zoom with auto-rotation off and never cleared, so the dialog
     * appears at most once per activity instance.
     */
    private EnableRotationFragment rotationFragment;
    /**
     * Mode id from the launching intent, 0 when the extra is absent; handed to FullscreenAdapter.
     */
    private int originalModeId;
    IxterelService ixterelService;
    /**
     * Runs once the bind started in onStart completes. A notification relaunch takes its media
     * from the service and only then builds the adapter, because onCreate had no media to build it
     * from. A first launch with pending media sends that media and shows the loading indicator if
     * a device is connected. Any other connection, such as a rebind after onStop, only resets
     * zoom. showPending is cleared in every case, so later rebinds do not resend.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            IxterelBinder binder = (IxterelBinder) service;
            ixterelService = binder.getService();
            ixterelService.addClient(FullscreenActivity.this);

            if (fromNotification) {
                media = ixterelService.getMedia();
                if (media != null) {
                    setupItemAdapter();
                }
            } else if (showPending) {
                ixterelService.showMedia(media);
                if (ixterelService.isDeviceConnected()) {
                    showLoading();
                }
            } else {
                ixterelService.resetZoom();
            }
            if (ixterelFragment != null && media != null) {
                // The flag passed is true unless the media is a cloud image.
                ixterelFragment.adjustPresent(!media.isCloudImage());
            }
            showPending = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            ixterelService = null;
        }
    };
    /**
     * True when the intent carries the from_notification extra; media then comes from the service
     * rather than from the intent.
     */
    boolean fromNotification;
    /**
     * True only for a first creation with media, so the connection callback sends media once and
     * not after a restore from saved state.
     */
    boolean showPending;

    @Override
    public void startPresent() {
        Utils.startPresent(this, media);
    }

    @Override
    public void showConnectFragment() {
        if (ixterelFragment != null) {
            ixterelFragment.showConnectFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Must be read before handleIntent, which returns no media for a notification relaunch.
        fromNotification = intent.getBooleanExtra("com.ixterel.airtameapp.from_notification", false);
        media = handleIntent(intent);
        // Without disk initialization the activity finishes here, before any layout, view or
        // adapter is set up.
        if (!DiskManager.isInitialized()) {
            Log.e("IxterelPresent", "Disk not initialized");
            finish();
            return;
        }
        setupStatusBar();
        setupActionBar();
        setContentView(R.layout.activity_fullscreen);
        LayoutManager.showFullscreenLayout(this);
        // Cloud media is replaced before the adapter is built, so the pager only ever sees the
        // image entries.
        if (media != null && media.isCloudImage()) {
            handleCloudImage();
        }
        // setupItemView assigns viewPager and ixterelFragment, which setupItemAdapter passes to
        // LayoutManager and the adapter.
        setupItemView();
        setupItemAdapter(); // Must be after setupItemView
        // A restored activity (savedInstanceState present) does not push media to the service on
        // connect.
        showPending = (media != null) && (savedInstanceState == null);
        Utils.logScreen("fullscreen", getApplication());
        if (media != null) {
            Utils.logEvent("enter fullscreen", MainDataManager.getName(media.getModeId()), getApplication());
        }
    }

    /**
     * Replaces the cloud media with a model of only the image entries in the manager's cached
     * sorted file list. positions maps image index to file-list index. For files [a.txt, b.jpg,
     * c.png] it holds 0→1 and 1→2. The current file-list position is then turned back into an
     * image index with indexOfValue, so a current position of 2 gives image 1. If the current file
     * is not an image, indexOfValue yields -1.
     */
    private void handleCloudImage() {
        MediaModel cloudMedia = media;
        int currentPosition = cloudMedia.getCurrentPosition();
        SparseIntArray positions = new SparseIntArray();
        int countImages = 0;
        ArrayList<ItemInfo> itemInfos = new ArrayList<ItemInfo>();
        String[] sortedFileList = cloudMedia.getManager().getCachedSortedFileList();
        for (int i = 0; i < sortedFileList.length; i++) {
            if (Utils.isImage(sortedFileList[i])) {
                ListMediaModel mediaModel = new ListMediaModel(cloudMedia.getModeId(), cloudMedia.getTabPosition(), i);
                itemInfos.add(mediaModel.getItemInfo());
                // Keys grow by one on each image, which keeps them ascending as append expects.
                positions.append(countImages, i);
                countImages++;
            }
        }
        media = new MultiplePathMediaModel(itemInfos, positions);
        int currentImage = positions.indexOfValue(currentPosition);
        media.setCurrentPosition(currentImage);
    }

    /**
     * ACTION_SEND and ACTION_SEND_MULTIPLE with a type go to the single-path and multi-path
     * models. Any other non-notification intent becomes an IntentMediaModel, and a notification
     * relaunch yields null. When shared items are unusable, finish is called but null is still
     * returned, so onCreate carries on until its disk check.
     */
    private MediaModel handleIntent(Intent intent) {
        originalModeId = intent.getIntExtra("com.ixterel.airtameapp.mode_id", 0);
        MediaModel srcMedia;
        if (isSendImage(intent)) {
            ItemInfo singleInfo = handleSendImage(intent);
            if (singleInfo != null) {
                srcMedia = new SinglePathMediaModel(singleInfo);
            } else {
                Log.e("IxterelPresent", "Invalid single item");
                finish();
                srcMedia = null;
            }
        } else if (isSendMultipleImage(intent)) {
            ArrayList<ItemInfo> imageInfos = handleSendMultipleImage(intent);
            if (!imageInfos.isEmpty()) {
                srcMedia = new MultiplePathMediaModel(imageInfos, null);
            } else {
                Log.e("IxterelPresent", "invalid multiple items");
                finish();
                srcMedia = null;
            }
        } else if (!fromNotification) {
            srcMedia = new IntentMediaModel(intent);
        } else {
            srcMedia = null;
        }
        return srcMedia;
    }

    /**
     * Returns null when the stream extra has no URI, no path can be extracted from it, or the file
     * does not exist. Utils.initApplication is called before any path work.
     */
    private ItemInfo handleSendImage(Intent intent) {
        Utils.initApplication(this);
        String path = getImagePath(intent);
        ItemInfo itemInfo = null;
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                LocalMetadata metadata = new LocalMetadata(file);
                itemInfo = new ItemInfo(metadata);
            }
        }
        return itemInfo;
    }

    /**
     * URIs without an extractable path or with a missing file are dropped, and a missing extra
     * gives no URIs. The list can therefore be empty, which handleIntent treats as invalid.
     */
    private ArrayList<ItemInfo> handleSendMultipleImage(Intent intent) {
        Utils.initApplication(this);
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        ArrayList<ItemInfo> infos = new ArrayList<ItemInfo>();
        if (imageUris != null) {
            for (Uri uri : imageUris) {
                String path = Utils.extractPath(this, uri, "jpg");
                if (path != null) {
                    File file = new File(path);
                    if (file.exists()) {
                        ItemInfo itemInfo = new ItemInfo(new LocalMetadata(file));
                        infos.add(itemInfo);
                    }
                }
            }
        }
        return infos;
    }

    private boolean isSendMultipleImage(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        boolean isMultipleImage = false;
        // True for any ACTION_SEND_MULTIPLE with a type. A non-image type also shows a toast, logs
        // and calls finish, yet still returns true, so handleIntent goes on to read the streams.
        if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (!type.startsWith("image/")) {
                Toast.makeText(this, "Select images only", Toast.LENGTH_SHORT).show();
                Log.e("IxterelPresent", "invalid multiple intent type " + type);
                finish();
            }
            isMultipleImage = true;
        }
        return isMultipleImage;
    }

    private boolean isSendImage(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        boolean isImage = false;
        // Same shape as the multiple-image check but without a toast: any ACTION_SEND with a type
        // returns true, and a non-image type also logs and calls finish.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (!type.startsWith("image/")) {
                Log.e("IxterelPresent", "invalid single intent type " + type);
                finish();
            }
            isImage = true;
        }
        return isImage;
    }

    private String getImagePath(Intent intent) {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // "jpg" is passed to extractPath along with the stream URI; null when the extra is absent.
        return (imageUri != null) ? Utils.extractPath(this, imageUri, "jpg") : null;
    }

    private void setupStatusBar() {
        // setStatusBarColor exists only from Lollipop on, and it takes effect only with the
        // system-bar-backgrounds flag set and translucent status cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.color_dark_status_bar));
        }
    }

    private void setupActionBar() {
        // Assumes a support action bar exists; it is configured while hidden.
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
    }

    /**
     * setContentView must already have run, because both fragments are looked up from the inflated
     * layout; setStartPresent is called on the Ixterel fragment here.
     */
    private void setupItemView() {
        viewPager = (ViewPager) findViewById(R.id.fullscreen_view_pager);
        viewPager.setOnPageChangeListener(new OnSlidePageChangeListener(this));
        viewPager.setPageTransformer(true, new FadeInPageTransformer(this));

        fullscreenLayout = (FrameLayout) findViewById(R.id.fullscreen_layout);
        ixterelFragment = (IxterelFragment)
                getSupportFragmentManager().findFragmentById(R.id.fullscreen_ixterel_fragment);
        ixterelFragment.setStartPresent();

        loadingFragment =
                (LoadingFragment) getSupportFragmentManager().findFragmentById(R.id.fullscreen_loading_fragment);
    }

    final void setupItemAdapter() {
        // Does nothing without media, which is how a notification relaunch defers setup until the
        // service connects. An offscreen limit of 1 keeps one neighbour page on each side, and the
        // pager opens at the model's current position.
        if (media != null) {
            layoutManager = new LayoutManager(this, media, viewPager, ixterelFragment);
            pagerAdapter = new FullscreenAdapter(this, media, layoutManager, originalModeId);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOffscreenPageLimit(1);
            viewPager.setCurrentItem(media.getCurrentPosition());
        }
    }

    final void adjustOptionsMenu() {
        // Shows rotation only for gallery or file-list media, not for a video at the current
        // position and not for cloud images.
        if (rotateItem != null && media != null) {
            rotateItem.setVisible(((media.isGallery() || media.isFileList()) && !media.isVideo(getPosition()))
                    && !media.isCloudImage());
        }
    }

    final int getPosition() {
        // The pager index is mapped through the model's getSelectedPosition, giving -1 without a
        // pager or media. Page views are looked up by this mapped value with findViewWithTag.
        int currentPosition = -1;
        if (viewPager != null && media != null) {
            int viewPagerPosition = viewPager.getCurrentItem();
            currentPosition = media.getSelectedPosition(viewPagerPosition);
        }
        return currentPosition;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fullscreen, menu);
        rotateItem = menu.findItem(R.id.fullscreen_rotate_item);
        adjustOptionsMenu();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Always returns true, so the superclass never sees an item. Home finishes with the same
        // back animation as onBackPressed.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
                break;
            case R.id.fullscreen_rotate_item:
                rotateItem();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 100 returns a current_position extra; if it is missing, -1 is passed, which
        // ViewPager clamps to the first page.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                int result = data.getIntExtra("com.ixterel.airtameapp.current_position", -1);
                viewPager.setCurrentItem(result);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (ixterelService != null) {
            ixterelService.resetLastMedia();
        }
        finish();
        overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
        super.onBackPressed();
    }

    /**
     * Drops the pager's child views on stop; onResume notifies the adapter again.
     */
    private void cleanUpViews() {
        if (viewPager != null) {
            viewPager.removeAllViews();
            viewPager.destroyDrawingCache();
        }
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onStart() {
        // A held service is only re-registered as a client; otherwise binding leads to
        // onServiceConnected.
        if (ixterelService != null) {
            ixterelService.addClient(this);
        } else {
            bindToService();
        }
        super.onStart();
    }

    /**
     * Threads stop first. When the expand view is visible, a snapshot of the current image is
     * stored with the media before unbinding. ixterelService is then nulled so onStart binds
     * again.
     */
    @Override
    protected void onStop() {
        stopThreads();
        if (ixterelService != null) {
            if (media != null && ixterelService.isExpandVisible()) {
                media.setCurrentImage(getImageBitmap(), getClass());
                ixterelService.setMedia(media);
            }
            ixterelService.removeClient(this);
            unbindService(serviceConnection);
        }
        ixterelService = null;
        cleanUpViews();
        super.onStop();
    }

    /**
     * Finds the current page by its mapped position tag and renders its content view, with 100
     * passed to getBitmapFromView; null when no such view is found.
     */
    private Bitmap getImageBitmap() {
        if (viewPager != null) {
            View imageView = viewPager.findViewWithTag(getPosition());
            if (imageView != null) {
                return Utils.getBitmapFromView(imageView, R.id.activity_fullscreen_content, 100);
            }
        }
        return null;
    }

    private void bindToService() {
        Intent intent = new Intent(this, IxterelService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        // With media, the current page's layout is reapplied and its videos paused. The Ixterel
        // fragment view is made visible again, and crash reporting is registered on every resume.
        if (media != null) {
            refreshLayout();
            pauseVideos();
        }
        if (ixterelFragment != null && ixterelFragment.getView() != null) {
            ixterelFragment.getView().setVisibility(View.VISIBLE);
        }
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
        CrashManager.register(this, Constants.HOCKEY_APP_ID, Utils.getCrashListener());
        super.onResume();
    }

    private void pauseVideos() {
        // Pauses once now and again after 500 ms, both times with the position captured at call
        // time, even if the user has swiped since.
        final int position = getPosition();
        layoutManager.pauseVideos(position);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                layoutManager.pauseVideos(position);
            }
        }, 500);
    }

    private void refreshLayout() {
        // Relies on layoutManager, which setupItemAdapter creates whenever media is set.
        int position = getPosition();
        layoutManager.applyCurrentLayout(viewPager.findViewWithTag(position), position);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        adjustIxterelBar();
        super.onWindowFocusChanged(hasFocus);
    }

    private void adjustIxterelBar() {
        // Acts only with software navigation keys. A bottom navigation bar gives the fragment a
        // bottom margin of the navigation bar height. A side bar gives it a right margin of the
        // action bar height and resets its vertical translation.
        if (Utils.hasSoftwareKeys(this, fullscreenLayout) && ixterelFragment != null && ixterelFragment.getView() != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ixterelFragment.getView().getLayoutParams();
            if (Utils.isBottomNavigationBar(this, fullscreenLayout)) {
                layoutParams.setMargins(0, 0, 0, Utils.getNavigationBarHeight(this));
            } else {
                layoutParams.setMargins(0, 0, Utils.getActionBarHeight(this), 0);
                ixterelFragment.getView().setTranslationY(0);
            }
        }
    }

    public void zoomImage(float factor, float x, float y) {
        // Acts only while the service shows media. In landscape the zoom goes to the service. In
        // portrait nothing is zoomed: a zoom-in (factor above 1) shows a warning, and the rotation
        // dialog opens if auto-rotation is off and it has not been shown yet.
        if (ixterelService != null) {
            if (ixterelService.isMediaShown()) {
                if (Utils.isLandscapeOrientation(this)) {
                    ixterelService.zoom(factor, x, y);
                } else {
                    if (loadingFragment != null && factor > 1) {
                        loadingFragment.showZoomWarning();
                    }
                    if (rotationFragment == null && !Utils.isRotationEnabled(this)) {
                        showEnableRotationDialog();
                    }
                }
            }
        }
    }

    private void showEnableRotationDialog() {
        rotationFragment = EnableRotationFragment.newInstance();
        rotationFragment.show(getSupportFragmentManager(), "rotation_dialog");
    }

    private void rotateItem() {
        // Reads the bitmap from the current page's ImageView and shows the loading indicator. The
        // rotation is then posted to this thread's handler, so it runs after the menu callback
        // returns.
        final int position = getPosition();
        View itemView = viewPager.findViewWithTag(position);
        if (itemView != null) {
            ImageView imageView = itemView.findViewById(R.id.activity_fullscreen_content);
            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
            if (drawable != null) {
                final Bitmap bitmap = drawable.getBitmap();
                loadingFragment.show();
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        rotateBitmap(bitmap, position);
                    }
                });
            }
        }
    }

    final void rotateBitmap(Bitmap bitmap, int position) {
        // Rotates by 90 degrees and writes over the file at the item's path. On success it rescans
        // that path, drops the item's BitmapHolder entry, refreshes the adapter and resends the
        // media. The loading indicator is hidden whether or not the write succeeded.
        Bitmap rotated = Utils.rotateImage(bitmap, 90);
        String path = media.getItemInfo(position).getMetadata().path();
        if (Utils.writeImage(rotated, path, false)) {
            Utils.refreshMediaScanner(this, path);
            BitmapHolder.remove(media, position);
            if (pagerAdapter != null) {
                pagerAdapter.notifyDataSetChanged();
            }
            if (ixterelService != null) {
                ixterelService.showMedia(media);
                if (ixterelService.isDeviceConnected()) {
                    showLoading();
                }
            }
        }
        loadingFragment.hide();
    }

    final void showLoading() {
        // Uses the fragment's delayed indicator and does nothing without the fragment.
        if (loadingFragment != null) {
            loadingFragment.showLoadingIndicatorDelayed();
        }
    }

    final void hideLoading() {
        if (loadingFragment != null) {
            loadingFragment.hideLoadingIndicator();
        }
    }

    private void stopThreads() {
        // Called first in onStop, before the snapshot and unbind.
        if (pagerAdapter != null) {
            pagerAdapter.stopThreads();
        }
    }

    /**
     * A page left of centre (position -1 to 0) stays opaque and in place. A page entering from the
     * right (0 to 1) fades with alpha min(1, 1.5 - 1.5p): p = 0.2 gives 1, p = 0.5 gives 0.75 and
     * p = 1 gives 0. It is shifted by (pageWidth / 2) * -p, using integer halving, so a 1080-pixel
     * page at p = 0.5 moves -270 and slides in at half speed. Pages farther out are transparent.
     */
    public static class FadeInPageTransformer implements ViewPager.PageTransformer {
        final FullscreenActivity activity;

        public FadeInPageTransformer(FullscreenActivity activity) {
            this.activity = activity;
        }

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            if (position < -1) {
                view.setAlpha(0);
            } else if (position <= 0) {
                view.setAlpha(1);
                view.setTranslationX(0);
            } else if (position <= 1) {
                view.setAlpha((float) Math.min(1, 1.5 - 1.5 * position));
                view.setTranslationX(pageWidth / 2 * -position);
            } else {
                view.setAlpha(0);
            }
        }
    }

    static class OnSlidePageChangeListener implements ViewPager.OnPageChangeListener {
        final FullscreenActivity activity;

        OnSlidePageChangeListener(FullscreenActivity fullscreenActivity) {
            this.activity = fullscreenActivity;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            if (activity.media != null) {
                activity.media.setCurrentPosition(position);
                final int actualPosition = activity.getPosition();
                activity.layoutManager.applyCurrentLayout(activity.viewPager.findViewWithTag(actualPosition), actualPosition);
                activity.layoutManager.pauseVideos(actualPosition);
                activity.adjustOptionsMenu();
                if (activity.ixterelService != null) {
                    activity.ixterelService.showMedia(activity.media);
                    if (activity.ixterelService.isDeviceConnected()) {
                        activity.showLoading();
                    }
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                // Hide loading indicator if shown
                activity.hideLoading();
            }
        }
    }
}
