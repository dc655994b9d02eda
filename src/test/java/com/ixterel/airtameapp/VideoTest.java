package com.ixterel.airtameapp;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.VideoView;

import com.ixterel.airtameapp.fragment.left.AlbumListFragment;
import com.ixterel.airtameapp.fragment.right.GridFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    @Test
    public void explore() throws Exception {
        App.picture("VideoTest/Album/a.jpg", Color.RED);
        File clip = new File(App.STORAGE, "VideoTest/Album/clip.mp4");
        FileOutputStream out = new FileOutputStream(clip);
        out.write(new byte[64]);
        out.close();
        final ExplorerActivity explorer = App.start();
        final AlbumListFragment albums = (AlbumListFragment) explorer.getSupportFragmentManager().findFragmentById(R.id.explorer_container);
        App.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return albums.getListAdapter() != null && albums.getListAdapter().getCount() > 1;
            }
        });
        ListView list = albums.getListView();
        int index = 0;
        while (!String.valueOf(albums.getListAdapter().getItem(index)).endsWith("VideoTest/Album")) index++;
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        App.run(500);
        GridFragment grid = (GridFragment) explorer.getSupportFragmentManager().findFragmentByTag("right_fragment");
        GridView cells = (GridView) grid.getView().findViewById(R.id.grid);
        System.out.println("CELLS " + cells.getCount() + " badge0 " + cells.getChildAt(0).findViewById(R.id.video).getVisibility() + " badge1 " + cells.getChildAt(1).findViewById(R.id.video).getVisibility());
        cells.performItemClick(cells.getChildAt(0), 0, 0);
        FullscreenActivity full = App.follow(explorer, FullscreenActivity.class);
        App.run(500);
        View page = full.viewPager.findViewWithTag(0);
        View play = page.findViewById(R.id.playVideoBtn);
        VideoView video = (VideoView) page.findViewById(R.id.videoView);
        ShadowVideoView shadowVideo = shadowOf(video);
        System.out.println("PLAY vis " + play.getVisibility() + " path " + shadowVideo.getVideoPath());
        play.performClick();
        System.out.println("TUT " + page.findViewById(R.id.videotutorial).getVisibility());
        page.findViewById(R.id.tutorialbutton).performClick();
        System.out.println("LOAD " + page.findViewById(R.id.loadingindicator).getVisibility());
        shadowVideo.setDuration(120000);
        org.robolectric.shadows.util.DataSource source = org.robolectric.shadows.util.DataSource.toDataSource(clip.getPath());
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(source, new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(120000, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(clip.getPath());
        mp.prepare();
        System.out.println("HW " + com.ixterel.airtameapp.helper.Utils.hasHardwareKeys(full) + " SW " + com.ixterel.airtameapp.helper.Utils.hasSoftwareKeys(full, page));
        shadowVideo.getOnPreparedListener().onPrepared(mp);
        System.out.println("PLAYING " + video.isPlaying() + " AB " + full.getSupportActionBar().isShowing());
        App.run(2500);
        System.out.println("PLAYING " + video.isPlaying() + " AB " + full.getSupportActionBar().isShowing() + " bar " + page.findViewById(R.id.seekarea).getVisibility());
        View seek = page.findViewById(R.id.fullscreenseek);
        int w = com.ixterel.airtameapp.helper.Utils.getDisplayMetrics(full).widthPixels;
        touch(seek, MotionEvent.ACTION_DOWN, 10, 300);
        touch(seek, MotionEvent.ACTION_MOVE, 10 + w / 4, 300);
        touch(seek, MotionEvent.ACTION_UP, 10 + w / 4, 300);
        System.out.println("POS " + video.getCurrentPosition() + " PLAYING " + video.isPlaying());
        AudioManager audio = (AudioManager) full.getSystemService(Context.AUDIO_SERVICE);
        System.out.println("VOL " + audio.getStreamVolume(AudioManager.STREAM_MUSIC) + " / " + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        View layout = page.findViewById(R.id.pagelayout);
        int h = com.ixterel.airtameapp.helper.Utils.getDisplayMetrics(full).heightPixels;
        touch(layout, MotionEvent.ACTION_DOWN, 100, h / 2);
        touch(layout, MotionEvent.ACTION_MOVE, 100, h / 2 - h / 4);
        touch(layout, MotionEvent.ACTION_UP, 100, h / 2 - h / 4);
        System.out.println("VOL " + audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        page.findViewById(R.id.playVideoBtn).performClick();
        System.out.println("PLAYING " + video.isPlaying());
    }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
