package com.zalbevia.ryc.ui.serve;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalbevia.ryc.R;
import com.zalbevia.ryc.base.BaseFragment;

/**
 * 服务
 */
public class ServeFragment extends BaseFragment {

    public static ServeFragment newInstance() {
        Bundle args = new Bundle();
        ServeFragment fragment = new ServeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_serve, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        initToolbar("服务", toolbar);
        return view;
    }
}
