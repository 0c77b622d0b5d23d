/*
 * Drives the plate entry page. A plate saved through SPUtils is prefilled, and an unknown plate
 * gives an error toast. Clearing the field disables the button and grays it. The plate keyboard
 * types a plate, and a parked plate opens the fee page and is saved.
 */
package com.zalbevia.ryc.park;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalbevia.ryc.R;
import com.zalbevia.ryc.ui.park.EnterLicensePlateFragment;
import com.zalbevia.ryc.ui.park.PaymentExpenseFragment;
import com.zalbevia.ryc.utils.SPUtils;

import org.junit.Test;

import static com.zalbevia.ryc.TestSupport.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlateEntryTest extends ParkTestBase {

    /** 键盘上写着 key 的键 */
    private static View key(ViewGroup keyboard, String key) {
        // Scans each keyboard row, a ViewGroup of TextView keys, and returns the first key whose
        // label equals key exactly; it fails the test if none does.
        for (int i = 0; i < keyboard.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) keyboard.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                if (key.contentEquals(((TextView) row.getChildAt(j)).getText())) {
                    return row.getChildAt(j);
                }
            }
        }
        throw new AssertionError("no key " + key);
    }

    @Test
    public void savedPlateUnknownCarEmptyFieldAndParkedCarTypedOnThePlateKeyboard() {
        SPUtils.setParkNum(app, "粤C24680");
        openPark(R.id.f_park_btn_layout1);
        page(EnterLicensePlateFragment.class);
        TextView plate = view(R.id.f_plate_et);
        Button next = view(R.id.f_plate_btn);
        assertEquals("粤C24680", plate.getText().toString());
        next.performClick();
        waitToast("该车牌不在停车场或车牌输入不正确");

        view(R.id.f_plate_btn_clear_iv).performClick();
        assertEquals("", plate.getText().toString());
        assertFalse(next.isClickable());
        // The disabled look is checked through the resource the background drawable was created
        // from.
        assertEquals(R.mipmap.btn_gray_550x101, shadowOf(next.getBackground()).getCreatedFromResId());

        // 第一位是省份简称，之后是字母和数字；删除键删掉最后一位
        ViewGroup keyboard = view(R.id.plate_number_keyboard);
        // Tapping the field shows the plate keyboard.
        plate.performClick();
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        key(keyboard, "京").performClick();
        // Types A123456 after the province, and 删除 then removes the 6, which leaves 京A12345.
        for (String k : new String[]{"A", "1", "2", "3", "4", "5", "6", "删除"}) {
            key(keyboard, k).performClick();
        }
        assertEquals("京A12345", plate.getText().toString());
        assertTrue(next.isClickable());
        // Tapping outside the field hides the keyboard.
        view(R.id.content_area).performClick();
        assertEquals(View.GONE, keyboard.getVisibility());

        next.performClick();
        page(PaymentExpenseFragment.class);
        // The successful query replaces the saved 粤C24680 with the new plate.
        assertEquals("京A12345", SPUtils.getParkNum(app));
    }
}
