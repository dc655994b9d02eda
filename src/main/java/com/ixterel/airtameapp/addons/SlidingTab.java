/*
 * Horizontally scrolling tab strip bound to a ViewPager: setViewPager builds one equal-width tab
 * per adapter page, each a title above a smaller path line, and listens to the pager. A page
 * change dims the other tabs, scrolls the chosen one to the centre and redraws the underline. All
 * three pager events are also forwarded to an optional listener. A tap on another tab moves the
 * pager, while a tap on the tab already shown goes to the TabCallback, and setPath fills a tab's
 * second line later.
 */
package com.ixterel.airtameapp.addons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip over a ViewPager: one tab per page with the page title and a path line under it.
 * Tapping another tab shows its page, tapping the shown tab is reported to the TabCallback. The
 * shown tab is underlined in the text colour.
 */
public class SlidingTab extends HorizontalScrollView {

    public interface TabCallback {
        void tabClicked(int position);
    }

    /**
     * Only child of the scroll view; holds the tabs in page order, so child index equals page
     * position.
     */
    private final LinearLayout strip;
    private final Paint indicatorPaint = new Paint();
    private ViewPager viewPager;
    private TabCallback callback;
    /**
     * Read at event time, so it can be set before or after setViewPager.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    public SlidingTab(Context context) {
        this(context, null);
    }

    public SlidingTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to at least the view's width, so the weighted tabs
        // fill it when they fit.
        setFillViewport(true);
        strip = new LinearLayout(context);
        addView(strip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setViewPager(Context context, TabCallback callback, ViewPager viewPager) {
        this.callback = callback;
        this.viewPager = viewPager;
        // Rebuilds the tabs from scratch for the pager's current adapter; the page count is read
        // once here.
        strip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            LinearLayout tab = new LinearLayout(context);
            tab.setOrientation(LinearLayout.VERTICAL);
            tab.setGravity(Gravity.CENTER);
            int padding = (int) (8 * getResources().getDisplayMetrics().density);
            tab.setPadding(padding, 0, padding, 0);
            TextView title = new TextView(context);
            title.setText(adapter.getPageTitle(i));
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.addView(title);
            // The underline takes the title's text colour; the last tab built sets it.
            indicatorPaint.setColor(title.getCurrentTextColor());
            TextView path = new TextView(context);
            path.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            path.setSingleLine();
            tab.addView(path);
            tab.setOnClickListener(new OnTabClickListener(i));
            // Width 0 with weight 1 shares the strip's width equally among the tabs.
            strip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Selection follows the pager, so taps, swipes and setCurrentItem calls all update the
        // tabs.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
                if (pageChangeListener != null) {
                    pageChangeListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrollStateChanged(state);
                }
            }
        });
        // Marks the page already shown, since no selection event comes for it.
        selectTab(viewPager.getCurrentItem());
    }

    /** Sets the path line of one tab. */
    public void setPath(int position, String path) {
        View tab = strip.getChildAt(position);
        // Out-of-range positions are ignored; child 1 is the path line added in setViewPager.
        if (tab != null) {
            ((TextView) ((LinearLayout) tab).getChildAt(1)).setText(path);
        }
    }

    private void selectTab(int position) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            View tab = strip.getChildAt(i);
            tab.setSelected(i == position);
            // The selected flag lets state drawables react; the other tabs are dimmed to 60%
            // opacity.
            tab.setAlpha(i == position ? 1f : 0.6f);
        }
        View tab = strip.getChildAt(position);
        if (tab != null) {
            // Centres the tab: in a 400 pixel view, a tab at 300 with width 100 scrolls to 150,
            // putting the tab's middle, 350, at the view's centre.
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View tab = viewPager != null ? strip.getChildAt(viewPager.getCurrentItem()) : null;
        if (tab != null) {
            // A 3dp bar along the bottom edge under the pager's current tab, drawn after the
            // children so it sits on top.
            float height = 3 * getResources().getDisplayMetrics().density;
            canvas.drawRect(tab.getLeft(), getHeight() - height, tab.getRight(), getHeight(), indicatorPaint);
        }
    }

    class OnTabClickListener implements OnClickListener {
        final int position;

        OnTabClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Needs the non-null callback passed to setViewPager.
            if (viewPager.getCurrentItem() == position) {
                callback.tabClicked(position);
            } else {
                viewPager.setCurrentItem(position);
            }
        }
    }
}
