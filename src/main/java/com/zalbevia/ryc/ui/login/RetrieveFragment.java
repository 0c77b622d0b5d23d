/*
 * Runs the forgot-password screen: the user enters a phone number, asks for a verification code,
 * then submits the code with a new password typed twice. Asking for a code sets timerRunning,
 * starts a repeating MyTimerTask through the base fragment's timer and sends the request. Each
 * tick lowers the shared count and posts a message to TimeHandler, which updates the send-code
 * label on the handler's thread. When count runs out or timerRunning is cleared, the task stops
 * the timer and the handler restores the label and resets count to 60.
 */
package com.zalbevia.ryc.ui.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalbevia.ryc.R;
import com.zalbevia.ryc.base.BaseFragment;
import com.zalbevia.ryc.network.RYCallback;
import com.zalbevia.ryc.network.RemoteHelper;
import com.zalbevia.ryc.utils.StringUtils;
import com.zalbevia.ryc.utils.ValueUtils;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.TimerTask;

import retrofit2.Response;

/**
 * description: 忘记密码
 */
public class RetrieveFragment extends BaseFragment implements View.OnClickListener {

    private TextView tvSendCode;
    private EditText etPhone, etCode, etPassword1, etPassword2;
    /**
     * Seconds left in the countdown. It is written from the timer thread and from the handler,
     * hence volatile.
     */
    private volatile double count = 60;
    /**
     * Created with the fragment, so its messages are handled on the Looper of the thread that
     * builds this fragment.
     */
    private final TimeHandler handler = new TimeHandler(this);
    private MyTimerTask task;
    /**
     * Blocks a second code request while a countdown is active. A failed request clears it so the
     * countdown ends early.
     */
    private volatile boolean timerRunning;   //计时器是否启动

    public static RetrieveFragment newInstance() {
        Bundle args = new Bundle();
        RetrieveFragment fragment = new RetrieveFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_retrieve, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        initToolbarLeftBack("找回密码", toolbar);
        etPhone = view.findViewById(R.id.f_retrieve_phone_et);
        etCode = view.findViewById(R.id.f_retrieve_code_et);
        tvSendCode = view.findViewById(R.id.f_retrieve_send_code_tv);
        tvSendCode.setOnClickListener(this);
        etPassword1 = view.findViewById(R.id.f_retrieve_password1);
        etPassword2 = view.findViewById(R.id.f_retrieve_password2);

        view.findViewById(R.id.f_retrieve_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Read before the switch because both buttons need the phone number.
        String phoneStr = etPhone.getText().toString().trim();
        switch (v.getId()) {
            // Checks run in order: phone, code, both passwords non-empty, then the two passwords
            // equal. The first failure shows a toast and stops the request.
            case R.id.f_retrieve_btn:
                String code = etCode.getText().toString().trim();
                String password1 = etPassword1.getText().toString().trim();
                String password2 = etPassword2.getText().toString().trim();
                if (StringUtils.isEmpty(phoneStr)) {
                    toastGo("手机号码不能为空", 0);
                    return;
                }
                if (StringUtils.isEmpty(code)) {
                    toastGo("验证码不能为空", 0);
                    return;
                }
                if (StringUtils.isEmpty(password1) || StringUtils.isEmpty(password2)) {
                    toastGo("密码不能为空", 0);
                    return;
                }
                if (!password1.equals(password2)) {
                    toastGo("密码不一致", 0);
                    return;
                }
                submit(phoneStr, password1, password2, code);
                break;
            case R.id.f_retrieve_send_code_tv:  //发送验证码
                if (StringUtils.isEmpty(phoneStr)) {
                    toastGo("手机号码不能为空", 0);
                    return;
                }
                // Extra clicks during a countdown are ignored; the label is also disabled by the
                // first tick.
                if (!timerRunning) {
                    sendCode(phoneStr);
                }
                break;
        }
    }

    private void sendCode(String phoneStr) {
        // Set before the timer starts so the task's first run takes the counting branch.
        timerRunning = true;
        task = new MyTimerTask();
        // Zero delay means the first tick runs at once, showing "59秒" straight away.
        startTimer(task, 0, 1000);
        RemoteHelper.create().forgetPwdGetVerifyCode(phoneStr)
                .enqueue(new RYCallback() {
                    @Override
                    public void onSucce(Object data) {
                        toastGo("验证码发送成功", 0);
                    }

                    @Override
                    public void onFail(Response<Map<String, Object>> response, Throwable t) {
                        // The next tick sees this false, stops the timer and re-enables the label
                        // with count reset.
                        timerRunning = false;
                    }
                });
    }

    private void submit(String phoneStr, String pwd1, String pwd2, String code) {
        // Both password strings are sent, even though they were already checked to be equal.
        RemoteHelper.create().resetPwd(phoneStr, pwd1, pwd2, code)
                .enqueue(new RYCallback() {
                    @Override
                    public void onSucce(Object data) {
                        toastGo("密码修改成功", 1);
                        // Leaves this screen only after the server accepts the reset.
                        pop();
                    }
                });
    }

    class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            // With count starting at 60, ticks 1 to 60 show 59 down to 0. The next tick takes the
            // else branch, giving about a 60-second wait.
            if (count > 0 && timerRunning) {
                count--;
                handler.sendEmptyMessage(1);
            } else {
                stopTimer();
                stopTask(task);
                timerRunning = false;
                handler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Static and holding only a WeakReference, so queued messages do not keep the fragment
     * reachable.
     */
    private static class TimeHandler extends Handler {
        WeakReference<RetrieveFragment> fragment;

        TimeHandler(RetrieveFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            RetrieveFragment mFragment = fragment.get();
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 0 restores the label and resets count so a later request starts a fresh
                // 60-second countdown.
                case 0://计时器结束
                    mFragment.tvSendCode.setText("重新发送");
                    mFragment.count = 60;
                    mFragment.tvSendCode.setEnabled(true);
                    break;
                case 1: //计时器运行
                    mFragment.tvSendCode.setEnabled(false);
                    // Prints count with no decimal places, so 59.0 shows as "59秒".
                    mFragment.tvSendCode.setText(ValueUtils.toDecimal(mFragment.count, 0) + "秒");
                    break;
            }
        }
    }
}
