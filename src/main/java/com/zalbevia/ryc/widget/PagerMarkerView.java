/*
 * Row of marker dots, one ImageView per page, where the dot at the current position shows the
 * green image and the rest show the gray one. init rebuilds the dots, while upData2View only swaps
 * their images. upData2View falls back to init when the dot count no longer matches, so callers
 * may use upData2View alone.
 */
package com.zalbevia.ryc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalbevia.ryc.R;

/**
 * 引导页位置标记：每页一个点，当前页为绿色
 */
public class PagerMarkerView extends LinearLayout {

    public PagerMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void init(int count, int position) {
        removeAllViews();
        // Dots are 12 dp square with half that as margin on each side, e.g. 24 px dots spaced 24
        // px apart at density 2.
        int size = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(new ImageView(getContext()), params);
        }
        upData2View(count, position);
    }

    public void upData2View(int count, int position) {
        if (getChildCount() != count) {
            init(count, position);
            return;
        }
        for (int i = 0; i < count; i++) {
            ((ImageView) getChildAt(i)).setImageResource(i == position ? R.mipmap.ic_green_selected : R.mipmap.ic_gray_selected);
        }
    }
}
