/*
 * Checks the registration form inside LoginActivity. setUp opens it without sync login and clicks
 * the register link, so every test starts on the register page with a fresh server. The class
 * reuses LoginTest's static type, click and waitStarted helpers, and tearDown always destroys the
 * controller because setUp always creates it. The tests cover the send-code countdown, the order
 * of submit checks, the rules link, the brand and model popup, and a full registration that
 * returns to the login form with the phone filled in.
 */
package com.zalbevia.ryc.login;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalbevia.ryc.App;
import com.zalbevia.ryc.LoginActivity;
import com.zalbevia.ryc.R;
import com.zalbevia.ryc.RulesExplainActivity;
import com.zalbevia.ryc.TestSupport;
import com.zalbevia.ryc.ui.login.RegisterFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static com.zalbevia.ryc.login.LoginTest.click;
import static com.zalbevia.ryc.login.LoginTest.type;
import static com.zalbevia.ryc.login.LoginTest.waitStarted;
import static com.zalbevia.ryc.TestSupport.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private StandInServer server;
    private ActivityController<LoginActivity> controller;
    private LoginActivity a;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        a = (controller = LoginTest.open(false)).get();
        click(a, R.id.f_login_tv_register);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void sendCodeCountsDownAndAFailedRequestEndsIt() {
        TextView send = a.findViewById(R.id.f_register_send_code_tv);
        click(a, R.id.f_register_send_code_tv);
        assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());

        type(a, R.id.f_register_phone_et, "13812345678");
        click(a, R.id.f_register_send_code_tv);
        // This phone already has an account, so sending is refused. The button must then be
        // enabled again and read 重新发送 instead of counting down.
        waitToast("该手机号已注册");
        TestSupport.waitUntil(() -> send.isEnabled() && "重新发送".equals(send.getText().toString()));

        type(a, R.id.f_register_phone_et, "13700001111");
        click(a, R.id.f_register_send_code_tv);
        waitToast("验证码发送成功");
        // After a successful send the button is disabled and shows the seconds left. The first
        // reading must be a 5 followed by one digit and 秒, for example 59秒.
        assertFalse(send.isEnabled());
        String first = send.getText().toString();
        assertTrue(first, first.matches("5\\d秒"));
        // String compareTo works as a number check here because both texts are two digits followed
        // by the same 秒. For example, 58秒 sorts before 59秒, so this waits until the countdown has
        // ticked at least once.
        TestSupport.waitUntil(() -> send.getText().toString().compareTo(first) < 0);
        // The server keeps the sent code per phone number, and the code is six characters long.
        assertEquals(6, server.verifyCode("13700001111").length());
    }

    @Test
    public void submitChecksFieldsInOrder() {
        // Each row holds the toast expected on the next submit, then a field id and the text to
        // type before the following submit. The last row has only a toast, so typing stops there.
        // The second password is first abc124 to reach the mismatch toast and is then overwritten
        // with abc123, which leaves the car model as the final check. The code 123456 is typed
        // without sending one, so these checks happen before any server call.
        Object[][] steps = {
                {"姓名不能为空", R.id.f_register_name_et, "王五"},
                {"身份证号码不能空", R.id.f_register_idc_et, "110101199001011234"},
                {"手机号码不能为空", R.id.f_register_phone_et, "13700001111"},
                {"验证码不能为空", R.id.f_register_code_et, "123456"},
                {"密码不能为空", R.id.f_register_password_et1, "abc123"},
                {"密码不能为空", R.id.f_register_password_et2, "abc124"},
                {"密码不一致", R.id.f_register_password_et2, "abc123"},
                {"请选择车型"}};
        for (Object[] step : steps) {
            click(a, R.id.f_register_submit_btn);
            assertEquals(step[0], ShadowToast.getTextOfLatestToast());
            if (step.length > 1) {
                // The array holds the id as a boxed Integer, and the cast unboxes it to the int
                // that type expects.
                type(a, (Integer) step[1], (String) step[2]);
            }
        }
    }

    @Test
    public void pickModelRegisterAndReturnToLoginWithThePhone() {
        // The rules link starts RulesExplainActivity, passing the document title in the name
        // extra.
        click(a, R.id.f_login_register_rules_tv);
        Intent rules = waitStarted(a);
        assertEquals(RulesExplainActivity.class.getName(), rules.getComponent().getClassName());
        assertEquals("注册协议", rules.getStringExtra("name"));

        click(a, R.id.f_login_register_car_id_showPopBtn);
        // Robolectric records the latest PopupWindow on the application shadow, which is how the
        // brand and model popup is reached.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView brands = popup.getContentView().findViewById(R.id.root_listview);
        ListView models = popup.getContentView().findViewById(R.id.sub_listview);
        // Wait for three brands and pick position 1, then wait for its two models and pick
        // position 1. The field then shows the brand and model joined by a space, and the popup is
        // dismissed.
        TestSupport.waitUntil(() -> brands.getAdapter().getCount() == 3);
        brands.performItemClick(null, 1, 1);
        TestSupport.waitUntil(() -> models.getAdapter().getCount() == 2);
        models.performItemClick(null, 1, 1);
        assertEquals("远航 远航S7", ((EditText) a.findViewById(R.id.f_login_register_car_id_showPopBtn)).getText().toString());
        assertFalse(popup.isShowing());

        String phone = "13700001111";
        type(a, R.id.f_register_name_et, "王五");
        type(a, R.id.f_register_idc_et, "110101199001011234");
        type(a, R.id.f_register_phone_et, phone);
        click(a, R.id.f_register_send_code_tv);
        waitToast("验证码发送成功");
        type(a, R.id.f_register_code_et, server.verifyCode(phone));
        type(a, R.id.f_register_password_et1, "abc123");
        type(a, R.id.f_register_password_et2, "abc123");
        click(a, R.id.f_register_submit_btn);
        waitToast("注册成功");
        // Once registration succeeds, the register fragment is removed. The phone number is put
        // into the login user name field and saved as App's login user name.
        TestSupport.waitUntil(() -> a.getSupportFragmentManager()
                .findFragmentByTag(RegisterFragment.class.getName()) == null);
        assertEquals(phone, ((EditText) a.findViewById(R.id.f_login_user_name_et)).getText().toString());
        assertEquals(phone, App.getLoginUserName());
    }
}
