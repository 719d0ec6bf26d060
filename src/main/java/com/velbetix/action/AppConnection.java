package com.velbetix.action;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class AppConnection {
	public static final String velbetix_uuid = "VELBETIX_UUID";

	/** The phone's device id, or "" where it can't be read. */
	public static String getIMEI(Context context) {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = telephonyManager.getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			return "";
		}
	}

	/** A random UUID, made once and kept in the app's preferences. */
	public static String getUUID(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppURLConnection.velbetix_data, Activity.MODE_PRIVATE);
		String uuid = settings.getString(velbetix_uuid, "");
		if (uuid.equals("")) {
			uuid = UUID.randomUUID().toString();
			settings.edit().putString(velbetix_uuid, uuid).commit();
		}
		return uuid;
	}
}
