package com.zalbevia.ryc;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zalbevia.ryc.base.BaseActivity;
import com.zalbevia.ryc.ui.login.LoginFragment;

/**
 * 登录页，承载 LoginFragment
 */
public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if (savedInstanceState == null) {
            loadRootFragment(R.id.fl_login_container, LoginFragment.newInstance(getIntent().getBooleanExtra(App.SYNC_LOGIN, false)));
        }
    }
}
