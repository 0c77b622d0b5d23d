/*
 * Checks the fee page and the parking history reached from it. The fee test shows the pay button
 * does nothing until the fee arrives, then checks the station, plate, start time and stay, and
 * checks that the pay-type dialog shows the same amount. The history test lists all stays first,
 * then filters by month through a year/month picker dialog, which query drives.
 */
package com.zalbevia.ryc.park;

import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zalbevia.ryc.R;
import com.zalbevia.ryc.ui.park.PaymentExpenseHistoryFragment;

import org.junit.Test;

import static com.zalbevia.ryc.TestSupport.idle;
import static com.zalbevia.ryc.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PaymentExpenseTest extends ParkTestBase {

    @Test
    public void feeShowsTheStayAndPayOpensTheDialogOnlyOnceLoaded() throws Exception {
        openFee("京A12345");
        // 费用未到时按钮灰色，点了也不打开对话框
        assertFalse(view(R.id.f_payment_btn_next).isClickable());
        view(R.id.f_payment_btn_next).performClick();
        waitText(R.id.f_payment_tv_expense, "¥ 15.00");
        // The fee is awaited before this check, so a dialog opened by the early click would
        // already be registered under its tag.
        assertNull(top().getFragmentManager().findFragmentByTag("payTypeSelect"));
        assertEquals("中关村停车充电站", text(R.id.f_payment_park_name_tv));
        assertEquals("京A12345", text(R.id.f_payment_car_license_tv));
        // Only the yyyy-MM-dd HH:mm:ss format is checked, not the value.
        assertTrue(text(R.id.f_payment_start_time_tv).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // A stay of an hour or more shows hours and minutes: 135 minutes becomes 2小时15分.
        assertEquals("2小时15分", text(R.id.f_payment_time_duration_tv));

        view(R.id.f_payment_btn_next).performClick();
        idle();
        assertEquals("payTypeSelect", top().getTag());
        assertEquals("¥ 15.00", text(R.id.d_pay_money_tv));
    }

    @Test
    public void underAnHourShowsMinutesOnlyAndHistoryListsTheChosenMonthsStays() throws Exception {
        openFee("沪B67890");
        // This plate's 45-minute stay is under an hour, so no hours part is shown.
        waitText(R.id.f_payment_time_duration_tv, "45分");
        view(R.id.f_payment_tv_history).performClick();
        page(PaymentExpenseHistoryFragment.class);
        ListView list = view(R.id.f_park_history_lv);
        // 未选月份：全部记录
        waitUntil(() -> list.getAdapter().getCount() == 2);
        // Builds row 0 through the adapter to read its fields.
        View row = list.getAdapter().getView(0, null, list);
        String in = ((TextView) row.findViewById(R.id.i_park_history_start_time_tv)).getText().toString();
        assertTrue(in.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The date column holds the first 10 characters of the start time, the yyyy-MM-dd part.
        assertEquals(in.substring(0, 10), ((TextView) row.findViewById(R.id.i_park_history_time_tv)).getText().toString());
        assertEquals("陆家嘴停车场", ((TextView) row.findViewById(R.id.i_park_history_name_tv)).getText().toString());
        assertEquals("沪B67890", ((TextView) row.findViewById(R.id.i_park_history_number_tv)).getText().toString());
        // Duration is in whole minutes (310分钟), and cost has two decimals followed by 元.
        assertEquals("310分钟", ((TextView) row.findViewById(R.id.i_park_history_duration_tv)).getText().toString());
        assertEquals("30.00元", ((TextView) row.findViewById(R.id.i_park_history_cost_tv)).getText().toString());

        // 选这条记录的月份查询：只剩该月的记录
        query(Integer.parseInt(in.substring(0, 4)), Integer.parseInt(in.substring(5, 7)));
        assertEquals(in.substring(0, 7), text(R.id.f_park_history_date_et));
        waitUntil(() -> list.getAdapter().getCount() == 1);
        row = list.getAdapter().getView(0, null, list);
        assertEquals(in, ((TextView) row.findViewById(R.id.i_park_history_start_time_tv)).getText().toString());

        // 没有记录的月份：空列表；一位数的月份补零
        NumberPicker year = query(-1, 3);
        // The earliest year with month 3 is expected to hold no stays.
        assertEquals(year.getMinValue() + "-03", text(R.id.f_park_history_date_et));
        waitUntil(() -> list.getAdapter().getCount() == 0);
    }

    /** 在月份对话框里选年月（year 为 -1 时选最早的年份），确认后点查询 */
    private NumberPicker query(int year, int month) {
        view(R.id.f_park_history_date_layout).performClick();
        idle();
        NumberPicker years = view(R.id.d_picker_year_np);
        // A year of -1 selects the picker's minimum.
        years.setValue(year < 0 ? years.getMinValue() : year);
        ((NumberPicker) view(R.id.d_picker_month_np)).setValue(month);
        view(R.id.d_picker_confirm_tv).performClick();
        // Lets the picker dialog close, so that view() searches the history page again.
        idle();
        view(R.id.f_park_history_query_tv).performClick();
        // Returns the year picker so the caller can read its minimum year.
        return years;
    }
}
