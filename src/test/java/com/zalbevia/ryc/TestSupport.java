package com.zalbevia.ryc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.modelpay.PayResp;
import com.zalbevia.ryc.wxapi.WXPayEntryActivity;

import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: the stand-in server on a free loopback port, and waiting on the main looper. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts a fresh stand-in server and points the JVM's HTTP proxy at it. */
    public static StandInServer startServer() {
        StandInServer server = StandInServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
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

    /** Logs the seeded user in through the app's own call and stores the credentials as LoginFragment does. */
    public static void login(String userName, String password) throws Exception {
        java.util.Map<String, Object> body = com.zalbevia.ryc.network.RemoteHelper.loginByApp(userName, password).execute().body();
        App.setLoginToken(((java.util.Map<?, ?>) body.get("data")).get("token"));
        App.setLoginUserName(userName);
        App.setLoginUserPassword(password);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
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
