/*
 * Device stand-in for com.baidu.location.LocationClientOption of the Baidu location SDK (not served by
 * any registry). Only the setters the app calls; LocationClient reads the scan span and the GPS switch.
 * The address and coordinate-type wishes are not acted on (see LocationClient), so they are not kept.
 */
package com.baidu.location;

public class LocationClientOption {

    int scanSpan;
    boolean openGps;

    public void setIsNeedAddress(boolean isNeedAddress) {
        // 不查地址
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setCoorType(String coorType) {
        // 坐标按 Android 给出的原样上报，不换算
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
