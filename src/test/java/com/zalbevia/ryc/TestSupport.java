package com.zalbevia.ryc;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.tencent.mm.opensdk.modelpay.PayResp;
import com.zalbevia.ryc.network.RemoteHelper;
import com.zalbevia.ryc.wxapi.WXPayEntryActivity;

import okhttp3.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: the stand-in server on a free loopback port, waiting on the main looper, launching, and finding the screen shown. */
public final class TestSupport {

    /** What StartActivity asks for. */
    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE};

    private TestSupport() {
    }

    /** Starts a fresh stand-in server, points the JVM's HTTP and HTTPS proxies at it and trusts its certificate. */
    public static StandInServer startServer() {
        return useProxy(StandInServer.start(0));
    }

    public static StandInServer useProxy(StandInServer server) {
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.port()));
        }
        System.setProperty("javax.net.ssl.trustStore", StandInServer.KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", StandInServer.KEYSTORE_PASSWORD);
        return server;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitUntil(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("condition not met in time");
                }
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Logs the seeded user in through the app's own call and stores the credentials as LoginFragment does.
     * It first waits for the app's calls in flight: a silent login answered later would overwrite the token.
     */
    public static void login(String userName, String password) throws Exception {
        Field field = RemoteHelper.class.getDeclaredField("client");
        field.setAccessible(true);
        OkHttpClient client = (OkHttpClient) field.get(null);
        waitUntil(() -> client == null || client.dispatcher().runningCallsCount() == 0);
        Map<String, Object> body = RemoteHelper.loginByApp(userName, password).execute().body();
        App.setLoginToken(((Map<?, ?>) body.get("data")).get("token"));
        App.setLoginUserName(userName);
        App.setLoginUserPassword(password);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The activity that a started next, which must be a type. */
    public static Intent started(Activity a, Class<?> type) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** StartActivity with its permissions granted: the screen it opens once its 2 s timer ran and it closed. */
    public static Intent launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // the timer's thread starts the next screen, then finishes
        waitUntil(() -> (next[0] != null || (next[0] = shadowOf(start).getNextStartedActivity()) != null)
                && start.isFinishing());
        return next[0];
    }

    /** The activity's topmost shown fragment that has a view (Glide's view-less fragment is skipped). */
    public static Fragment top(FragmentActivity a) {
        List<Fragment> list = a.getSupportFragmentManager().getFragments();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getView() != null && !list.get(i).isHidden()) {
                return list.get(i);
            }
        }
        return null;
    }

    /** Waits until the activity's topmost shown fragment is a type, and returns it. */
    public static <T> T page(FragmentActivity a, Class<T> type) {
        waitUntil(() -> type.isInstance(top(a)));
        return type.cast(top(a));
    }

    /** WeChat's pay answer to WXPayEntryActivity, with the checksum the SDK checks (SDK 6.8.0). */
    public static Intent wxAnswer(Context context, int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp", wx = "com.tencent.mm";
        return new Intent(context, WXPayEntryActivity.class).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content).putExtra("_mmessage_appPackage", wx)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 0, wx));
    }
}
