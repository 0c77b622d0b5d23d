package com.zalbevia.ryc;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zalbevia.ryc.base.BaseActivity;
import com.zalbevia.ryc.ui.HomeFragment;

/**
 * 主页面，承载 HomeFragment
 */
public class HomeActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        if (savedInstanceState == null) {
            loadRootFragment(R.id.a_home_container, HomeFragment.newInstance());
        }
    }
}
