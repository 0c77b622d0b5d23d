/*
 * Signs a user in from the user-name and password fields and decides where to go afterwards.
 * onCreate reads the syncLogin flag from the arguments and subscribes to RefreshMessageEvent until
 * onDestroy, so a registration finished in RegisterFragment can refill the user-name field. The
 * login button checks both fields and sends one request at a time, using the shared isClick flag.
 * On success it stores the token and credentials in App, then finishes the hosting activity, first
 * opening HomeActivity unless syncLogin is set. The other taps open retrieval or registration, or
 * toggle password visibility.
 */
package com.zalbevia.ryc.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalbevia.ryc.App;
import com.zalbevia.ryc.HomeActivity;
import com.zalbevia.ryc.R;
import com.zalbevia.ryc.base.BaseFragment;
import com.zalbevia.ryc.event.RefreshMessageEvent;
import com.zalbevia.ryc.network.RYCallback;
import com.zalbevia.ryc.network.RemoteHelper;
import com.zalbevia.ryc.utils.StringUtils;
import com.zalbevia.ryc.utils.ValueUtils;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Response;

/**
 * 登录
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener {

    private EditText etUserName;
    private EditText etPassword;
    private boolean showPassword;
    //true是同步登录，用于从游客登录到个人页面
    private boolean syncLogin = false;

    public static LoginFragment newInstance(boolean syncLogin) {
        Bundle args = new Bundle();
        args.putBoolean(App.SYNC_LOGIN, syncLogin);
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        if (getArguments() != null) {
            // getBoolean returns false when the key is missing, so an open without the flag
            // behaves as a normal login that starts HomeActivity afterwards.
            this.syncLogin = getArguments().getBoolean(App.SYNC_LOGIN);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        view.findViewById(R.id.f_login_tv_retrieve).setOnClickListener(this);
        view.findViewById(R.id.f_login_tv_register).setOnClickListener(this);
        view.findViewById(R.id.f_login_btn).setOnClickListener(this);

        etUserName = view.findViewById(R.id.f_login_user_name_et);
        etPassword = view.findViewById(R.id.f_login_password_et);
        showPassword = false;
        view.findViewById(R.id.f_login_show_password_iv).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.f_login_tv_retrieve:   //找回密码
                start(RetrieveFragment.newInstance());
                break;
            case R.id.f_login_tv_register: //注册
                start(RegisterFragment.newInstance());
                break;
            case R.id.f_login_btn: //登录
                // Both values are trimmed, so input made only of spaces counts as empty, and the
                // trimmed password is what gets sent and stored.
                final String userName = etUserName.getText().toString().trim();
                final String password = etPassword.getText().toString().trim();
                if (StringUtils.isEmpty(userName)) {
                    toastGo("用户名不能为空", 0);
                    return;
                }
                if (StringUtils.isEmpty(password)) {
                    toastGo("密码不能为空", 0);
                    return;
                }

                // isClick blocks a second request while one is in flight. Both callbacks below
                // clear it, so a failed login can be tried again.
                if (isClick) {
                    return;
                }
                isClick = true;

                RemoteHelper.loginByApp(userName, password).enqueue(new RYCallback() {
                    @Override
                    public void onSucce(Object data) {
                        toastGo("登录成功", 0);
                        isClick = false;
                        Map<String, Object> map = ValueUtils.getValue(data, new HashMap<String, Object>());
                        //登录成功
                        App.setLoginToken(map.get("token"));
                        App.setLoginUserName(userName);
                        App.setLoginUserPassword(password);

                        // HomeFragment sets syncLogin when a visitor taps a locked tab, so that
                        // case only finishes this activity. A normal login opens HomeActivity
                        // first.
                        if (!syncLogin) {
                            Intent intent = new Intent(getContext(), HomeActivity.class);
                            startActivity(intent);
                        }
                        _mActivity.finish();
                    }

                    @Override
                    public void onFail(Response<Map<String, Object>> response, Throwable t) {
                        isClick = false;
                    }
                });
                break;
            case R.id.f_login_show_password_iv:
                if (showPassword) {
                    // The first tap finds showPassword false and switches to plain text. The next
                    // tap finds it true and masks the field again.
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);
                }
                showPassword = !showPassword;
                break;
        }
    }


    /**
     * 注册事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshMessageEvent messageEvent) {
        // RegisterFragment posts goLogin after storing the registered phone number as the login
        // user name, so this puts that number into the field.
        if ("goLogin".equals(messageEvent.getRefreshName())) {
            etUserName.setText(App.getLoginUserName());
        }
    }


    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
