/*
 * Builds a horizontal bar of four equally weighted text tabs and tracks which one is selected. A
 * tab click goes through select, which asks the registered OnItemClickListener whether to move.
 * Only a true answer updates position and recolours the tabs through upData2View. Until a listener
 * is set, clicks do nothing and tab 0 stays highlighted.
 */
package com.zalbevia.ryc.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalbevia.ryc.R;

/**
 * 底部导航：充电 停车 服务 我的
 */
public class BottomLayout extends LinearLayout {
    private static final String[] TABS = {"充电", "停车", "服务", "我的"};

    private OnItemClickListener onItemClickListener;
    private int position = 0;

    public interface OnItemClickListener {
        /** 返回 true 时选中项移到 position，false 时保持原来的选中项 */
        boolean onItemClick(int position, int oldPosition);
    }

    public BottomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < TABS.length; i++) {
            TextView tab = new TextView(context);
            tab.setText(TABS[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(16);
            // The index is copied into a final local so each anonymous listener captures its own
            // tab number rather than the loop variable.
            final int index = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(index);
                }
            });
            // Width 0 with weight 1 splits the bar into four equal quarters, whatever the length
            // of each label.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        upData2View();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private void select(int index) {
        // Clicking the tab that is already selected never reaches the listener, so it is never
        // asked to move from 2 to 2.
        if (index == position || onItemClickListener == null) {
            return;
        }
        if (onItemClickListener.onItemClick(index, position)) {
            position = index;
            upData2View();
        }
    }

    private void upData2View() {
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(ContextCompat.getColor(getContext(),
                    i == position ? R.color.colorPrimary : R.color.colorGray));
        }
    }
}
