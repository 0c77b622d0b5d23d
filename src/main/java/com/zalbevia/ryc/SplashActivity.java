/*
 * Runs a full-screen, swipeable intro of two fragments with a page indicator. initData builds the
 * fragment list before initView hands that list to a FragmentPagerAdapter and sizes the
 * PagerMarkerView from it. A page-change listener then keeps the marker in step with the selected
 * page until onDestroy detaches it.
 */
package com.zalbevia.ryc;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;

import com.zalbevia.ryc.base.BaseActivity;
import com.zalbevia.ryc.ui.splash.SplashOneFragment;
import com.zalbevia.ryc.ui.splash.SplashTwoFragment;
import com.zalbevia.ryc.widget.PagerMarkerView;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends BaseActivity {

	private PagerMarkerView markerView;
	private ViewPager viewPager;
	/**
	 * Shared by the adapter and the listener, so its size is both the page count and the marker
	 * count.
	 */
	private List<Fragment> fragmentList;
	private SplashChangeListener splashChangeListener;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		// initData has to come first because initView reads fragmentList for the adapter and the
		// marker.
		initData();
		initView();
		//去掉状态栏
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

	}

	private void initData() {
		fragmentList = new ArrayList<>();
		fragmentList.add(new SplashOneFragment());
		fragmentList.add(new SplashTwoFragment());
	}


	private void initView() {
		markerView = findViewById(R.id.a_splash_layout);
		viewPager = findViewById(R.id.a_splash_viewpager);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return fragmentList.size();
			}

			@Override
			public Fragment getItem(int position) {
				return fragmentList.get(position);
			}
		});

		splashChangeListener = new SplashChangeListener();
		viewPager.addOnPageChangeListener(splashChangeListener);
		// Starts the marker at index 0, matching the pager's first page.
		markerView.init(fragmentList.size(), 0);

	}

	@Override
	protected void onDestroy() {
		// Removed before super.onDestroy so the pager no longer holds the inner listener, which
		// refers back to this activity.
		viewPager.removeOnPageChangeListener(splashChangeListener);
		super.onDestroy();
	}

	private class SplashChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			markerView.upData2View(fragmentList.size(), position);

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	}
}
