/*
 * Tests the top-up flow from the wallet: the cash page's bonus display, payment through PayTask
 * and WXPayEntryActivity, recharge cards, and PayVerifyActivity polling an order. openTopUp logs
 * in as demo, waits for a wallet balance of 100.00 and opens PayGoFragment. Some tests register
 * this object on the default EventBus, collect the refresh names of RefreshMessageEvent in events,
 * and unregister before asserting on the list. Tests also set WXPayEntryActivity's static fields
 * and the server's rule map directly to steer the code under test.
 */
package com.zalbevia.ryc.me;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.zalbevia.ryc.PayVerifyActivity;
import com.zalbevia.ryc.R;
import com.zalbevia.ryc.TestSupport;
import com.zalbevia.ryc.event.RefreshMessageEvent;
import com.zalbevia.ryc.network.RemoteHelper;
import com.zalbevia.ryc.ui.me.PayGoFragment;
import com.zalbevia.ryc.ui.me.WalletFragment;
import com.zalbevia.ryc.ui.me.pay.CashFragment;
import com.zalbevia.ryc.ui.me.pay.RechargeCardFragment;
import com.zalbevia.ryc.wxapi.WXPayEntryActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static com.zalbevia.ryc.TestSupport.waitToast;
import static com.zalbevia.ryc.TestSupport.idle;
import static com.zalbevia.ryc.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 充值中心、现金和充值卡充值、支付结果、微信回传 */
public class PayTest extends MeTestBase {
    /**
     * JUnit makes a new instance for each test, so the list starts empty. It fills only while this
     * instance is registered on EventBus.
     */
    private final List<String> events = new ArrayList<>();

    @Subscribe
    public void onEvent(RefreshMessageEvent event) {
        events.add(event.getRefreshName());
    }

    /** 我的 → 钱包 → 充值，返回充值中心 */
    private PayGoFragment openTopUp() throws Exception {
        openMe("demo", "123456");
        openRow(R.id.f_me_wallet_layout, WalletFragment.class);
        waitText(R.id.f_wallet_money_tv, "100.00");
        return openRow(R.id.f_wallet_pay_btn, PayGoFragment.class);
    }

    private void type(String amount) {
        ((EditText) view(R.id.f_cash_money_et)).setText(amount);
    }

    @Test
    public void cashShowsTheRuleBonusForPresetsAndTypedAmounts() throws Exception {
        openTopUp();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The preselected amount shows 120.00, and the rule's period covers the whole current
        // year, from January 1 to December 31.
        waitText(R.id.f_cash_money_tv, "120.00");
        assertEquals(year + "-01-01 ~ " + year + "-12-31", text(R.id.f_cash_time_tv));
        type("230");
        // Typed amounts also earn a bonus: 230 shows 260.00.
        waitText(R.id.f_cash_money_tv, "260.00");
        // 超过两位小数截为两位
        type("12.345");
        assertEquals("12.34", text(R.id.f_cash_money_et));
        // Here 12.345 is cut to 12.34, and the total shows 13.34.
        waitText(R.id.f_cash_money_tv, "13.34");
        // 余额部分不赠送时，整百的赠送照给
        server.rule.put("subConditionDiscount", 0.0);
        type("130");
        waitText(R.id.f_cash_money_tv, "150.00");
        // Tapping the 500 preset clears the typed amount, and the total then comes from the
        // preset, 530.00.
        view(R.id.f_cash_money_500_tv).performClick();
        assertEquals("", text(R.id.f_cash_money_et));
        waitText(R.id.f_cash_money_tv, "530.00");
        type("0");
        // Zero shows 0.00, and saving is refused with a prompt to enter an amount.
        waitText(R.id.f_cash_money_tv, "0.00");
        view(R.id.f_cash_save_btn).performClick();
        waitToast("请输入充值金额");
        // 取不到规则时只显示金额
        server.stop();
        type("50");
        // With the server stopped, the rule line reports no matching rule and the total equals the
        // typed 50.00.
        waitText(R.id.f_cash_time_tv, "没有满足的优惠规则");
        assertEquals("50.00", text(R.id.f_cash_money_tv));
    }

    @Test
    public void alipayUnpaidToastsTheMemoAndPaidOpensPayVerify() throws Exception {
        openTopUp();
        // The first attempt comes before any PayTask.setNextResult call and ends with the cancel
        // memo as a toast. Once the result 9000 is set, the next attempt opens PayVerifyActivity.
        view(R.id.f_cash_save_btn).performClick();
        waitToast("用户中途取消");

        PayTask.setNextResult("9000", "");
        view(R.id.f_cash_save_btn).performClick();
        // peekNextStartedActivity leaves the intent queued, so TestSupport.started can still read
        // it.
        waitUntil(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        Intent verify = TestSupport.started(controller.get(), PayVerifyActivity.class);
        assertEquals("100.00", verify.getStringExtra("money"));
        // The money extra is the preselected 100.00, and the server's order number starts with SI.
        assertTrue(verify.getStringExtra("orderNum").startsWith("SI"));
        page(WalletFragment.class);
    }

    @Test
    public void wechatAnswerClosesThePageAndRefreshesTheBalance() throws Exception {
        openTopUp();
        // The static field is cleared so the wait below can only pass once this payment sets it.
        WXPayEntryActivity.orderNum = null;
        view(R.id.f_cash_pay_wx_layout).performClick();
        view(R.id.f_cash_save_btn).performClick();
        waitUntil(() -> WXPayEntryActivity.orderNum != null);
        assertTrue(WXPayEntryActivity.isPay);
        // Marking the order paid before the answer arrives lets the refreshed balance include this
        // top-up.
        server.markPaid(WXPayEntryActivity.orderNum);

        // The answer intent from TestSupport.wxAnswer carries 0. The entry activity finishes and
        // starts PayVerifyActivity with the same money.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, TestSupport.wxAnswer(app, 0)).setup().get();
        assertTrue(entry.isFinishing());
        assertEquals("100.00", TestSupport.started(entry, PayVerifyActivity.class).getStringExtra("money"));
        page(WalletFragment.class);
        // 100 + 100 + 规则赠送 20
        waitText(R.id.f_wallet_money_tv, "220.00");
    }

    @Test
    public void cardTabChecksTheFieldsAndCreditsTheCard() throws Exception {
        PayGoFragment payGo = openTopUp();
        ((TabLayout) view(R.id.f_pay_go_tablayout)).getTabAt(1).select();
        // Selecting tab 1 hides CashFragment and shows RechargeCardFragment, and both remain child
        // fragments of PayGoFragment.
        idle();
        assertTrue(payGo.findChildFragment(CashFragment.class).isHidden());
        assertTrue(payGo.findChildFragment(RechargeCardFragment.class).isVisible());

        // The card number is checked before the card password. A valid card raises the balance
        // from 100.00 to 200.00.
        view(R.id.f_recharge_card_save_btn).performClick();
        waitToast("卡号不能为空");
        ((EditText) view(R.id.f_recharge_card_number_et)).setText("8800000001");
        view(R.id.f_recharge_card_save_btn).performClick();
        waitToast("密码不能为空");
        ((EditText) view(R.id.f_recharge_card_password_et)).setText("111111");
        view(R.id.f_recharge_card_save_btn).performClick();
        waitToast("充值卡充值成功");
        page(WalletFragment.class);
        waitText(R.id.f_wallet_money_tv, "200.00");
    }

    @Test
    public void payVerifyPollsTheOrderUntilItIsPaid() throws Exception {
        TestSupport.login("demo", "123456");
        // The order for 230 is created directly through RemoteHelper with a synchronous Retrofit
        // call, skipping the UI. The order number is taken from the body's data map.
        Map<?, ?> order = (Map<?, ?>) RemoteHelper.create().accountRechargeByAliPay(230).execute().body().get("data");
        String orderNum = (String) order.get("orderNum");
        EventBus.getDefault().register(this);
        PayVerifyActivity activity = Robolectric.buildActivity(PayVerifyActivity.class, new Intent()
                .putExtra("money", "230.00").putExtra("orderNum", orderNum)).setup().get();
        TextView status = activity.findViewById(R.id.a_pay_verify_status_tv);
        assertEquals("230.00元", ((TextView) activity.findViewById(R.id.a_pay_verify_money_tv)).getText().toString());
        // While the order is unpaid, the status reads 预处理.
        waitUntil(() -> "预处理".equals(status.getText().toString()));
        server.markPaid(orderNum);
        // Moving the main looper's clock forward six seconds runs work scheduled in that time, so
        // the page checks the order again after it has been marked paid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitUntil(() -> "支付完成".equals(status.getText().toString()));
        EventBus.getDefault().unregister(this);
        // Exactly one refresh event, payVerifyOk, is posted. Unregistering before the assertion
        // keeps later events out of the list.
        assertEquals("[payVerifyOk]", events.toString());
    }

    @Test
    public void wechatAnswersWithoutAPaidTopUpOnlyTellThePayingPage() {
        EventBus.getDefault().register(this);
        // 充值未付成功不打开结果页；停车缴费只通知缴费页
        for (boolean isPay : new boolean[]{true, false}) {
            WXPayEntryActivity.isPay = isPay;
            // isPay true is paired with answer -2 and false with 0. Neither case starts an
            // activity, and only one WXPayEntryActivity refresh event is posted across both.
            WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, TestSupport.wxAnswer(app, isPay ? -2 : 0)).setup().get();
            assertTrue(entry.isFinishing());
            assertNull(shadowOf(entry).getNextStartedActivity());
        }
        EventBus.getDefault().unregister(this);
        assertEquals("[WXPayEntryActivity]", events.toString());
    }
}
