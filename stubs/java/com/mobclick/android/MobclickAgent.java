// Stand-in for Umeng's MobclickAgent (usage analytics, crash reports and app-update checks): no
// statistics are sent and no update is offered, so every call does nothing.
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {

	public static void setDebugMode(boolean debug) {
	}

	public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onError(Context context) {
	}

	public static void update(Context context) {
	}
}
