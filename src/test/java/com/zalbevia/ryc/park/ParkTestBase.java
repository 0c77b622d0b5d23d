/*
 * Shared setup for the parking tests. Each test starts a server and logs in as demo; openPark then
 * builds HomeActivity, switches to the park tab and presses one of its buttons. top, page, view,
 * text and waitText all read the controller that openPark sets, so they need openPark (or openFee,
 * which calls it) first. tearDown destroys the activity only if openPark ran, then stops the
 * server.
 */
package com.zalbevia.ryc.park;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalbevia.ryc.HomeActivity;
import com.zalbevia.ryc.R;
import com.zalbevia.ryc.TestSupport;
import com.zalbevia.ryc.ui.park.EnterLicensePlateFragment;
import com.zalbevia.ryc.ui.park.PaymentExpenseFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

import static com.zalbevia.ryc.TestSupport.idle;
import static com.zalbevia.ryc.TestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

/** 停车测试共用：登录 demo，从首页的停车标签进入各页面 */
@RunWith(RobolectricTestRunner.class)
abstract class ParkTestBase {
    /**
     * Package-visible so subclasses can call the server directly, e.g. to mark an order paid.
     */
    StandInServer server;
    Application app;
    /**
     * Set by openPark and null in a test that never calls it, which is why tearDown checks it.
     */
    private ActivityController<HomeActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        TestSupport.login("demo", "123456");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** 首页点停车标签，再点停车页的一个按钮 */
    void openPark(int buttonId) {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        ((ViewGroup) controller.get().findViewById(R.id.f_home_bottomLayout)).getChildAt(1).performClick();
        idle();
        controller.get().findViewById(buttonId).performClick();
    }

    /** 输入车牌并查询；费用页刚建好、费用还没到时返回 */
    void openFee(String plate) throws InterruptedException {
        openPark(R.id.f_park_btn_layout1);
        page(EnterLicensePlateFragment.class);
        ((EditText) view(R.id.f_plate_et)).setText(plate);
        view(R.id.f_plate_btn).performClick();
        // 主线程一次只跑一个任务
        for (int i = 0; i < 10000 && !(top() instanceof PaymentExpenseFragment); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(1);
        }
    }

    /** 费用到后点支付，在对话框里选 wayId 并确认 */
    void pay(int wayId) {
        // Waits for this exact amount, so pay only works for plates whose fee is 15.00; before the
        // fee arrives the next button does nothing.
        waitText(R.id.f_payment_tv_expense, "¥ 15.00");
        view(R.id.f_payment_btn_next).performClick();
        // Lets the pay-type dialog attach so that top() and view() find its options.
        idle();
        view(wayId).performClick();
        view(R.id.d_pay_confirm_btn).performClick();
    }

    /** 最上面显示着的页面或对话框 */
    Fragment top() {
        return TestSupport.top(controller.get());
    }

    <T> T page(Class<T> type) {
        return TestSupport.page(controller.get(), type);
    }

    <T extends View> T view(int id) {
        // Searches only the top fragment's view, so ids on pages underneath are not found.
        return top().getView().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void waitText(int id, String text) {
        waitUntil(() -> text.equals(text(id)));
    }
}
