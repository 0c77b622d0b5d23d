package com.zalbevia.ryc;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.zalbevia.ryc.utils.ValueUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 应用入口：登录信息与账户状态
 */
public class App extends Application {
    /** Intent extra: login opened from a running screen, finish instead of opening home. */
    public static final String SYNC_LOGIN = "syncLogin";

    private static final String PREFS = "ryc_login";
    private static final String TOKEN = "token";
    private static final String USER_NAME = "userName";
    private static final String USER_PASSWORD = "userPassword";

    /** Account values; level and isCharge are -1 until the account info has been loaded. */
    public static String moneyStr = "0";
    public static int level = -1;
    public static int isCharge = -1;

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        copyDocuments();
    }

    public static Context getContext() {
        return context;
    }

    /** 把协议文档复制到 RulesExplainActivity 读取的路径，assets 里同名 */
    private void copyDocuments() {
        for (String path : new String[]{RulesExplainActivity.payPath, RulesExplainActivity.rechargePath,
                RulesExplainActivity.registerPath}) {
            File file = new File(path);
            File dir = file.getParentFile();
            if (file.exists() || !(dir.isDirectory() || dir.mkdirs())) {
                continue;
            }
            try (InputStream in = getAssets().open(file.getName()); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static SharedPreferences preferences() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void put(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static String getLoginToken() {
        return preferences().getString(TOKEN, "");
    }

    public static void setLoginToken(Object token) {
        put(TOKEN, ValueUtils.getString(token));
    }

    public static String getLoginUserName() {
        return preferences().getString(USER_NAME, "");
    }

    public static void setLoginUserName(String userName) {
        put(USER_NAME, userName);
    }

    public static String getLoginUserPassword() {
        return preferences().getString(USER_PASSWORD, "");
    }

    public static void setLoginUserPassword(String password) {
        put(USER_PASSWORD, password);
    }
}
