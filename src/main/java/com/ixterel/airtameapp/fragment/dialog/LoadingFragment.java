/*
 * Shows a progress pie while an image is delivered, and a short zoom hint. While the fragment is
 * started, it listens for local image-delivery broadcasts and passes their progress to
 * updateLoadingIndicator. That method records the progress and, if the pie is visible, displays it
 * and hides the pie once it reaches 100. showLoadingIndicator reveals the pie at the last recorded
 * progress, but only if delivery is unfinished and the pie is hidden. Showing the pie fades out
 * the zoom hint, and the hint only appears while both are gone. The view fields are set in
 * onCreateView, so the public methods need the view to exist first.
 */
package com.ixterel.airtameapp.fragment.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.addons.ProgressPieView;
import com.ixterel.airtameapp.helper.FontManager;
import com.ixterel.airtameapp.helper.FontManager.FontType;

public class LoadingFragment extends Fragment {
   /**
    * At or above this value the pie is treated as finished and hidden.
    */
   private static final int MAX_PROGRESS = 100;
   /**
    * The lowest progress the pie shows; any smaller reported value is raised to this.
    */
   private static final int MIN_PROGRESS = 10;

   /**
    * The last adjusted progress, kept even while the pie is hidden so showLoadingIndicator can
    * resume from it. Once it reaches 100, showLoadingIndicator does nothing.
    */
   private int currentProgress = MIN_PROGRESS;

   private FrameLayout loadingIndicator;
   ProgressPieView loadingBar;
   LinearLayout zoomIndicator;

   private Animation zoomIn;
   private Animation zoomOut;
   private Animation fadeIn;
   private Animation fadeOut;

   private BroadcastReceiver imageDeliveryUpdateReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         // If the progress extra is missing, the default of -1 makes the update be ignored below.
         if(intent.getAction().equalsIgnoreCase("com.ixterel.airtameapp.image_delivery_update")) {
            int progress = intent.getIntExtra(
                    "com.ixterel.airtameapp.delivery_progress", -1);

            if(progress >= 0) {
               updateLoadingIndicator(progress);
            }
         }
      }
   };

   /**
    * Clamps only from below. For example, 3 becomes 10, while 150 passes unchanged and still
    * counts as finished.
    */
   private int adjustProgress(int receivedProgress) {
      return receivedProgress < MIN_PROGRESS ? MIN_PROGRESS : receivedProgress;
   }

   /**
    * The hint is set to GONE only when the fade-out ends, so it still reports VISIBLE while
    * fading. The animation listener is replaced on each call.
    */
   final void hideZoom() {
      if (zoomIndicator.getVisibility() == View.VISIBLE) {
         fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
               zoomIndicator.setVisibility(View.GONE);
            }
         });
         zoomIndicator.startAnimation(fadeOut);
      }
   }

   /**
    * new Handler() posts to the calling thread's looper, and the hint is hidden one second later
    * if it is still visible.
    */
   final void hideZoomDelayed() {
      new Handler().postDelayed(new Runnable() {
         @Override
         public void run() {
            hideZoom();
         }
      }, 1000);
   }

   /**
    * Loads the four animations and looks up the views that every other method relies on.
    */
   private void setupView(View view) {
      zoomIn = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
      zoomOut = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out);

      fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
      fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

      loadingIndicator = view.findViewById(R.id.loading_indicator);

      loadingBar = view.findViewById(R.id.loading_progress_bar);

      zoomIndicator = view.findViewById(R.id.zoom_indicator);

      TextView zoomText = view.findViewById(R.id.zoom_text);
      FontManager.setTypeface(getActivity(), zoomText, FontType.GOTHAM_ROUNDED_BOOK);
   }

   /**
    * Hides the pie at once with no animation and leaves currentProgress unchanged.
    */
   public void hide() {
      loadingBar.setVisibility(View.GONE);
   }

   /**
    * The zoom-out plays on the container, and the pie becomes GONE only when it ends, so
    * visibility checks still see VISIBLE during the animation.
    */
   public void hideLoadingIndicator() {
      if (loadingBar.getVisibility() == View.VISIBLE) {
         Log.d("IxterelPresent", "--- hideLoadingIndicator");
         zoomOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
               // nothing
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
               // nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
               loadingBar.setVisibility(View.GONE);
            }
         });
         loadingIndicator.startAnimation(zoomOut);
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View fragmentView = inflater.inflate(R.layout.loading_indicator, container, false);
      setupView(fragmentView);

      return fragmentView;
   }

   /**
    * Registered in onStart and unregistered in onStop, so broadcasts sent while stopped are missed
    * and currentProgress does not change then.
    */
   @Override
   public void onStart() {
      // Register local broadcast receiver
      LocalBroadcastManager.getInstance(getActivity()).registerReceiver(imageDeliveryUpdateReceiver,
              new IntentFilter("com.ixterel.airtameapp.image_delivery_update"));

      super.onStart();
   }

   @Override
   public void onStop() {
      LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(imageDeliveryUpdateReceiver);
      super.onStop();
   }

   /**
    * Shows a fixed 25 without animation and without checking or updating currentProgress.
    */
   public void show() {
      hideZoom();

      loadingBar.setProgress(25);
      loadingBar.setVisibility(View.VISIBLE);
   }

   public void showLoadingIndicator() {
      // For example, with currentProgress at 40 and the pie gone, the pie zooms in at 40. At 100,
      // or while the pie is already shown, nothing happens.
      if (currentProgress < MAX_PROGRESS && loadingBar.getVisibility() == View.GONE) {
         Log.d("IxterelPresent", "--- showLoadingIndicator");
         hideZoom();
         loadingBar.setVisibility(View.VISIBLE);
         loadingBar.setProgress(currentProgress);
         loadingIndicator.startAnimation(zoomIn);
      }
   }

   /**
    * The condition is checked when the delayed call runs, so a delivery that finishes within that
    * second keeps the pie hidden.
    */
   public void showLoadingIndicatorDelayed() {
      new Handler().postDelayed(new Runnable() {
         @Override
         public void run() {
            showLoadingIndicator();
         }
      }, 1000);
   }

   /**
    * Fades in, then waits one second after the fade ends, then fades out through hideZoom.
    */
   public void showZoomWarning() {
      if (zoomIndicator.getVisibility() == View.GONE && loadingBar.getVisibility() == View.GONE) {
         zoomIndicator.setVisibility(View.VISIBLE);
         fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
               hideZoomDelayed();
            }
         });
         zoomIndicator.startAnimation(fadeIn);
      }
   }

   /**
    * For example, 5 is shown as 10, and 100 is shown before the pie zooms out. While the pie is
    * hidden, the value is only recorded.
    */
   public void updateLoadingIndicator(final int progress) {
      final int adjustedProgress = adjustProgress(progress);
      if (loadingBar.getVisibility() == View.VISIBLE) {
         Log.d("IxterelPresent", "-- updateLoadingIndicator " + adjustedProgress);

         loadingBar.setProgress(adjustedProgress);

         if (adjustedProgress >= MAX_PROGRESS) {
            hideLoadingIndicator();
         }
      }

      currentProgress = adjustedProgress;
   }

}
