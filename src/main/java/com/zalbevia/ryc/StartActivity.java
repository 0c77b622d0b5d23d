/*
 * Launch screen that first secures six runtime permissions, then after a 2-second delay routes to
 * the intro pager, the home screen or an automatic re-login. On API 23 and above, onCreate checks
 * each permission and either starts the timer at once or requests them all.
 * onRequestPermissionsResult starts the timer on success, or closes the activity two seconds after
 * a failure. The timer task holds the activity weakly and picks the next screen from
 * SPUtils.showSplash and the stored login token.
 */
package com.zalbevia.ryc;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.view.WindowManager;

import com.zalbevia.ryc.base.BaseActivity;
import com.zalbevia.ryc.network.RYCallback;
import com.zalbevia.ryc.network.RemoteHelper;
import com.zalbevia.ryc.utils.PermissionUtil;
import com.zalbevia.ryc.utils.SPUtils;
import com.zalbevia.ryc.utils.StringUtils;
import com.zalbevia.ryc.utils.ValueUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import retrofit2.Response;

/**
 * 开始界面，判断是否显示引导页，是否已经有账号登陆，
 */
public class StartActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Requested together in one dialog; a single missing permission causes the whole array to be
	 * requested.
	 */
	private String[] PERMISSIONS_CONTACT = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.CAMERA,
			Manifest.permission.CALL_PHONE};

	private final int REQUEST_CODE = 1;
	private MyTimerTask task;

	/**
	 * 延迟定时任务
	 */
	static class MyTimerTask extends TimerTask {
		private WeakReference<StartActivity> reference;

		MyTimerTask(WeakReference<StartActivity> reference) {
			this.reference = reference;
		}

		@Override
		public void run() {
			StartActivity activity = reference.get();
			activity.stopTimer();
			activity.stopTask(activity.task);
			// Priority order: the intro pages if showSplash says so, else a re-login when no token
			// is stored, else straight to home.
			if (SPUtils.showSplash(activity)) {
				activity.splashGo();
			} else if (StringUtils.isEmpty(App.getLoginToken())) {
				activity.checkLoginUser();
			} else {
				activity.homeGo();
			}
		}
	}


	/** 初始化事件 */
	private void initEvent() {
		task = new MyTimerTask(new WeakReference<StartActivity>(this));
		// The first run comes 2000 ms after this call, with repeats every 100000 ms after that.
		timer.schedule(task, 2000, 100000);
	}


	/** 页面跳转 */
	private void splashGo() {
		startActivity(new Intent(this, SplashActivity.class));
		finish();
	}

	/** 页面跳转 */
	private void homeGo() {
		startActivity(new Intent(this, HomeActivity.class));
		finish();
	}

	/** 检测登陆用户信息 */
	private void checkLoginUser() {
		// Re-login is tried only when both the saved user name and the password are non-empty.
		// Otherwise, and on either server outcome, the user still lands on the home screen.
		if (!StringUtils.isEmpty(App.getLoginUserName()) && !StringUtils.isEmpty(App.getLoginUserPassword())) {
			RemoteHelper.loginByApp(App.getLoginUserName(), App.getLoginUserPassword())
					.enqueue(new RYCallback() {
						@Override
						public void onSucce(Object body) {
							Map<String, Object> map = ValueUtils.getValue(body, new HashMap<String, Object>());
							// Saves the "token" entry from the response map through
							// App.setLoginToken before moving on.
							App.setLoginToken(map.get("token"));
							homeGo();
						}

						@Override
						public void onFail(Response<Map<String, Object>> response, Throwable t) {
							homeGo();
						}
					});
		} else {
			homeGo();
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		checkSelfPermission();
		//去掉状态栏
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}


	/** 检查权限是否全部授权 */
	private void checkSelfPermission() {
		// Below API 23, permissions are granted at install time, so the timer starts immediately.
		if (Build.VERSION.SDK_INT >= 23) {
			boolean permissions = true;
			for (String s : PERMISSIONS_CONTACT) {
				if (ActivityCompat.checkSelfPermission(this, s) != PackageManager.PERMISSION_GRANTED) {
					permissions = false;
				}
			}
			if (permissions) {
				initEvent();
			} else {
				requestRunTimePermission();
			}
		} else {
			initEvent();
		}
	}


	// 请求权限
	private void requestRunTimePermission() {
		// 请求动态权限
		ActivityCompat.requestPermissions(this, PERMISSIONS_CONTACT, REQUEST_CODE);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Results for other request codes are ignored, which leaves the screen waiting with no
		// timer started.
		if (requestCode == REQUEST_CODE) {
			// Check if all requested permissions have been granted
			if (PermissionUtil.verifyPermissions(grantResults)) {
				// 权限申请成功
				Snackbar.make(findViewById(R.id.LAYOUT_SHOW_ASSET_INFO),
						"权限申请成功",
						Snackbar.LENGTH_SHORT).show();
				initEvent();
			} else {
				Snackbar.make(findViewById(R.id.LAYOUT_SHOW_ASSET_INFO),
						"权限申请失败，自动退出程序",
						Snackbar.LENGTH_SHORT).show();
				// The 2 * 1000 ms delay gives the failure Snackbar time to show before the
				// activity closes.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 2 * 1000);
			}
		}
	}
}
