/*
 * Shared setup for the Me tests. Each test gets a fresh server and the application, logs in
 * through TestSupport.login, then builds HomeActivity and switches to the bottom bar's fourth tab.
 * The helpers look up views, fragments and texts in the current HomeActivity, so openHome must set
 * controller before any of them is called. tearDown destroys the activity only when a test got
 * that far.
 */
package com.zalbevia.ryc.me;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.view.View;
import android.widget.TextView;

import com.zalbevia.ryc.HomeActivity;
import com.zalbevia.ryc.R;
import com.zalbevia.ryc.TestSupport;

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

/** 我的测试共用：登录后从首页的我的标签进入各页面 */
@RunWith(RobolectricTestRunner.class)
abstract class MeTestBase {
    StandInServer server;
    Application app;
    ActivityController<HomeActivity> controller;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    void openMe(String user, String password) throws Exception {
        TestSupport.login(user, password);
        openHome();
    }

    /** 首页点我的标签 */
    void openHome() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        ((ViewGroup) view(R.id.f_home_bottomLayout)).getChildAt(3).performClick();
        idle();
    }

    /** 点一行，等它打开的页面 */
    <T> T openRow(int rowId, Class<T> type) {
        view(rowId).performClick();
        return page(type);
    }

    <T> T page(Class<T> type) {
        return TestSupport.page(controller.get(), type);
    }

    /** 最上面显示着的页面 */
    Fragment top() {
        return TestSupport.top(controller.get());
    }

    <T extends View> T view(int id) {
        return controller.get().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void waitText(int id, String text) {
        // text(id) sits inside the lambda, so the view is read again on each check instead of
        // once.
        waitUntil(() -> text.equals(text(id)));
    }
}
