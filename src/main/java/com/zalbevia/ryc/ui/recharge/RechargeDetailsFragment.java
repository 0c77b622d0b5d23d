/*
 * Shows the details of one charging station or car park, passed in as a map, and starts navigation
 * from the device's current position to that site. newInstance flattens the map into two string
 * lists in the arguments bundle, and onCreate pairs them back into a string map. initView reads
 * that map by key to fill the views, using fixed defaults for some empty fields. A LocationClient
 * started when the view is created updates the longitude and latitude fields through the inner
 * listener. The navigation click reads those fields, and onDestroyView stops the client.
 */
package com.zalbevia.ryc.ui.recharge;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalbevia.ryc.App;
import com.zalbevia.ryc.R;
import com.zalbevia.ryc.base.BaseBackFragment;
import com.zalbevia.ryc.utils.BaiduNaviUtils;
import com.zalbevia.ryc.utils.StringUtils;
import com.zalbevia.ryc.utils.ValueUtils;
import com.zalbevia.ryc.widget.GlideRoundTransform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 充电站/停车场详情
 */

public class RechargeDetailsFragment extends BaseBackFragment implements View.OnClickListener {
    /**
     * Bundle keys for the list of map keys and the list of their values.
     */
    private static final String DATA_KEY = "RECHARGE_DATA_KEY";
    private static final String DATA_VALUE = "RECHARGE_DATA_VALUE";
    /**
     * Built in onCreate. Every value is a string here, so initView parses numbers back with
     * ValueUtils.getInt, getDouble or toDecimal.
     */
    private Map<String, String> data;
    private LocationClient mLocationClient;
    /**
     * The client in startLocation registers this single instance, which writes the coordinate
     * fields below.
     */
    private MyLocationListener myListener = new MyLocationListener();
    // 首次定位前为 -1000
    private double longitude = -1000;
    private double latitude = -1000;

    /**
     * The key and value at the same index form one pair. For example, {name=A, type=2} becomes
     * keys [name, type] and values ["A", "2"], in the map's keySet order.
     */
    public static RechargeDetailsFragment newInstance(Map<String, Object> map) {
        Bundle args = new Bundle();
        ArrayList<String> listKey = new ArrayList<>(map.keySet());
        ArrayList<String> listValue = new ArrayList<>();
        for (String key : listKey) {
            // Each value is converted with ValueUtils.getString before it is stored, because the
            // bundle holds it as a string list.
            listValue.add(ValueUtils.getString(map.get(key)));
        }
        args.putStringArrayList(DATA_KEY, listKey);
        args.putStringArrayList(DATA_VALUE, listValue);
        RechargeDetailsFragment fragment = new RechargeDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            data = new HashMap<>();
            ArrayList<String> listKey = getArguments().getStringArrayList(DATA_KEY);
            ArrayList<String> listValue = getArguments().getStringArrayList(DATA_VALUE);
            // Entry i of each list is rebuilt into one map entry. If either list is absent, the
            // map stays empty.
            if (listKey != null && listValue != null) {
                for (int i = 0; i < listKey.size(); i++) {
                    data.put(listKey.get(i), listValue.get(i));
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recharge_details, container, false);
        // Location starts whenever the view is created. Until the first fix arrives, longitude and
        // latitude stay -1000 and a navigation tap only asks the user to wait.
        startLocation();
        initView(view);
        return view;
    }

    private void initView(View view) {
        initToolbarLeftBack("场站详情", view.findViewById(R.id.toolbar));

        ImageView iv_recharge = view.findViewById(R.id.item_recharge_iv);
        // When the fragment has no context, the application context is used, so Glide still gets
        // one.
        Context context = getContext() == null ? App.getContext() : getContext();
        // Loads the picUrl image into the header view through GlideRoundTransform with argument 5.
        Glide.with(context).load(data.get("picUrl")).apply(new RequestOptions()
                .transform(new GlideRoundTransform(getContext(), 5)))
                .into(iv_recharge);

        TextView tv_name = view.findViewById(R.id.f_recharge_details_name_tv);
        tv_name.setText(data.get("name"));

        ImageView iv_type = view.findViewById(R.id.f_recharge_details_type_iv);
        TextView tv_type = view.findViewById(R.id.f_recharge_details_type_tv);
        // Type codes are 1 for a car park, 2 for a charging station and 3 for both. Any other
        // value leaves the icon and label as the layout sets them.
        int type = ValueUtils.getInt(data.get("type"));
        switch (type) {
            case 1:
                iv_type.setImageResource(R.mipmap.ic_charging_type1);
                tv_type.setText("停车站");
                break;
            case 2:
                iv_type.setImageResource(R.mipmap.ic_charging_type3);
                tv_type.setText("充电站");
                break;
            case 3:
                iv_type.setImageResource(R.mipmap.ic_charging_type2);
                tv_type.setText("充电停车站");
                break;
        }

        TextView tv_state = view.findViewById(R.id.f_recharge_details_state_tv);
        // Status 0 shows as stopped and 1 as operating. Other values leave the layout's text.
        int status = ValueUtils.getInt(data.get("status"));
        switch (status) {
            case 0:
                tv_state.setText("停止运营");
                break;
            case 1:
                tv_state.setText("运营中");
                break;
        }

        TextView tv_DCPileFreeNum = view.findViewById(R.id.f_recharge_details_tv_DCPileFreeNum);
        TextView tv_DCPileTotalNum = view.findViewById(R.id.f_recharge_details_tv_DCPileTotalNum);
        TextView tv_ACPileFreeNum = view.findViewById(R.id.f_recharge_details_tv_ACPileFreeNum);
        TextView tv_ACPileTotalNum = view.findViewById(R.id.f_recharge_details_tv_ACPileTotalNum);
        TextView tv_parkSpaceFreeNum = view.findViewById(R.id.f_recharge_details_tv_parkSpaceFreeNum);
        TextView tv_parkSpaceTotalNum = view.findViewById(R.id.f_recharge_details_tv_parkSpaceTotalNum);
        // Each count is parsed to an int and prefixed with "free" or "total". For example, a
        // DCPileFreeNum of "3" shows as 空闲3.
        tv_DCPileFreeNum.setText("空闲" + ValueUtils.getInt(data.get("DCPileFreeNum")));
        tv_DCPileTotalNum.setText("总数" + ValueUtils.getInt(data.get("DCPileTotalNum")));
        tv_ACPileFreeNum.setText("空闲" + ValueUtils.getInt(data.get("ACPileFreeNum")));
        tv_ACPileTotalNum.setText("总数" + ValueUtils.getInt(data.get("ACPileTotalNum")));
        tv_parkSpaceFreeNum.setText("空闲" + ValueUtils.getInt(data.get("parkSpaceFreeNum")));
        tv_parkSpaceTotalNum.setText("总数" + ValueUtils.getInt(data.get("parkSpaceTotalNum")));

        TextView tv_address = view.findViewById(R.id.f_recharge_details_address_tv);
        tv_address.setText(data.get("address"));

        TextView tv_distance = view.findViewById(R.id.f_recharge_details_distance_tv);
        // The distance goes through ValueUtils.toDecimal with 2 and is shown in km.
        tv_distance.setText("距您" + ValueUtils.toDecimal(data.get("distance"), 2) + "km");

        TextView tv_price = view.findViewById(R.id.f_recharge_details_tv_costUnit);
        // An empty cost shows as blank text. The operator, hours and phone below fall back to
        // fixed default text when empty.
        tv_price.setText(StringUtils.isEmpty(data.get("costUnit")) ? "" : data.get("costUnit"));

        TextView tv_operator = view.findViewById(R.id.f_recharge_details_operator_tv);
        tv_operator.setText(StringUtils.isEmpty(data.get("operator")) ? "示例企业" : data.get("operator"));

        TextView tv_workingTime = view.findViewById(R.id.f_recharge_details_workingTime_tv);
        tv_workingTime.setText(StringUtils.isEmpty(data.get("workingTime")) ? "周一至周日00:00—24:00" : data.get("workingTime"));

        TextView tv_phone = view.findViewById(R.id.f_recharge_details_phone_tv);
        tv_phone.setText(StringUtils.isEmpty(data.get("phone")) ? "4000000000" : data.get("phone"));

        // Only the navigation icon is wired here, and it is the only id onClick handles.
        view.findViewById(R.id.f_recharge_details_navigation_iv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.f_recharge_details_navigation_iv:
                // Both fields are still at -1000 only before the first fix, because every fix
                // overwrites both of them.
                if (longitude == -1000 && latitude == -1000) {
                    toastGo("正在定位，请稍后再试", 0);
                    break;
                }
                // The destination comes from the site's own longitude and latitude strings in the
                // map.
                Double eLong = ValueUtils.getDouble(data.get("longitude"));
                Double eLat = ValueUtils.getDouble(data.get("latitude"));
                // Both nodes use GCJ02, the same system startLocation asks the location client
                // for. This keeps the start and end in one coordinate system.
                BNRoutePlanNode sNode = new BNRoutePlanNode(longitude, latitude, "我的位置", "我的位置", BaiduNaviUtils.GCJ02);
                BNRoutePlanNode eNode = new BNRoutePlanNode(eLong, eLat, data.get("name"), data.get("name"), BaiduNaviUtils.GCJ02);
                BaiduNaviUtils.startNavigation(_mActivity, sNode, eNode);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Stopped before super, so location updates end together with the view that started them.
        stopLocation();
        super.onDestroyView();
    }

    private void startLocation() {
        // A new client is created each time a view is created. The client is bound to the
        // fragment's current context.
        mLocationClient = new LocationClient(getContext());     //声明LocationClient类
        mLocationClient.registerLocationListener(myListener);    //注册监听函数

        LocationClientOption option = new LocationClientOption();
        option.setIsNeedAddress(true);//设置需要地址信息
        option.setOpenGps(true);//设置使用gps
        // This must stay GCJ02 to match the coordinate type of the navigation nodes in onClick.
        option.setCoorType("GCJ02");//设置返回的定位结果坐标系
        // The span is 5000 ms, so the stored position keeps refreshing while the screen is open,
        // not just once.
        int span = 5000;
        option.setScanSpan(span);//设置连续定位请求的间隔
        mLocationClient.setLocOption(option);
        mLocationClient.start();
    }

    // 停止定位
    private void stopLocation(){
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
    }

    /**
     * An inner, non-static class, so it can write the enclosing fragment's coordinates. The latest
     * fix replaces the earlier one.
     */
    public class MyLocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(final BDLocation location){
            longitude = location.getLongitude();
            latitude = location.getLatitude();
        }
    }

}
