/*
 * Lists a licence's past parking payments, optionally narrowed to one month. onCreateView creates
 * the shared row list, builds the views with an adapter over that list, and loads at once. The
 * month picker only writes a year-month text into tvDate. The query button then reloads the full
 * record list from the server and keeps the rows whose entry time starts with that text. The same
 * list instance is cleared and refilled on every load, and the adapter is then told to redraw.
 */
package com.zalbevia.ryc.ui.park;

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

/*
 * 停车缴费历史记录
 */
public class PaymentExpenseHistoryFragment extends BaseBackFragment implements View.OnClickListener {
    private static final String CARLICENSE = "CARLICENSE";

    private InfoBaseAdapter adapter;
    private PickerDialogFragment dialogFragment;//查询月份

    /**
     * The adapter holds this exact list, so it must never be replaced, only cleared and refilled.
     */
    private List<Map<String, Object>> data;//停车记录数据

    private TextView tvDate;

    private String carLicense = "";

    public static PaymentExpenseHistoryFragment newInstance(String carLicense) {

        Bundle args = new Bundle();
        args.putString(CARLICENSE, carLicense);

        PaymentExpenseHistoryFragment fragment = new PaymentExpenseHistoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            carLicense = getArguments().getString(CARLICENSE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_park_payment_expense_history, container, false);
        // Must run before initView, because the adapter is built over data; otherwise it would
        // receive null.
        initData();
        initView(view);
        load();
        return view;
    }

    private void initData(){
        data = new ArrayList<>();
    }

    /**
     * 初始化UI
     */
    private void initView(View view) {
        initToolbarLeftBack("历史记录",view.findViewById(R.id.toolbar));

        view.findViewById(R.id.f_park_history_date_layout).setOnClickListener(this);
        tvDate = view.findViewById(R.id.f_park_history_date_et);
        dialogFragment = new PickerDialogFragment();
        dialogFragment.setOnMonthSelectedListener(new PickerDialogFragment.Monitor(){
            @Override
            public void onMonthSelected(String year, String month) {
                String time;
                // Single-digit months are zero-padded so the text matches the entry-time prefix;
                // for example, month "5" becomes "-05" after the year, while "11" is used as is.
                if(month.length()==1){
                    time = year + "-0" + month;
                }else{
                    time = year + "-" + month;
                }
                tvDate.setText(time);
            }
        });
        view.findViewById(R.id.f_park_history_query_tv).setOnClickListener(this);

        ListView listView = view.findViewById(R.id.f_park_history_lv);
        adapter = new InfoBaseAdapter(data, getContext(), R.layout.item_park_history) {
            @Override
            public void setData(ViewHolder holder, Object bean) {
                Map<String, Object> map = ValueUtils.getValue(bean, new HashMap<String, Object>());
                // Only the part before the first space is shown in the time column; a value with
                // no space is shown whole.
                holder.getTextView(R.id.i_park_history_time_tv).setText(ValueUtils.getString(map.get("inParkTime")).split(" ")[0]);

                holder.getTextView(R.id.i_park_history_name_tv).setText(ValueUtils.getString(map.get("stationName")));
                holder.getTextView(R.id.i_park_history_number_tv).setText(ValueUtils.getString(map.get("carNum")));
                holder.getTextView(R.id.i_park_history_start_time_tv).setText(ValueUtils.getString(map.get("inParkTime")));
                // Unlike the expense screen, the duration here is the raw minute count, not split
                // into hours.
                holder.getTextView(R.id.i_park_history_duration_tv).setText(ValueUtils.toDecimal(map.get("parkTime"), 0) + "分钟");
                holder.getTextView(R.id.i_park_history_cost_tv).setText(ValueUtils.getPrice(map.get("money"), "元"));
            }
        };
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.f_park_history_date_layout: {
                // 选择月份
                dialogFragment.show(getFragmentManager(),"PickerDialogFragment");
                break;
            }
            case R.id.f_park_history_query_tv: {
                // 查询
                load();
                break;
            }
        }
    }

    private void load(){
        // Each call fetches every record for the licence; month filtering happens locally in the
        // callback.
        RemoteHelper.create().getRecord(carLicense).enqueue(new RYCallback(){
            @Override
            public void onSucce(Object bean) {
                List<Map<String,Object>> dataHistory = ValueUtils.getValue(bean,new ArrayList<Map<String, Object>>());
                // The list is cleared before refilling so rows from an earlier query do not
                // remain.
                data.clear();
                // 只留所选月份的记录；未选月份时全部显示
                String month = tvDate.getText().toString();
                for (Map<String, Object> row : dataHistory) {
                    // This is a plain prefix match, so it relies on inParkTime beginning with the
                    // same year-month form that the picker writes.
                    if (ValueUtils.getString(row.get("inParkTime")).startsWith(month)) {
                        data.add(row);
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(Response<Map<String, Object>> response, Throwable error) {
                // On failure the list is emptied, so the screen never keeps showing results from a
                // previous month.
                data.clear();
                adapter.notifyDataSetChanged();
            }
        });
    }
}
