/*
 * Static helpers the screens share: starting activities with optional extras, toasts, request
 * dialogs, debug logging, logged request addresses, and checks for phone numbers and location.
 */
package com.elritix.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.elritix.Conf;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.util.Map;

/**
 * Small helpers shared by the screens.
 */
public class Tools {

	public static void openActivity(Context context, Class<?> cls) {
		openActivity(context, cls, null);
	}

	public static void openActivity(Context context, Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(context, cls);
		// A null bundle starts the activity without extras.
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		context.startActivity(intent);
	}

	public static void showTost(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showTostMsg(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	public static Dialog getDialog(Context context, int msgId) {
		return getDialog(context, context.getString(msgId));
	}

	/** 请求进行时显示的对话框 */
	public static Dialog getDialog(Context context, String msg) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(msg);
		// The dialog is returned without being shown; callers call show, and disDialog closes it.
		return dialog;
	}

	public static void disDialog(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			// Null or already closed dialogs are ignored, so both response callbacks can call this
			// without their own checks.
			dialog.dismiss();
		}
	}

	public static void addLog(String msg) {
		// Logs only when Conf.INFO is true, under the tag elritix.
		if (Conf.INFO) {
			Log.i("elritix", msg);
		}
	}

	/** 带参数的完整请求地址 */
	public static String getUrl(String url, Map<String, String> params) {
		// The first argument is loopj's flag for encoding the address; the result is the address
		// with the parameters added as a query string.
		String fullUrl = AsyncHttpClient.getUrlWithQueryString(true, url, new RequestParams(params));
		addLog(fullUrl);
		return fullUrl;
	}

	/** 11位手机号码，1开头，第二位3到9 */
	public static boolean checkPhone(String phone) {
		// matches needs the whole string to fit: "13812345678" passes, "12812345678" fails on its
		// second digit and a 10-digit number fails on length.
		return phone != null && phone.matches("1[3-9]\\d{9}");
	}

	/** GPS或网络定位是否打开 */
	public static boolean isOPen(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Either provider being on is enough.
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public static void hidePopWindow(PopupWindow popupWindow) {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}
}
