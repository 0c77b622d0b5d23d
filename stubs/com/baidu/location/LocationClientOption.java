/*
 * Device stand-in for com.baidu.location.LocationClientOption of the Baidu location SDK (not served by
 * any registry). Only the setters the app calls; LocationClient reads the scan span and the GPS switch.
 * The address and coordinate-type wishes are kept but not acted on (see LocationClient).
 */
package com.baidu.location;

public class LocationClientOption {

    int scanSpan;
    boolean openGps;
    boolean isNeedAddress;
    String coorType = "GCJ02";

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
