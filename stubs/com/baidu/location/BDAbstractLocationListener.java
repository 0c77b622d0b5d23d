/*
 * Device stand-in for com.baidu.location.BDAbstractLocationListener of the Baidu location SDK (not
 * served by any registry): the listener LocationClient reports each fix to.
 */
package com.baidu.location;

public abstract class BDAbstractLocationListener {

    public abstract void onReceiveLocation(BDLocation location);
}
