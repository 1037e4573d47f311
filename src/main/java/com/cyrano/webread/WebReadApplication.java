/*
 * Opens an analytics session when the process starts and logs open and exit events, tagging each
 * with the device id when the telephony service returns one. Event names join Constants.MARKET,
 * the device id or a no-device marker, and a fixed suffix.
 */
package com.cyrano.webread;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.flurry.android.FlurryAgent;
import com.cyrano.webread.utils.Constants;

import greendroid.app.GDApplication;

public class WebReadApplication extends GDApplication {
	@Override
	public void onTerminate() {
		super.onTerminate();
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getDeviceId() != null) {
			FlurryAgent.logEvent(Constants.MARKET + tm.getDeviceId() + "用户退出应用");
		} else {
			FlurryAgent.logEvent(Constants.MARKET + "无设备号用户退出应用");
		}
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// When no device id is available, a fixed no-device text is used both as the user id and
		// in the event name.
		if (tm != null && tm.getDeviceId() != null) {
			FlurryAgent.setUserId(tm.getDeviceId());
			FlurryAgent.logEvent(Constants.MARKET + tm.getDeviceId() + "用户打开应用");
		} else {
			FlurryAgent.logEvent(Constants.MARKET + "无设备号用户打开应用");
			FlurryAgent.setUserId("无设备号");
		}
	}
}
