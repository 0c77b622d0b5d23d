/*
 * Payment screen that creates an order for the fee passed in its arguments as soon as its view is
 * built, then starts the chosen payment flow. For payType "zfb" the returned order string goes to
 * the Alipay PayTask inside MyTimerTask, and the result map returns through PayHandler. For "wx"
 * the returned fields fill a WeChat PayReq. Both paths then poll the order status by orderNum
 * every six seconds while it is 0 or 1 or the query fails, until the view is destroyed. A
 * RefreshMessageEvent named WXPayEntryActivity arriving over EventBus pops the screen.
 */
package com.zalbevia.ryc.ui.park;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.zalbevia.ryc.R;
import com.zalbevia.ryc.base.BaseBackFragment;
import com.zalbevia.ryc.event.RefreshMessageEvent;
import com.zalbevia.ryc.network.RYCallback;
import com.zalbevia.ryc.network.RemoteHelper;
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

/**
 * 支付费用详情
 */

public class PaymentExpenseDetailsFragment extends BaseBackFragment implements View.OnClickListener {
    /**
     * Filled from the arguments in onCreate; payType picks the branch in goPay.
     */
    private String carNum, stationName, inParkTime, parkTime, payType;
    /**
     * Shown with two decimals, sent unchanged in both pay requests, and copied into the Alipay
     * result map as moneyCash.
     */
    private double money = 0.0;

    private TextView tvStatus, tvMoney;

    /**
     * orderInfo is set only on the "zfb" path and read by MyTimerTask; orderNum is set on both
     * paths and is the key verifyPay queries with.
     */
    private String orderInfo, orderNum;

    /**
     * Set in onDestroyView and checked at the start of each poll, which ends the polling chain;
     * reset in onCreateView so a rebuilt view polls again.
     */
    private boolean isDestroy = false;
    /**
     * Holds the fragment only through a WeakReference, so queued messages do not keep a destroyed
     * fragment alive.
     */
    private final PayHandler mHandler = new PayHandler(this);

    /**
     * Kept in a field so MyTimerTask can pass itself to stopTask when it runs.
     */
    private MyTimerTask task;

    /**
     * Stores all six values in the arguments; onCreate reads them back under the same keys.
     */
    public static PaymentExpenseDetailsFragment newInstance(String payType, String car_num, String
            stationName, String inParkTime, String parkTime, double moneyCash) {
        Bundle args = new Bundle();
        args.putString("payType", payType);
        args.putString("carNum", car_num);
        args.putString("stationName", stationName);
        args.putString("inParkTime", inParkTime);
        args.putString("parkTime", parkTime);
        args.putDouble("money", moneyCash);
        PaymentExpenseDetailsFragment fragment = new PaymentExpenseDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments every field keeps its default: null strings and 0.0 money.
        if (bundle != null) {
            payType = bundle.getString("payType");
            carNum = bundle.getString("carNum");
            stationName = bundle.getString("stationName");
            inParkTime = bundle.getString("inParkTime");
            parkTime = bundle.getString("parkTime");
            money = bundle.getDouble("money");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Registered once per view and unregistered in onDestroyView, so registrations do not pile
        // up.
        EventBus.getDefault().register(this);
        isDestroy = false;
        View view = inflater.inflate(R.layout.fragment_park_payment_expense_details, container, false);
        initView(view);
        // Runs after initView because the callbacks write to tvStatus.
        goPay();
        return view;
    }

    private void goPay() {
        // A payType other than "zfb" or "wx" matches no case, so no order is created and no
        // polling starts.
        switch (payType) {
            case "zfb":
                RemoteHelper.create().payByAliApp(carNum, stationName, inParkTime, parkTime, money)
                        .enqueue(new RYCallback() {
                            @Override
                            public void onSucce(Object body) {
                                HashMap<String, Object> valueMap = ValueUtils.getValue(body, new HashMap<String, Object>());
                                //订单信息
                                orderInfo = ValueUtils.getString(valueMap.get("orderString"));

                                //支付单号
                                orderNum = ValueUtils.getString(valueMap.get("orderNum"));
                                // The task is handed to startTimer with arguments 0 and 100000; on
                                // its first run it calls stopTimer and stopTask before opening the
                                // pay sheet. Polling starts at once, alongside it.
                                task = new MyTimerTask();
                                startTimer(task, 0, 100000);
                                verifyPay();
                            }
                        });
                break;
            case "wx":
                RemoteHelper.create().payByWxApp(carNum, stationName, inParkTime, parkTime, money)
                        .enqueue(new RYCallback() {
                            @Override
                            public void onSucce(Object body) {
                                Map<String, String> valueMap = ValueUtils.getValue(body, new HashMap<String, String>());

                                String appId = ValueUtils.getString(valueMap.get("appid"));
                                // The API object is created and registered with the appid from the
                                // server reply before sendReq uses it.
                                IWXAPI api = WXAPIFactory.createWXAPI(getContext(), appId);
                                api.registerApp(appId);
                                PayReq req = new PayReq();

                                // Each PayReq field is copied from the reply key with the same
                                // lower-case name, e.g. partnerid to partnerId and package to
                                // packageValue.
                                req.appId = ValueUtils.getString(valueMap.get("appid"));
                                req.partnerId = ValueUtils.getString(valueMap.get("partnerid"));
                                req.prepayId = ValueUtils.getString(valueMap.get("prepayid"));
                                req.packageValue = ValueUtils.getString(valueMap.get("package"));
                                req.nonceStr = ValueUtils.getString(valueMap.get("noncestr"));
                                req.timeStamp = ValueUtils.getString(valueMap.get("timestamp"));
                                req.sign = ValueUtils.getString(valueMap.get("sign"));

                                //支付单号
                                orderNum = ValueUtils.getString(valueMap.get("orderNum"));
                                api.sendReq(req);
                                // Clears the static flag on WXPayEntryActivity for this new
                                // payment before polling begins.
                                WXPayEntryActivity.isPay = false;
                                verifyPay();
                            }
                        });
                break;
        }
    }

    private void initView(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        initToolbarLeftBack("付费详情", toolbar);
        view.findViewById(R.id.f_payment_back_btn).setOnClickListener(this);

        tvStatus = view.findViewById(R.id.f_payment_status_tv);
        // Starts as the unpaid label; verifyPay replaces the text as the order status changes.
        tvStatus.setVisibility(View.VISIBLE);
        tvStatus.setText("未支付");
        tvMoney = view.findViewById(R.id.f_payment_money_tv);
        tvMoney.setText(ValueUtils.toDecimal(money, 2));
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.f_payment_back_btn) {
            // Same effect as pressing the system back key.
            _mActivity.onBackPressed();
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it handles messages on the looper of the
     * thread that creates the fragment.
     */
    private static class PayHandler extends Handler {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            PaymentExpenseDetailsFragment fragment = mFragment.get();
            super.handleMessage(msg);
            // If the fragment has already been collected, the payment result is dropped.
            if (fragment == null) {
                return;
            }
            switch (msg.what) {
                // Only what == 1 is handled, the value MyTimerTask sends.
                case 1:
                    Map<String, String> resultMap = ValueUtils.getValue(msg.obj, new HashMap<String, String>());
                    // 判断resultStatus 为9000则代表支付成功
                    if (9000 == ValueUtils.getInt(resultMap.get("resultStatus")) || 8000 == ValueUtils.getInt(resultMap.get("resultStatus"))) {
                        String moneyCash = ValueUtils.getString(resultMap.get("moneyCash"));
                        String orderNumCash = ValueUtils.getString(resultMap.get("orderNumCash"));
                    } else {
                        // Any resultStatus other than the two matched codes shows the memo and
                        // leaves the screen; the matched codes keep it open while polling updates
                        // the label.
                        fragment.toastGo(ValueUtils.getString(resultMap.get("memo")), 1);
                        fragment.pop();
                    }
                    break;
            }
        }

        /**
         * Weak, so the handler does not keep the fragment reachable.
         */
        WeakReference<PaymentExpenseDetailsFragment> mFragment;

        PayHandler(PaymentExpenseDetailsFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }
    }


    /**
     * Each query reschedules itself through reVerifyPay on status 0, status 1 or a failed call;
     * status 2 and any other value end the chain. For example, replies 0, 1, 2 give three queries
     * about six seconds apart and end on the paid label.
     */
    private void verifyPay() {
        if (isDestroy) {
            return;
        }
        RemoteHelper.create().orderNumQuery(orderNum).enqueue(new RYCallback() {
            @Override
            public void onSucce(Object body) {
                Map<String, Object> valueMap = ValueUtils.getValue(body, new HashMap<String, Object>());
                // Made visible again in case some other code hid it; the text set below depends on
                // the status.
                tvStatus.setVisibility(View.VISIBLE);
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
        // The pending run is never cancelled; once the view is gone, the isDestroy check at the
        // top of verifyPay ends the loop instead.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                verifyPay();
            }
        }, 6000);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshMessageEvent event) {
        String refreshName = event.getRefreshName();
        // Only this name closes the screen; events with other names are ignored.
        if ("WXPayEntryActivity".equals(refreshName)) {
            pop();
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters before super so no later event reaches pop, and flags the destroy that stops
        // polling.
        EventBus.getDefault().unregister(this);
        isDestroy = true;
        super.onDestroyView();
    }

    /**
     * Opens the Alipay sheet with orderInfo and passes its result map to PayHandler as message 1.
     */
    class MyTimerTask extends TimerTask {
        @SuppressWarnings("unchecked")
        @Override
        public void run() {
            stopTimer();
            stopTask(task);
            PayTask alipay = new PayTask(_mActivity);
            Map<String, String> result = alipay.payV2(orderInfo, true);
            Message msg = new Message();
            msg.what = 1;
            // Money and order number are added to the SDK's result map before posting, so the
            // handler finds them under moneyCash and orderNumCash.
            result.put("moneyCash", ValueUtils.getString(money));
            result.put("orderNumCash", ValueUtils.getString(orderNum));
            msg.obj = result;
            // Posted to mHandler, so the result is handled on the handler's looper rather than on
            // the thread running this task.
            mHandler.sendMessage(msg);
        }
    }
}
