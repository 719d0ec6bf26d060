package com.tw.calterio.prisla;

import android.util.Log;

/**
 * The game's log helper.
 */
public class AppUtil {
	static final String TAG = "prisla";

	public static void Log(String msg) {
		Log.d(TAG, msg);
	}
}
