/*
 * Shows one of three agreement documents in a WebView, chosen by the "name" intent extra, which
 * also becomes the toolbar title. onCreate reads the extra and builds the toolbar and WebView in
 * initView. loadData then picks a .docx path, wraps it in a WordUtil and loads that object's
 * htmlPath as a file URL.
 */
package com.zalbevia.ryc;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zalbevia.ryc.base.BaseActivity;
import com.zalbevia.ryc.utils.SDCardUtils;
import com.zalbevia.ryc.utils.WordUtil;

public class RulesExplainActivity extends BaseActivity {
	private String name ;
	private WebView content ;
	/**
	 * Built once when the class loads, by appending a fixed folder and file name to
	 * SDCardUtils.getSDCardPath().
	 */
	public static String payPath= SDCardUtils.getSDCardPath() + "/00ryc/pay.docx";
	public static String rechargePath= SDCardUtils.getSDCardPath() + "/00ryc/recharge.docx";
	public static String registerPath= SDCardUtils.getSDCardPath() + "/00ryc/register.docx";

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		name=getIntent().getStringExtra("name");
		setContentView(R.layout.activity_rules_explain);
		// initView must run before loadData, since content stays null until initView looks it up.
		initView();
		loadData();
		initStatusBar();
	}

	private void loadData() {
		// A name matching none of the three case labels loads nothing, which leaves the page
		// blank.
		switch (name) {
			case "充值协议":
				WordUtil wordUtil=new WordUtil(payPath);
				content.loadUrl("file:///"+wordUtil.htmlPath);

				break;
			case "注册协议":
				 wordUtil=new WordUtil(registerPath);
				content.loadUrl("file:///"+wordUtil.htmlPath);

				break;
			case "充电免停优惠说明":
				wordUtil=new WordUtil(rechargePath);
				content.loadUrl("file:///"+wordUtil.htmlPath);


				break;
		}
	}

	private void initView() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.findViewById(R.id.title).setVisibility(View.GONE);
		toolbar.setTitle(name);
		toolbar.setTitleTextColor(Color.WHITE);
		toolbar.setNavigationIcon(R.mipmap.btn_white_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		content= this.findViewById(R.id.content);
		WebSettings seting=content.getSettings();
		seting.setUseWideViewPort(true);
		seting.setLoadWithOverviewMode(true);
		seting.setSupportZoom(true);
		seting.setBuiltInZoomControls(true);
		seting.setUseWideViewPort(true);

	}
}
