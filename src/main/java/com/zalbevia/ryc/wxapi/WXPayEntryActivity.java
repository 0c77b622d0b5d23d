/*
 * Receives WeChat SDK callbacks: onCreate and onNewIntent pass the incoming intent to
 * IWXAPI.handleIntent, which reports results to onResp. The activity finishes when the intent is
 * not handled, or after onResp. For pay responses, static fields set by the paying screen decide
 * what happens. With isPay true, only a successful payment opens PayVerifyActivity with the
 * formatted amount and order number, and posts a "wxPay" refresh event. With isPay false, any pay
 * result only posts a "WXPayEntryActivity" event.
 */
package com.zalbevia.ryc.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalbevia.ryc.PayVerifyActivity;
import com.zalbevia.ryc.event.RefreshMessageEvent;
import com.zalbevia.ryc.utils.ValueUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信支付结果。isPay、money、orderNum 由发起支付的页面设置：
 * 账户充值（isPay 为 true）支付成功后打开 PayVerifyActivity，停车缴费由缴费页自己查询订单。
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    public static boolean isPay = false;
    public static double money;
    public static String orderNum;

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // appid 随订单下发，这里只解析微信传回的结果
        api = WXAPIFactory.createWXAPI(this, null);
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest callback when the existing activity is
        // reused.
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (isPay) {
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    Intent intent = new Intent(this, PayVerifyActivity.class);
                    intent.putExtra("money", ValueUtils.toDecimal(money, 2));
                    intent.putExtra("orderNum", orderNum);
                    startActivity(intent);
                    EventBus.getDefault().post(new RefreshMessageEvent("wxPay"));
                }
            } else {
                EventBus.getDefault().post(new RefreshMessageEvent("WXPayEntryActivity"));
            }
        }
        finish();
    }
}
