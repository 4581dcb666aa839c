// Stand-in for Umeng's UmengConstants: the switch for caching the update check, which the app
// turns off; with no update service it changes nothing.
package com.mobclick.android;

public class UmengConstants {
	public static boolean enableCacheInUpdate = true;
}
