/*
 * Shows the wallet balance and entry points for recharging and viewing recharge history. The
 * balance passed in as an argument is shown first, formatted to two decimals. A fresh account-info
 * request then replaces it and also updates App.moneyStr, App.level and App.isCharge. App.level
 * decides what the pay button does. The fragment is registered with EventBus between onCreateView
 * and onDestroyView, and a "payVerifyOk" event triggers another reload.
 */
package com.zalbevia.ryc.ui.me;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalbevia.ryc.App;
import com.zalbevia.ryc.R;
import com.zalbevia.ryc.base.BaseBackFragment;
import com.zalbevia.ryc.event.RefreshMessageEvent;
import com.zalbevia.ryc.network.RYCallback;
import com.zalbevia.ryc.network.RemoteHelper;
import com.zalbevia.ryc.utils.ValueUtils;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 钱包
 */
public class WalletFragment extends BaseBackFragment implements View.OnClickListener {


    /**
     * Stores the given balance text under the MONEYSTR key, and onCreate reads it back.
     */
    public static WalletFragment newInstance(String mondyStr) {
        Bundle args = new Bundle();
        args.putString(MONEYSTR, mondyStr);
        WalletFragment fragment = new WalletFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments moneyStr keeps its default "0".
        if (getArguments() != null)
            moneyStr = getArguments().getString(MONEYSTR);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_me_wallet, container, false);
        EventBus.getDefault().register(this);
        initView(view);
        load();
        return view;
    }

    private void initView(View view) {
        initToolbarLeftBack("钱包", view.findViewById(R.id.toolbar));
        view.findViewById(R.id.f_wallet_pay_btn).setOnClickListener(this);
        view.findViewById(R.id.f_wallet_pay_record_tv).setOnClickListener(this);
        tvMoney = view.findViewById(R.id.f_wallet_money_tv);
        // Shows the passed-in balance straight away, so the field isn't blank while load is in
        // flight.
        tvMoney.setText(ValueUtils.toDecimal(moneyStr, 2));
    }

    private TextView tvMoney;
    private String moneyStr = "0";

    private static final String MONEYSTR = "MONEYSTR";

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.f_wallet_pay_btn:
                // Level 0 opens the recharge screen. Level 1 shows a message that a sub-account
                // can't recharge. Any other value shows a try-again message. The check reads
                // App.level as it stands at the time of the tap, which load overwrites when its
                // response arrives.
                if (App.level == 0) {
                    start(PayGoFragment.newInstance());
                } else if (App.level == 1) {
                    toastGo("当前子账号无法充值", 1);
                } else {
                    toastGo("当前无法充值，请稍后重试", 0);
                }
                break;
            case R.id.f_wallet_pay_record_tv:
                start(PayRecordFragment.newInstance());
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshMessageEvent event) {
        // Reloads after a payment is verified, so the shown balance and the App fields catch up
        // with the recharge.
        if ("payVerifyOk".equals(event.getRefreshName())) {
            load();
        }
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    private void load() {
        RemoteHelper.getAccountInfo().enqueue(new RYCallback() {
            @Override
            public void onSucce(Object value) {
                Map<String, Object> map = ValueUtils.getValue(value, new HashMap<String, Object>());
                // The new balance is shown here and also copied into App's static fields, where
                // other screens read it.
                moneyStr = ValueUtils.getString(map.get("moneyStr"));
                tvMoney.setText(ValueUtils.toDecimal(moneyStr, 2));
                App.moneyStr = moneyStr;
                App.level = ValueUtils.getInt(map.get("level"));
                App.isCharge = ValueUtils.getInt(map.get("isCharge"));
            }
        });
    }
}
