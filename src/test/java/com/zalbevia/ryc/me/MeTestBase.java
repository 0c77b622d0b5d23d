package com.zalbevia.ryc.me;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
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

import java.util.List;

import standin.StandInServer;

import static com.zalbevia.ryc.TestSupport.idle;
import static com.zalbevia.ryc.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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
        waitUntil(() -> type.isInstance(top()));
        return type.cast(top());
    }

    /** 最上面显示着的页面 */
    Fragment top() {
        List<Fragment> list = controller.get().getSupportFragmentManager().getFragments();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (!list.get(i).isHidden()) {
                return list.get(i);
            }
        }
        return null;
    }

    <T extends View> T view(int id) {
        return controller.get().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void waitText(int id, String text) {
        waitUntil(() -> text.equals(text(id)));
    }


    /** a 打开的下一个页面，须是 type */
    static Intent started(Activity a, Class<?> type) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }


}
