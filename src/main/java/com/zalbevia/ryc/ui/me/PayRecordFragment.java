/*
 * Lists recharge records for a chosen month. A month picked in PickerDialogFragment is written
 * into tvRecordDate as year-month text. load sends that text to getRechargeRecord and refills the
 * data list that the adapter draws from. load runs once when the view is created and again on each
 * tap of the query view; picking a month by itself does not reload.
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

public class PayRecordFragment extends BaseBackFragment implements View.OnClickListener {
    private TextView tvRecordDate;
    /**
     * The same list instance is handed to the adapter, so after initView it is only cleared and
     * refilled, never replaced.
     */
    private List<Map<String, Object>> data;
    private PickerDialogFragment dialogFragment;
    private InfoBaseAdapter adapter;

    public static PayRecordFragment newInstance() {
        Bundle args = new Bundle();
        PayRecordFragment fragment = new PayRecordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_me_pay_record, container, false);
        // initData must run before initView because the adapter is built around data, and initView
        // before load because load reads tvRecordDate.
        initData();
        initView(view);
        load();
        return view;
    }

    private void initData() {
        data = new ArrayList<>();
    }

    private void initView(View view) {
        initToolbarLeftBack("充值记录", view.findViewById(R.id.toolbar));

        tvRecordDate = view.findViewById(R.id.f_me_pay_record_date_tv);
        view.findViewById(R.id.f_me_pay_record_date_layout).setOnClickListener(this);

        dialogFragment = new PickerDialogFragment();
        dialogFragment.setOnMonthSelectedListener(new PickerDialogFragment.Monitor() {
            @Override
            public void onMonthSelected(String year, String month) {
                String date;
                // Pads single-digit months to two digits, so month 3 becomes 03 and month 11 stays
                // 11.
                if (month.length() == 1) {
                    date = year + "-" + "0" + month;
                } else {
                    date = year + "-" + month;
                }
                tvRecordDate.setText(date);
            }
        });

        view.findViewById(R.id.f_me_pay_record_query_tv).setOnClickListener(this);

        ListView lvPayRecord = view.findViewById(R.id.f_pay_record_lv);
        adapter = new InfoBaseAdapter(data, getContext(), R.layout.item_pay_record) {
            @Override
            public void setData(ViewHolder holder, Object item) {
                // Each row is read as a map. dateCreated is shown twice, once cut at the first
                // space and once in full, and amounts go through ValueUtils.getPrice with 元
                // appended.
                Map<String, Object> map = ValueUtils.getValue(item, new HashMap<String, Object>());
                holder.getTextView(R.id.i_pay_record_date_tv).setText(
                        ValueUtils.getString(map.get("dateCreated")).split(" ")[0]);
                holder.getTextView(R.id.i_pay_record_time_tv).setText(ValueUtils.getString(map.get("dateCreated")));
                holder.getTextView(R.id.i_pay_record_recharge_amount_tv).setText(
                        ValueUtils.getPrice(map.get("totalFee"), "元"));
                holder.getTextView(R.id.i_pay_record_account_balance_tv).setText(
                        ValueUtils.getPrice(map.get("balance"), "元"));
            }
        };
        lvPayRecord.setAdapter(adapter);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.f_me_pay_record_query_tv:
                load();
                break;
            case R.id.f_me_pay_record_date_layout:
                dialogFragment.show(getFragmentManager(), "PickerDialogFragment");
                break;
        }
    }

    private void load() {
        // Whatever text tvRecordDate holds is sent as the query, including its initial layout text
        // before any month is picked.
        String date = tvRecordDate.getText().toString().trim();

        RemoteHelper.create().getRechargeRecord(date).enqueue(new RYCallback() {
            @Override
            public void onSucce(Object body) {
                // An empty list is passed as the default to ValueUtils.getValue for the response
                // body.
                List<Map<String, Object>> l = ValueUtils.getValue(body, new ArrayList<Map<String, Object>>());
                data.clear();
                data.addAll(l);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(Response<Map<String, Object>> response, Throwable t) {
                // Empties the list on failure so rows from an earlier query are not left on
                // screen.
                data.clear();
                adapter.notifyDataSetChanged();
            }
        });
    }
}
