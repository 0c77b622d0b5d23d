/*
 * Shows recharge-card records for a chosen month. A month from PickerDialogFragment is written
 * into tvDate as year-month text. load sends that text to cardRechargeRecord and replaces the
 * contents of the data list behind the adapter. Each row shows the creation date, card number,
 * full creation time, balance and money amount. load runs when the view is created and again on
 * each tap of the query view.
 */
package com.zalbevia.ryc.ui.me;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalbevia.ryc.R;
import com.zalbevia.ryc.adapter.InfoBaseAdapter;
import com.zalbevia.ryc.base.BaseBackFragment;
import com.zalbevia.ryc.network.RYCallback;
import com.zalbevia.ryc.network.RemoteHelper;
import com.zalbevia.ryc.utils.ValueUtils;
import com.zalbevia.ryc.widget.month_picker.PickerDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class RechargeCardFragmemt extends BaseBackFragment implements View.OnClickListener {

    private TextView tvDate;
    private InfoBaseAdapter adapter;
    /**
     * Passed by reference to the adapter in initView; load only clears and refills it, so the
     * adapter always sees the current rows.
     */
    private List<Map<String, Object>> data;
    private PickerDialogFragment dialogFragment;

    public static RechargeCardFragmemt newInstance() {
        Bundle args = new Bundle();
        RechargeCardFragmemt fragment = new RechargeCardFragmemt();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_me_recharge_card, container, false);
        // Order matters: data must exist before the adapter is built around it, and tvDate must be
        // bound before load reads it.
        initData();
        initView(view);
        load();
        return view;
    }

    private void initData() {
        data = new ArrayList<Map<String, Object>>();
    }

    private void initView(View view) {
        initToolbarLeftBack("充值卡记录", view.findViewById(R.id.toolbar));

        view.findViewById(R.id.f_me_recharge_record_date_layout).setOnClickListener(this);
        tvDate = view.findViewById(R.id.f_me_recharge_record_date_et);

        dialogFragment = new PickerDialogFragment();
        dialogFragment.setOnMonthSelectedListener(new PickerDialogFragment.Monitor() {
            @Override
            public void onMonthSelected(String year, String month) {
                String date;
                // Single-digit months get a leading zero, so month 7 gives year-07, while months
                // 10 to 12 are used as given.
                if (month.length() == 1) {
                    date = year + "-" + "0" + month;
                } else {
                    date = year + "-" + month;
                }
                tvDate.setText(date);
            }
        });

        view.findViewById(R.id.f_me_recharge_record_query_tv).setOnClickListener(this);

        ListView lvPayRecord = view.findViewById(R.id.f_recharge_record_lv);
        adapter = new InfoBaseAdapter(data, getContext(), R.layout.item_recharge_card) {
            @Override
            public void setData(ViewHolder holder, Object item) {
                // dateCreated feeds two views, the part before the first space and the full value;
                // balance and money are formatted by ValueUtils.getPrice with 元 appended.
                Map<String, Object> map = ValueUtils.getValue(item, new HashMap<String, Object>());
                holder.getTextView(R.id.i_recharge_card_time_tv).setText(
                        ValueUtils.getString(map.get("dateCreated")).split(" ")[0]);
                holder.getTextView(R.id.i_recharge_card_num_tv).setText(
                        ValueUtils.getString(map.get("cardNum")));
                holder.getTextView(R.id.i_recharge_card_start_time_tv).setText(ValueUtils.getString(map.get("dateCreated")));
                holder.getTextView(R.id.i_recharge_card_balance_tv).setText(
                        ValueUtils.getPrice(map.get("balance"), "元"));
                holder.getTextView(R.id.i_recharge_card_cost_tv).setText(ValueUtils.getPrice(map.get("money"), "元"));
            }
        };
        lvPayRecord.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.f_me_recharge_record_query_tv:
                load();
                break;
            case R.id.f_me_recharge_record_date_layout:
                dialogFragment.show(getFragmentManager(), "PickerDialogFragment");
                break;
        }
    }

    private void load() {
        // The query uses the current text of tvDate, which before any pick is whatever the layout
        // sets.
        String date = tvDate.getText().toString().trim();
        RemoteHelper.create().cardRechargeRecord(date).enqueue(new RYCallback() {
            @Override
            public void onSucce(Object body) {
                List<Map<String, Object>> l = ValueUtils.getValue(body, new ArrayList<Map<String, Object>>());
                // An empty result is toasted but still applied below, so rows from an earlier
                // query are cleared.
                if (l.size() == 0) {
                    toastGo("该账号无充值卡记录", 0);
                }
                data.clear();
                data.addAll(l);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(Response<Map<String, Object>> response, Throwable t) {
                // On failure the rows are cleared without a toast from this screen.
                data.clear();
                adapter.notifyDataSetChanged();
            }
        });
    }
}
