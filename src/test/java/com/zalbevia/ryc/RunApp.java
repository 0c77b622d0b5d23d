/*
 * Manual driver rather than an assertion test. It starts a StandInServer on the port from the
 * ryc.port system property (8080 by default) and grants the permissions StartActivity asks for. It
 * then walks up to three screens. For each screen it prints the activity's simple name and every
 * visible non-empty text, waits for the next activity that screen starts, and builds that activity
 * from the captured intent. The walk ends early when a screen starts nothing within waitUntil's
 * ten seconds, and the server is stopped at the end.
 */
package com.zalbevia.ryc;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host: the stand-in server on -Dryc.port (default 8080) and StartActivity under
 * Robolectric, following each screen it opens and printing what it shows. Not part of the test run:
 * mvn -o test -Dtest=RunApp -Dryc.port=8080
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() {
        StandInServer server = TestSupport.useProxy(StandInServer.start(Integer.getInteger("ryc.port", 8080)));
        System.out.println("stand-in server on 127.0.0.1:" + server.port());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE);
        Activity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        for (int screen = 0; screen < 3; screen++) {
            // current is a final copy so the waiting lambda can capture it; next is a one-element
            // array because a lambda cannot assign a local variable.
            final Activity current = activity;
            final Intent[] next = new Intent[1];
            System.out.println("== " + current.getClass().getSimpleName());
            print(current.getWindow().getDecorView());
            try {
                TestSupport.waitUntil(() -> (next[0] = shadowOf(current).getNextStartedActivity()) != null);
            } catch (AssertionError e) {
                break;
            }
            activity = Robolectric.buildActivity(activityClass(next[0]), next[0]).setup().get();
        }
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Unchecked cast: the intent's component is taken to name an Activity class.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
