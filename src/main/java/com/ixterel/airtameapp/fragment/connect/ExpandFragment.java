/*
 * Shows a translucent dialog anchored to the bottom-right corner that opens a bar of media
 * controls: a hide-screen toggle, a kill-media button and, when the caller enables it, a thumbnail
 * of the playing media. onCreateDialog loads sizes and animations, builds the view and runs the
 * expand animation. onStart binds to IxterelService, and the connection callback refreshes the
 * hide-screen icon and loads the thumbnail. The back key, outside touches and the kill button call
 * collapsePlaying, whose slide-down animation ends by hiding the controls and dismissing. onPause
 * cancels the thumbnail task and dismisses at once, and onStop unbinds.
 */
package com.ixterel.airtameapp.fragment.connect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.media.MediaModel;
import com.ixterel.airtameapp.service.IxterelService;
import com.ixterel.airtameapp.service.IxterelService.IxterelBinder;

public class ExpandFragment extends DialogFragment {

    /**
     * Degrees the plus icon turns: expanding goes from 0 to 135, and collapsing goes from 135 back
     * to 0.
     */
    private static final int PLUS_ROTATION = 135;
    private static final String FRAGMENT_NAME = "Expand Bar";
    /**
     * Arguments key for the flag that decides whether the playing thumbnail is shown and animated.
     */
    private static final String PLAYING_ENABLED = "playing_enabled";

    /**
     * Once connected, the icons refresh from the service. Callers null-check ixterelService
     * because it is null before connect and after disconnect.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to IxterelBinder to reach the service object directly.
            IxterelBinder ixterelBinder = (IxterelBinder) service;
            ixterelService = ixterelBinder.getService();
            // The views already exist here, because onCreateDialog runs before the bind in
            // onStart, so the icon and thumbnail can be filled in.
            adjustIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the service's process goes away; a normal unbind is
            // handled in onStop.
            ixterelService = null;
        }
    };

    IxterelService ixterelService;
    Button hideScreen;
    Button killMedia;
    ImageView plusIcon;
    ImageView blueCircle;

    FrameLayout playingFrame;
    ImageView playingImage;
    int imageSize;

    private int mediumAnimationDuration;
    private int expandedHeight;
    private int expandedWidth;
    private int expandedPadding;
    private Animation slideUp, slideDown;

    private boolean isPlayingEnabled;
    /**
     * The running thumbnail task, kept so that a new load or onPause can cancel it.
     */
    AsyncTask<MediaModel, Void, Bitmap> thread;

    public ExpandFragment() {
        // Empty constructor required for DialogFragment
    }

    /**
     * Stores the flag in the arguments Bundle so it comes back when the system recreates the
     * fragment through the empty constructor.
     */
    public static ExpandFragment newInstance(boolean playingEnabled) {
        ExpandFragment expandFragment = new ExpandFragment();
        Bundle args = new Bundle();
        args.putBoolean(PLAYING_ENABLED, playingEnabled);
        expandFragment.setArguments(args);
        return expandFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are null when the fragment was made with the bare constructor; the flag then
        // stays false and no thumbnail is shown.
        if (getArguments() != null)
            isPlayingEnabled = getArguments().getBoolean(PLAYING_ENABLED);
        super.onCreate(savedInstanceState);
    }

    private void setupValues() {

        // One duration shared by the icon rotation and the circle fade in both directions.
        mediumAnimationDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);

        slideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slideup);
        slideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slidedown);
        slideDown.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // NOOP
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // NOOP
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs when the slide-down finishes, so the controls vanish only after animating
                // out and the dialog closes last.
                playingFrame.setVisibility(View.GONE);
                hideScreen.setVisibility(View.GONE);
                killMedia.setVisibility(View.GONE);
                dismiss();
            }
        });

        // Pixel size of the circular thumbnail; CircleImageTask reads it on a background thread.
        imageSize = getActivity().getResources().getDimensionPixelSize(R.dimen.button_width);

        // Window size and right-edge offset that onCreateDialog applies to the dialog window.
        expandedHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.expand_height);
        expandedWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.expand_width);
        expandedPadding = getActivity().getResources().getDimensionPixelSize(R.dimen.expand_padding);
    }

    private View setupView() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.floating_activity, null);

        hideScreen = view.findViewById(R.id.hideScreen);
        hideScreen.setOnClickListener(new OnHideScreenClickListener(ExpandFragment.this));

        killMedia = view.findViewById(R.id.killMedia);
        killMedia.setOnClickListener(new OnKillMediaClickListener(ExpandFragment.this));

        plusIcon = view.findViewById(R.id.plus);
        plusIcon.setOnClickListener(new OnPlusClickListener(ExpandFragment.this));

        blueCircle = view.findViewById(R.id.blueCircle);

        playingFrame = view.findViewById(R.id.thumb);
        playingImage = view.findViewById(R.id.playingImage);
        playingImage.setOnClickListener(new OnPlayingClickListener(ExpandFragment.this));


        // Usually does nothing here, because the service is bound only in onStart; the connection
        // callback calls it again.
        adjustIcons();
        // Starts the slide-up at once so the bar animates open as the dialog first appears.
        expandPlaying();

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Must run before setupView, which starts animations with the durations and Animation
        // objects loaded here.
        setupValues();

        View view = setupView();

        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(view);
        dialog.setOnKeyListener(new OnDialogKeyListener(ExpandFragment.this));
        dialog.show();

        final Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Touches that no child consumes reach the root view and collapse the bar, acting as a tap
        // outside it.
        window.getDecorView().getRootView().setOnTouchListener(new OnOutsideTouchListener(ExpandFragment.this));

        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        wlp.copyFrom(dialog.getWindow().getAttributes());
        // With RIGHT gravity, x is measured from the right edge, so the bar sits expandedPadding
        // pixels in from the bottom-right corner.
        wlp.gravity = Gravity.BOTTOM | Gravity.RIGHT;

        wlp.width = expandedWidth;
        wlp.height = expandedHeight;
        wlp.x = expandedPadding;
        // Together with FLAG_DIM_BEHIND this darkens what lies behind the dialog; 0 means no
        // dimming and 1 means fully dark.
        wlp.dimAmount = 0.6f;

        window.setAttributes(wlp);

        return dialog;
    }

    /**
     * Reverses expandPlaying. The dialog is not dismissed here but by the slideDown end listener.
     */
    final void collapsePlaying() {
        if (isPlayingEnabled) {
            playingFrame.startAnimation(slideDown);
        }

        hideScreen.startAnimation(slideDown);
        killMedia.startAnimation(slideDown);

        // Setting the start angle and pinning the end angle keep the icon at exact positions even
        // if an earlier animation was cut short.
        plusIcon.setRotation(PLUS_ROTATION);
        plusIcon.animate()
                .rotationBy(-PLUS_ROTATION)
                .setInterpolator(new AnticipateOvershootInterpolator())
                .setDuration(mediumAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        plusIcon.setRotation(0);
                    }
                });

        // Fades the circle from fully opaque to half; the end listener fixes the final value at
        // 0.5.
        blueCircle.setAlpha(1.0f);
        blueCircle.animate().alpha(0.5f)
                .setDuration(mediumAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        blueCircle.setAlpha(0.5f);
                    }
                });
    }

    private void expandPlaying() {
        hideScreen.startAnimation(slideUp);
        killMedia.startAnimation(slideUp);

        // Visibility is set first because an animation on a view that is GONE does not show.
        if (isPlayingEnabled) {
            playingFrame.setVisibility(View.VISIBLE);
            playingFrame.startAnimation(slideUp);
        }

        plusIcon.setRotation(0);
        plusIcon.animate()
                .rotationBy(PLUS_ROTATION)
                .setInterpolator(new OvershootInterpolator())
                .setDuration(mediumAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        plusIcon.setRotation(PLUS_ROTATION);
                    }
                });

        blueCircle.setAlpha(0.5f);
        blueCircle.animate().alpha(1.0f)
                .setDuration(mediumAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        blueCircle.setAlpha(1.0f);
                    }
                });
    }

    /**
     * cancel(true) may interrupt the background work; a task that is already finished or cancelled
     * is left as it is.
     */
    private void stopThread() {
        if (thread != null) {
            thread.cancel(true);
        }
    }

    /**
     * Does nothing until the service is connected. The thumbnail loads only when playing is
     * enabled and media is shown and not killed, and any earlier load is cancelled first so that
     * only the newest one delivers a result.
     */
    final void adjustIcons() {
        if (ixterelService != null) {
            hideScreen.setBackgroundResource(ixterelService.getHideScreenIcon());
            if (isPlayingVisible()) {
                MediaModel media = ixterelService.getMedia();
                if (media != null) {
                    stopThread();
                    thread = new CircleImageTask(ExpandFragment.this).execute(media);
                }
            }
        }
    }

    @Override
    public void onPause() {
        // Leaving the screen closes the dialog at once, without the collapse animation, and stops
        // any thumbnail load.
        stopThread();
        dismiss();
        super.onPause();
    }

    @Override
    public void onStart() {
        bindToService();
        super.onStart();
    }

    @Override
    public void onStop() {
        // Unbinds what onStart bound, even before the service has connected.
        getActivity().unbindService(serviceConnection);
        ixterelService = null;
        super.onStop();
    }

    private void bindToService() {
        Intent intent = new Intent(getActivity(), IxterelService.class);
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Requires a connected service; callers check ixterelService first.
     */
    private boolean isExpandVisible() {
        return ixterelService.isMediaShown() && !ixterelService.isMediaKilled();
    }

    /**
     * True only when all three hold: playing is enabled, media is shown, and media is not killed.
     * If any one fails, no thumbnail loads.
     */
    private boolean isPlayingVisible() {
        return isPlayingEnabled && isExpandVisible();
    }
}
