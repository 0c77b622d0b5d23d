/*
 * Base activity for the app's screens, built on the fragmentation library's SupportActivity. It
 * keeps one Timer that subclasses schedule repeating tasks on through startTimer, and onDestroy
 * discards it, so tasks stop with the screen. Toolbar helpers either fill a custom title view or
 * show the toolbar's own title with a back arrow. initStatusBar lets content draw under a
 * transparent status bar while a placeholder view takes the bar's height.
 */
package com.zalbevia.ryc.base;

import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbevia.ryc.R;

import java.util.Timer;
import java.util.TimerTask;

import me.yokeyword.fragmentation.SupportActivity;

public class BaseActivity extends SupportActivity {

    /**
     * Created eagerly so startTimer works without setup. stopTimer sets it to null, and startTimer
     * then makes a new one, because a cancelled Timer cannot schedule again.
     */
    protected Timer timer = new Timer();


    /**
     * 定时
     */
    protected void startTimer(TimerTask task, long delay, long period) {
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(task, delay, period);
    }

    protected void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    protected void stopTask(TimerTask task) {
        // Cancels only this task; the shared timer and its other tasks keep running.
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * 设置返回事件
     */
    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }

    protected void initToolbarLeftBack(String title, Toolbar toolbar) {
        // The custom title view is hidden here, so the toolbar's built-in title is the only one
        // shown.
        toolbar.findViewById(R.id.title).setVisibility(View.GONE);
        toolbar.setTitle(title);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.mipmap.btn_white_back);
        //点击返回按钮关闭页面
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the activity directly instead of going through onBackPressedSupport.
                finish();
            }
        });
    }

    protected void initToolbar(String title, Toolbar toolbar) {
        TextView viewById = toolbar.findViewById(R.id.title);
        viewById.setText(title);
    }

    public void toastGo(String str, int flag) {
        // Any flag other than 0 gives a long toast, so both 1 and -1 mean long.
        Toast.makeText(this, str, flag == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    }

    /**
     * 适配状态栏高度
     */
    protected void initStatusBar() {
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);

            // A view with id status_bar must already be in the layout when this is called, because
            // its result is used without a null check.
            View statusBar = findViewById(R.id.status_bar);
            statusBar.setVisibility(View.VISIBLE);
            //获取status_bar_height资源的ID
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                //根据资源ID获取响应的尺寸值
                int height = getResources().getDimensionPixelSize(resourceId);
                // If the dimension resource is missing or zero, the placeholder stays visible at
                // its layout height.
                if (height > 0) {
                    // These are LinearLayout params, so the placeholder is expected to sit
                    // directly inside a LinearLayout.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.height = height;

                    statusBar.setLayoutParams(params);
                }
            }

        } else {
            findViewById(R.id.status_bar).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled before super so that scheduled tasks end with the activity.
        stopTimer();

        super.onDestroy();
    }

}
