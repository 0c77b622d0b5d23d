/*
 * Checks three record lists reached from the Me tab: top-ups from the wallet, recharge cards and
 * charging records. query picks a month relative to today in the picker dialog, confirms it,
 * checks the date field and presses query. rows waits for the list to reach a given count, and row
 * joins the texts of chosen cells in the first item with a bar. Expected rows are built from the
 * picked month string, so they line up with the current date.
 */
package com.zalbevia.ryc.me;

import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zalbevia.ryc.R;
import com.zalbevia.ryc.ui.me.PayRecordFragment;
import com.zalbevia.ryc.ui.me.RechargeCardFragmemt;
import com.zalbevia.ryc.ui.me.RechargeRecordFragmemt;
import com.zalbevia.ryc.ui.me.WalletFragment;

import org.junit.Test;

import java.util.Calendar;

import static com.zalbevia.ryc.TestSupport.waitToast;
import static com.zalbevia.ryc.TestSupport.idle;
import static com.zalbevia.ryc.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

public class RecordsTest extends MeTestBase {
    /**
     * The recharge card and charge record pages share these ids, so both tests use the constants.
     * The pay record page has ids of its own.
     */
    private static final int LAYOUT = R.id.f_me_recharge_record_date_layout, DATE = R.id.f_me_recharge_record_date_et,
            QUERY = R.id.f_me_recharge_record_query_tv, LIST = R.id.f_recharge_record_lv;

    /** 在月份框选 offset 个月前并查询，返回 "yyyy-MM" */
    private String query(int layoutId, int dateId, int queryId, int offset) {
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls the year back when needed, so offset 1 in January gives December of
        // the previous year.
        c.add(Calendar.MONTH, -offset);
        view(layoutId).performClick();
        idle();
        // After idle the picker dialog is the top fragment. Its month picker is 1-based, hence the
        // +1 on Calendar.MONTH, which starts at 0.
        View dialog = top().getView();
        ((NumberPicker) dialog.findViewById(R.id.d_picker_year_np)).setValue(c.get(Calendar.YEAR));
        ((NumberPicker) dialog.findViewById(R.id.d_picker_month_np)).setValue(c.get(Calendar.MONTH) + 1);
        dialog.findViewById(R.id.d_picker_confirm_tv).performClick();
        idle();
        // %02d pads the month to two digits, which must match the text the date field shows after
        // confirming.
        String month = String.format("%d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
        assertEquals(month, text(dateId));
        view(queryId).performClick();
        return month;
    }

    /** 等列表有 count 行 */
    private ListView rows(int listId, int count) {
        ListView list = view(listId);
        waitUntil(() -> list.getAdapter().getCount() == count);
        return list;
    }

    /** 第 0 行各格的文字，以 | 相连 */
    private static String row(ListView list, int... ids) {
        // getView with a null convertView builds a fresh row view from the adapter, so the cells
        // can be read without the ListView laying anything out.
        View row = list.getAdapter().getView(0, null, list);
        StringBuilder cells = new StringBuilder();
        for (int id : ids) {
            // The bar is added only before the second and later cells, so a single id gives no
            // separator.
            cells.append(cells.length() == 0 ? "" : "|").append(((TextView) row.findViewById(id)).getText());
        }
        return cells.toString();
    }

    @Test
    public void payRecordsListTopUpsOfThePickedMonth() throws Exception {
        openMe("demo", "123456");
        openRow(R.id.f_me_wallet_layout, WalletFragment.class);
        openRow(R.id.f_wallet_pay_record_tv, PayRecordFragment.class);
        String month = query(R.id.f_me_pay_record_date_layout, R.id.f_me_pay_record_date_tv, R.id.f_me_pay_record_query_tv, 1);
        // Last month holds one top-up, dated the 10th at 12:00:00, for 100.00 with a balance of
        // 110.00.
        assertEquals(month + "-10|" + month + "-10 12:00:00|100.00元|110.00元", row(rows(R.id.f_pay_record_lv, 1),
                R.id.i_pay_record_date_tv, R.id.i_pay_record_time_tv, R.id.i_pay_record_recharge_amount_tv,
                R.id.i_pay_record_account_balance_tv));
    }

    @Test
    public void cardRecordsListCardsAndToastWhenNone() throws Exception {
        openMe("demo", "123456");
        openRow(R.id.f_me_recharge_card, RechargeCardFragmemt.class);
        String month = query(LAYOUT, DATE, QUERY, 0);
        assertEquals(month + "-01|8800000000|" + month + "-01 08:00:00|50.00元|148.80元", row(rows(LIST, 1),
                R.id.i_recharge_card_time_tv, R.id.i_recharge_card_num_tv, R.id.i_recharge_card_start_time_tv,
                R.id.i_recharge_card_cost_tv, R.id.i_recharge_card_balance_tv));
        // The previous month has no card records, so the toast appears and the list empties to
        // zero rows.
        query(LAYOUT, DATE, QUERY, 1);
        waitToast("该账号无充值卡记录");
        rows(LIST, 0);
    }

    @Test
    public void chargeRecordsListChargesOfThePickedMonth() throws Exception {
        openMe("demo", "123456");
        openRow(R.id.f_me_recharge_record, RechargeRecordFragmemt.class);
        // 未选月份时查全部
        rows(LIST, 2);
        // Picking the current month narrows the two records shown for all months down to one.
        String month = query(LAYOUT, DATE, QUERY, 0);
        assertEquals(month + "-01|demo|10010001|30.5度|" + month + "-01 09:00:00|" + month + "-01 10:30:00|90分钟|48.80元",
                row(rows(LIST, 1), R.id.i_recharge_record_time_tv, R.id.i_recharge_record_account_id_tv,
                        R.id.i_recharge_record_id_tv, R.id.i_recharge_record_charging_degree_tv,
                        R.id.i_recharge_record_start_time_tv, R.id.i_recharge_record_end_time_tv,
                        R.id.i_recharge_record_duration_tv, R.id.i_recharge_record_cost_tv));
    }
}
