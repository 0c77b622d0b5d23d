package com.zalbevia.ryc.utils;

import android.content.pm.PackageManager;

public class PermissionUtil {

    /** 全部授权时为 true */
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
