/*
 * Stand-in for com.baidu.navisdk.adapter.BNRoutePlanNode of the Baidu navigation SDK (not served by any
 * registry): one point of a route, with its coordinates, name and coordinate type. Only the members the
 * app calls; BaiduNaviUtils hands two of them to the navigation app. The description is only shown by
 * the SDK's own route screen, so it is not kept here.
 */
package com.baidu.navisdk.adapter;

public class BNRoutePlanNode {

    public enum CoordinateType {
        GCJ02
    }

    private final double longitude;
    private final double latitude;
    private final String name;
    private final CoordinateType coordinateType;

    public BNRoutePlanNode(double longitude, double latitude, String name, String description, CoordinateType coType) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.name = name;
        this.coordinateType = coType;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getName() {
        return name;
    }

    public CoordinateType getCoordinateType() {
        return coordinateType;
    }
}
