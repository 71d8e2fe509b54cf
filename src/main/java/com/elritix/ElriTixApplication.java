/*
 * Holds process-wide state: a static handle to the one Application object, the logged-in user name
 * and a list of open activities. Screens add themselves to the list on create and remove
 * themselves on destroy. onCreate sets the handle and starts Universal Image Loader, so both are
 * ready before any screen runs.
 */
package com.elritix;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager.NameNotFoundException;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.LinkedList;
import java.util.List;

/**
 * The application: the logged-in user, the open screens and the image loader's set-up.
 */
public class ElriTixApplication extends Application {
	public static boolean gStatus = false;
	/** 当前登录用户 */
	public static String username = "";
	/**
	 * Set in onCreate; getInstance returns null before that.
	 */
	private static ElriTixApplication instance;
	private List<Activity> activityList = new LinkedList<Activity>();

	public static ElriTixApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Must run before any displayImage call, such as ImageShower's.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	/** The manifest's versionName. */
	public String getVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			// A missing package yields an empty string instead of an exception.
			return "";
		}
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public void removeActivity(Activity activity) {
		activityList.remove(activity);
	}
}
