/*
 * Licence plate input field that replaces the system keyboard with a key grid it builds inside a
 * container supplied by the caller. setViews has to be called first: it stores the container and
 * wires focus and click events. The grid opens on focus or a tap, and closes on focus loss or a
 * tap on the content view. While the grid is visible, every text change re-runs showKeys, which
 * shows the province set when the field is empty and the letter-digit set otherwise. Keys always
 * type or delete at the end of the text.
 */
package com.zalbevia.ryc.widget.plateinputer;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalbevia.ryc.R;

/**
 * 车牌输入框：获得焦点时在 keyboardView 里显示车牌键盘，代替系统键盘。
 * 第一位是省份简称，其后是字母和数字。
 */
public class PlateNumberEditText extends AppCompatEditText {
    /**
     * Each string is one keyboard row and each char one key; full rows of ten match the weightSum
     * of 10 used in showKeys.
     */
    private static final String[] PROVINCES = {"京津沪渝冀豫云辽黑湘", "皖鲁新苏浙赣鄂桂甘晋", "蒙陕吉闽贵粤青藏川宁", "琼"};
    // 车牌不用 I、O
    private static final String[] LETTERS = {"1234567890", "QWERTYUP", "ASDFGHJKL", "ZXCVBNM"};
    private static final String DELETE = "删除";

    private ViewGroup keyboardView;
    private String[] keys;//当前键盘

    public PlateNumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * contentView：点击时收起键盘；keyboardView：放键盘的容器
     */
    public void setViews(ViewGroup contentView, ViewGroup keyboardView) {
        this.keyboardView = keyboardView;
        // setShowSoftInputOnFocus exists only from API 21, so below that the system keyboard is
        // not suppressed here.
        if (Build.VERSION.SDK_INT >= 21) {
            setShowSoftInputOnFocus(false);
        }
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showKeyboard();
                } else {
                    removeFragment();
                }
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyboard();
            }
        });
        contentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeFragment();
            }
        });
    }

    private void showKeyboard() {
        keyboardView.setVisibility(View.VISIBLE);
        // Clearing keys forces showKeys to rebuild, because removeFragment emptied the container
        // while keys still pointed at the last set.
        keys = null;
        showKeys();
    }

    /**
     * 收起键盘
     */
    public void removeFragment() {
        keyboardView.removeAllViews();
        keyboardView.setVisibility(View.GONE);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // 清空后换回省份键盘
        if (keyboardView != null && keyboardView.getVisibility() == View.VISIBLE) {
            showKeys();
        }
    }

    private void showKeys() {
        String[] newKeys = length() == 0 ? PROVINCES : LETTERS;
        // Compares by reference against the two constant arrays, so the grid is rebuilt only when
        // switching sets and typing later characters does not recreate every key.
        if (newKeys == keys) {
            return;
        }
        keys = newKeys;
        keyboardView.removeAllViews();
        for (int i = 0; i < keys.length; i++) {
            LinearLayout row = new LinearLayout(getContext());
            row.setWeightSum(10);
            row.setGravity(Gravity.CENTER);
            for (char c : keys[i].toCharArray()) {
                addKey(row, String.valueOf(c), 1);
            }
            // 删除键放在最后一行
            if (i == keys.length - 1) {
                // Delete gets weight 2, so the last letter row fills 7 + 2 = 9 of the 10 weight
                // units and the one-key province row fills 1 + 2 = 3, both centred.
                addKey(row, DELETE, 2);
            }
            keyboardView.addView(row);
        }
    }

    private void addKey(LinearLayout row, final String key, int weight) {
        TextView tv = new TextView(getContext());
        tv.setText(key);
        tv.setTextSize(16);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorText));
        tv.setBackgroundResource(R.drawable.bg_gray_rounded_rectangle_shape);
        tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 在末尾输入或删除
                if (!DELETE.equals(key)) {
                    append(key);
                } else if (length() > 0) {
                    getText().delete(length() - 1, length());
                }
                // Keeps the cursor at the end so the next key also lands after the last character.
                setSelection(length());
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(44), weight);
        params.setMargins(dp(2), dp(3), dp(2), dp(3));
        row.addView(tv, params);
    }

    private int dp(int value) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 gives
        // 4.5 + 0.5, truncated to 5.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
