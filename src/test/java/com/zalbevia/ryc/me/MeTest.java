/*
 * Covers the Me tab and the pages reached from it: the header and hotline dialog, each row's page,
 * refused top-ups, logout, password change with an SMS code, and changing the car model. Tests log
 * in through MeTestBase.openMe, or through TestSupport.login followed by openHome. Rows are opened
 * with openRow, and texts are awaited with waitText because page data arrives after the page
 * shows. Confirm dialogs are DialogFragments found by tag, and assertLoggedOut is shared by the
 * two logout paths.
 */
package com.zalbevia.ryc.me;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalbevia.ryc.App;
import com.zalbevia.ryc.LoginActivity;
import com.zalbevia.ryc.R;
import com.zalbevia.ryc.TestSupport;
import com.zalbevia.ryc.ui.HomeFragment;
import com.zalbevia.ryc.ui.me.MyCarFragment;
import com.zalbevia.ryc.ui.me.PasswordChangeFragment;
import com.zalbevia.ryc.ui.me.PayGoFragment;
import com.zalbevia.ryc.ui.me.RechargeCardFragmemt;
import com.zalbevia.ryc.ui.me.RechargeRecordFragmemt;
import com.zalbevia.ryc.ui.me.UserFragment;
import com.zalbevia.ryc.ui.me.WalletFragment;

import org.junit.Test;

import static com.zalbevia.ryc.TestSupport.waitToast;
import static com.zalbevia.ryc.TestSupport.idle;
import static com.zalbevia.ryc.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 我的页面、钱包、我的账户、修改密码、我的车辆 */
public class MeTest extends MeTestBase {

    /** 对话框里点确定 */
    private static void confirm(FragmentManager manager, String tag) {
        // Idling first lets the dialog transaction commit and create its view before the lookup.
        // The cast expects the tag to name a DialogFragment whose layout has d_warn_ok_tv.
        idle();
        ((DialogFragment) manager.findFragmentByTag(tag)).getView().findViewById(R.id.d_warn_ok_tv).performClick();
    }

    private void openUser() throws Exception {
        openMe("demo", "123456");
        openRow(R.id.f_me_account_layout, UserFragment.class);
        // Waiting for the masked phone 138*****678 makes sure the account data has loaded before
        // callers inspect the page.
        waitText(R.id.f_user_phone_tv, "138*****678");
    }

    /**
     * Logging out must start LoginActivity, finish HomeActivity and clear both the stored token
     * and password. The user name is not checked.
     */
    private void assertLoggedOut() {
        TestSupport.started(controller.get(), LoginActivity.class);
        assertTrue(controller.get().isFinishing());
        assertEquals("", App.getLoginToken());
        assertEquals("", App.getLoginUserPassword());
    }

    @Test
    public void meShowsTheAccountAndTheHotlineDialogDials() throws Exception {
        openMe("demo", "123456");
        waitText(R.id.f_me_head_name_tv, "用户名：demo");
        assertEquals("账号：138*****678", text(R.id.f_me_account_phone_tv));
        view(R.id.f_me_call_phone).performClick();
        // 对话框在 HomeFragment 的子 FragmentManager 里
        confirm(controller.get().getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getName())
                .getChildFragmentManager(), "dial");
        // Confirming starts an ACTION_CALL intent for the hotline number, read here from the
        // application shadow.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4000000000", call.getDataString());
    }

    @Test
    public void eachRowOpensItsPageAndLevelZeroOpensTheTopUpCentre() throws Exception {
        openMe("demo", "123456");
        waitText(R.id.f_me_head_name_tv, "用户名：demo");
        // rows and pages are parallel arrays, so the row at each index must open the page at the
        // same index. Pressing back and idling returns to the Me tab before the next row is
        // clicked.
        int[] rows = {R.id.f_me_account_layout, R.id.f_me_recharge_card, R.id.f_me_recharge_record, R.id.f_me_pay_layout};
        Class<?>[] pages = {UserFragment.class, RechargeCardFragmemt.class, RechargeRecordFragmemt.class, PayGoFragment.class};
        for (int i = 0; i < rows.length; i++) {
            openRow(rows[i], pages[i]);
            controller.get().onBackPressed();
            idle();
        }
    }

    @Test
    public void walletRefusesASubAccount() throws Exception {
        // Account fleet01 loads a wallet balance of 0.00, and its pay button shows the sub-account
        // refusal instead of opening the top-up page.
        openMe("fleet01", "654321");
        openRow(R.id.f_me_wallet_layout, WalletFragment.class);
        waitText(R.id.f_wallet_money_tv, "0.00");
        view(R.id.f_wallet_pay_btn).performClick();
        waitToast("当前子账号无法充值");
    }

    @Test
    public void topUpIsRefusedWhileTheAccountIsNotLoaded() throws Exception {
        TestSupport.login("demo", "123456");
        // Setting App.level to -1 and stopping the server leaves the account unloaded, so the pay
        // row refuses top-up.
        App.level = -1;
        server.stop();
        openHome();
        view(R.id.f_me_pay_layout).performClick();
        waitToast("当前无法充值，请稍后重试");
    }

    @Test
    public void accountShowsTheUserAndLogsOutAfterTheConfirmDialog() throws Exception {
        openUser();
        assertEquals("张三", text(R.id.f_user_name_tv));
        view(R.id.f_user_log_out_layout).performClick();
        confirm(controller.get().getSupportFragmentManager(), "logout");
        waitUntil(() -> controller.get().isFinishing());
        assertLoggedOut();
    }

    @Test
    public void passwordChangeChecksInOrderThenResetsWithTheSmsCode() throws Exception {
        openUser();
        openRow(R.id.f_user_password_layout, PasswordChangeFragment.class);
        // The SMS line masks the phone differently from the account page, keeping only 138 and the
        // last two digits.
        assertEquals("发送验证码至 +86 138******78", text(R.id.f_password_change_marked_tv));
        EditText p1 = view(R.id.f_password_change_password1_et), p2 = view(R.id.f_password_change_password2_et);
        // The checks run in order: empty password, mismatched passwords, then a missing code. Each
        // toast is awaited before the next field changes.
        view(R.id.f_password_change_btn).performClick();
        waitToast("密码不能为空");
        p1.setText("654321");
        p2.setText("654322");
        view(R.id.f_password_change_btn).performClick();
        waitToast("密码不一致");
        p2.setText("654321");
        view(R.id.f_password_change_btn).performClick();
        waitToast("验证码不能为空");

        view(R.id.f_password_change_send_code_tv).performClick();
        waitToast("验证码发送成功");
        // After a send, the button shows 59秒 and stays disabled during the countdown.
        waitText(R.id.f_password_change_send_code_tv, "59秒");
        assertFalse(view(R.id.f_password_change_send_code_tv).isEnabled());
        ((EditText) view(R.id.f_password_change_verification_code_et)).setText(server.verifyCode("13812345678"));
        view(R.id.f_password_change_btn).performClick();
        waitToast("密码修改成功");
        // A successful change ends in the same logged-out state as the logout dialog.
        assertLoggedOut();
    }

    @Test
    public void myCarShowsTheModelAndSavesAPickFromThePopup() throws Exception {
        openUser();
        openRow(R.id.f_user_my_car_layout, MyCarFragment.class);
        waitText(R.id.f_my_car_showPopBtn, "星辰 星辰E1");
        view(R.id.f_my_car_showPopBtn).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView brands = popup.getContentView().findViewById(R.id.root_listview);
        ListView models = popup.getContentView().findViewById(R.id.sub_listview);
        waitUntil(() -> brands.getAdapter().getCount() == 3);
        brands.performItemClick(null, 1, 1);
        waitUntil(() -> models.getAdapter().getCount() == 2);
        models.performItemClick(null, 1, 1);
        assertFalse(popup.isShowing());
        assertEquals("远航 远航S7", text(R.id.f_my_car_showPopBtn));

        // 我的账户重新加载时会再写一次姓名
        ((TextView) view(R.id.f_user_name_tv)).setText("");
        view(R.id.f_my_car_btn).performClick();
        waitToast("修改车型成功");
        waitText(R.id.f_user_name_tv, "张三");
        // Going back and reopening the car page must show the new model, so the choice has been
        // saved on the server, not only in the popup.
        controller.get().onBackPressed();
        idle();
        openRow(R.id.f_user_my_car_layout, MyCarFragment.class);
        waitText(R.id.f_my_car_showPopBtn, "远航 远航S7");
    }
}
