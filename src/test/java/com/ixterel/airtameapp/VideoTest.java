/*
 * Robolectric tests cover a video clip in the full-screen pager. They check the first-play
 * tutorial, showing and hiding the chrome, seeking by swipe and by seek bar, the volume swipe, and
 * starting the clip once it is prepared. VideoView never prepares by itself under Robolectric, so
 * each test sets a duration on its shadow and calls the stored prepared listener by hand, passing
 * a MediaPlayer built by prepared(). The gesture checks use the default display's metrics, and
 * both tests use the clean Album folder that the @Before method resets.
 */
package com.ixterel.airtameapp;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /** Robolectric's stand-in for the decoder, prepared with a two-minute clip. */
    private static MediaPlayer prepared(String path) throws Exception {
        // Registers a 120 000 ms duration with no preparation delay for this path, so
        // setDataSource and prepare below find media info for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(120000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        return player;
    }

    private static void tap(View view) {
        // A down and an up at the same point (100, 100), which the page layout reads as a tap.
        Grids.touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        Grids.touch(view, MotionEvent.ACTION_UP, 100, 100);
    }

    @Before
    public void clean() {
        Grids.clean("VideoTest");
    }

    @Test
    public void videoPlaysWithTutorialSeekVolumeAndAutoFullscreen() throws Exception {
        // a phone with an on-screen navigation bar, where the seek bar shows with the chrome
        DisplayMetrics metrics = new DisplayMetrics();
        ShadowDisplay.getDefaultDisplay().getMetrics(metrics);
        // Making the real height 96 px taller than the metrics height leaves room for a navigation
        // bar, which is the layout case the seek bar check below depends on.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealHeight(metrics.heightPixels + 96);
        Grids.pictures("VideoTest/Album", Color.RED);
        File clip = new File(App.STORAGE, "VideoTest/Album/clip.mp4");
        FileOutputStream out = new FileOutputStream(clip);
        // 64 zero bytes are enough: the clip is never decoded, only its path and the shadow's
        // duration are used.
        out.write(new byte[64]);
        out.close();
        ExplorerActivity explorer = App.start();
        GridView grid = Grids.open(explorer, "VideoTest/Album");
        // Cell 0 must be the clip, since the clicks below open cell 0 and expect a VideoView on
        // its page.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.video).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.video).getVisibility());

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        FullscreenActivity full = App.follow(explorer, FullscreenActivity.class);
        App.run(300);
        MenuBuilder menu = new MenuBuilder(full);
        full.onCreateOptionsMenu(menu);
        // The rotate item is hidden for a video page.
        assertFalse(menu.findItem(R.id.fullscreen_rotate_item).isVisible());
        View page = full.viewPager.findViewWithTag(0);
        VideoView video = (VideoView) page.findViewById(R.id.videoView);
        ShadowVideoView shadowVideo = shadowOf(video);
        assertEquals(clip.getPath(), shadowVideo.getVideoPath());
        View play = page.findViewById(R.id.playVideoBtn);
        assertEquals(View.VISIBLE, play.getVisibility());
        View layout = page.findViewById(R.id.pagelayout);
        tap(layout);
        assertTrue(full.getSupportActionBar().isShowing());
        View seek = page.findViewById(R.id.seekarea);
        assertEquals(View.VISIBLE, seek.getVisibility());
        // Lets layout run before the on-screen positions are read.
        App.run(100);
        // the seek bar lies above the PRESENT bar
        int[] seekAt = new int[2], barAt = new int[2];
        seek.getLocationOnScreen(seekAt);
        full.ixterelFragment.getView().getLocationOnScreen(barAt);
        // The bottom of the seek area, as a screen y, must not go below the top of the fragment's
        // view; the message shows both numbers.
        assertTrue(seekAt[1] + seek.getHeight() + " > " + barAt[1], seekAt[1] + seek.getHeight() <= barAt[1]);

        // the tutorial's picture bobs for ever: frames only as the clock is moved
        ShadowChoreographer.setPaused(true);
        // On the first play the tutorial appears and the clip stays stopped.
        play.performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.videotutorial).getVisibility());
        assertFalse(video.isPlaying());
        page.findViewById(R.id.tutorialbutton).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.loadingindicator).getVisibility());
        // The duration is set on the shadow and the stored prepared listener is called by hand,
        // because the shadow never reports preparation itself.
        shadowVideo.setDuration(120000);
        shadowVideo.getOnPreparedListener().onPrepared(prepared(clip.getPath()));
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, page.findViewById(R.id.loadingindicator).getVisibility());
        // After 2.5 s of playback the chrome and the seek area hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(full.getSupportActionBar().isShowing());
        assertEquals(View.GONE, page.findViewById(R.id.seekarea).getVisibility());
        // a frame lays the page out for fullscreen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // a swipe along the bottom strip over a quarter of the width seeks 30 s on
        int y = page.findViewById(R.id.fullscreenseek).getTop() + 10;
        int width = metrics.widthPixels;
        Grids.touch(layout, MotionEvent.ACTION_DOWN, 10, y);
        Grids.touch(layout, MotionEvent.ACTION_MOVE, 10 + width / 4, y);
        assertEquals(View.VISIBLE, page.findViewById(R.id.fullscreenbar).getVisibility());
        Grids.touch(layout, MotionEvent.ACTION_UP, 10 + width / 4, y);
        // A swipe of width/4 over a 120 000 ms clip moves 120000 × 1/4 = 30000 ms.
        assertEquals(30000, video.getCurrentPosition());
        assertTrue(video.isPlaying());

        // a swipe up over a quarter of the height turns the volume up by half
        AudioManager audio = (AudioManager) full.getSystemService(Context.AUDIO_SERVICE);
        // The volume starts at 0, so the result comes from the swipe alone.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        int height = metrics.heightPixels;
        Grids.touch(layout, MotionEvent.ACTION_DOWN, 100, height / 2);
        Grids.touch(layout, MotionEvent.ACTION_MOVE, 100, height / 2 - height / 4);
        assertEquals(View.VISIBLE, page.findViewById(R.id.volumebar).getVisibility());
        Grids.touch(layout, MotionEvent.ACTION_UP, 100, height / 2 - height / 4);
        // Dragging up by height/4 adds half the maximum volume; the integer division matches an
        // odd maximum rounded down.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(full.getSupportActionBar().isShowing());

        play.performClick();
        assertFalse(video.isPlaying());
        // A tap brings the chrome and seek bar back, and the 300 ms wait lets them show before the
        // bar is touched.
        tap(layout);
        App.run(300);
        SeekBar bar = (SeekBar) page.findViewById(R.id.seekbar);
        Grids.touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2, bar.getHeight() / 2);
        Grids.touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2, bar.getHeight() / 2);
        // Tapping the middle of the seek bar seeks to half of 120 000 ms, which is 60000.
        assertEquals(60000, video.getCurrentPosition());

        // the tutorial shows on the first play only
        full.onBackPressed();
        // Reopening the clip from the grid gives a new full screen, which is read again below.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        full = App.follow(explorer, FullscreenActivity.class);
        App.run(300);
        page = full.viewPager.findViewWithTag(0);
        page.findViewById(R.id.playVideoBtn).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.videotutorial).getVisibility());
        // This time play goes straight to loading, without the tutorial.
        assertEquals(View.VISIBLE, page.findViewById(R.id.loadingindicator).getVisibility());
    }

    /** The clip is prepared while the tutorial shows: its button starts the clip at once. */
    @Test
    public void tutorialClosedAfterTheClipIsPreparedStartsIt() throws Exception {
        Grids.pictures("VideoTest/Album", Color.RED);
        File clip = new File(App.STORAGE, "VideoTest/Album/clip.mp4");
        // An empty file is enough; only the path matters.
        new FileOutputStream(clip).close();
        ExplorerActivity explorer = App.start();
        GridView grid = Grids.open(explorer, "VideoTest/Album");
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        FullscreenActivity full = App.follow(explorer, FullscreenActivity.class);
        App.run(300);
        View page = full.viewPager.findViewWithTag(0);
        VideoView video = (VideoView) page.findViewById(R.id.videoView);
        page.findViewById(R.id.playVideoBtn).performClick();
        shadowOf(video).setDuration(120000);
        // The clip is prepared while the tutorial is still open.
        shadowOf(video).getOnPreparedListener().onPrepared(prepared(clip.getPath()));
        page.findViewById(R.id.tutorialbutton).performClick();
        // Closing the tutorial starts the already prepared clip at once, with no loading
        // indicator.
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, page.findViewById(R.id.loadingindicator).getVisibility());
    }
}
