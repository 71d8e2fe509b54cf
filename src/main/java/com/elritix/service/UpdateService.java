/*
 * Downloads the file at the url extra on a background thread and reports whole-number percentages
 * to the static handler as bytes arrive. It then opens the system package installer on the saved
 * file and stops itself. Failures are only logged, and the service stops either way.
 */
package com.elritix.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.elritix.util.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本apk，并通过handler报告下载进度(what 0x11, obj 百分比)，完成后打开安装界面
 */
public class UpdateService extends Service {
	/** 下载进度的消息 */
	public static final int MSG_PROGRESS = 0x11;
	/** 接收下载进度的handler，可以为空 */
	public static Handler handler;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// A null intent is handled like a missing address.
		final String url = intent == null ? null : intent.getStringExtra("url");
		if (TextUtils.isEmpty(url)) {
			Tools.addLog("UpdateService: 下载地址为空");
			stopSelf();
			return START_NOT_STICKY;
		}
		// The download runs on its own thread because network calls are not allowed on the main
		// thread; stopSelf follows both success and failure.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					File file = downLoad(url);
					installApk(file);
				} catch (Exception e) {
					Tools.addLog("UpdateService: 下载失败 " + url + " " + e);
				}
				stopSelf();
			}
		}).start();
		return START_NOT_STICKY;
	}

	/**
	 * 下载文件到应用的存储目录
	 */
	private File downLoad(String url) throws Exception {
		// Returns null when external storage is unavailable, and internal storage is used instead.
		File dir = getExternalFilesDir(null);
		if (dir == null) {
			dir = getFilesDir();
		}
		dir.mkdirs();
		// A URL ending in /app.apk saves as app.apk; an address with no path uses update.apk, and
		// an existing file with that name is overwritten.
		String name = Uri.parse(url).getLastPathSegment();
		if (TextUtils.isEmpty(name)) {
			name = "update.apk";
		}
		File file = new File(dir, name);

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		InputStream in = null;
		OutputStream out = null;
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new Exception("响应码：" + code);
			}
			// The length is -1 when the server does not send it, which skips percentage reporting
			// inside the loop.
			long total = conn.getContentLength();
			in = conn.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			long count = 0;
			int lastPercent = -1;
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				count += len;
				if (total > 0) {
					// The product is computed as a long, so large files do not overflow: 1,000,000
					// of 2,000,000 bytes gives 50. The cap covers more bytes than announced, and
					// only rising values are sent, so at most 101 messages go out.
					int percent = (int) (count * 100 / total);
					if (percent > 100) {
						percent = 100;
					}
					if (percent > lastPercent) {
						lastPercent = percent;
						sendProgress(percent);
					}
				}
			}
			out.flush();
			// This also covers a body shorter than its announced length.
			if (lastPercent < 100) {
				// 长度未知时，完成后报告100%
				sendProgress(100);
			}
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			conn.disconnect();
		}
		return file;
	}

	private void sendProgress(int percent) {
		// Read into a local once, so another thread clearing the field between the check and the
		// send cannot cause a NullPointerException.
		Handler h = handler;
		if (h != null) {
			Message msg = h.obtainMessage(MSG_PROGRESS, Integer.valueOf(percent));
			h.sendMessage(msg);
		}
	}

	/**
	 * 打开安装界面
	 */
	private void installApk(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		// Needed because a service has no task of its own for the new activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
