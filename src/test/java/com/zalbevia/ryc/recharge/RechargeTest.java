/*
 * Tests the charging tab against the server from TestSupport.startServer. Every activity is opened
 * through open, which records its controller so tearDown can destroy them all before stopping the
 * server. App.level and App.isCharge are reset to -1 before each test; home logs in and waits
 * until App.level changes, which marks the account information as loaded. started from TestSupport
 * supplies the intent one activity launched for another, and that intent is used to open the next
 * screen.
 */
package com.zalbevia.ryc.recharge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.zalbevia.ryc.App;
import com.zalbevia.ryc.HomeActivity;
import com.zalbevia.ryc.MyCaptureActivity;
import com.zalbevia.ryc.R;
import com.zalbevia.ryc.TestSupport;
import com.zalbevia.ryc.network.RemoteHelper;
import com.zalbevia.ryc.ui.recharge.ChargeDetailsActivity;
import com.zalbevia.ryc.ui.recharge.ChargeListActivity;
import com.zalbevia.ryc.ui.recharge.ChargeSelectActivity;
import com.zalbevia.ryc.ui.recharge.RechargeDetailsFragment;
import com.zalbevia.ryc.ui.recharge.ScanInputCodeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

import static com.zalbevia.ryc.TestSupport.idle;
import static com.zalbevia.ryc.TestSupport.started;
import static com.zalbevia.ryc.TestSupport.waitToast;
import static com.zalbevia.ryc.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 充电标签：电站列表与详情、扫码、输入编码、充电选择、充电详情与列表 */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    private StandInServer server;
    /**
     * Every controller built by open, destroyed in list order in tearDown.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        // These are static, so values from an earlier test would remain; -1 is what home waits to
        // see replaced.
        App.level = -1;
        App.isCharge = -1;
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // Robolectric's setup takes the activity through create, start and resume and makes it
        // visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** 登录后打开首页，等我的页面取到账户信息 */
    private HomeActivity home(String user, String password) throws Exception {
        TestSupport.login(user, password);
        HomeActivity home = open(HomeActivity.class, null);
        // A level other than -1 means the account info has arrived; ChargeSelectActivity refuses
        // to charge before that.
        waitUntil(() -> App.level != -1);
        return home;
    }

    private static void setLocation(double longitude, double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        // Sets only the GPS provider's last known location; the distances and navigation origin in
        // these tests follow it.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** 几个文字以空格连起来 */
    private static String text(View root, int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            // The space depends on the builder's length, so if the first text is empty the second
            // gets no leading space; texts A and B give "A B".
            sb.append(sb.length() == 0 ? "" : " ").append(((TextView) root.findViewById(id)).getText());
        }
        return sb.toString();
    }

    private static String row(ListView lv, int position, int id) {
        // Builds the row view through the adapter and reads one TextView from it.
        return text(lv.getAdapter().getView(position, null, lv), id);
    }

    @Test
    public void stationListFollowsThePositionAndTheCityOrDistrictChosen() {
        setLocation(116.4786, 39.9435);
        HomeActivity home = open(HomeActivity.class, null);
        ListView lv = home.findViewById(R.id.f_recharge_lv);
        // Four stations, with row 0 at 0.00km, which means the first row is the station at the set
        // location.
        waitUntil(() -> lv.getCount() == 4 && "距您0.00km".equals(row(lv, 0, R.id.item_recharge_distance_tv)));
        assertEquals("朝阳公园充电站", row(lv, 0, R.id.item_recharge_name_tv));
        assertEquals("北京市朝阳区朝阳公园南路1号", row(lv, 0, R.id.item_recharge_address_tv));
        assertEquals("直流空闲2  交流空闲0", row(lv, 0, R.id.item_recharge_free_tv));

        // 新位置在下次加载时使用
        setLocation(121.4616, 31.1836);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        View gray = home.findViewById(R.id.f_home_gray_layout);
        assertEquals(View.GONE, gray.getVisibility());
        home.findViewById(R.id.f_recharge_city_tv).performClick();
        // Opening the city popup shows the gray overlay behind it.
        assertEquals(View.VISIBLE, gray.getVisibility());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView cities = popup.getContentView().findViewById(R.id.root_listview);
        ListView districts = popup.getContentView().findViewById(R.id.sub_listview);
        waitUntil(() -> cities.getCount() == 2);
        // Choosing city 1 marks its item map with select=true, sets the city label and reloads the
        // stations, while the popup stays open for a district choice.
        cities.performItemClick(null, 1, 1);
        assertEquals(true, ((Map<?, ?>) cities.getItemAtPosition(1)).get("select"));
        assertEquals("上海市", text(home.getWindow().getDecorView(), R.id.f_recharge_city_tv));
        // Row 0 at 0.00km shows the reload used the location set after the first load.
        waitUntil(() -> lv.getCount() == 2 && "距您0.00km".equals(row(lv, 0, R.id.item_recharge_distance_tv)));
        assertEquals("徐汇滨江充电站", row(lv, 0, R.id.item_recharge_name_tv));
        assertTrue(popup.isShowing());

        waitUntil(() -> districts.getCount() == 2);
        assertEquals("浦东新区", row(districts, 0, R.id.item_name_text));
        // Picking a district narrows the list to one station, closes the popup and hides the
        // overlay.
        districts.performItemClick(null, 0, 0);
        waitUntil(() -> lv.getCount() == 1);
        assertEquals("陆家嘴停车场", row(lv, 0, R.id.item_recharge_name_tv));
        assertFalse(popup.isShowing());
        assertEquals(View.GONE, gray.getVisibility());
    }

    private static View details(HomeActivity home) {
        String tag = RechargeDetailsFragment.class.getName();
        // The details page is added under its class name as tag; this waits until it exists.
        waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return home.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    @Test
    public void stationDetailsShowEveryFieldAndNavigateFromHere() {
        setLocation(116.4786, 39.9435);
        HomeActivity home = open(HomeActivity.class, null);
        ListView lv = home.findViewById(R.id.f_recharge_lv);
        waitUntil(() -> lv.getCount() == 4 && "距您0.00km".equals(row(lv, 0, R.id.item_recharge_distance_tv)));
        lv.performItemClick(null, 1, 1);
        View v = details(home);
        // Joins fourteen fields with spaces: name, type, state, address, unit price, operator,
        // hours and phone, then free and total counts for DC piles, AC piles and parking spaces.
        assertEquals("中关村停车充电站 充电停车站 运营中 北京市海淀区中关村大街27号 1.60元/度 示例充电运营公司 "
                        + "周一至周日00:00—24:00 4000000000 空闲0 总数0 空闲1 总数1 空闲119 总数120",
                text(v, R.id.f_recharge_details_name_tv, R.id.f_recharge_details_type_tv, R.id.f_recharge_details_state_tv,
                        R.id.f_recharge_details_address_tv, R.id.f_recharge_details_tv_costUnit,
                        R.id.f_recharge_details_operator_tv, R.id.f_recharge_details_workingTime_tv,
                        R.id.f_recharge_details_phone_tv, R.id.f_recharge_details_tv_DCPileFreeNum,
                        R.id.f_recharge_details_tv_DCPileTotalNum, R.id.f_recharge_details_tv_ACPileFreeNum,
                        R.id.f_recharge_details_tv_ACPileTotalNum, R.id.f_recharge_details_tv_parkSpaceFreeNum,
                        R.id.f_recharge_details_tv_parkSpaceTotalNum));
        // The distance on the details page is the same text as in the list row.
        assertEquals(row(lv, 1, R.id.item_recharge_distance_tv), text(v, R.id.f_recharge_details_distance_tv));
        ImageView type = v.findViewById(R.id.f_recharge_details_type_iv);
        assertEquals(R.mipmap.ic_charging_type2, shadowOf(type.getDrawable()).getCreatedFromResId());

        v.findViewById(R.id.f_recharge_details_navigation_iv).performClick();
        Intent navi = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navi.getAction());
        Uri uri = navi.getData();
        // The navigation URI's origin is the set location written as latitude,longitude, and its
        // destination is the station's own coordinates.
        assertEquals("latlng:39.9435,116.4786|name:我的位置", uri.getQueryParameter("origin"));
        assertEquals("latlng:39.9837,116.3164|name:中关村停车充电站", uri.getQueryParameter("destination"));

        // 停止运营的充电站，打开时还没定位到
        home.onBackPressed();
        idle();
        // Clears the position after the list has loaded, so the next details page opens without
        // one.
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        assertEquals("徐汇滨江充电站", row(lv, 3, R.id.item_recharge_name_tv));
        lv.performItemClick(null, 3, 3);
        View v2 = details(home);
        assertEquals("充电站", text(v2, R.id.f_recharge_details_type_tv));
        assertEquals("停止运营", text(v2, R.id.f_recharge_details_state_tv));
        v2.findViewById(R.id.f_recharge_details_navigation_iv).performClick();
        waitToast("正在定位，请稍后再试");
        // Without a position, no navigation activity is started.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void scannedCodeOpensChargeSelectForTheServersPile() throws Exception {
        HomeActivity home = home("demo", "123456");
        home.findViewById(R.id.f_recharge_scan_tv).performClick();
        MyCaptureActivity capture = open(MyCaptureActivity.class, started(home, MyCaptureActivity.class));

        // An unknown pile number in the no parameter gives the invalid-code toast, and the scanner
        // stays open for another try.
        capture.barcodeResult(new BarcodeResult(new Result("http://qr.charging.example/pile?no=99", null, null, BarcodeFormat.QR_CODE), null));
        waitToast("无效的二维码");
        assertFalse(capture.isFinishing());

        capture.barcodeResult(new BarcodeResult(new Result("http://qr.charging.example/pile?no=10020001", null, null, BarcodeFormat.QR_CODE), null));
        // A known pile closes the scanner and passes the no value on as PILEID.
        waitUntil(capture::isFinishing);
        assertEquals("10020001", started(home, ChargeSelectActivity.class).getStringExtra("PILEID"));
    }

    @Test
    public void typedCodeButtonIsOffWhileTheFieldIsEmpty() {
        MyCaptureActivity capture = open(MyCaptureActivity.class, null);
        capture.findViewById(R.id.my_capture_input_btn).performClick();
        // The input button finishes the scanner as it starts ScanInputCodeActivity.
        assertTrue(capture.isFinishing());
        ScanInputCodeActivity input = open(ScanInputCodeActivity.class, started(capture, ScanInputCodeActivity.class));
        View btn = input.findViewById(R.id.f_scan_btn_next);
        EditText et = input.findViewById(R.id.f_scan_et_code);
        assertFalse(btn.isClickable());
        et.setText("10010001");
        assertTrue(btn.isClickable());
        et.setText("");
        assertFalse(btn.isClickable());
        // Spaces around the code are trimmed before it is passed on as PILEID.
        et.setText(" 10010001 ");
        btn.performClick();
        assertEquals("10010001", started(input, ChargeSelectActivity.class).getStringExtra("PILEID"));
    }

    private ChargeSelectActivity select(String pileId) {
        // Builds the select screen directly, with only the PILEID extra.
        return open(ChargeSelectActivity.class, new Intent().putExtra("PILEID", pileId));
    }

    @Test
    public void chargeSelectModesEmptyInputsAndTheAccountGate() throws Exception {
        ChargeSelectActivity select = select("10010001");
        View des = select.findViewById(R.id.f_select_des_layout);
        View btn = select.findViewById(R.id.f_select_btn);
        // 账户信息未到
        btn.performClick();
        waitToast("当前无法充电，请稍后重试");

        // The select screen stays open while the account loads; the clicks after this see the
        // loaded account.
        home("demo", "123456");
        select.findViewById(R.id.f_select_layout2).performClick();
        assertEquals(View.VISIBLE, des.getVisibility());
        // Layout 2 is charging by amount and layout 3 by time; each sets its own label, unit and
        // hint and has its own empty-input toast, and layout 1 hides the input area.
        assertEquals("充电电量 度 例：10", text(des, R.id.f_select_tv1, R.id.f_select_tv2, R.id.f_select_tv3));
        btn.performClick();
        waitToast("充电电量不能为空");
        select.findViewById(R.id.f_select_layout3).performClick();
        assertEquals("充电时间 小时 充30分钟输入30", text(des, R.id.f_select_tv1, R.id.f_select_tv2, R.id.f_select_tv3));
        btn.performClick();
        waitToast("充电时间不能为空");
        select.findViewById(R.id.f_select_layout1).performClick();
        assertEquals(View.GONE, des.getVisibility());

        // 子账户不允许充电
        App.level = -1;
        home("fleet01", "654321");
        btn.performClick();
        // This account is refused with the toast, and the screen stays open.
        waitToast("当前账户无法充电，请至父账户设置");
        assertFalse(select.isFinishing());
    }

    @Test
    public void startOpensDetailsForOnePileAndTheListForSeveral() throws Exception {
        home("demo", "123456");
        // Opened first so the test can check that starting a charge also finishes the code input
        // screen.
        ScanInputCodeActivity input = open(ScanInputCodeActivity.class, null);
        ChargeSelectActivity select = select("10010001");
        // With one pile charging, the start opens ChargeDetailsActivity for that pile.
        select.findViewById(R.id.f_select_btn).performClick();
        waitUntil(select::isFinishing);
        assertEquals("10010001", started(select, ChargeDetailsActivity.class).getStringExtra("PILEID"));
        assertTrue(input.isFinishing());

        // With 10010001 already charging, a second start leaves two piles active and opens
        // ChargeListActivity instead.
        ChargeSelectActivity second = select("10010002");
        second.findViewById(R.id.f_select_layout3).performClick();
        ((EditText) second.findViewById(R.id.f_select_et)).setText("30");
        second.findViewById(R.id.f_select_btn).performClick();
        waitUntil(second::isFinishing);
        started(second, ChargeListActivity.class);
    }

    @Test
    public void chargeDetailsShowTheChargeAndStopReloadsOrClosesTheList() throws Exception {
        home("demo", "123456");
        // Both charges are started straight through RemoteHelper, so the list has two rows without
        // going through the screens.
        RemoteHelper.create().startCharge("10010001", 0, "", "").execute();
        RemoteHelper.create().startCharge("10010002", 0, "", "").execute();
        ChargeListActivity list = open(ChargeListActivity.class, null);
        ListView lv = list.findViewById(R.id.f_charge_lv);
        waitUntil(() -> lv.getCount() == 2);

        ChargeDetailsActivity details = openFirstRow(list);
        View v = details.getWindow().getDecorView();
        // The battery reading is awaited as the sign that the charge data has loaded.
        waitUntil(() -> "30%".equals(text(v, R.id.f_charge_battery_tv)));
        // 金额随充电秒数变化
        String shown = text(v, R.id.f_charge_time1_tv, R.id.f_charge_time2_tv, R.id.f_charge_price_tv,
                R.id.f_charge_expense_tv, R.id.f_charge_tv_account_balance);
        // Cost and balance change with elapsed seconds, so only their shape is matched: ¥ 0.xx and
        // a balance of 100.00 or 99.xx; on failure the message shows the whole text.
        assertTrue(shown, shown.matches("0分钟 42分钟 1\\.60元/度 ¥ 0\\.\\d\\d元 ¥ (100\\.00|99\\.\\d\\d)元"));

        stop(details);
        // Stopping one of two charges reloads the list to one row and keeps it open.
        waitUntil(() -> lv.getCount() == 1);
        assertFalse(list.isFinishing());
        // 最后一个桩结束后列表关闭
        stop(openFirstRow(list));
        waitUntil(list::isFinishing);
    }

    private ChargeDetailsActivity openFirstRow(ChargeListActivity list) {
        ((ListView) list.findViewById(R.id.f_charge_lv)).performItemClick(null, 0, 0);
        // The row click only records the launch intent; that intent is used to build the details
        // activity.
        return open(ChargeDetailsActivity.class, started(list, ChargeDetailsActivity.class));
    }

    /** 结束充电，在确认框里点确定 */
    private static void stop(ChargeDetailsActivity details) {
        details.findViewById(R.id.f_details_charge_btn).performClick();
        idle();
        // idle lets the confirm dialog attach so it can be found by its chargeWarn tag.
        DialogFragment dialog = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("chargeWarn");
        assertEquals("您确认要结束充电吗?", text(dialog.getView(), R.id.d_warn_message_tv));
        dialog.getView().findViewById(R.id.d_warn_ok_tv).performClick();
        // Confirming closes the details screen once the stop has gone through.
        waitUntil(details::isFinishing);
    }

    @Test
    public void chargeListRowsOpenDetailsAndTheButtonOpensTheScanner() throws Exception {
        home("demo", "123456");
        RemoteHelper.create().startCharge("10020001", 0, "", "").execute();
        ChargeListActivity list = open(ChargeListActivity.class, null);
        ListView lv = list.findViewById(R.id.f_charge_lv);
        waitUntil(() -> lv.getCount() == 1);
        // The row title is 充电桩 followed by the pile number.
        assertEquals("充电桩10020001", row(lv, 0, R.id.item_charge_name_tv));
        lv.performItemClick(null, 0, 0);
        assertEquals("10020001", started(list, ChargeDetailsActivity.class).getStringExtra("PILEID"));
        list.findViewById(R.id.f_charge_list_btn).performClick();
        // The list's button starts the scanner.
        started(list, MyCaptureActivity.class);
    }
}
