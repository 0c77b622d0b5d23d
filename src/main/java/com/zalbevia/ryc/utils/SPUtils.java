package com.zalbevia.ryc.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地设置：引导页、停车车牌
 */
public class SPUtils {
    private static final String NAME = "ryc_settings";
    private static final String SHOW_SPLASH = "showSplash";
    private static final String PARK_NUM = "parkNum";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** 是否显示引导页，首次运行为 true */
    public static boolean showSplash(Context context) {
        return preferences(context).getBoolean(SHOW_SPLASH, true);
    }

    public static void setShowSplash(Context context, boolean show) {
        preferences(context).edit().putBoolean(SHOW_SPLASH, show).apply();
    }

    public static String getParkNum(Context context) {
        return preferences(context).getString(PARK_NUM, "");
    }

    public static void setParkNum(Context context, String parkNum) {
        preferences(context).edit().putString(PARK_NUM, parkNum).apply();
    }
}
