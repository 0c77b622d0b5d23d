/*
 * Shows the user's charging records for a chosen month in a list. The list object is created first
 * and handed to the adapter. Each query then refills that same list in place and tells the adapter
 * to redraw. A month picker writes a year-month string into the date field, and load sends that
 * field's text to getChargeRecord. Records load once when the view is built and again each time
 * the query button is tapped.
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

/**
 * 充电记录
 */

public class RechargeRecordFragmemt extends BaseBackFragment implements View.OnClickListener {

    public static RechargeRecordFragmemt newInstance() {
        Bundle args = new Bundle();
        RechargeRecordFragmemt fragment = new RechargeRecordFragmemt();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_me_recharge_record, container, false);
        // initData must run before initView, because the adapter is built around the data list; if
        // the order were swapped, the adapter would get null.
        initData();
        initView(view);
        // This first request runs after initView because it reads tvDate, and it sends whatever
        // text the date field holds before any month is picked.
        load();
        return view;
    }

    private void initData() {
        data = new ArrayList<>();
    }

    private void initView(View view) {
        initToolbarLeftBack("充电记录", view.findViewById(R.id.toolbar));
        view.findViewById(R.id.f_me_recharge_record_date_layout).setOnClickListener(this);
        tvDate = view.findViewById(R.id.f_me_recharge_record_date_et);
        dialogFragment = new PickerDialogFragment();
        dialogFragment.setOnMonthSelectedListener(new PickerDialogFragment.Monitor() {
            @Override
            public void onMonthSelected(String year, String month) {
                String date;
                // Pads single-digit months so that the text is always year-MM: month "7" gives
                // year + "-07", and month "11" gives year + "-11".
                if (month.length() == 1) {
                    date = year + "-0" + month;
                } else {
                    date = year + "-" + month;
                }
                // Picking a month only fills the field; no request is sent until the query button
                // is tapped.
                tvDate.setText(date);
            }
        });
        view.findViewById(R.id.f_me_recharge_record_query_tv).setOnClickListener(this);
        ListView listView = view.findViewById(R.id.f_recharge_record_lv);
        adapter = new InfoBaseAdapter(data, getContext(), R.layout.item_recharge_record) {
            @Override
            public void setData(ViewHolder holder, Object object) {
                Map<String, Object> map = ValueUtils.getValue(object, new HashMap<String, Object>());
                // Keeps only the text before the first space of startTime, which is the date part
                // of a "date time" value; a value with no space is shown whole.
                holder.getTextView(R.id.i_recharge_record_time_tv).setText(ValueUtils.getString(map.get("startTime")).split(" ")[0]);
                holder.getTextView(R.id.i_recharge_record_account_id_tv).setText(ValueUtils.getString(map.get("userName")));
                holder.getTextView(R.id.i_recharge_record_id_tv).setText(ValueUtils.getString(map.get("pileId")));
                // Degree is formatted by ValueUtils.toDecimal with argument 1 and suffixed with 度;
                // the duration below uses argument 0 and is suffixed with 分钟.
                holder.getTextView(R.id.i_recharge_record_charging_degree_tv).setText(ValueUtils.toDecimal(map.get("degree"),1) + "度");
                holder.getTextView(R.id.i_recharge_record_start_time_tv).setText(ValueUtils.getString(map.get("startTime")));
                holder.getTextView(R.id.i_recharge_record_end_time_tv).setText(ValueUtils.getString(map.get("endTime")));
                holder.getTextView(R.id.i_recharge_record_duration_tv).setText(ValueUtils.toDecimal(map.get("chargedTime"),0) + "分钟");
                // Money is formatted by ValueUtils.getPrice with the unit 元.
                holder.getTextView(R.id.i_recharge_record_cost_tv).setText(ValueUtils.getPrice(map.get("money"), "元"));
            }
        };
        listView.setAdapter(adapter);
    }

    private InfoBaseAdapter adapter;
    private PickerDialogFragment dialogFragment;
    private TextView tvDate;
    /**
     * The adapter holds this exact list, so it is only mutated (clear/addAll) and never
     * reassigned; assigning a new list would leave the adapter showing the old one.
     */
    private List<Map<String, Object>> data;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.f_me_recharge_record_date_layout:
                dialogFragment.show(getFragmentManager(), "PickerDialogFragment");
                break;
            case R.id.f_me_recharge_record_query_tv:
                load();
                break;
        }
    }

    private void load() {
        // The trimmed date text becomes the query parameter; it can be empty if the field has no
        // text.
        String date = tvDate.getText().toString().trim();
        RemoteHelper.create().getChargeRecord(date).enqueue(new RYCallback() {
            @Override
            public void onSucce(Object value) {
                List list = ValueUtils.getValue(value, new ArrayList<>());
                // Clearing before addAll makes each result replace the previous month's rows
                // instead of appending to them.
                data.clear();
                data.addAll(list);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(Response<Map<String, Object>> response, Throwable t) {
                // On failure the list is emptied, so no rows from an earlier query stay on screen.
                data.clear();
                adapter.notifyDataSetChanged();
            }
        });
    }
}
