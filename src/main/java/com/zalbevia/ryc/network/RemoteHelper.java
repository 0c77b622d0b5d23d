/*
 * Static entry point to the backend: it builds the Retrofit service on one shared OkHttpClient and
 * wraps a few calls whose arguments need cleanup first. Every request passes through
 * CookieInterceptor, which adds the stored login token as an Authorization header. When the server
 * answers 551, the interceptor logs in again with the saved name and password and retries once
 * with the new token. After repeated failed logins it clears the saved token and password and
 * opens the login screen.
 */
package com.zalbevia.ryc.network;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.zalbevia.ryc.App;
import com.zalbevia.ryc.LoginActivity;
import com.zalbevia.ryc.utils.ValueUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RemoteHelper {
    /**
     * Holds the most recently built Retrofit; getRetrofit replaces it on every call.
     */
    private static Retrofit retrofit = null;

    /**
     * 用户登陆
     *
     * @param loginName  登陆用户名
     * @param password   登陆密码
     */
    public static Call<Map<String, Object>> loginByApp(String loginName, String password) {
        return RemoteHelper.create().loginByApp(loginName, password);
    }

    /**
     * 获取通用列表信息
     *
     * @param longitude    经度，-1000 时按 0 处理
     * @param latitude     纬度，-1000 时按 0 处理
     * @param filterMode   搜索条件，0、4、5 时关键字会做两次 URL 编码
     * @param keyword      关键字
     * @param cityId       城市Id
     */
    public static Call<Map<String, Object>> getStationList(double longitude, double latitude, int filterMode, String keyword, int cityId) {
        switch (filterMode) {
            case 0:
            case 4:
            case 5:
                try {
                    // The keyword is encoded twice here, and Retrofit's @Field encoding adds a
                    // third pass, so a space becomes "+", then "%2B", then "%252B" on the wire.
                    keyword = URLEncoder.encode(URLEncoder.encode(keyword, "utf-8"), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    // If encoding throws, the keyword is sent as given.
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }

        return RemoteHelper.create().getStationList(longitude == -1000d ? 0d : longitude,
                latitude == -1000d ? 0d : latitude,
                filterMode,
                keyword,
                cityId);
    }

    public static Call<Map<String, Object>> getPileIdByQrCode(String qrCode) {
        try {
            qrCode = URLEncoder.encode(qrCode, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // On an encoding error an empty code is sent instead of the raw one.
            qrCode = "";
        }

        return RemoteHelper.create().getPileIdByQrCode(qrCode);
    }

    public static Call<Map<String, Object>> getUserStatus() {
        return RemoteHelper.create().getUserStatus();
    }
    public static Call<Map<String, Object>> getAccountInfo() {
        return RemoteHelper.create().getAccountInfo();
    }


    /**
     * Shared by all requests: it counts login attempts since the last success or reset, and
     * syncLogin only tries while it is 1 or 2.
     */
    private static int tryAuthCount = 1;

    @NonNull
    public static RemoteService create() {
        // Builds a fresh Retrofit and service proxy on every call, all on the shared client.
        return getRetrofit(RemoteService.ServersUrl.BASE_URL).create(RemoteService.class);
    }

    @NonNull
    public static RemoteService create(String url) {
        return getRetrofit(url).create(RemoteService.class);
    }

    private static OkHttpClient client;

    private static Retrofit getRetrofit(String baseUrl) {
        synchronized (RemoteHelper.class) {
            // The client is created once under the class lock and then reused, so the timeouts and
            // the interceptor apply to every service.
            if (null == client) {
                client = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .addInterceptor(new CookieInterceptor())
                        .build();
            }

            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
            return retrofit;
        }
    }

    private static class CookieInterceptor implements Interceptor {

        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {

            Response requestResponse = chain.proceed(getRequestByWithCookie(chain));
            switch (requestResponse.code()) {
                case 200:
                    return requestResponse;
                // Only status 551 triggers a re-login; 200 and every other code pass straight
                // through.
                case 551: {
                    boolean logined = syncLogin();
                    //处理返回值
                    if (logined) {
                        // A successful login resets the counter, so a later 551 again gets two
                        // login attempts.
                        tryAuthCount = 1;
                        //重新请求处理，先关闭 551 的响应
                        requestResponse.close();
                        // The retried response is returned as is, even if it is another 551, so
                        // each request retries at most once.
                        return chain.proceed(getRequestByWithCookie(chain));
                    } else {
                        return requestResponse;
                    }
                }

                default:
                    break;


            }

            return requestResponse;
        }

        @NonNull
        private Request getRequestByWithCookie(Chain chain) {
            // The token is read at send time, so the retry after syncLogin carries the newly saved
            // one.
            String cookieValue = App.getLoginToken();
            Request origRequest = chain.request();
            // Headers are added to a copy while chain.request() stays the original, so a retry
            // does not add them twice.
            Request newRequest = origRequest
                    .newBuilder()
                    .addHeader("Authorization", cookieValue)
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .build();
            return newRequest;
        }

        @WorkerThread
        private boolean syncLogin() {
            // Counter trace: at 1 a login is tried and the counter becomes 2; at 2 another is
            // tried and it becomes 3. A third 551 with no success in between finds 3, so the user
            // is sent to login and the counter goes back to 1.
            if (tryAuthCount <= 2) {
                tryAuthCount++;
                try {
                    retrofit2.Response<Map<String, Object>> loginResponse =
                            RemoteHelper.loginByApp(App.getLoginUserName(), App.getLoginUserPassword()).execute();

                    // A non-2xx login response or an IOException ends in false and clears nothing.
                    if (loginResponse.isSuccessful()) {
                        Map<String, Object> dataMap = loginResponse.body();
                        if (null == dataMap) {
                            return false;
                        }
                        //保存token
                        App.setLoginToken(ValueUtils.getString(ValueUtils.getValue(dataMap.get("data"), new HashMap<String, Object>()).get("token")));
                        return true;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                tryAuthCount = 1;
                Intent intent = new Intent(App.getContext(), LoginActivity.class);
                // NEW_TASK is required because the application context, not an activity, starts
                // LoginActivity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(App.SYNC_LOGIN, true);

                App.setLoginToken("");
                App.setLoginUserPassword("");

                App.getContext().startActivity(intent);

            }
            return false;
        }
    }
}
