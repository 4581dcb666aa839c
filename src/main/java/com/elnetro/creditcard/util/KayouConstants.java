/*
 * Holds app-wide constants: the token key, the image cache path, the ad zoom level, the web
 * service base address, the OAuth callback, a page size of 10 and an ad web address.
 */
package com.elnetro.creditcard.util;

public class KayouConstants {
	/**
	 * token key
	 */
	public static final String TOKEN = "token";

	/**
	 * 图片缓存路径
	 */
	public static final String IMAGE_CACHE_PATH = "kayou/images/";

	/**
	 * 广告放大级别
	 */
	public static final int IMAGE_ZOOM_LEVEL = 2;

	public static final String CONNECT_URL = "http://api.cardservice.example/cardv2/ws/";

	/**
	 * OAuth callback url
	 */
	public static final String CALLBACK_URL = "com.kayou315.app://OAuthActivity";

	/**
	 * page size
	 */
	public static final int PAGE_SIZE = 10;

	public static final String AD_WEB_ADDR="http://cn.unionpay.com/";
}
