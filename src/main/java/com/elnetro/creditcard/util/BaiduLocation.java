package com.elnetro.creditcard.util;

import com.baidu.location.LocServiceMode;

/**
 * 类描述： 接口定义。
 */
public interface BaiduLocation {
	/**
	 * 
	 * @param Prod
	 * 			 产品线名称。建议：公司或产品名称+应用名称的拼音，例如： Baidu_OpenSdk_Feedback
	 */
	public void setProdName(String Prod);
	/**
	 * GPS开关
	 */
	public void openGPS();
	/**
	 * 关闭GPS开关
	 */
	public void closeGPS();
	/**
	 * 设置坐标类型
	 * gcj02 国测局经纬度
	 * bd09ll 百度经纬度坐标
	 * bd09 百度墨卡托坐标
	 * @param coorType
	 */
	public void setCoorType(String coorType);
	
	/**
	 * Sets the address detail level requested from the location client; BaiduLocationHandler
	 * passes "detail".
	 */
	public void setAddrType(String addrType);
	/**
	 * 设置服务模式，默认值为Immediat
	 * @param serviceMode
	 * Immediat - 立即返回地址信息
	 * Cache - 本地获取地址信息
	 * Cache+Immediat - 可缓存地址信息
	 */
	public void setServiceMode(LocServiceMode serviceMode);
	/**
	 * 设置发送请求短信时间间隔
	 * @param timeSpan
	 */
	public void setTimeSpan(int timeSpan);

	/**
	 * 启动定位SDK
	 */
	public void start();
	/**
	 * 停止定位SDK
	 */
	public void stop();		
	/**
	 * 注册接收定位位置变化通知，
	 * @param isNotified 注册/解除
	 */
	public void isNotified(Boolean isNotified);
	/**
	 * 注册接收位置信息
	 * @param isGetLocationInfo 注册/解除
	 */
	public void isGetLocationInfo(Boolean isGetLocationInfo);
	/**
	 * 使用SDK默认配置
	 */
	public void setDefaultConfig();
	/**
	 * 定位
	 */
	public void locating();
	
	/**
	 * In BaiduLocationHandler this returns the last successful fix, or null before the first one.
	 * The value is shared by all instances.
	 */
	public LocationInfo getLocationInfo();
}
