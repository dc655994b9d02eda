package com.ixterel.airtameapp.addons;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * GridView with one full-width footer row after its last row. The footer is kept out of the
 * adapter so item positions and counts stay those of the adapter: the grid reserves its height as
 * bottom padding and draws it below the last row.
 */
public class GridViewFooter extends GridView {

    private View footer;
    private int basePaddingBottom;

    public GridViewFooter(Context context) {
        super(context);
    }

    public GridViewFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addFooterView(View view) {
        footer = view;
        basePaddingBottom = getPaddingBottom();
        setClipToPadding(false);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (footer != null) {
            ViewGroup.LayoutParams lp = footer.getLayoutParams();
            int heightSpec = lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            footer.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), heightSpec);
            int paddingBottom = basePaddingBottom + footer.getMeasuredHeight();
            if (getPaddingBottom() != paddingBottom) {
                setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), paddingBottom);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (footer != null && getChildCount() > 0 && getLastVisiblePosition() == getCount() - 1) {
            int top = 0;
            for (int i = 0; i < getChildCount(); i++) {
                top = Math.max(top, getChildAt(i).getBottom());
            }
            footer.layout(0, top, getWidth(), top + footer.getMeasuredHeight());
            canvas.save();
            canvas.translate(0, top);
            footer.draw(canvas);
            canvas.restore();
        }
    }
}
