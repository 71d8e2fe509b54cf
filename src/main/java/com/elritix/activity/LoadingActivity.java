package com.elritix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elritix.ElriTixApplication;
import com.elritix.R;
import com.elritix.adapter.domain.Version;
import com.elritix.service.UpdateService;
import com.elritix.util.Tools;
import com.elritix.utils.http.AsyncHttpResponseHandler;
import com.elritix.utils.http.RequestParams;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadingActivity extends BaseActivity{
	private static final int FAILURE = 0;
	private static final int SUCCESS = 1;
	private static final int OFFLINE = 2;
	private LinearLayout layout;
	private TextView tv_download;
	private ProgressBar proBar;
	private long startTime;
	/** 最小显示时间*/
	private static final int SHOW_TIME_MIN = 2000;
	private long loadingTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		startTime = System.currentTimeMillis();
		layout = (LinearLayout) findViewById(R.id.ll_progress);
		tv_download = (TextView) findViewById(R.id.tv_progress);
		proBar = (ProgressBar) findViewById(R.id.color_progressBar);

		checkVersion();

	}
	private void checkVersion() {
		// 请求服务器，获取版本信息
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("flag","4");
		RequestParams reqParams = new RequestParams(maps);
		httpClient.get("http://app-server.example/elriTix/getVerinfo.do", reqParams, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				JSONObject jObject = null;
				loadingTime = System.currentTimeMillis() - startTime;
				try {
					jObject = new JSONObject(content);
					if (!jObject.isNull("status")
							&& jObject.getString("status").equals("1")) {
						if (!jObject.isNull("data")) {// 如果有数据
							JSONArray jArray = jObject.getJSONArray("data");
							final Version version = parserData(jArray);
							if (version != null) {
								String versionNo = version.getVersionNo();
								if (!TextUtils.isEmpty(versionNo)) {
									String versionApp = ElriTixApplication
											.getInstance().getVersion();
									// 比较两个版本
									if (compareVersion(versionApp, versionNo) < 0) {
										String verFlag = version.getVerFlag();
										if (TextUtils.isEmpty(verFlag)) {
											entryApp();
										} else if (verFlag.equals("0")) {// 询问用户是否更新
											AlertDialog aDialog = new AlertDialog.Builder(
													LoadingActivity.this)
													.setTitle("版本更新")
													.setOnKeyListener(keylistener)
													.setCancelable(false)
													.setMessage(
															"发现新版本"
																	+ versionNo
																	+ "，是否更新?")
													.setPositiveButton(
															"立即更新",
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	//版本更新
																	startDownLoad(version);
																	entryApp();

																}
															})
													.setNegativeButton(
															"下次再说",
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	entryApp();
																}
															}).create();
											aDialog.show();
											aDialog.setCanceledOnTouchOutside(false);//不能取消对话框
										} else {// 直接下载更新并显示进度
											UpdateService.handler = handler;
											//版本更新
											startDownLoad(version);
											layout.setVisibility(View.VISIBLE);
										}
									} else {
										entryApp();
									}
								} else {
									entryApp();
								}
							} else {
								entryApp();
							}
						} else {
							entryApp();
						}
					} else {
						entryApp();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					entryApp();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				loadingTime = System.currentTimeMillis() - startTime;
				entryApp();
			}
		});
		Tools.getUrl("http://app-server.example/elriTix/getVerinfo.do", maps);
	}

	/**
	 * 屏蔽返回键
	 */
	private DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				return true;
			}
			return false;
		}
	};

	/**
	 * 进入程序
	 */
	private void entryApp(){
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				// 闪屏时间不足2秒休眠
				if (loadingTime < SHOW_TIME_MIN)
					try {
						Thread.sleep(SHOW_TIME_MIN - loadingTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				return FAILURE;
			}

			@Override
			protected void onPostExecute(Integer result) {
				Tools.openActivity(LoadingActivity.this, MainActivity.class);
				defaultFinish();
			}

		}.execute();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UpdateService.MSG_PROGRESS:
				try {
					// 获取下载进度,更新ProBar
					int percent = (Integer) msg.obj;
					tv_download.setText("正在下载"+"，请稍等 " + percent + "%");
					proBar.setProgress(percent);

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			}
		};
	};

	/**
	 * 依次比较两个版本号中的数字，如 "1.10" 新于 "1.9"
	 */
	private static int compareVersion(String a, String b) {
		Matcher x = Pattern.compile("\\d+").matcher(a);
		Matcher y = Pattern.compile("\\d+").matcher(b);
		while (true) {
			boolean hasX = x.find(), hasY = y.find();
			if (!hasX && !hasY) {
				return 0;
			}
			long d = (hasX ? Long.parseLong(x.group()) : 0) - (hasY ? Long.parseLong(y.group()) : 0);
			if (d != 0) {
				return d < 0 ? -1 : 1;
			}
		}
	}

	/**
	 * 解析数据
	 */
	private Version parserData(JSONArray jArray) throws JSONException {
		Version version = null;
		if (jArray != null) {
			int n = jArray.length();
			if (n != 0) {
				JSONObject jobject = jArray.getJSONObject(0);
				if (jobject != null) {
					version = new Version();
				}

				if (!jobject.isNull("download")) {
					String downLoad = jobject.getString("download");
					if (!TextUtils.isEmpty(downLoad)) {
						version.setDownLoad(downLoad);
					}
				}

				if (!jobject.isNull("verFlag")) {
					String verFlag = jobject.getString("verFlag");
					if (!TextUtils.isEmpty(verFlag)) {
						version.setVerFlag(verFlag);
					}
				}

				if (!jobject.isNull("versionInfo")) {
					String versionInfo = jobject.getString("versionInfo");
					if (!TextUtils.isEmpty(versionInfo)) {
						version.setVersionInfo(versionInfo);
					}
				}

				if (!jobject.isNull("versionNo")) {
					String versionNo = jobject.getString("versionNo");
					if (!TextUtils.isEmpty(versionNo)) {
						version.setVersionNo(versionNo);
					}
				}

			}
		}
		return version;
	}

	/**
	 * 开始下载apk
	 */
	private void startDownLoad(Version version) {
		// 开启service下载更新apk
		Intent intent = new Intent(this, UpdateService.class);
		intent.putExtra("url", version.getDownLoad());
		startService(intent);
	}

}
