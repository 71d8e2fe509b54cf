/*
 * Stores text and boolean settings in one private preferences file named by NAME; reads return ""
 * or false for keys never written.
 */
package com.elritix.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's saved settings.
 */
public class PreferenceTools {
	private static final String NAME = "elritix";

	private SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public String get(Context context, String key) {
		return prefs(context).getString(key, "");
	}

	public boolean getBoolean(Context context, String key) {
		return prefs(context).getBoolean(key, false);
	}

	public void put(Context context, String key, String value) {
		// commit writes to disk before it returns, so the value is stored once put returns; its
		// success result is ignored.
		prefs(context).edit().putString(key, value).commit();
	}

	public void put(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}
}
