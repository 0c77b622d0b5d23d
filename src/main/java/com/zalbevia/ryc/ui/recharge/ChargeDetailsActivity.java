/*
 * Shows the live state of one charging session and lets the user stop it. onCreate reads the pile
 * id from the intent, builds the views and the confirmation dialog, then starts a timer that calls
 * download at once and every 60 seconds. Each download fills the balance, time, battery, price and
 * cost fields from the queryCharge response. Tapping the button opens the dialog, and confirming
 * it calls upload, which sends stopCharge. On success it posts a RefreshMessageEvent tagged
 * "ChargeDetailsActivity" and finishes; onDestroy cancels the timer.
 */
package com.zalbevia.ryc.ui.recharge;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalbevia.ryc.App;
import com.zalbevia.ryc.R;
import com.zalbevia.ryc.base.BaseActivity;
import com.zalbevia.ryc.event.RefreshMessageEvent;
import com.zalbevia.ryc.network.RYCallback;
import com.zalbevia.ryc.network.RemoteHelper;
import com.zalbevia.ryc.utils.StringUtils;
import com.zalbevia.ryc.utils.ValueUtils;
import com.zalbevia.ryc.widget.WarnDialogFragment;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class ChargeDetailsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key; ChargeListActivity and ChargeSelectActivity put the pile id under the same
     * literal "PILEID" when they start this screen.
     */
    private static final String PILEID = "PILEID";

    private String pileId;
    private Button btnNext;
    private WarnDialogFragment dialogFragment;

    private TextView tvAccountBalance;
    private TextView tvTime1;
    private TextView tvTime2;
    private TextView tvBattery;
    private TextView tvPrice;
    private TextView tvExpense;

    /**
     * The Timer runs the task on its own background thread; each run only enqueues an asynchronous
     * request, so no network work blocks that thread.
     */
    Timer timer = new Timer();
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            download();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the timer is scheduled because every download sends this id; it is null if
        // the extra was not supplied.
        pileId = getIntent().getStringExtra(PILEID);
        setContentView(R.layout.activity_recharges_charge_details);
        // Must run before the timer is scheduled: the first download fires with zero delay and
        // writes into the text views that initView looks up.
        initView();

        //定时
        timer.schedule(task, 0, 1000 * 60);
    }

    @Override
    public void onDestroy() {
        // Cancelling stops further scheduled downloads, and nulling the field makes a repeated
        // onDestroy skip the cancel.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    private void initView() {
        initStatusBar();
        initToolbarLeftBack("充电详情", findViewById(R.id.toolbar));

        btnNext = findViewById(R.id.f_details_charge_btn);
        btnNext.setClickable(true);
        btnNext.setOnClickListener(this);

        tvAccountBalance = findViewById(R.id.f_charge_tv_account_balance);
        tvTime1 = findViewById(R.id.f_charge_time1_tv);
        tvTime2 = findViewById(R.id.f_charge_time2_tv);
        tvBattery = findViewById(R.id.f_charge_battery_tv);
        tvPrice = findViewById(R.id.f_charge_price_tv);
        tvExpense = findViewById(R.id.f_charge_expense_tv);

        // Placeholder balance taken from App.moneyStr; the first response overwrites it only if it
        // carries a non-empty "balance".
        tvAccountBalance.setText("¥ " + ValueUtils.getPrice(App.moneyStr, "元"));

        dialogFragment = new WarnDialogFragment();
        // The first listener only closes the dialog, and the second sends the stop request before
        // closing it; the four strings are passed to the dialog after the two listeners.
        dialogFragment.initDialog(new WarnDialogFragment.WarnClickListener() {
            @Override
            public void onClick(View view) {
                dialogFragment.dismiss();
            }
        }, new WarnDialogFragment.WarnClickListener() {
            @Override
            public void onClick(View view) {
                upload();
                dialogFragment.dismiss();
            }
        }, getString(R.string.tv_ts), getString(R.string.tv_qd), getString(R.string.tv_qx), getString(R.string.tv_nqryjscdm));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.f_details_charge_btn:
                // Nothing is sent here; the stop request goes out only from the dialog's second
                // listener.
                dialogFragment.show(getSupportFragmentManager(), "chargeWarn");
                break;
        }
    }

    //订单信息
    private void download() {
        // Polls the session for pileId; a missing "data" entry becomes an empty map, so every
        // field below is still written from absent values.
        RemoteHelper.create().queryCharge(pileId).enqueue(new retrofit2.Callback<Map<String, Object>>() {
            @Override
            public void onResponse(@NonNull Call<Map<String, Object>> call, @NonNull Response<Map<String, Object>> response) {
                Map<String, Object> map = response.body();

                if (map != null) {
                    Map<String, Object> data = ValueUtils.getValue(map.get("data"), new HashMap<String, Object>());
                    // Keeps the previous balance when the server sends none. For example, a
                    // response with no "balance" leaves the App.moneyStr value showing.
                    if (!StringUtils.isEmpty(ValueUtils.getString(data.get("balance")))) {
                        tvAccountBalance.setText("¥ " + ValueUtils.getPrice(data.get("balance"), "元"));
                    }
                    tvTime1.setText(ValueUtils.toDecimal(data.get("chargedTime"), 0) + "分钟");
                    tvTime2.setText(ValueUtils.toDecimal(data.get("remainTime"), 0) + "分钟");
                    tvBattery.setText(ValueUtils.toDecimal(data.get("soc"), 0) + "%");
                    tvPrice.setText(ValueUtils.getPrice(data.get("costUnit"), "元/度"));
                    tvExpense.setText("¥ " + ValueUtils.getPrice(data.get("costMoney"), "元"));
                }
            }

            // Failures are ignored; the timer's next tick, a minute later, tries again.
            @Override
            public void onFailure(@NonNull Call<Map<String, Object>> call, @NonNull Throwable t) {
            }
        });

    }

    //结束充电
    private void upload() {
        // Disabled so that a second confirmation cannot send a duplicate stop request; both
        // callbacks re-enable it.
        btnNext.setClickable(false);
        RemoteHelper.create().stopCharge(pileId).enqueue(
                new RYCallback() {
                    @Override
                    public void onSucce(Object body) {
                        btnNext.setClickable(true);
                        // ChargeListActivity listens for this tag and reloads its pile list,
                        // closing itself if no piles remain.
                        EventBus.getDefault().post(new RefreshMessageEvent("ChargeDetailsActivity"));
                        finish();
                    }

                    @Override
                    public void onFail(Response<Map<String, Object>> response, Throwable t) {
                        btnNext.setClickable(true);
                    }
                });
    }

}
