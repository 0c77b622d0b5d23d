package com.zalbevia.ryc.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.baidu.navisdk.adapter.BNRoutePlanNode;

import java.util.Locale;

/**
 * 导航：把起点和终点交给导航应用
 */
public class BaiduNaviUtils {
    /** 国测局坐标 */
    public static final BNRoutePlanNode.CoordinateType GCJ02 = BNRoutePlanNode.CoordinateType.GCJ02;

    /**
     * 地图应用的路线 URI：origin、destination 为 latlng:纬度,经度|name:名称
     */
    public static void startNavigation(Activity activity, BNRoutePlanNode sNode, BNRoutePlanNode eNode) {
        String uri = "baidumap://map/direction?origin=" + point(sNode)
                + "&destination=" + point(eNode)
                + "&coord_type=" + sNode.getCoordinateType().name().toLowerCase(Locale.US)
                + "&mode=driving&src=andr.zalbevia.ryc";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "未安装地图导航应用", Toast.LENGTH_SHORT).show();
        }
    }

    private static String point(BNRoutePlanNode node) {
        return "latlng:" + node.getLatitude() + "," + node.getLongitude() + "|name:" + Uri.encode(node.getName());
    }
}
