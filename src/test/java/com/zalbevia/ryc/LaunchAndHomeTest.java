/*
 * Robolectric tests of the launch flow and the home tab bar, each run against a fresh
 * StandInServer started in setUp and stopped in tearDown. The first test follows a first run
 * through the two-page intro into HomeActivity, then checks that a second launch opens home
 * directly. The second test denies one permission and expects a failure message, then closure two
 * seconds later. The third checks that tabs after the first need a login, and that switching still
 * works after the activity is recreated. The private helpers read UI state: the marked dot,
 * whether a text is on screen, and the one visible tab fragment.
 */
package com.zalbevia.ryc;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalbevia.ryc.ui.park.ParkFragment;
import com.zalbevia.ryc.ui.recharge.RechargeFragment;
import com.zalbevia.ryc.ui.serve.ServeFragment;
import com.zalbevia.ryc.widget.PagerMarkerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchAndHomeTest {
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the index of the dot whose drawable came from ic_green_selected, or -1 if none does;
     * if several matched, the last one wins.
     */
    private static int markedDot(PagerMarkerView marker) {
        int marked = -1;
        for (int i = 0; i < marker.getChildCount(); i++) {
            Drawable dot = ((ImageView) marker.getChildAt(i)).getDrawable();
            if (shadowOf(dot).getCreatedFromResId() == R.mipmap.ic_green_selected) {
                marked = i;
            }
        }
        return marked;
    }

    @Test
    public void firstRunShowsTheIntroThenHomeAndLaterRunsGoStraightHome() {
        Intent intro = TestSupport.launch();
        // TestSupport.launch grants the permissions and runs StartActivity until it opens its next
        // screen, which on a first run must be SplashActivity.
        assertEquals(SplashActivity.class.getName(), intro.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intro).setup().get();
        ViewPager pager = splash.findViewById(R.id.a_splash_viewpager);
        PagerMarkerView marker = splash.findViewById(R.id.a_splash_layout);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, marker.getChildCount());
        assertEquals(0, markedDot(marker));
        pager.setCurrentItem(1);
        // Idle the main looper so the UI work queued by the page change has run before the marker
        // is checked again.
        TestSupport.idle();
        assertEquals(1, markedDot(marker));

        splash.findViewById(R.id.f_splash_two_btn).performClick();
        TestSupport.started(splash, HomeActivity.class);
        assertTrue(splash.isFinishing());

        // The test expects the intro to be skipped on this second launch, so finishing it must
        // have been recorded.
        assertEquals(HomeActivity.class.getName(), TestSupport.launch().getComponent().getClassName());
    }

    @Test
    public void refusedPermissionsShowTheFailureAndClose() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertNotNull(shadowOf(start).getLastRequestedPermission());
        int[] denied = new int[TestSupport.PERMISSIONS.length];
        // Only the first result is denied; the array's remaining zeros equal PERMISSION_GRANTED.
        denied[0] = PackageManager.PERMISSION_DENIED;
        start.onRequestPermissionsResult(1, TestSupport.PERMISSIONS, denied);
        TestSupport.idle();
        assertTrue(hasText(start.getWindow().getDecorView(), "权限申请失败，自动退出程序"));
        // The activity must stay open while the message is shown, and close only after the main
        // looper has advanced two more seconds.
        assertFalse(start.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(start.isFinishing());
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Fragment shownTab(HomeActivity home) {
        // Tab fragments are looked up in the child manager of the activity's first fragment; the
        // assertNull inside the loop fails as soon as two tabs are visible.
        List<Fragment> tabs = home.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments();
        Fragment shown = null;
        for (Fragment tab : tabs) {
            if (!tab.isHidden()) {
                assertNull("one tab shown", shown);
                shown = tab;
            }
        }
        return shown;
    }

    @Test
    public void tabsOtherThanTheFirstNeedALogin() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        ViewGroup tabs = home.findViewById(R.id.f_home_bottomLayout);
        assertEquals(4, tabs.getChildCount());
        assertEquals("停车", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertTrue(shownTab(home) instanceof RechargeFragment);
        // colorPrimary is the text colour BottomLayout gives the selected tab, so comparing
        // against it shows which tab is highlighted.
        int green = home.getResources().getColor(R.color.colorPrimary);

        // 停车、服务、我的 take the same branch; 我的 stands for them
        tabs.getChildAt(3).performClick();
        TestSupport.idle();
        // A rejected tab click must start LoginActivity with SYNC_LOGIN set, while the shown
        // fragment and the highlight stay on the first tab, as when the bar's listener returns
        // false.
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra(App.SYNC_LOGIN, false));
        assertTrue(shownTab(home) instanceof RechargeFragment);
        assertEquals(green, ((TextView) tabs.getChildAt(0)).getCurrentTextColor());

        // Once TestSupport.login has stored a token, the same kind of click must be accepted
        // without opening a login screen.
        TestSupport.login("demo", "123456");
        tabs.getChildAt(1).performClick();
        TestSupport.idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shownTab(home) instanceof ParkFragment);
        assertEquals(green, ((TextView) tabs.getChildAt(1)).getCurrentTextColor());

        // 从保存的状态恢复后，页签仍用恢复的那几个
        controller.recreate();
        home = controller.get();
        ViewGroup restored = home.findViewById(R.id.f_home_bottomLayout);
        // The recreated BottomLayout starts again at position 0, so tab 1 is clicked before tab 2
        // to repeat the earlier switch on the new bar.
        restored.getChildAt(1).performClick();
        restored.getChildAt(2).performClick();
        TestSupport.idle();
        assertTrue(shownTab(home) instanceof ServeFragment);
    }
}
