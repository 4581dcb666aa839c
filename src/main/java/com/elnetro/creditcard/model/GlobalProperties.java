/*
 * Application subclass whose public static fields serve as process-wide shared state. They hold
 * the current coordinates and address, city and search filters, the login id, device identifiers
 * and refresh flags. Other classes read and assign them directly.
 */
package com.elnetro.creditcard.model;

import android.app.Application;
import android.graphics.drawable.Drawable;

/**
 * Latitude and longitude start at -1 to mean unset, and PositionOverlay.draw plots the user marker
 * only once both differ from -1.
 */
public class GlobalProperties extends Application {
	/**
	 * 纬度
	 */
	public static double latitude = -1;
	/**
	 * 经度
	 */
	public static double longitude = -1;

	/**
	 * 当前地址
	 */
	public static String nowAddress;
	/**
	 * 当前城市
	 */
	public static String nowCity;

	/**
	 * 查询条件城市字符串
	 */
	public static String searchCityStr;
	/**
	 * 查询条件分类字符串
	 */
	public static String searchCateStr;
	/**
	 * 查询条件银行字符串
	 */
	public static String searchBankStr;

	/**
	 * 是否选择搜索银行
	 */
	public static boolean isChooseSearchBank;

	/**
	 * 城市列表城市索引
	 */
	public static int cityIdx;

	/**
	 * 是否需要刷新查询条件城市
	 */
	public static int needRefreshCity = -1;

	/**
	 * 是否需要刷新设置页面推荐城市
	 */
	public static boolean needRefreshSettingsInfo;

	/**
	 * 登陆后的用户token
	 */
	public static String userId;

	/**
	 * 返回来源页面
	 */
	public static int oauthBackView = 1;

	/**
	 * 用户当前使用图标
	 */
	public static Drawable itemImg;

	/**
	 *是否需要保存用户选择银行的列表
	 */
	public static boolean needSaveBankList;

	/**
	 * GSM IMEI
	 */
	public static String imei;

	/**
	 *CDMA IMSI
	 */
	public static String imsi;
}
