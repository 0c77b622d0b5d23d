/*
 * Tops up the account with a recharge card. The user enters a card number and password, and both
 * must be non-empty after trimming before cardRecharge is sent. The button stays disabled while
 * the request is pending. On success the screen closes and a payVerifyOk event is posted; a
 * separate link opens the recharge rules page.
 */
package com.zalbevia.ryc.ui.me.pay;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.zalbevia.ryc.R;
import com.zalbevia.ryc.RulesExplainActivity;
import com.zalbevia.ryc.base.BaseFragment;
import com.zalbevia.ryc.event.RefreshMessageEvent;
import com.zalbevia.ryc.network.RYCallback;
import com.zalbevia.ryc.network.RemoteHelper;
import com.zalbevia.ryc.utils.StringUtils;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

public class RechargeCardFragment extends BaseFragment implements View.OnClickListener {
    private EditText etNum;
    private EditText etPassword;
    private View btn;

    public static RechargeCardFragment newInstance() {
        Bundle args = new Bundle();
        RechargeCardFragment fragment = new RechargeCardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_me_pay_recharge_card, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        etNum = view.findViewById(R.id.f_recharge_card_number_et);
        etPassword = view.findViewById(R.id.f_recharge_card_password_et);
        btn = view.findViewById(R.id.f_recharge_card_save_btn);
        btn.setOnClickListener(this);
        view.findViewById(R.id.f_card_pay_rules_tv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.f_recharge_card_save_btn: {
                // Trimmed first, so input made only of spaces counts as empty and is rejected with
                // a toast.
                String num = etNum.getText().toString().trim();
                if (StringUtils.isEmpty(num)) {
                    toastGo("卡号不能为空", Toast.LENGTH_SHORT);
                    return;
                }
                String password = etPassword.getText().toString().trim();
                if (StringUtils.isEmpty(password)) {
                    toastGo("密码不能为空", Toast.LENGTH_SHORT);
                    return;
                }
                // Re-enabled by both callbacks, so only one card request can be pending at a time.
                btn.setClickable(false);
                RemoteHelper.create().cardRecharge(num, password).enqueue(new RYCallback() {
                    @Override
                    public void onSucce(Object body) {
                        btn.setClickable(true);
                        toastGo("充值卡充值成功", Toast.LENGTH_LONG);
                        // The screen is closed before the payVerifyOk event is posted;
                        // CashFragment posts the same event after a WeChat payment, so listeners
                        // treat both top-ups alike.
                        _mActivity.onBackPressed();
                        EventBus.getDefault().post(new RefreshMessageEvent("payVerifyOk"));
                    }

                    @Override
                    public void onFail(Response<Map<String, Object>> response, Throwable t) {
                        btn.setClickable(true);
                    }
                });
            }
            break;
            case R.id.f_card_pay_rules_tv: {
                // Opens the same rules page with the same name extra as CashFragment uses.
                Intent intent = new Intent(_mActivity, RulesExplainActivity.class);
                intent.putExtra("name", "充值协议");
                startActivity(intent);
            }
            break;
            default:
                break;
        }
    }
}
