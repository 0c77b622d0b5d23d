/*
 * Device stand-in for com.baidu.location.BDLocation of the Baidu location SDK (not served by any
 * registry): one fix from LocationClient, only the coordinates the app reads.
 */
package com.baidu.location;

public class BDLocation {

    private final double longitude;
    private final double latitude;

    BDLocation(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }
}
