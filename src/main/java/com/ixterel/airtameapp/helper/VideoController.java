/*
 * Owns one page's video player and its controls, and the listener classes share it by reading and
 * writing its package-private fields. The constructor loads the tutorial flag, reads audio levels,
 * then finds the views and attaches the listeners. Playback state lives in prepared,
 * playOnPrepared and bookmark, and the prepared listener starts playback when playOnPrepared is
 * set. While the video plays, two posted runnables refresh progress every second and switch to
 * fullscreen after two seconds.
 */
package com.ixterel.airtameapp.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.addons.ProgressWheel;
import com.ixterel.airtameapp.addons.TouchImageView;

/**
 * The class to manage video views.
 */
public class VideoController {
    private AudioManager audio;
    /**
     * The music stream level at construction, used to set the wheel's starting level.
     */
    private int currentVolume;
    private int maxVolume;

    private Activity activity;
    private View view;
    private String path;
    /**
     * Screen size used to scale swipe distances for volume and seek.
     */
    DisplayMetrics display;
    LayoutManager layoutManager;
    int position;
    int shortAnimationDuration;

    ProgressBar loadingIndicator;
    Button playButton;
    TouchImageView image;
    ImageView thumbnail;
    TextView currentTime;
    TextView totalTime;
    ProgressWheel volumeBar;
    ImageView volumeIcon;
    /**
     * The drawable last shown on the volume icon, so the image is replaced only when the level
     * band changes.
     */
    int volumeIconId;
    ProgressBar fullscreenBar;
    LinearLayout fullscreenSeek;
    SeekBar progressBar;
    FrameLayout pageLayout;
    VideoView video;

    LinearLayout videoTutorial;
    private ImageView tutorialImage;
    private TextView tutorialTitle;
    private TextView tutorialText;
    private Button tutorialButton;

    /**
     * Whether the first-play tutorial has been seen; it is loaded from and saved to the same
     * preferences key.
     */
    boolean tutorialShown = false;
    
    /**
     * Start position in ms for the next preparation. A value of zero or less means none, and the
     * prepared listener clears it.
     */
    int bookmark;
    /**
     * Set by the prepared listener; until then, play requests go through prepareVideo.
     */
    boolean prepared;
    public boolean playOnPrepared;

    public VideoController(Activity activity, View view, String path, int position, LayoutManager layoutManager) {
        this.activity = activity;
        this.view = view;
        this.position = position;
        this.path = path;
        this.display = Utils.getDisplayMetrics(activity);
        this.layoutManager = layoutManager;
        this.shortAnimationDuration = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
        SharedPreferences videoPrefs = activity.getSharedPreferences("com.ixterel.airtameapp.pref_video", Context.MODE_PRIVATE);
        tutorialShown = videoPrefs.getBoolean("videoTutorial", false);

        // Audio must be read first because setupVolumeBar uses currentVolume and maxVolume.
        setupAudio();
        setupVideo();
    }

    public boolean isLoading() {
        return !prepared && playOnPrepared;
    }

    /**
     * Shows the play icon before pausing; both posted runnables stop on their next run because the
     * video is no longer playing.
     */
    public void pauseVideo() {
        playButton.setBackgroundResource(R.drawable.btn_play);
        video.pause();
    }

    /**
     * Refreshes the time and bar every second while playing and posts itself again; after playback
     * stops, it runs once more and ends the loop. A position of 30000 ms on a 120000 ms video sets
     * the bar to 25.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (video.isPlaying()) {
                Log.d("IxterelPresent", "ProgressUpdater");
                image.setVisibility(View.GONE);
                thumbnail.setVisibility(View.GONE);
                currentTime.setText(Utils.timeToString(video.getCurrentPosition()));
                progressBar.setProgress(video.getCurrentPosition() * 100 / video.getDuration());
                progressBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Enters fullscreen only if the video is still playing when it fires, so a pause within the
     * delay keeps the controls on screen.
     */
    private Runnable buttonsFader = new Runnable() {
        @Override
        public void run() {
            if (video.isPlaying()) {
                Log.d("IxterelPresent", "ButtonsFader");
                layoutManager.enterFullscreen(position);
            }
        }
    };

    /**
     * Callers run this right after video.start(). It shows the pause icon, starts the progress
     * loop after one second and schedules fullscreen after two.
     */
    final void adjustPlaying() {
        playButton.setBackgroundResource(R.drawable.btn_pause);
        progressBar.postDelayed(progressUpdater, 1000);
        playButton.postDelayed(buttonsFader, 2000);
    }

    /**
     * Clamps to the range 0 to duration before seeking, so a swipe past either end stops at the
     * edge; for example, -5000 becomes 0.
     */
    final void adjustSeek(int seek) {
        int value = Math.min(Math.max(seek, 0), video.getDuration());
        seekTo(value);
        fullscreenBar.setProgress(value * 100 / video.getDuration());
    }

    /**
     * Takes a level from 0 to 100, clamps it, maps it to the stream's steps and updates the wheel;
     * on a 15-step stream, 40 gives step 6. The icon is swapped in a posted runnable only when the
     * level band changes.
     */
    final void adjustVolume(int volume) {
        volumeBar.setVisibility(View.VISIBLE);
        volumeIcon.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.GONE);

        final int percent = Math.min(Math.max(volume, 0), 100);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume * percent / 100, 0);
        volumeBar.setProgress(percent / 100.0f);
        if (volumeIconId != getVolumeIcon(percent)) {
            volumeIconId = getVolumeIcon(percent);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Log.d("IxterelPresent", "Change volume icon for " + percent);
                    volumeIcon.setImageResource(volumeIconId);
                }
            });
        }
    }

    /**
     * Bands: 0 or less is off, 1 to 33 is one bar, 34 to 66 is two, and above 66 is three.
     */
    private int getVolumeIcon(int volume) {
        return volume <= 0 ? R.drawable.volume_off
                : (volume > 0 && volume <= 33) ? R.drawable.volume_one
                : (volume > 33 && volume <= 66) ? R.drawable.volume_two
                : R.drawable.volume_three;
    }

    /**
     * Shifts the tutorial image by -40 over one second and then calls moveImageUp, which shifts it
     * by +40 and calls back, so the loop keeps going.
     */
    final void moveImageDown() {
        tutorialImage.animate().translationYBy(-40).setDuration(1000).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                moveImageUp();
            }
        });
    }

    final void moveImageUp() {
        tutorialImage.animate().translationYBy(40).setDuration(1000).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                moveImageDown();
            }
        });
    }

    /**
     * Shows the video surface and the loading indicator in place of the play button; the prepared
     * listener later hides the indicator.
     */
    final void prepareVideo() {
        replaceImageByVideo();
        playButton.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Fades out whichever of the thumbnail and image is visible, then hides it and restores full
     * alpha so it shows normally next time. The video view becomes visible at once.
     */
    final void replaceImageByVideo() {
        if (thumbnail.getVisibility() == View.VISIBLE) {
            thumbnail.animate().alpha(0f).setDuration(shortAnimationDuration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    thumbnail.setVisibility(View.GONE);
                    thumbnail.setAlpha(1f);
                }
            });
        }

        if (image.getVisibility() == View.VISIBLE) {
            image.animate().alpha(0f).setDuration(shortAnimationDuration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    image.setVisibility(View.GONE);
                    image.setAlpha(1f);
                }
            });
        }

        video.setVisibility(View.VISIBLE);
    }

    /**
     * Writes tutorialShown synchronously with commit, under the key the constructor reads.
     */
    final void saveTutorialState() {
        SharedPreferences videoPrefs = activity.getSharedPreferences("com.ixterel.airtameapp.pref_video", Context.MODE_PRIVATE);
        SharedPreferences.Editor videoPrefsEditor = videoPrefs.edit();
        videoPrefsEditor.putBoolean("videoTutorial", tutorialShown);
        videoPrefsEditor.commit();
    }

    /**
     * Out-of-range positions are ignored rather than clamped; callers that need clamping use
     * adjustSeek.
     */
    final void seekTo(int seek) {
        if (seek >= 0 && seek <= video.getDuration()) {
            video.seekTo(seek);
        }
    }

    private void setupAudio() {
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    private void setupImage() {
        image = view.findViewById(R.id.activity_fullscreen_content);
        image.setMaxZoom(1.0f);
        thumbnail = view.findViewById(R.id.activity_fullscreen_placeholder);
    }

    private void setupSeekBar() {
        progressBar = view.findViewById(R.id.seekbar);
        progressBar.setOnSeekBarChangeListener(new OnProgressBarChangeListener(this));

        fullscreenSeek = view.findViewById(R.id.fullscreenseek);
        fullscreenBar = view.findViewById(R.id.fullscreenbar);

        currentTime = view.findViewById(R.id.time_current);
        totalTime = view.findViewById(R.id.time_total);
        FontManager.setTypeface(activity, currentTime, FontManager.FontType.GOTHAM_ROUNDED_BOOK);
        FontManager.setTypeface(activity, totalTime, FontManager.FontType.GOTHAM_ROUNDED_BOOK);
        currentTime.setText(Utils.timeToString(0));
        totalTime.setText(Utils.timeToString(0));

        LinearLayout bar = view.findViewById(R.id.seekarea);
        // The seek area's listener stops the page from intercepting drags on the seek bar.
        bar.setOnTouchListener(new OnInterceptTouchListener(this));
    }

    private void setupVideo() {
        setupImage();
        setupSeekBar();
        setupVolumeBar();
        setupVideoView();
    }

    private void setupVideoView() {
        video = view.findViewById(R.id.videoView);
        video.setOnPreparedListener(new OnVideoPreparedListener(this));
        video.setOnCompletionListener(new OnVideoCompletionListener(this));
        video.setVideoPath(path);

        loadingIndicator = view.findViewById(R.id.loadingindicator);
        playButton = view.findViewById(R.id.playVideoBtn);
        playButton.setVisibility(View.VISIBLE);
        playButton.setOnClickListener(new OnPlayButtonClickListener(this));

        videoTutorial = view.findViewById(R.id.videotutorial);
        tutorialImage = view.findViewById(R.id.tutorialimage);
        tutorialTitle = view.findViewById(R.id.tutorialtitle);
        tutorialText = view.findViewById(R.id.tutorialtext);
        tutorialButton = view.findViewById(R.id.tutorialbutton);
        tutorialButton.setOnClickListener(new OnTutorialButtonClickListener(this));
        FontManager.setTypeface(activity, tutorialTitle, FontManager.FontType.GOTHAM_ROUNDED_BOOK);
        FontManager.setTypeface(activity, tutorialText, FontManager.FontType.GOTHAM_ROUNDED_BOOK);
        FontManager.setTypeface(activity, tutorialButton, FontManager.FontType.GOTHAM_ROUNDED_BOOK);
    }

    private void setupVolumeBar() {
        volumeBar = view.findViewById(R.id.volumebar);
        // Current level as a percent; with integer division, 7 of 15 steps gives 46.
        final int volume = currentVolume * 100 / maxVolume;
        volumeBar.setProgress(1.0f);
        volumeBar.setProgress(volume / 100.0f);

        volumeIcon = view.findViewById(R.id.volumeicon);
        volumeIconId = getVolumeIcon(volume);
        volumeIcon.setImageResource(volumeIconId);

        pageLayout = view.findViewById(R.id.pagelayout);
        // The touch listener handles volume swipes and passes taps through performClick to the
        // click listener set next.
        pageLayout.setOnTouchListener(new OnLayoutTouchListener(this));
        pageLayout.setOnClickListener(new OnLayoutClickListener(this));
    }

    /**
     * Fades the tutorial in from zero alpha, starts the image bounce, hides the play button and
     * marks the tutorial as seen for saveTutorialState.
     */
    final void showVideoTutorial() {
        videoTutorial.setAlpha(0f);
        videoTutorial.setVisibility(View.VISIBLE);
        // A null listener clears any end action left over from an earlier fade-out, which would
        // otherwise hide the overlay again.
        videoTutorial.animate().alpha(1f).setDuration(shortAnimationDuration).setListener(null);
        moveImageUp();
        playButton.setVisibility(View.GONE);
        tutorialShown = true;
    }
}
