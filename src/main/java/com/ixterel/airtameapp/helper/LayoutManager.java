/*
 * Switches a media pager between a fullscreen and a normal presentation, and answers questions
 * about the video on a given page. Page views are looked up in the ViewPager by a tag equal to
 * their position, so every page must be tagged with its Integer position. enterFullscreen,
 * enterNormal and toggle move one page between modes. applyCurrentLayout re-applies the current
 * mode to a page view. Both paths run through adjustCommon, then adjustVideo for video pages, then
 * the static window-flag helpers, and only then record the new state.
 */
package com.ixterel.airtameapp.helper;

import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.addons.TouchImageView;
import com.ixterel.airtameapp.fragment.connect.IxterelFragment;
import com.ixterel.airtameapp.media.MediaModel;

public class LayoutManager {
    enum State {
        NORMAL,
        FULLSCREEN
    }

    private ActionBarActivity activity;
    private Animation fadeIn;
    private Animation fadeOut;
    /**
     * Starts as FULLSCREEN, so the first applyCurrentLayout styles a page fullscreen and the first
     * toggle switches to normal.
     */
    private State state = State.FULLSCREEN;
    private MediaModel media;
    private int darkGrey;
    private int creamWhite;
    /**
     * Looked up once here and dereferenced without a null check in adjustCommon, so the activity's
     * layout must already contain R.id.background when the constructor runs.
     */
    private final View background;
    private int padding;
    private ViewPager viewPager;

    private int ixterelBarSize;
    private IxterelFragment ixterelFragment;

    public LayoutManager(ActionBarActivity activity, MediaModel media, ViewPager viewPager, IxterelFragment ixterelFragment) {
        this.activity = activity;
        this.media = media;
        this.darkGrey = activity.getResources().getColor(R.color.material_text);
        this.creamWhite = activity.getResources().getColor(R.color.light_white);
        // One instance of each animation is shared by every page and by the background, so each
        // new startAnimation restarts it on whichever view uses it.
        this.fadeOut = AnimationUtils.loadAnimation(activity, R.anim.abc_fade_out);
        this.fadeIn = AnimationUtils.loadAnimation(activity, R.anim.abc_fade_in);
        this.background = activity.findViewById(R.id.background);
        this.padding = activity.getResources().getDimensionPixelSize(R.dimen.mediapager_text_margin);
        this.viewPager = viewPager;
        this.ixterelBarSize = activity.getResources().getDimensionPixelSize(R.dimen.airtamebar_size);
        this.ixterelFragment = ixterelFragment;
    }

    private void adjustCommon(View view, boolean isFullscreen) {
        ImageView ixterelIcon = view.findViewById(R.id.ixterelIcon);
        TextView ixterelLabel = view.findViewById(R.id.ixterelLabel);

        ixterelIcon.setImageResource(isFullscreen ? R.drawable.ic_small_logo_white : R.drawable.ic_small_logo_grey);
        ixterelLabel.setTextColor(isFullscreen ? creamWhite : darkGrey);

        // Changes the background only when its visibility differs from the target, so re-applying
        // the same mode does not replay the fade. For example, fullscreen with the background
        // already VISIBLE does nothing, and an INVISIBLE background matches neither case and is
        // left alone.
        if ((isFullscreen && background.getVisibility() == View.GONE) || (!isFullscreen && background.getVisibility() == View.VISIBLE)) {
            background.setVisibility(isFullscreen ? View.VISIBLE : View.GONE);
            background.startAnimation(isFullscreen ? fadeIn : fadeOut);
        }
        // The fragment's view is null until it has been created, so that case is skipped;
        // otherwise the view is hidden in fullscreen and shown in normal mode.
        if((ixterelFragment != null && ixterelFragment.getView() != null))
            ixterelFragment.getView().setVisibility(isFullscreen ? View.GONE : View.VISIBLE);
    }

    private void adjustVideo(View view, boolean isFullscreen) {
        // Video controls are touched only when Utils.hasSoftwareKeys returns true for this
        // activity and view; otherwise they keep whatever visibility they had.
        if (Utils.hasSoftwareKeys(activity, view)) {
            SeekBar videoSeek = view.findViewById(R.id.seekbar);
            LinearLayout videoControl = view.findViewById(R.id.seekarea);
            TextView textViewStart = view.findViewById(R.id.time_current);
            TextView textViewEnd = view.findViewById(R.id.time_total);
            VideoView videoView = view.findViewById(R.id.videoView);
            Button playVideoBtn = view.findViewById(R.id.playVideoBtn);
            LinearLayout heightFooter = view.findViewById(R.id.heightFooter);

            videoSeek.setVisibility(isFullscreen ? View.GONE : View.VISIBLE);
            videoControl.setVisibility(isFullscreen ? View.GONE : View.VISIBLE);
            textViewStart.setVisibility(isFullscreen ? View.GONE : View.VISIBLE);
            textViewEnd.setVisibility(isFullscreen ? View.GONE : View.VISIBLE);
            // The footer spacer does the opposite of the controls: it is shown in fullscreen and
            // hidden in normal mode.
            heightFooter.setVisibility(isFullscreen ? View.VISIBLE : View.GONE);

            // The play button is changed only while the video is playing, so a paused video keeps
            // its button in both modes. The fade-out runs only when entering fullscreen with the
            // button still visible.
            if (videoView.isPlaying()) {
                if (videoView.isPlaying() && isFullscreen && playVideoBtn.getVisibility() == View.VISIBLE) {
                    playVideoBtn.startAnimation(fadeOut);
                }
                playVideoBtn.setVisibility(isFullscreen ? View.GONE : View.VISIBLE);
            }

        }
    }

    /**
     * A null view, meaning the page is not currently attached, is ignored and leaves state
     * unchanged.
     */
    private void applyFullscreen(View view, int position) {
        if (view != null) {
            adjustCommon(view, true);

            if (media.isVideo(position)) {
                adjustVideo(view, true);
            }

            state = State.FULLSCREEN;
            showFullscreenLayout(activity);
        }
    }

    private void applyNormal(View view, int position) {
        if (view != null) {
            adjustCommon(view, false);

            if (media.isVideo(position)) {
                adjustVideo(view, false);
            }

            state = State.NORMAL;
            showNormalLayout(activity);
        }
    }

    /**
     * Returns null both when no view carries this tag and when the media at this index is not a
     * video.
     */
    private VideoView getVideo(int index) {
        View view = viewPager.findViewWithTag(index);
        if (view != null) {
            return (media.isVideo(index)) ? (VideoView) view.findViewById(R.id.videoView) : null;
        }
        return null;
    }

    /**
     * While the video plays, hides a visible play button with a fade. While it does not play,
     * makes sure the button is shown.
     */
    private void hidePlayVideoButton(int position) {
        View view = viewPager.findViewWithTag(position);
        if (view != null && media.isVideo(position)) {
            VideoView videoView = view.findViewById(R.id.videoView);
            Button playVideoBtn = view.findViewById(R.id.playVideoBtn);

            if (videoView.isPlaying()) {
                if (playVideoBtn.getVisibility() == View.VISIBLE) {
                    playVideoBtn.setVisibility(View.GONE);
                    playVideoBtn.startAnimation(fadeOut);
                }
            }
            else {
                playVideoBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Puts the page back into its preview look: it pauses playback, hides the video, shows the
     * image and placeholder, and resets the button to the play drawable.
     */
    private void pauseVideo(int position) {
        View view = viewPager.findViewWithTag(position);
        if (view != null && media.isVideo(position)) {
            VideoView videoView = view.findViewById(R.id.videoView);

            if (videoView.isPlaying()) {
                videoView.pause();
            }
            videoView.setVisibility(View.GONE);

            Button playVideoBtn = view.findViewById(R.id.playVideoBtn);

            TouchImageView imageView = view.findViewById(R.id.activity_fullscreen_content);
            ImageView previewView = view.findViewById(R.id.activity_fullscreen_placeholder);
            imageView.setVisibility(View.VISIBLE);
            previewView.setVisibility(View.VISIBLE);

            playVideoBtn.setBackgroundResource(R.drawable.btn_player_play);
            playVideoBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With hardware keys, the window gets FLAG_FULLSCREEN plus the layout flags. Without them, the
     * immersive flags hide both the status bar and the navigation bar.
     */
    public static void showFullscreenLayout(ActionBarActivity activity) {
        if(Utils.hasHardwareKeys(activity)) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        } else {
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                             | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
        activity.getSupportActionBar().hide();
    }

    /**
     * Both branches keep the same layout flags, so content stays laid out behind the system bars
     * and does not shift when the bars come back. Only the hardware-keys branch has
     * FLAG_FULLSCREEN to clear.
     */
    public static void showNormalLayout(ActionBarActivity activity) {
        if(Utils.hasHardwareKeys(activity)) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        } else {
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
        activity.getSupportActionBar().show();
    }


    // API.

    public void applyCurrentLayout(View view, int position) {
        // Re-applies the stored mode, for example to a page view that was just created while
        // paging.
        switch (state) {
            case NORMAL:
                applyNormal(view, position);
                break;
            case FULLSCREEN:
                applyFullscreen(view, position);
                break;
        }
    }

    public void enterFullscreen(int position) {
        int start;

        if (state == State.NORMAL) {
            // The loop runs exactly once, for the page at position: with position 3, start begins
            // at 3 and stops at 4.
            for (start = position - 1 + 1; start < position + 1; start++) {
                applyFullscreen(viewPager.findViewWithTag(start), start);
            }
        }
        else {
            // When already fullscreen, only the play button of this page is updated.
            hidePlayVideoButton(position);
        }
    }

    public void enterNormal(int position) {
        int start;

        // In NORMAL the call does nothing.
        if (state == State.FULLSCREEN) {
            for (start = position - 1 + 1; start < position + 1; start++) {
                applyNormal(viewPager.findViewWithTag(start), start);
            }
        }
    }

    public int getBookmark(int position) {
        VideoView video = getVideo(position);
        // Returns the playback position reported by VideoView, or 0 when the page is not a video
        // or has no view.
        return video != null ? video.getCurrentPosition() : 0;
    }

    public boolean isPlaying(int position) {
        VideoView video = getVideo(position);
        return video != null ? video.isPlaying() : false;
    }

    public boolean isVideo(int position) {
        // Also false when the pager holds no view tagged with this position.
        return getVideo(position) != null;
    }

    public void pauseVideos(int position) {
        // Pauses only the two neighbouring pages and leaves the current one playing. A neighbour
        // with no view tagged for its position, such as -1 when position is 0, is skipped by
        // pauseVideo.
        pauseVideo(position - 1);
        pauseVideo(position + 1);
    }

    /**
     * Flips between the two modes for the page at position, delegating to enterFullscreen or
     * enterNormal.
     */
    public void toggle(int position) {
        if (state == State.NORMAL) {
            enterFullscreen(position);
        }
        else if (state == State.FULLSCREEN) {
            enterNormal(position);
        }
    }
}
