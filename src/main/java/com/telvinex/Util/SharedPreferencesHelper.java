/*
 * Stores string values in the private preferences file "xyjdata". init must run once before
 * getInstance, which returns null until then.
 */
package com.telvinex.Util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values that the pages keep through SetXyjKey/getXyjKey.
 */
public class SharedPreferencesHelper {
	private static SharedPreferencesHelper instance;
	private SharedPreferences sp;

	private SharedPreferencesHelper(Context context) {
		sp = context.getSharedPreferences("xyjdata", Context.MODE_PRIVATE);
	}

	public static void init(Context context) {
		if (instance == null) {
			// Keeping the application context stops the singleton from holding an activity.
			instance = new SharedPreferencesHelper(context.getApplicationContext());
		}
	}

	public static SharedPreferencesHelper getInstance() {
		return instance;
	}

	public void saveData(String key, String value) {
		// commit writes to disk synchronously before returning.
		sp.edit().putString(key, value).commit();
	}

	public Object getData(String key, String defValue) {
		return sp.getString(key, defValue);
	}
}
