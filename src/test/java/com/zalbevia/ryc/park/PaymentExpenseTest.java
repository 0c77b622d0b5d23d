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
        assertNull(top().getFragmentManager().findFragmentByTag("payTypeSelect"));
        assertEquals("中关村停车充电站", text(R.id.f_payment_park_name_tv));
        assertEquals("京A12345", text(R.id.f_payment_car_license_tv));
        assertTrue(text(R.id.f_payment_start_time_tv).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("2小时15分", text(R.id.f_payment_time_duration_tv));

        view(R.id.f_payment_btn_next).performClick();
        idle();
        assertEquals("payTypeSelect", top().getTag());
        assertEquals("¥ 15.00", text(R.id.d_pay_money_tv));
    }

    @Test
    public void underAnHourShowsMinutesOnlyAndHistoryListsTheCarsPastStays() throws Exception {
        openFee("沪B67890");
        waitText(R.id.f_payment_time_duration_tv, "45分");
        view(R.id.f_payment_tv_history).performClick();
        page(PaymentExpenseHistoryFragment.class);

        view(R.id.f_park_history_date_layout).performClick();
        idle();
        NumberPicker month = view(R.id.d_picker_month_np);
        month.setValue(3);
        int year = ((NumberPicker) view(R.id.d_picker_year_np)).getValue();
        view(R.id.d_picker_confirm_tv).performClick();
        idle();
        assertEquals(year + "-03", text(R.id.f_park_history_date_et));

        view(R.id.f_park_history_query_tv).performClick();
        ListView list = view(R.id.f_park_history_lv);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        String in = ((TextView) row.findViewById(R.id.i_park_history_start_time_tv)).getText().toString();
        assertTrue(in.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(in.substring(0, 10), ((TextView) row.findViewById(R.id.i_park_history_time_tv)).getText().toString());
        assertEquals("陆家嘴停车场", ((TextView) row.findViewById(R.id.i_park_history_name_tv)).getText().toString());
        assertEquals("沪B67890", ((TextView) row.findViewById(R.id.i_park_history_number_tv)).getText().toString());
        assertEquals("310分钟", ((TextView) row.findViewById(R.id.i_park_history_duration_tv)).getText().toString());
        assertEquals("30.00元", ((TextView) row.findViewById(R.id.i_park_history_cost_tv)).getText().toString());
    }
}
