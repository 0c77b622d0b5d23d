/*
 * Parking home tab with two entries: one opens plate entry to pay a parking fee, the other opens
 * the charging discount form. Both screens are started through the parent fragment's start, not
 * this fragment's own, so this tab only works when hosted inside a BaseFragment.
 */
package com.zalbevia.ryc.ui.park;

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
 * 停车
 */

public class ParkFragment extends BaseFragment implements View.OnClickListener {


    public static ParkFragment newInstance() {
        Bundle args = new Bundle();
        ParkFragment fragment = new ParkFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_park, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // Uses initToolbar rather than initToolbarLeftBack, so this tab has no back arrow, unlike
        // the screens it opens.
        initToolbar("停车", toolbar);
        View btnLayout1 = view.findViewById(R.id.f_park_btn_layout1);
        View btnLayout2 = view.findViewById(R.id.f_park_btn_layout2);
        btnLayout1.setOnClickListener(this);
        btnLayout2.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The parent fragment is cast to BaseFragment in both cases; a parent of another type
            // throws ClassCastException on tap.
            case R.id.f_park_btn_layout1:
                ((BaseFragment) getParentFragment()).start(EnterLicensePlateFragment.newInstance());
                break;
            case R.id.f_park_btn_layout2:
                ((BaseFragment) getParentFragment()).start(ParkDiscountsFragment.newInstance());
                break;
        }
    }
}
