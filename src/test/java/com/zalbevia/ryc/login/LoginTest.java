/*
 * Drives LoginActivity under Robolectric, with a fresh server from TestSupport.startServer for
 * each test. It types into fields by view id and clicks buttons, then checks validation toasts,
 * the password visibility toggle, password retrieval and which activity starts after login.
 * RegisterTest also uses the static helpers open, type, click and waitStarted, so changing their
 * signatures affects both classes. A test that opens the activity stores it in controller, so
 * tearDown can pause, stop and destroy it before stopping the server.
 */
package com.zalbevia.ryc.login;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.zalbevia.ryc.App;
import com.zalbevia.ryc.HomeActivity;
import com.zalbevia.ryc.LoginActivity;
import com.zalbevia.ryc.R;
import com.zalbevia.ryc.TestSupport;
import com.zalbevia.ryc.ui.login.RetrieveFragment;
import com.zalbevia.ryc.utils.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static com.zalbevia.ryc.TestSupport.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StandInServer server;
    /**
     * This stays null when a test never opens LoginActivity through open, as in the launch test
     * that goes through TestSupport.launch, which is why tearDown checks it.
     */
    private ActivityController<LoginActivity> controller;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /**
     * The intent is explicit, and setup() takes the activity through create, start and resume.
     * When syncLogin is false, the App.SYNC_LOGIN extra is left out entirely rather than set to
     * false.
     */
    static ActivityController<LoginActivity> open(boolean syncLogin) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        if (syncLogin) {
            intent.putExtra(App.SYNC_LOGIN, true);
        }
        return Robolectric.buildActivity(LoginActivity.class, intent).setup();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * TestSupport.idle runs after every click, so callers can read
     * ShadowToast.getTextOfLatestToast at once for checks made on the device.
     */
    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        TestSupport.idle();
    }

    /**
     * The one-element array lets the lambda keep the intent it polled. getNextStartedActivity
     * takes the intent off Robolectric's queue, so the same started activity cannot be returned
     * twice.
     */
    static Intent waitStarted(Activity a) {
        Intent[] next = new Intent[1];
        TestSupport.waitUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void loginChecksFieldsTogglesPasswordAndOpensHome() {
        LoginActivity a = (controller = open(false)).get();
        EditText password = a.findViewById(R.id.f_login_password_et);
        View eye = a.findViewById(R.id.f_login_show_password_iv);
        eye.performClick();
        // Masking with TYPE_MASK_VARIATION compares only the variation bits, because the class
        // bits stay set either way. The first click shows the password and the second click hides
        // it again.
        assertEquals(InputType.TYPE_TEXT_VARIATION_NORMAL, password.getInputType() & InputType.TYPE_MASK_VARIATION);
        eye.performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);

        // Empty fields are checked in order, user name first and then password. Each toast is read
        // right after its click, with no waiting.
        click(a, R.id.f_login_btn);
        assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
        type(a, R.id.f_login_user_name_et, "demo");
        click(a, R.id.f_login_btn);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());

        // 密码错误后按钮仍可再次登录
        type(a, R.id.f_login_password_et, "000000");
        click(a, R.id.f_login_btn);
        // A wrong password gives a server error toast, which is awaited, and the same button must
        // still accept a second attempt.
        waitToast("用户名或密码错误");
        // The padded password still logs in, and App later holds 123456 without the spaces, so the
        // stored value has been trimmed.
        type(a, R.id.f_login_password_et, " 123456 ");
        click(a, R.id.f_login_btn);
        assertEquals(HomeActivity.class.getName(), waitStarted(a).getComponent().getClassName());
        // A normal login starts HomeActivity, finishes LoginActivity and stores the token, user
        // name and password in App.
        assertTrue(a.isFinishing());
        assertNotEquals("", App.getLoginToken());
        assertEquals("demo", App.getLoginUserName());
        assertEquals("123456", App.getLoginUserPassword());
    }

    @Test
    public void syncLoginOnlyFinishes() {
        // With SYNC_LOGIN set, a successful login only finishes the activity. No next activity is
        // started, but a token is still stored.
        LoginActivity a = (controller = open(true)).get();
        type(a, R.id.f_login_user_name_et, "13812345678");
        type(a, R.id.f_login_password_et, "123456");
        click(a, R.id.f_login_btn);
        TestSupport.waitUntil(a::isFinishing);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNotEquals("", App.getLoginToken());
    }

    @Test
    public void retrieveChecksFieldsResetsPasswordAndReturnsToLogin() {
        LoginActivity a = (controller = open(false)).get();
        // Submitting retrieval checks the phone, then the code, then the passwords. The code is
        // only filled after a successful send, using the value the server recorded for that phone.
        click(a, R.id.f_login_tv_retrieve);
        click(a, R.id.f_retrieve_btn);
        assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
        type(a, R.id.f_retrieve_phone_et, "13812345678");
        click(a, R.id.f_retrieve_send_code_tv);
        waitToast("验证码发送成功");
        click(a, R.id.f_retrieve_btn);
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
        type(a, R.id.f_retrieve_code_et, server.verifyCode("13812345678"));
        type(a, R.id.f_retrieve_password1, "abc123");
        click(a, R.id.f_retrieve_btn);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        // The second password is first set to a different value to reach the mismatch toast, then
        // corrected to match.
        type(a, R.id.f_retrieve_password2, "abc124");
        click(a, R.id.f_retrieve_btn);
        assertEquals("密码不一致", ShadowToast.getTextOfLatestToast());
        type(a, R.id.f_retrieve_password2, "abc123");
        click(a, R.id.f_retrieve_btn);
        waitToast("密码修改成功");
        // The fragment is found by its class name used as a tag. Once it is gone, the login form
        // is back in front.
        TestSupport.waitUntil(() -> a.getSupportFragmentManager()
                .findFragmentByTag(RetrieveFragment.class.getName()) == null);

        // 新密码可登录
        type(a, R.id.f_login_user_name_et, "demo");
        // The new password logs in user demo, so the retrieval for 13812345678 changed that
        // account's password on the server.
        type(a, R.id.f_login_password_et, "abc123");
        click(a, R.id.f_login_btn);
        assertEquals(HomeActivity.class.getName(), waitStarted(a).getComponent().getClassName());
    }

    @Test
    public void launchLogsInWithStoredCredentialsAndOpensHomeEvenWhenItFails() {
        // Turning the splash off lets TestSupport.launch reach the stored-credential login. Valid
        // credentials give a token. After the token is cleared and the stored password is wrong,
        // HomeActivity still opens, but the token stays empty.
        SPUtils.setShowSplash(RuntimeEnvironment.getApplication(), false);
        App.setLoginUserName("demo");
        App.setLoginUserPassword("123456");
        assertEquals(HomeActivity.class.getName(), TestSupport.launch().getComponent().getClassName());
        assertNotEquals("", App.getLoginToken());

        App.setLoginToken("");
        App.setLoginUserPassword("000000");
        assertEquals(HomeActivity.class.getName(), TestSupport.launch().getComponent().getClassName());
        assertEquals("", App.getLoginToken());
    }
}
