/*
 * Lists the ids of the user's charging piles from getUserStatus and opens ChargeDetailsActivity
 * for a tapped row. The button starts MyCaptureActivity for a result with request code 2. The
 * activity registers with EventBus in onCreate and unregisters in onDestroy. While registered, an
 * event tagged "ChargeDetailsActivity" reloads the list with goHome set, so the screen closes once
 * no pile is left.
 */
package com.zalbevia.ryc.ui.recharge;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.zalbevia.ryc.MyCaptureActivity;
import com.zalbevia.ryc.R;
import com.zalbevia.ryc.adapter.InfoBaseAdapter;
import com.zalbevia.ryc.base.BaseActivity;
import com.zalbevia.ryc.event.RefreshMessageEvent;
import com.zalbevia.ryc.network.RYCallback;
import com.zalbevia.ryc.network.RemoteHelper;
import com.zalbevia.ryc.utils.ValueUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChargeListActivity extends BaseActivity implements View.OnClickListener {

    private final int REQUEST_CODE = 2;
    /**
     * Backing list shared with the adapter; download changes it in place and calls
     * notifyDataSetChanged, so the adapter never needs replacing.
     */
    private List<String> pileIds = new ArrayList();
    private InfoBaseAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharges_charge_list);
        initView();
        // The first load passes goHome false, so an empty list is shown rather than closing the
        // screen.
        download(false);
    }

    private void initView() {
        initStatusBar();
        initToolbarLeftBack("充电列表", findViewById(R.id.toolbar));

        Button btn = findViewById(R.id.f_charge_list_btn);
        btn.setOnClickListener(this);

        ListView lv = findViewById(R.id.f_charge_lv);
        adapter = new InfoBaseAdapter(pileIds, this, R.layout.item_recharges_charge_list) {
            @Override
            public void setData(ViewHolder holder, Object o) {
                // Each row reads "充电桩" followed by the id; for example id "12" gives "充电桩12".
                holder.getTextView(R.id.item_charge_name_tv).setText("充电桩" + ValueUtils.getString(o));
            }
        };
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes pileIds directly, which holds because the adapter was built
                // on this same list.
                String pileId = pileIds.get(position);
                Intent intent = new Intent(ChargeListActivity.this, ChargeDetailsActivity.class);
                intent.putExtra("PILEID", pileId);
                startActivity(intent);
            }
        });
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.f_charge_list_btn:
                //点击进行充电
                Intent intent = new Intent(this, MyCaptureActivity.class);
                startActivityForResult(intent, REQUEST_CODE);
                break;
        }
    }

    /**
     * goHome decides whether an empty result finishes the activity.
     */
    private void download(final boolean goHome) {
        RemoteHelper.getUserStatus().enqueue(new RYCallback() {
            @Override
            public void onSucce(Object body) {
                Map<String, Object> data = ValueUtils.getValue(body, new HashMap<String, Object>());
                // A missing "pileId" yields an empty list, so the rows are cleared rather than
                // left stale.
                List<String> temp = ValueUtils.getValue(data.get("pileId"), new ArrayList<String>());
                pileIds.clear();
                pileIds.addAll(temp);
                adapter.notifyDataSetChanged();
                // For example, after the last pile's charge is stopped, the reload triggered by
                // the event returns no ids and the screen closes.
                if (goHome && pileIds.size() == 0) {
                    finish();
                }
            }
        });
    }

    /**
     * MAIN mode delivers the event on the UI thread, where download's list and adapter updates
     * run; events with any other tag are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshMessageEvent event) {
        if ("ChargeDetailsActivity".equals(event.getRefreshName())) {
            download(true);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
