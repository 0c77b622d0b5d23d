package com.zalbevia.ryc.ui.splash;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalbevia.ryc.HomeActivity;
import com.zalbevia.ryc.R;
import com.zalbevia.ryc.base.BaseFragment;
import com.zalbevia.ryc.utils.SPUtils;

/**
 * 引导页最后一页：进入应用，不再显示引导页
 */
public class SplashTwoFragment extends BaseFragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_splash_two, container, false);
        view.findViewById(R.id.f_splash_two_btn).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        SPUtils.setShowSplash(_mActivity, false);
        startActivity(new Intent(_mActivity, HomeActivity.class));
        _mActivity.finish();
    }
}
