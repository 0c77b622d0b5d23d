/*
 * Drives the discount registration page reached from the second park button. It checks the
 * validation toasts, a rejected login, and a successful registration that saves the plate through
 * SPUtils and returns to HomeFragment. It also checks that the explanation link starts
 * RulesExplainActivity with a title extra.
 */
package com.zalbevia.ryc.park;

import android.content.Intent;
import android.widget.EditText;

import com.zalbevia.ryc.R;
import com.zalbevia.ryc.RulesExplainActivity;
import com.zalbevia.ryc.ui.HomeFragment;
import com.zalbevia.ryc.ui.park.ParkDiscountsFragment;
import com.zalbevia.ryc.utils.SPUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static com.zalbevia.ryc.TestSupport.waitToast;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ParkDiscountsTest extends ParkTestBase {

    @Test
    public void emptyFieldsToastInOrderThenTheServiceAnswersAndSuccessSavesThePlate() {
        openPark(R.id.f_park_btn_layout2);
        page(ParkDiscountsFragment.class);
        // Each row is plate, user name, password and the expected toast; each row fills one more
        // field, so the fields are checked in the order plate, name, password.
        String[][] steps = {{"", "", "", "车牌号不能为空"}, {"京A12345", "", "", "用户名不能为空"},
                {"京A12345", "demo", "", "密码不能为空"}};
        for (String[] step : steps) {
            ((EditText) view(R.id.f_park_discounts_license_et)).setText(step[0]);
            ((EditText) view(R.id.f_park_name_et)).setText(step[1]);
            ((EditText) view(R.id.f_park_password_et)).setText(step[2]);
            view(R.id.f_discounts_submit_btn).performClick();
            // Validation toasts are read right after the click, so they appear without waiting on
            // the server.
            assertEquals(step[3], ShadowToast.getTextOfLatestToast());
        }

        ((EditText) view(R.id.f_park_password_et)).setText("000000");
        view(R.id.f_discounts_submit_btn).performClick();
        // With a wrong password the server's error toast is awaited, and no plate is saved, so
        // SPUtils still returns an empty string.
        waitToast("用户名或密码错误");
        assertEquals("", SPUtils.getParkNum(app));

        ((EditText) view(R.id.f_park_password_et)).setText("123456");
        view(R.id.f_discounts_submit_btn).performClick();
        waitToast("车牌京A12345优惠登记成功");
        // After success the plate is saved and the page pops back to HomeFragment, which page
        // waits for.
        assertEquals("京A12345", SPUtils.getParkNum(app));
        page(HomeFragment.class);
    }

    @Test
    public void explanationLinkOpensTheAgreementViewer() {
        openPark(R.id.f_park_btn_layout2);
        page(ParkDiscountsFragment.class);
        view(R.id.f_discounts_explain_tv).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(RulesExplainActivity.class.getName(), intent.getComponent().getClassName());
        // The viewer gets its page title in the "name" extra.
        assertEquals("充电免停优惠说明", intent.getStringExtra("name"));
    }
}
