/*
 * Collects device facts as strings for login and report parameters: screen size, model, OS
 * release, carrier name, network kind and a device id. Each method reads the platform services or
 * Build fields again on every call, and nothing is cached between calls.
 */
package net.sy599.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

public class GetLoginParam {

	public static String getResolution(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Gives width, then height, in raw pixels; a 720 by 1280 screen gives "720*1280".
		return dm.widthPixels + "*" + dm.heightPixels;
	}

	public static String devicetype(Context context) {
		return Build.MODEL;
	}

	public static String getOSRelease(Context context) {
		return Build.VERSION.RELEASE;
	}

	public static String getOP(Context context) {
		return telephony(context).getNetworkOperatorName();
	}

	public static String getNetwork(Context context) {
		NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no active network the result is "none"; any connected type other than Wi-Fi,
		// Ethernet included, counts as "mobile".
		if (info == null)
			return "none";
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	/** 设备号：IMEI，取不到时用ANDROID_ID，都没有时为空串，从不返回null */
	public static String getIMEI(Context context) {
		String imei = null;
		// getDeviceId throws SecurityException without the phone-state permission; catching it
		// lets the ANDROID_ID fallback below run.
		try {
			imei = telephony(context).getDeviceId();
		} catch (Exception e) {
			// 无权限读取IMEI
		}
		if (imei == null)
			imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return imei == null ? "" : imei;
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
}
