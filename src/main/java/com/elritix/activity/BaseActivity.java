/*
 * Gives every screen a context field, its own loopj HTTP client, the preference helper and a slot
 * for the request dialog. It also provides onLoad, which a list screen calls when a refresh or
 * page load ends.
 */
package com.elritix.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.elritix.util.PreferenceTools;
import com.elritix.widget.XListView;
import com.loopj.android.http.AsyncHttpClient;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Superclass of every screen: its HTTP client, preferences, request dialog and list helpers.
 */
public class BaseActivity extends Activity {
	protected Context context;
	protected AsyncHttpClient httpClient = new AsyncHttpClient();
	protected PreferenceTools pTools = new PreferenceTools();
	protected Dialog cusDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the subclass's own onCreate code runs, because subclasses call super first.
		context = this;
	}

	protected void defaultFinish() {
		finish();
	}

	/** 停止刷新和加载更多，记下刷新时间 */
	protected void onLoad(XListView listView) {
		listView.stopRefresh();
		listView.stopLoadMore();
		// Stopping both modes does no harm, because XListView's stop methods act only while that
		// mode is running; the header then shows the current moment in 24-hour year-month-day
		// form.
		listView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
	}
}
