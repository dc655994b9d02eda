/*
 * Zoomable, pannable image view that draws its drawable through an image matrix made of a fit
 * scale times the user zoom, plus a translation. Touch events feed a ScaleGestureDetector for
 * pinch, a GestureDetector for single taps, and a manual pan that follows the centre of the
 * fingers. Each pinch or pan step goes through updateMatrix, which clamps the translation so the
 * image covers the view or sits centred in it, and then through notifyMove. canScrollHorizontally
 * and getScrollPosition expose the clamped state to a parent pager and to listeners.
 */
package com.ixterel.airtameapp.addons;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView with pinch-zoom and pan. The image is fitted to the view at zoom 1 and can be zoomed
 * up to maxZoom. Every change of zoom or position is reported through OnTouchImageViewListener.
 */
public class TouchImageView extends ImageView {

    public interface OnTouchImageViewListener {
        void onMove(TouchImageView view);
    }

    private OnTouchImageViewListener touchListener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * Upper limit of zoom; the lower limit is 1, the fitted size.
     */
    private float maxZoom = 3f;
    private float zoom = 1f;
    // position of the image's top left corner in the view
    private float transX, transY;
    /**
     * Finger centre from the previous event, used to turn moves into pan deltas.
     */
    private float lastX, lastY;
    /**
     * scaling and dragging back isIdle(); moved records whether the current gesture changed
     * anything.
     */
    private boolean scaling, dragging, moved;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaling = true;
                // Stops the parent, such as a pager, from taking over the pinch.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newZoom = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                // factor is the change actually applied after clamping: at zoom 2.5 with maxZoom 3
                // and a scale factor of 1.5, zoom becomes 3 and factor 1.2.
                float factor = newZoom / zoom;
                zoom = newZoom;
                // Keeps the image point under the focus fixed: focus 100, transX 0 and factor 1.5
                // give transX -50, and that point again lands at 100.
                transX = detector.getFocusX() - (detector.getFocusX() - transX) * factor;
                transY = detector.getFocusY() - (detector.getFocusY() - transY) * factor;
                updateMatrix();
                notifyMove();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                scaling = false;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Single taps become regular clicks, so an OnClickListener works alongside zoom.
                return performClick();
            }
        });
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        touchListener = listener;
    }

    public void setMaxZoom(float max) {
        maxZoom = max;
    }

    public float getCurrentZoom() {
        return zoom;
    }

    /** True when no pinch or drag is in progress. */
    public boolean isIdle() {
        return !scaling && !dragging;
    }

    /** The point of the image shown at the centre of the view, as fractions 0..1 of its size. */
    public PointF getScrollPosition() {
        // Example: 400 pixel view, image 800 wide with fit scale 0.5 and zoom 2, so scale 1;
        // transX -200 gives (200 + 200) / 800 = 0.5.
        float scale = getFitScale() * zoom;
        Drawable d = getDrawable();
        if (d == null || scale == 0) {
            // With no drawable or no size the centre is reported.
            return new PointF(0.5f, 0.5f);
        }
        return new PointF((getWidth() / 2f - transX) / (d.getIntrinsicWidth() * scale),
                (getHeight() / 2f - transY) / (d.getIntrinsicHeight() * scale));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new image starts fitted; updateMatrix then recentres it or clamps the old offset.
        zoom = 1f;
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit scale depends on the view size, so the matrix is rebuilt.
        updateMatrix();
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        Drawable d = getDrawable();
        if (d == null) {
            return false;
        }
        float width = d.getIntrinsicWidth() * getFitScale() * zoom;
        // Tells a parent pager whether the image can still pan: left while its left edge is past
        // the view's left, right while its right edge is past the view's right, so paging happens
        // only at the edges.
        return direction < 0 ? transX < 0 : transX > getWidth() - width;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event before the pan logic.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // pan follows the centre of the fingers that stay down
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float x = 0, y = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skip) {
                x += event.getX(i);
                y += event.getY(i);
                count++;
            }
        }
        x /= count;
        y /= count;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves during a pinch also pan by the shift of the fingers' centre; an added
                // finger only resets lastX/lastY, without panning.
                if (x != lastX || y != lastY) {
                    transX += x - lastX;
                    transY += y - lastY;
                    updateMatrix();
                    notifyMove();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                scaling = false;
                // The flags are cleared first, so this last call sees isIdle() true after a
                // gesture that moved the image.
                if (moved && touchListener != null) {
                    touchListener.onMove(this);
                }
                break;
        }
        lastX = x;
        lastY = y;
        // Always consumes events so the rest of the gesture keeps arriving.
        return true;
    }

    private float getFitScale() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return 0;
        }
        // Scale that fits the whole image: a 1000x500 image in a 400x400 view gives min(0.4, 0.8)
        // = 0.4.
        return Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
    }

    /** Keeps the image inside the view (centred when smaller) and applies zoom and position. */
    private void updateMatrix() {
        float scale = getFitScale() * zoom;
        // Zero means no drawable, an empty drawable or a view without size; the matrix is then
        // left alone.
        if (scale == 0) {
            return;
        }
        Drawable d = getDrawable();
        float width = d.getIntrinsicWidth() * scale;
        float height = d.getIntrinsicHeight() * scale;
        // Smaller than the view: centred; larger: kept between view width minus image width and 0,
        // so no gap shows. An 800 wide image in a 400 view allows -400..0.
        transX = width <= getWidth() ? (getWidth() - width) / 2 : Math.max(getWidth() - width, Math.min(0, transX));
        transY = height <= getHeight() ? (getHeight() - height) / 2 : Math.max(getHeight() - height, Math.min(0, transY));
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(transX, transY);
        setImageMatrix(matrix);
    }

    private void notifyMove() {
        // Marks the gesture as moved so ACTION_UP sends a last update.
        moved = true;
        if (touchListener != null) {
            touchListener.onMove(this);
        }
    }
}
