/*
 * Lets the user type a pile code by hand and passes it on to ChargeSelectActivity. A text watcher
 * makes the next button clickable only while the trimmed input is non-empty. A click sends that
 * trimmed code as the PILEID extra. The activity listens on EventBus and closes itself when a
 * RefreshMessageEvent named ChargeSelectActivity arrives. In onDestroy it unregisters and removes
 * the watcher.
 */
package com.zalbevia.ryc.ui.recharge;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zalbevia.ryc.R;
import com.zalbevia.ryc.base.BaseActivity;
import com.zalbevia.ryc.event.RefreshMessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScanInputCodeActivity extends BaseActivity implements View.OnClickListener {
    private Button btnNext;
    private EditText etCode;
    /**
     * Kept as a field so that onDestroy can remove the same watcher instance that initView added.
     */
    private TextWatcher textWatcher;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Registered before anything else and paired with the unregister in onDestroy, so the
        // subscriber is active for the activity's whole life.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharges_can_input_code);
        initView();
    }

    private void initView() {
        initStatusBar();// 沉浸状态栏
        initToolbarLeftBack("输入编码", this.findViewById(R.id.toolbar));// 初始化标题栏

        btnNext = findViewById(R.id.f_scan_btn_next);
        btnNext.setOnClickListener(this);
        // Starts unclickable to match the empty field. Only the watcher makes the button
        // clickable.
        btnNext.setClickable(false);

        etCode = findViewById(R.id.f_scan_et_code);
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The check is on the trimmed text, the one onClick sends, so whitespace alone
                // keeps the button off.
                if ("".contentEquals(s.toString().trim())) {
                    // Gray background and text mark the disabled state. The green background and
                    // white text below mark the enabled state.
                    btnNext.setBackgroundResource(R.mipmap.btn_gray_550x101);
                    btnNext.setTextColor(Color.parseColor("#B9B9B9"));
                    btnNext.setClickable(false);
                } else {
                    btnNext.setBackgroundResource(R.mipmap.btn_green_550x101);
                    btnNext.setTextColor(Color.parseColor("#FFFFFF"));
                    btnNext.setClickable(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        etCode.addTextChangedListener(textWatcher);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.f_scan_btn_next:
                // This is trimmed the same way the watcher's check is, so a click only ever sends
                // a non-empty code.
                String code = etCode.getText().toString().trim();
                Intent intent = new Intent(this, ChargeSelectActivity.class);
                intent.putExtra("PILEID", code);
                startActivity(intent);
                break;
        }
    }

    /**
     * MAIN thread mode means finish is called on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshMessageEvent messageEvent) {
        // Events with any other refresh name are ignored.
        if ("ChargeSelectActivity".equals(messageEvent.getRefreshName())) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Detaches the watcher stored in initView before the activity is torn down.
        etCode.removeTextChangedListener(textWatcher);
        super.onDestroy();
    }
}
