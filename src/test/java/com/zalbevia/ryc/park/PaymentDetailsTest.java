/*
 * Follows a payment after a way is chosen in the pay dialog. An unpaid answer from PayTask shows
 * its memo as a toast and returns home. A 9000 result opens the order details page, whose status
 * is reloaded from the server as the main looper's clock is moved forward. A result delivered to
 * WXPayEntryActivity returns home.
 */
package com.zalbevia.ryc.park;

import android.content.Intent;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.zalbevia.ryc.R;
import com.zalbevia.ryc.ui.HomeFragment;
import com.zalbevia.ryc.ui.park.PaymentExpenseDetailsFragment;
import com.zalbevia.ryc.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;

import static com.zalbevia.ryc.TestSupport.waitToast;
import static com.zalbevia.ryc.TestSupport.wxAnswer;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PaymentDetailsTest extends ParkTestBase {

    @Test
    public void alipayUnpaidAnswerShowsItsMemoAndPops() throws Exception {
        openFee("京A12345");
        pay(R.id.d_pay_zfb_layout);
        waitToast("用户中途取消");
        page(HomeFragment.class);
    }

    @Test
    public void alipayPaidOrderStatusFollowsTheServerUntilPaid() throws Exception {
        // Queues result status 9000 with an empty memo for the next PayTask call; the first test
        // sets nothing and gets the unpaid answer instead.
        PayTask.setNextResult("9000", "");
        openFee("京A12345");
        pay(R.id.d_pay_zfb_layout);
        PaymentExpenseDetailsFragment details = page(PaymentExpenseDetailsFragment.class);
        assertEquals("15.00", text(R.id.f_payment_money_tv));
        waitText(R.id.f_payment_status_tv, "预处理");
        // Moves the looper clock 6 seconds so the delayed status reload runs; the status goes from
        // the first state to the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitText(R.id.f_payment_status_tv, "消息接受处理中");

        // orderNum is private, so reflection reads it to tell the server which order to mark paid.
        Field orderNum = PaymentExpenseDetailsFragment.class.getDeclaredField("orderNum");
        orderNum.setAccessible(true);
        server.markPaid((String) orderNum.get(details));
        // After the server marks the order paid, another 6-second step lets the next reload show
        // the paid status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitText(R.id.f_payment_status_tv, "支付完成");
    }

    @Test
    public void wechatOrderWaitsForWechatsAnswerThenPops() throws Exception {
        openFee("京A12345");
        pay(R.id.d_pay_wx_layout);
        page(PaymentExpenseDetailsFragment.class);
        waitText(R.id.f_payment_status_tv, "预处理");
        // 微信把支付结果交给 WXPayEntryActivity
        Intent answer = wxAnswer(app, 0);
        Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup();
        page(HomeFragment.class);
    }
}
