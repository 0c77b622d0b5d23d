package com.zalbevia.ryc;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.zalbevia.ryc.base.BaseActivity;
import com.zalbevia.ryc.event.RefreshMessageEvent;
import com.zalbevia.ryc.network.RYCallback;
import com.zalbevia.ryc.network.RemoteHelper;
import com.zalbevia.ryc.utils.ValueUtils;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

/**
 * 充值结果：显示金额，轮询订单状态，支付完成后通知刷新余额
 */
public class PayVerifyActivity extends BaseActivity implements View.OnClickListener {
    private String money, orderNum;
    private TextView tvStatus;
    private boolean isDestroy = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        money = getIntent().getStringExtra("money");
        orderNum = getIntent().getStringExtra("orderNum");
        setContentView(R.layout.activity_pay_verify);
        initView();
        verifyPay();
    }

    private void initView() {
        initStatusBar();
        initToolbarLeftBack("充值结果", findViewById(R.id.toolbar));
        ((TextView) findViewById(R.id.a_pay_verify_money_tv)).setText(ValueUtils.getPrice(money, "元"));
        tvStatus = findViewById(R.id.a_pay_verify_status_tv);
        tvStatus.setText("未支付");
        findViewById(R.id.a_pay_verify_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.a_pay_verify_btn) {
            finish();
        }
    }

    private void verifyPay() {
        if (isDestroy) {
            return;
        }
        RemoteHelper.create().orderNumQuery(orderNum).enqueue(new RYCallback() {
            @Override
            public void onSucce(Object body) {
                Map<String, Object> valueMap = ValueUtils.getValue(body, new HashMap<String, Object>());
                switch (ValueUtils.getInt(valueMap.get("status"))) {
                    case 0:
                        tvStatus.setText("预处理");
                        reVerifyPay();
                        break;
                    case 1:
                        tvStatus.setText("消息接受处理中");
                        reVerifyPay();
                        break;
                    case 2:
                        tvStatus.setText("支付完成");
                        // 余额已变，通知我的页面和钱包刷新
                        EventBus.getDefault().post(new RefreshMessageEvent("payVerifyOk"));
                        break;
                }
            }

            @Override
            public void onFail(Response<Map<String, Object>> response, Throwable t) {
                reVerifyPay();
            }
        });
    }

    private void reVerifyPay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                verifyPay();
            }
        }, 6000);
    }

    @Override
    protected void onDestroy() {
        isDestroy = true;
        super.onDestroy();
    }
}
