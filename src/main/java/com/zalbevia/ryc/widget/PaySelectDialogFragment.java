/*
 * Dialog fragment that shows an amount and lets the user pick between two payment types, stored as
 * "zfb" or "wx". The caller sets the amount and the confirm listener with initMoney and
 * initConfirmClickListener before the view is created, since onCreateView reads both. The confirm
 * button only calls that listener, which can read the choice back through getPayType. Tapping
 * either row updates payType and re-marks the icons through showPayType.
 */
package com.zalbevia.ryc.widget;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalbevia.ryc.R;
import com.zalbevia.ryc.utils.ValueUtils;

/**
 * 支付方式选择：支付宝 "zfb" 或 微信 "wx"
 */
public class PaySelectDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Defaults to "zfb", so the first row is marked when the dialog opens.
     */
    private String payType = "zfb";
    private double money;
    private PayClickListener confirmClickListener;

    private ImageView ivZfb, ivWx;

    public interface PayClickListener extends View.OnClickListener {
    }

    public void initMoney(double money) {
        this.money = money;
    }

    public void initConfirmClickListener(PayClickListener confirmClickListener) {
        this.confirmClickListener = confirmClickListener;
    }

    public String getPayType() {
        return payType;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_pay_select, container, false);
        ((TextView) view.findViewById(R.id.d_pay_money_tv)).setText("¥ " + ValueUtils.toDecimal(money, 2));
        ivZfb = view.findViewById(R.id.d_pay_zfb_iv);
        ivWx = view.findViewById(R.id.d_pay_wx_iv);
        view.findViewById(R.id.d_pay_zfb_layout).setOnClickListener(this);
        view.findViewById(R.id.d_pay_wx_layout).setOnClickListener(this);
        view.findViewById(R.id.d_pay_confirm_btn).setOnClickListener(confirmClickListener);
        showPayType();
        return view;
    }

    @Override
    public void onClick(View v) {
        // Any other clicked view leaves payType unchanged but still refreshes the icons.
        switch (v.getId()) {
            case R.id.d_pay_zfb_layout:
                payType = "zfb";
                break;
            case R.id.d_pay_wx_layout:
                payType = "wx";
                break;
        }
        showPayType();
    }

    private void showPayType() {
        boolean zfb = "zfb".equals(payType);
        ivZfb.setImageResource(zfb ? R.mipmap.ic_green_selected : R.mipmap.ic_gray_selected);
        // The two icons always take opposite images, so exactly one row shows the green mark.
        ivWx.setImageResource(zfb ? R.mipmap.ic_gray_selected : R.mipmap.ic_green_selected);
    }
}
