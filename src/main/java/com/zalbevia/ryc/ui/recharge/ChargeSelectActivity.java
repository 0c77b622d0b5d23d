/*
 * Lets the user choose how to charge a pile and then starts charging. Tapping one of three layouts
 * sets target to 1, 2 or 3, highlights that layout and shows the input row for modes 2 and 3. The
 * button first checks App.level and App.isCharge, then validates the input and maps target to a
 * request type. It sends startCharge, and on success getUserStatus opens either ChargeListActivity
 * or ChargeDetailsActivity. It then posts a "ChargeSelectActivity" event and finishes.
 */
package com.zalbevia.ryc.ui.recharge;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalbevia.ryc.App;
import com.zalbevia.ryc.R;
import com.zalbevia.ryc.base.BaseActivity;
import com.zalbevia.ryc.event.RefreshMessageEvent;
import com.zalbevia.ryc.network.RYCallback;
import com.zalbevia.ryc.network.RemoteHelper;
import com.zalbevia.ryc.utils.StringUtils;
import com.zalbevia.ryc.utils.ValueUtils;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

public class ChargeSelectActivity extends BaseActivity implements View.OnClickListener {

    private static final String PILEID = "PILEID";

    private String pileId;
    /**
     * Selected mode: 1 needs no input, 2 reads an amount of energy and 3 reads a duration from
     * editText.
     */
    private int target = 1;
    private Button btn;

    private View layout1;
    private View layout2;
    private View layout3;
    private View desLayout;
    private TextView tv1;
    private TextView tv2;
    private TextView tv3;
    private EditText editText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pileId = getIntent().getStringExtra(PILEID);
        setContentView(R.layout.activity_recharges_charge_select);
        // initData resets target to 1 before initView hides the input row, so the two start out
        // consistent.
        initData();
        initView();
    }

    private void initData() {
        target = 1;
    }

    private void initView() {
        initStatusBar();
        initToolbarLeftBack("充电选择", findViewById(R.id.toolbar));

        btn = findViewById(R.id.f_select_btn);
        btn.setOnClickListener(this);
        btn.setClickable(true);

        layout1 = findViewById(R.id.f_select_layout1);
        layout2 = findViewById(R.id.f_select_layout2);
        layout3 = findViewById(R.id.f_select_layout3);
        layout1.setOnClickListener(this);
        layout2.setOnClickListener(this);
        layout3.setOnClickListener(this);

        desLayout = findViewById(R.id.f_select_des_layout);
        // Hidden at first because the default mode 1 takes no input.
        desLayout.setVisibility(View.GONE);
        tv1 = findViewById(R.id.f_select_tv1);
        tv2 = findViewById(R.id.f_select_tv2);
        tv3 = findViewById(R.id.f_select_tv3);
        editText = findViewById(R.id.f_select_et);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.f_select_layout1:
                // The field is cleared on every mode change so that a value typed for one mode is
                // never sent for another.
                editText.setText("");
                layout1.setBackgroundResource(R.mipmap.bg_orange_select_box);
                // Resource id 0 removes the background, leaving only the chosen layout
                // highlighted.
                layout2.setBackgroundResource(0);
                layout3.setBackgroundResource(0);
                desLayout.setVisibility(View.GONE);
                target = 1;
                break;
            case R.id.f_select_layout2://按电量, 2
                editText.setText("");
                layout2.setBackgroundResource(R.mipmap.bg_orange_select_box);
                layout1.setBackgroundResource(0);
                layout3.setBackgroundResource(0);
                desLayout.setVisibility(View.VISIBLE);
                target = 2;
                tv1.setText(R.string.java_cddl);
                tv2.setText(R.string.java_kwh);
                tv3.setText(R.string.java_l10);
                break;
            case R.id.f_select_layout3: //按时长, 3
                editText.setText("");
                layout3.setBackgroundResource(R.mipmap.bg_orange_select_box);
                layout1.setBackgroundResource(0);
                layout2.setBackgroundResource(0);
                desLayout.setVisibility(View.VISIBLE);
                target = 3;
                tv1.setText(R.string.java_cdsj);
                tv2.setText(R.string.java_xs);
                tv3.setText(R.string.tv_c30fzsr30);
                break;
            case R.id.f_select_btn:
                // The check applies only to level 1 or -1. There, isCharge 1 or -1 blocks with a
                // message, and any other isCharge value proceeds; other levels skip the check.
                if (App.level == 1 || App.level == -1) {
                    if (App.isCharge == 1) {
                        toastGo("当前账户无法充电，请至父账户设置", 1);
                        return;
                    } else if (App.isCharge == -1) {
                        toastGo("当前无法充电，请稍后重试", 0);
                        return;
                    }
                }
                // Mapping: target 1 sends type 0 with both strings empty, target 2 sends type 2
                // with quantity, and target 3 sends type 1 with time.
                int type = 0;
                String time = "";
                String quantity = "";
                switch (target) {
                    case 2:
                        // Trimmed, so input of only spaces counts as empty; the text is sent
                        // as-is, with no numeric check here.
                        quantity = editText.getText().toString().trim();
                        if (StringUtils.isEmpty(quantity)) {
                            toastGo("充电电量不能为空", 0);
                            return;
                        }
                        type = 2;
                        break;

                    case 3:
                        time = editText.getText().toString().trim();
                        if (StringUtils.isEmpty(time)) {
                            toastGo("充电时间不能为空", 0);
                            return;
                        }
                        type = 1;
                        break;
                }
                upload(pileId, type, time, quantity);
                break;
        }
    }


    //选择模式
    public void upload(String pileId, int type, String time, String quantity) {
        // Stays disabled across both requests: startCharge failure re-enables it, while success
        // leaves it off until getUserStatus answers.
        btn.setClickable(false);
        RemoteHelper.create().startCharge(pileId, type, time, quantity).enqueue(
                new RYCallback() {
                    @Override
                    public void onSucce(Object body) {
                        getUserStatus();
                    }

                    @Override
                    public void onFail(Response<Map<String, Object>> response, Throwable t) {
                        btn.setClickable(true);
                    }
                });
    }

    private void getUserStatus() {
        RemoteHelper.getUserStatus().enqueue(new RYCallback() {
            @Override
            public void onSucce(Object body) {
                btn.setClickable(true);
                Map<String, Object> data = ValueUtils.getValue(body, new HashMap<String, Object>());
                // Only type 2 opens the list; any other value, including a missing one, opens
                // details for this screen's pileId.
                int type = ValueUtils.getInt(data.get("type"));
                if (type == 2) {//多个充电桩
                    Intent intent = new Intent(ChargeSelectActivity.this, ChargeListActivity.class);
                    startActivity(intent);
                } else {//单个充电桩
                    Intent intent = new Intent(ChargeSelectActivity.this, ChargeDetailsActivity.class);
                    intent.putExtra("PILEID", pileId);
                    startActivity(intent);
                }

                // ChargeListActivity's handler reacts only to the "ChargeDetailsActivity" tag, so
                // it does not reload for this one.
                EventBus.getDefault().post(new RefreshMessageEvent("ChargeSelectActivity"));
                finish();
            }

            @Override
            public void onFail(Response<Map<String, Object>> response, Throwable t) {
                btn.setClickable(true);
            }
        });
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }
}
