/*
 * Lets the user pick a preset top-up amount or type one. It shows the total after any active
 * recharge rule, then starts an Alipay or WeChat payment for the chosen amount. Every amount
 * change goes through setTvMoney, which stores the rounded amount in money, fetches the current
 * rule, and writes the total and the rule period into two labels. goPay reads money and payType.
 * The Alipay order string is paid inside MyTimerTask, and its result returns through PayHandler to
 * handleMessage. The WeChat outcome arrives later as a RefreshMessageEvent named wxPay.
 */
package com.zalbevia.ryc.ui.me.pay;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.zalbevia.ryc.PayVerifyActivity;
import com.zalbevia.ryc.R;
import com.zalbevia.ryc.RulesExplainActivity;
import com.zalbevia.ryc.base.BaseFragment;
import com.zalbevia.ryc.event.RefreshMessageEvent;
import com.zalbevia.ryc.network.RYCallback;
import com.zalbevia.ryc.network.RemoteHelper;
import com.zalbevia.ryc.utils.StringUtils;
import com.zalbevia.ryc.utils.ValueUtils;
import com.zalbevia.ryc.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Response;

public class CashFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Amount to pay, rounded to two decimals by setTvMoney; goPay refuses it while it is zero or
     * below.
     */
    private double money = 0;
    private TextView tv100;
    private TextView tv200;
    private TextView tv300;
    private TextView tv500;
    private TextView tv800;
    private TextView tv1000;
    private EditText etMoney;
    private TextWatcher textWatcher;
    private TextView tvMoney;
    private TextView tvTime;
    /**
     * The value zfb selects the Alipay branch of goPay and wx the WeChat branch; any other value
     * only re-enables the button.
     */
    private String payType = "zfb";
    private ImageView ivZfb;
    private ImageView ivWx;
    private Button btn;
    /**
     * Last text the watcher produced or accepted; an event whose text equals it is ignored, which
     * stops the truncating setText from running the watcher a second time.
     */
    private String lastText;
    /**
     * Both are set by the Alipay order response and read later by MyTimerTask: data for orderNum,
     * orderInfo for the pay call.
     */
    private Map<String, Object> data;
    private String orderInfo;
    private MyTimerTask task;

    public static CashFragment newInstance() {
        Bundle args = new Bundle();
        CashFragment fragment = new CashFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_me_cash, container, false);
        // Paired with unregister in onDestroyView; EventBus rejects a second register of the same
        // subscriber, so the two calls must stay balanced.
        EventBus.getDefault().register(this);
        initView(view);
        return view;
    }

    private void initView(View view) {
        view.findViewById(R.id.f_cash_pay_rules_tv).setOnClickListener(this);
        tv100 = view.findViewById(R.id.f_cash_money_100_tv);
        tv200 = view.findViewById(R.id.f_cash_money_200_tv);
        tv300 = view.findViewById(R.id.f_cash_money_300_tv);
        tv500 = view.findViewById(R.id.f_cash_money_500_tv);
        tv800 = view.findViewById(R.id.f_cash_money_800_tv);
        tv1000 = view.findViewById(R.id.f_cash_money_1000_tv);
        tv100.setOnClickListener(this);
        tv200.setOnClickListener(this);
        tv300.setOnClickListener(this);
        tv500.setOnClickListener(this);
        tv800.setOnClickListener(this);
        tv1000.setOnClickListener(this);
        etMoney = view.findViewById(R.id.f_cash_money_et);
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When a preset clears the box, setTvMoney has already set isCancel before
                // setText(""), so this branch absorbs that event instead of calling setTvMoney
                // again; money is then overwritten with the preset amount.
                if (isCancel && StringUtils.isEmpty(s)) {
                    money = 0;
                    return;
                }
                // A trailing dot is left alone so the user can keep typing, e.g. "12." waits for
                // the next digit.
                if (s.toString().endsWith(".") || s.toString().equals(lastText)) {
                    return;
                }

                // 超过两位小数时截断为两位
                if (s.toString().contains(".") && s.toString().split("\\.")[1].length() >= 3) {
                    // For "12.345" the fraction has 3 digits, so the substring keeps 6 - 3 + 2 = 5
                    // chars, "12.34"; lastText is set before setText so the nested event sees
                    // equal text and returns at the check above.
                    int i = s.toString().split("\\.")[1].length();
                    lastText = s.toString().substring(0, s.toString().length() - i + 2);
                    etMoney.setText(lastText);
                }

                // 截断后读框里的文本，否则 s 仍是未截断的值，会被四舍五入
                lastText = ValueUtils.toDecimal(ValueUtils.getDouble(etMoney.getText()), 2);
                // Passing false marks the amount as typed, so a highlighted preset is greyed out
                // on the next call.
                setTvMoney(ValueUtils.getDouble(lastText), false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        etMoney.addTextChangedListener(textWatcher);
        tvMoney = view.findViewById(R.id.f_cash_money_tv);
        tvTime = view.findViewById(R.id.f_cash_time_tv);
        view.findViewById(R.id.f_cash_pay_zfb_layout).setOnClickListener(this);
        view.findViewById(R.id.f_cash_pay_wx_layout).setOnClickListener(this);
        ivZfb = view.findViewById(R.id.f_cash_pay_zfb_iv);
        ivWx = view.findViewById(R.id.f_cash_pay_wx_iv);
        // The screen starts with the Alipay option selected, matching payType below.
        ivZfb.setImageResource(R.mipmap.ic_green_selected);
        ivWx.setImageResource(R.mipmap.ic_gray_selected);
        payType = "zfb";
        btn = view.findViewById(R.id.f_cash_save_btn);
        btn.setOnClickListener(this);
        // Starts on the 100 preset; isCancel is still false here so no preset is reset, and tv100
        // is highlighted afterwards.
        setTvMoney(100, true);
        tv100.setTextColor(Color.parseColor("#FFFFFFFF"));
        tv100.setBackgroundResource(R.drawable.bg_green_rounded_rectangle_shape);
    }

    //标记用户点击预设金额 还是用户编辑
    private boolean isCancel = false;

    /**
     * Greys every preset button only when the previous amount came from a preset, and callers
     * highlight the chosen one after this returns. With isCancel true it also empties the input
     * box, then stores the amount and asks the server for the recharge rule to fill tvMoney and
     * tvTime.
     */
    private void setTvMoney(double amount, boolean isCancel) {
        if (this.isCancel) {
            tv100.setTextColor(Color.parseColor("#FF212121"));
            tv100.setBackgroundResource(R.drawable.bg_gray_rounded_rectangle_shape);
            tv200.setTextColor(Color.parseColor("#FF212121"));
            tv200.setBackgroundResource(R.drawable.bg_gray_rounded_rectangle_shape);
            tv300.setTextColor(Color.parseColor("#FF212121"));
            tv300.setBackgroundResource(R.drawable.bg_gray_rounded_rectangle_shape);
            tv500.setTextColor(Color.parseColor("#FF212121"));
            tv500.setBackgroundResource(R.drawable.bg_gray_rounded_rectangle_shape);
            tv800.setTextColor(Color.parseColor("#FF212121"));
            tv800.setBackgroundResource(R.drawable.bg_gray_rounded_rectangle_shape);
            tv1000.setTextColor(Color.parseColor("#FF212121"));
            tv1000.setBackgroundResource(R.drawable.bg_gray_rounded_rectangle_shape);
        }
        // Assigned before setText("") so the watcher's first check sees the preset flag and
        // returns early.
        this.isCancel = isCancel;
        if (isCancel){
            etMoney.setText("");
        }
        // Stored before the request; the callbacks below read this field when they run, not the
        // amount argument.
        this.money = ValueUtils.getDouble(ValueUtils.toDecimal(ValueUtils.getString(amount), 2));
        RemoteHelper.create().findRechargeRuleByUser().enqueue(new RYCallback() {
            @Override
            public void onSucce(Object body) {
                Map<String, Object> data = ValueUtils.getValue(body, new HashMap<>());
                double actualMoney;
                // Status 2 applies the rule's discount. Status 1 shows the rule period with the
                // plain amount. Any other status, or a failed request, shows the plain amount and
                // the no-rule message.
                if (2 == ValueUtils.getInt(data.get("status"))) {
                    int conditionValue = ValueUtils.getInt(data.get("conditionValue"));
                    int subConditionValue = ValueUtils.getInt(data.get("subConditionValue"));
                    double conditionDiscount = ValueUtils.getDouble(data.get("conditionDiscount"));
                    double subConditionDiscount = ValueUtils.getDouble(data.get("subConditionDiscount"));
                    double maxDiscount = ValueUtils.getDouble(data.get("discountMax"));
                    double discount = 0;
                    // Each full conditionValue in money earns conditionDiscount, and each full
                    // subConditionValue in the leftover earns subConditionDiscount; a zero divisor
                    // skips that part. E.g. money 300, conditionValue 100, conditionDiscount 10: 3
                    // tiers, 0 leftover, discount 30, and with discountMax 25 the label shows
                    // 325.00.
                    if (conditionValue != 0) {
                        int condition = ValueUtils.getInt(money / conditionValue);
                        int subCondition = subConditionValue == 0 ? 0 : ValueUtils.getInt(money % conditionValue / subConditionValue);
                        discount = conditionDiscount * condition + subConditionDiscount * subCondition;
                    }
                    discount = discount > maxDiscount ? maxDiscount : discount;
                    // The discount is added on top of money, so tvMoney shows more than goPay
                    // sends to the server.
                    actualMoney = money + discount;
                    tvMoney.setText(ValueUtils.toDecimal(actualMoney, 2));
                    String time = ValueUtils.getString(data.get("startTime")) + " ~ " + ValueUtils.getString(data.get("endTime"));
                    tvTime.setText(time);
                } else if (1 == ValueUtils.getInt(data.get("status"))) {
                    tvMoney.setText(ValueUtils.toDecimal(money, 2));
                    String time = ValueUtils.getString(data.get("startTime")) + " ~ " + ValueUtils.getString(data.get("endTime"));
                    tvTime.setText(time);
                } else {
                    tvMoney.setText(ValueUtils.toDecimal(money, 2));
                    tvTime.setText("没有满足的优惠规则");
                }
            }

            @Override
            public void onFail(Response<Map<String, Object>> response, Throwable t) {
                tvMoney.setText(ValueUtils.toDecimal(money, 2));
                tvTime.setText("没有满足的优惠规则");
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each preset calls setTvMoney first, which greys the previous preset, then highlights
            // its own button.
            case R.id.f_cash_money_1000_tv:
                setTvMoney(1000, true);
                tv1000.setTextColor(Color.parseColor("#FFFFFFFF"));
                tv1000.setBackgroundResource(R.drawable.bg_green_rounded_rectangle_shape);
                break;
            case R.id.f_cash_money_100_tv:
                setTvMoney(100, true);
                tv100.setTextColor(Color.parseColor("#FFFFFFFF"));
                tv100.setBackgroundResource(R.drawable.bg_green_rounded_rectangle_shape);
                break;
            case R.id.f_cash_money_200_tv:
                setTvMoney(200, true);
                tv200.setTextColor(Color.parseColor("#FFFFFFFF"));
                tv200.setBackgroundResource(R.drawable.bg_green_rounded_rectangle_shape);
                break;
            case R.id.f_cash_money_300_tv:
                setTvMoney(300, true);
                tv300.setTextColor(Color.parseColor("#FFFFFFFF"));
                tv300.setBackgroundResource(R.drawable.bg_green_rounded_rectangle_shape);
                break;
            case R.id.f_cash_money_500_tv:
                setTvMoney(500, true);
                tv500.setTextColor(Color.parseColor("#FFFFFFFF"));
                tv500.setBackgroundResource(R.drawable.bg_green_rounded_rectangle_shape);
                break;
            case R.id.f_cash_money_800_tv:
                setTvMoney(800, true);
                tv800.setTextColor(Color.parseColor("#FFFFFFFF"));
                tv800.setBackgroundResource(R.drawable.bg_green_rounded_rectangle_shape);
                break;
            case R.id.f_cash_save_btn:
                goPay();
                break;
            // Only switches the selection icons and payType; no request is sent until the pay
            // button is tapped.
            case R.id.f_cash_pay_wx_layout:
                ivZfb.setImageResource(R.mipmap.ic_gray_selected);
                ivWx.setImageResource(R.mipmap.ic_green_selected);
                payType = "wx";
                break;
            case R.id.f_cash_pay_zfb_layout:
                ivZfb.setImageResource(R.mipmap.ic_green_selected);
                ivWx.setImageResource(R.mipmap.ic_gray_selected);
                payType = "zfb";
                break;
            case R.id.f_cash_pay_rules_tv: {
                Intent intent = new Intent(_mActivity, RulesExplainActivity.class);
                intent.putExtra("name", "充值协议");
                startActivity(intent);
            }
            default:
                break;
        }
    }

    private void goPay() {
        // Refuses a zero or negative amount before any request is made.
        if (money <= 0) {
            toastGo("请输入充值金额", Toast.LENGTH_SHORT);
            return;
        }
        // Disabled until the order request answers, and each callback re-enables it, so a second
        // tap cannot start another order while one is pending.
        btn.setClickable(false);
        switch (payType) {
            case "zfb":
                RemoteHelper.create().accountRechargeByAliPay(money).enqueue(new RYCallback() {
                    @Override
                    public void onSucce(Object body) {
                        btn.setClickable(true);
                        // Kept in fields because MyTimerTask reads orderString and orderNum later.
                        data = ValueUtils.getValue(body, new HashMap<>());
                        orderInfo = ValueUtils.getString(data.get("orderString"));
                        task = new MyTimerTask();
                        // The pay call blocks, so it is left to MyTimerTask, scheduled through
                        // startTimer, rather than made in this callback.
                        startTimer(task, 0, 100_000);
                    }

                    @Override
                    public void onFail(Response<Map<String, Object>> response, Throwable t) {
                        btn.setClickable(true);
                    }
                });
                break;
            case "wx":
                RemoteHelper.create().accountRechargeByWxAppPay(money).enqueue(new RYCallback() {
                    @Override
                    public void onSucce(Object body) {
                        btn.setClickable(true);
                        Map<String, Object> data = ValueUtils.getValue(body, new HashMap<>());
                        String orderNum = ValueUtils.getString(data.get("orderNum"));
                        String appid = ValueUtils.getString(data.get("appid"));
                        // The appid from the response is registered before sendReq, and the same
                        // value fills req.appId.
                        IWXAPI api = WXAPIFactory.createWXAPI(getContext(), appid);
                        api.registerApp(appid);
                        PayReq req = new PayReq();

                        req.appId = ValueUtils.getString(data.get("appid"));
                        req.partnerId = ValueUtils.getString(data.get("partnerid"));
                        req.prepayId = ValueUtils.getString(data.get("prepayid"));
                        req.packageValue = ValueUtils.getString(data.get("package"));
                        req.nonceStr = ValueUtils.getString(data.get("noncestr"));
                        req.timeStamp = ValueUtils.getString(data.get("timestamp"));
                        req.sign = ValueUtils.getString(data.get("sign"));
                        api.sendReq(req);
                        // No WeChat result is returned here; these static fields hand the amount
                        // and order number to WXPayEntryActivity, and completion comes back as the
                        // wxPay event handled below.
                        WXPayEntryActivity.isPay = true;
                        WXPayEntryActivity.money = money;
                        WXPayEntryActivity.orderNum = orderNum;
                    }

                    @Override
                    public void onFail(Response<Map<String, Object>> response, Throwable t) {
                        btn.setClickable(true);
                    }
                });
                break;
            default:
                // No request was sent for an unknown payType, so the button is re-enabled at once.
                btn.setClickable(true);
                break;
        }

    }

    //支付宝支付
    private final PayHandler mHandler = new PayHandler(this);

    /**
     * Static, holding the fragment only weakly, so queued pay results do not keep a closed
     * fragment in memory. A result that arrives after the fragment is gone is dropped.
     */
    private static class PayHandler extends Handler {
        WeakReference<CashFragment> fragment;

        PayHandler(CashFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            CashFragment f = fragment.get();
            super.handleMessage(msg);
            if (f != null) {
                f.handleMessage(msg);
            }
        }
    }

    /**
     * Only handles what equal to 1, the value MyTimerTask sets. A resultStatus of 9000 or 8000
     * opens PayVerifyActivity with the amount and order number MyTimerTask added, then closes this
     * screen. Any other status shows the memo text from the result.
     */
    private void handleMessage(Message msg) {
        if (msg.what == 1) {
            Map<String, String> data = ValueUtils.getValue(msg.obj, new HashMap<>());
            if (9000 == ValueUtils.getInt(data.get("resultStatus")) || 8000 == ValueUtils.getInt(data.get("resultStatus"))) {
                String money = ValueUtils.getString(data.get("moneyCash"));
                String orderNum = ValueUtils.getString(data.get("orderNumCash"));
                Intent intent = new Intent(_mActivity, PayVerifyActivity.class);
                intent.putExtra("money", money);
                intent.putExtra("orderNum", orderNum);
                startActivity(intent);
                _mActivity.onBackPressed();
            } else {
                toastGo(ValueUtils.getString(data.get("memo")), Toast.LENGTH_LONG);
            }
        }
    }

    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            // The timer is torn down first, before payV2 blocks this thread for the whole payment.
            stopTimer();
            stopTask(task);
            PayTask payTask = new PayTask(_mActivity);
            Map<String, String> result = payTask.payV2(orderInfo, true);
            Message msg = new Message();
            msg.what = 1;
            // money is read when the payment ends, not when the order was made; both extras travel
            // in the result map to handleMessage.
            result.put("moneyCash", ValueUtils.toDecimal(money, 2));
            result.put("orderNumCash", ValueUtils.getString(data.get("orderNum")));
            msg.obj = result;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Delivered on the main thread; wxPay closes the screen and re-posts payVerifyOk, the same
     * event RechargeCardFragment posts after a card top-up.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshMessageEvent message) {
        if ("wxPay".equals(message.getRefreshName())) {
            _mActivity.onBackPressed();
            EventBus.getDefault().post(new RefreshMessageEvent("payVerifyOk"));
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters and detaches the watcher together with the view, matching onCreateView,
        // which registers again if the view is recreated.
        EventBus.getDefault().unregister(this);
        etMoney.removeTextChangedListener(textWatcher);
        super.onDestroyView();
    }
}
