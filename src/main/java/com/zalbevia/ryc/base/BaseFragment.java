/*
 * Base fragment that mirrors the activity base, with one Timer per fragment started by startTimer
 * and discarded by stopTimer, plus toolbar title helpers and a toast helper. The timer is tied to
 * the view lifecycle through onDestroyView. getContext falls back to the application context when
 * the fragment is detached.
 */
package com.zalbevia.ryc.base;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbevia.ryc.App;
import com.zalbevia.ryc.R;

import java.util.Timer;
import java.util.TimerTask;

import me.yokeyword.fragmentation.SupportFragment;

public class BaseFragment extends SupportFragment {
    public boolean isClick = false;

    protected Timer timer = new Timer();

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
        if (task != null) {
            task.cancel();
        }
    }

    @Override
    public void onStart() {
        // Hides any open keyboard each time the fragment starts, before the library's own onStart
        // runs.
        hideSoftInput();
        super.onStart();
    }

    @Override
    public Context getContext() {
        FragmentActivity mainActivity = getActivity();
        // A detached fragment gets the application context instead of null, so callers need no
        // null check.
        if (mainActivity == null) {
            return App.getContext();
        } else {
            return mainActivity;
        }
    }

    protected void initToolbarLeftBack(String title, Toolbar toolbar) {
        toolbar.findViewById(R.id.title).setVisibility(View.GONE);
        toolbar.setTitle(title);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.mipmap.btn_white_back);
        //点击返回按钮执行返回
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the hosting activity's back handling rather than popping this
                // fragment directly.
                _mActivity.onBackPressed();
            }
        });
    }

    protected void initToolbar(String title, Toolbar toolbar) {
        TextView viewById = toolbar.findViewById(R.id.title);
        viewById.setText(title);
    }

    public void toastGo(String str, int flag) {
        Toast.makeText(_mActivity, str, flag == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDestroyView() {
        // Because the timer is dropped here, a fragment coming back from the back stack gets a
        // fresh Timer on its next startTimer.
        stopTimer();

        super.onDestroyView();
    }
}
