/*
 * Shows the "me" tab: the user name, a masked account phone number, and entry points to recharge
 * records, recharge, wallet, personal centre and recharge cards. Account data is reloaded when the
 * view is created, when the fragment is shown again, and when an EventBus event reports a payment
 * or charge change. Each load also copies the balance, account level and charge flag into static
 * fields on App, and the recharge entry reads the level from there. Navigation goes through the
 * parent fragment, which must be a BaseFragment.
 */
package com.zalbevia.ryc.ui.me;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalbevia.ryc.App;
import com.zalbevia.ryc.R;
import com.zalbevia.ryc.base.BaseFragment;
import com.zalbevia.ryc.event.RefreshMessageEvent;
import com.zalbevia.ryc.network.RYCallback;
import com.zalbevia.ryc.network.RemoteHelper;
import com.zalbevia.ryc.utils.PhoneUtils;
import com.zalbevia.ryc.utils.ValueUtils;
import com.zalbevia.ryc.widget.WarnDialogFragment;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * description: 我的主界面
 */
public class MeFragment extends BaseFragment implements View.OnClickListener {

    private TextView tvName, tvAccPho;
    private ImageView ivHead;
    private WarnDialogFragment dialogFragment;
    /**
     * Balance text from the last load, passed to the wallet screen. It stays "0" until a load
     * succeeds.
     */
    private String moneyStr = "0";


    public static MeFragment newInstance() {
        Bundle args = new Bundle();
        MeFragment fragment = new MeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_me, container, false);
        // Registered here and unregistered in onDestroyView, so each created view pairs one
        // register with one unregister.
        EventBus.getDefault().register(this);
        initView(view);
        load();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            load();
        }
    }

    private void initView(View view) {
        ivHead = view.findViewById(R.id.f_me_head_portrait_iv);
        tvName = view.findViewById(R.id.f_me_head_name_tv);
        tvAccPho = view.findViewById(R.id.f_me_account_phone_tv);

        view.findViewById(R.id.f_me_recharge_record).setOnClickListener(this);
        view.findViewById(R.id.f_me_call_phone).setOnClickListener(this);
        view.findViewById(R.id.f_me_pay_layout).setOnClickListener(this);
        view.findViewById(R.id.f_me_wallet_layout).setOnClickListener(this);
        view.findViewById(R.id.f_me_account_layout).setOnClickListener(this);
        view.findViewById(R.id.f_me_recharge_card).setOnClickListener(this);

        // Confirmation dialog for the phone call. The first listener only closes it; the second
        // closes it and dials the fixed number.
        dialogFragment = new WarnDialogFragment();
        dialogFragment.initDialog(new WarnDialogFragment.WarnClickListener() {
            @Override
            public void onClick(View view) {
                dialogFragment.dismiss();
            }
        }, new WarnDialogFragment.WarnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogFragment.dismiss();
                        PhoneUtils.call("4000000000", App.getContext());
                    }
                }, getString(R.string.tv_ts), getString(R.string.tv_bh),
                getString(R.string.tv_qx), getString(R.string.tv_4008261235));
    }


    private void load() {
        RemoteHelper.getAccountInfo().enqueue(new RYCallback() {
            @Override
            public void onSucce(Object data) {
                // A non-map response becomes an empty map, so each field below reads as its
                // fallback value.
                Map<String, Object> map = ValueUtils.getValue(data, new HashMap<String, Object>());

                //用户名
                String userNameStr = "用户名：" + ValueUtils.getString(map.get("userName"));
                tvName.setText(userNameStr);

                //账号
                String phoneStr = ValueUtils.getString(map.get("phone"));
                // Only numbers longer than 7 characters are masked. Indices 3 to 7 become '*', so
                // "12345678901" shows as "123*****901" and "12345678" shows as "123*****".
                if (!TextUtils.isEmpty(phoneStr) && phoneStr.length() > 7) {
                    StringBuilder result = new StringBuilder();
                    char ch;
                    for (int i = 0; i < phoneStr.length(); i++) {
                        ch = phoneStr.charAt(i);
                        if (i >= 3 && i <= 7) {
                            result.append('*');
                        } else {
                            result.append(ch);
                        }
                    }
                    phoneStr = result.toString();
                }
                String acc = "账号：" + phoneStr;
                tvAccPho.setText(acc);

                // Kept both on this fragment for the wallet screen and on App for other screens.
                moneyStr=ValueUtils.getString(map.get("moneyStr"));
                App.moneyStr = moneyStr;
                // Read by the recharge click: level 0 may recharge, level 1 is a sub-account,
                // anything else is refused.
                App.level = ValueUtils.getInt(map.get("level"));
                App.isCharge = ValueUtils.getInt(map.get("isCharge"));
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.f_me_recharge_record://充值记录
                ((BaseFragment) getParentFragment()).start(RechargeRecordFragmemt.newInstance());
                break;
            case R.id.f_me_call_phone://拨打电话
                dialogFragment.show(getFragmentManager(), "dial");
                break;
            case R.id.f_me_pay_layout://账号充值
                // App.level holds whatever the most recent load stored, so a click before any
                // successful load uses its prior value.
                if (App.level == 0) {
                    ((BaseFragment) getParentFragment()).start(PayGoFragment.newInstance());
                } else if (App.level == 1) {
                    toastGo("当前子账号无法充值", 1);
                } else {
                    toastGo("当前无法充值，请稍后重试", 0);
                }
                break;
            case R.id.f_me_wallet_layout://我的钱包
                ((BaseFragment) getParentFragment()).start(WalletFragment.newInstance(moneyStr));
                break;
            case R.id.f_me_account_layout://个人中心
                ((BaseFragment) getParentFragment()).start(UserFragment.newInstance());
                break;
            case R.id.f_me_recharge_card://充值卡账户
                ((BaseFragment) getParentFragment()).start(RechargeCardFragmemt.newInstance());
                break;
        }
    }

    /**
     * Runs on the main thread because the reload it triggers ends by updating views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshMessageEvent messageEvent) {
        // Only these two refresh names reload the account; other RefreshMessageEvents are ignored.
        if ("payVerifyOk".equals(messageEvent.getRefreshName())
                || "ChargeDetailsActivity".equals(messageEvent.getRefreshName())) {
            load();
        }
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }
}
