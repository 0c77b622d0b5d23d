package com.zalbevia.ryc.utils;

import android.os.Environment;

public class SDCardUtils {

    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
