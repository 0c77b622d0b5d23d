/*
 * Drives a password reset by SMS code for the phone number passed in through newInstance. The
 * screen shows the number partly masked. Tapping tvSendCode requests a code and starts a 60-second
 * countdown, and the confirm button checks the three fields before calling resetPwd. MyTimerTask
 * runs the countdown off the UI thread and only posts messages to TimeHandler, which rewrites
 * tvSendCode. timerRunning and count are shared by the task, the handler and the send-code
 * callbacks. A successful reset clears the stored login token and password and returns to
 * LoginActivity.
 */
package com.zalbevia.ryc.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalbevia.ryc.App;
import com.zalbevia.ryc.LoginActivity;
import com.zalbevia.ryc.R;
import com.zalbevia.ryc.base.BaseBackFragment;
import com.zalbevia.ryc.network.RYCallback;
import com.zalbevia.ryc.network.RemoteHelper;
import com.zalbevia.ryc.utils.StringUtils;
import com.zalbevia.ryc.utils.ValueUtils;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.TimerTask;

import retrofit2.Response;

public class PasswordChangeFragment extends BaseBackFragment implements View.OnClickListener {

    /**
     * Bundle key under which newInstance stores the phone number that onCreate reads back into
     * phone.
     */
    private static final String PHONE = "PHONE";
    private TextView tvSendCode;
    private String phone;

    public static PasswordChangeFragment newInstance(String phone) {
        Bundle args = new Bundle();
        args.putString(PHONE, phone);
        PasswordChangeFragment fragment = new PasswordChangeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // phone stays null when the fragment was built without arguments.
            phone = getArguments().getString(PHONE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_me_password_change, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {

        initToolbarLeftBack("修改密码", view.findViewById(R.id.toolbar));

        TextView tvMarked = view.findViewById(R.id.f_password_change_marked_tv);
        // Local copy used only for display, so the field keeps the full number for the code and
        // reset requests.
        String phone = this.phone;
        // Numbers of nine or more characters keep indices 0-2 and 9 onward and replace indices 3-8
        // with six asterisks, so 12345678901 becomes 123******01; shorter numbers are shown
        // unmasked.
        if (!TextUtils.isEmpty(this.phone) && this.phone.length() > 8) {
            StringBuilder phoneBuilder = new StringBuilder();
            for (int i = 0; i < this.phone.length(); i++) {
                char chr = this.phone.charAt(i);
                if (i < 3 || i > 8) {

                    phoneBuilder.append(chr);
                } else {
                    phoneBuilder.append('*');
                }
            }
            phone = phoneBuilder.toString();
        }
        tvMarked.setText("发送验证码至 +86 " + phone);


        etVerificationCode = view.findViewById(R.id.f_password_change_verification_code_et);
        tvSendCode = view.findViewById(R.id.f_password_change_send_code_tv);
        tvSendCode.setOnClickListener(this);
        etPassword1 = view.findViewById(R.id.f_password_change_password1_et);
        etPassword2 = view.findViewById(R.id.f_password_change_password2_et);
        view.findViewById(R.id.f_password_change_btn).setOnClickListener(this);
    }

    private EditText etPassword1;
    private EditText etPassword2;
    private EditText etVerificationCode;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.f_password_change_btn:
                // Fields are trimmed, so surrounding spaces never become part of the password or
                // code sent.
                String password1 = etPassword1.getText().toString().trim();
                String password2 = etPassword2.getText().toString().trim();
                String verificationCode = etVerificationCode.getText().toString().trim();
                // Checks run in this order and only the first failing one is toasted; the request
                // goes out only when both passwords are non-empty and equal and a code is present.
                if (StringUtils.isEmpty(password1) || StringUtils.isEmpty(password2)) {
                    toastGo("密码不能为空", 0);
                } else if (!password1.equals(password2)) {
                    toastGo("密码不一致", 0);
                } else if (StringUtils.isEmpty(verificationCode)) {
                    toastGo("验证码不能为空", 0);
                } else {
                    passwordChange(password1, password2, verificationCode);
                }
                break;
            case R.id.f_password_change_send_code_tv:
                // timerRunning blocks a second send while a countdown is in progress.
                if (!timerRunning) sendCode();
                break;
        }
    }

    private void passwordChange(String password1, String password2, String verificationCode) {
        RemoteHelper.create().resetPwd(phone, password1, password2, verificationCode).enqueue(new RYCallback() {
            @Override
            public void onSucce(Object body) {
                toastGo("密码修改成功", 1);
                // Stored credentials are cleared before LoginActivity opens, so the user must sign
                // in with the new password; finishing the host activity takes this screen off the
                // back stack.
                App.setLoginToken("");
                App.setLoginUserPassword("");
                // 返回登录页面
                Intent intent = new Intent(_mActivity, LoginActivity.class);
                startActivity(intent);
                _mActivity.finish();
            }
        });
    }

    /**
     * True from sendCode until MyTimerTask stops; a failed code request clears it early, which
     * makes the next tick end the countdown.
     */
    private boolean timerRunning;
    /**
     * Seconds left in the countdown; MyTimerTask decrements it and TimeHandler message 0 puts it
     * back to 60.
     */
    private double count = 60;
    private final TimeHandler handler = new TimeHandler(this);

    /**
     * Holds the fragment only weakly so queued messages do not keep it alive. Message 1 disables
     * tvSendCode and shows the remaining seconds, passed through ValueUtils.toDecimal with 0
     * digits, followed by 秒. Message 0 restores the resend text, resets count to 60 and enables
     * the view again.
     */
    private static class TimeHandler extends Handler {
        WeakReference<PasswordChangeFragment> fragment;

        TimeHandler(PasswordChangeFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            PasswordChangeFragment fragment = this.fragment.get();
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    fragment.tvSendCode.setText("重新发送");
                    fragment.count = 60;
                    fragment.tvSendCode.setEnabled(true);
                    break;
                case 1:
                    fragment.tvSendCode.setEnabled(false);
                    String ms = ValueUtils.toDecimal(fragment.count, 0) + "秒";
                    fragment.tvSendCode.setText(ms);
                    break;
            }
        }
    }

    private MyTimerTask task;

    private void sendCode() {
        // Set before the countdown starts so that further taps during the request are ignored.
        timerRunning = true;
        task = new MyTimerTask();
        // With a delay of 0 the first tick runs at once: count drops from 60 to 59 and the view
        // shows 59 seconds.
        startTimer(task, 0, 1000);

        // 发送验证码
        RemoteHelper.create()
                .forgetPwdGetVerifyCode(phone)
                .enqueue(new RYCallback() {
                    @Override
                    public void onSucce(Object body) {
                        toastGo("验证码发送成功", 0);
                    }

                    @Override
                    public void onFail(Response<Map<String, Object>> response, Throwable t) {
                        // Only clears the flag; the running task sees it on its next tick, stops
                        // itself and resets the button through message 0.
                        timerRunning = false;
                    }
                });
    }

    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            // The task runs every 1000 ms, so 60 ticks give a 60-second countdown. It stops when
            // count reaches 0 or timerRunning is cleared.
            if (count > 0 && timerRunning) {
                count--;
                handler.sendEmptyMessage(1);
            } else {
                stopTimer();
                stopTask(task);
                // Clearing the flag lets the next tap on tvSendCode start a new send, and message
                // 0 restores the view and count for it.
                timerRunning = false;
                handler.sendEmptyMessage(0);
            }
        }
    }
}
