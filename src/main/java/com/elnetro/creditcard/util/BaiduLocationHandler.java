/*
 * Drives a Baidu LocationClient and turns its replies into a LocationInfo for the UI. The
 * constructor applies the defaults, registers this object as the receive listener, starts the
 * client and requests a fix. onReceive parses a success reply (error "161") into the static
 * locationInfo and sends message 7 to the given Handler. A null or "InternetException" reply
 * schedules another request after 3 seconds, at most 5 times in a row. mIsStart makes start and
 * stop act once each and blocks service-mode and interval changes while the client runs.
 */
package com.elnetro.creditcard.util;

import android.os.Handler;
import android.util.Log;

import com.baidu.location.LocServiceMode;
import com.baidu.location.LocationChangedListener;
import com.baidu.location.LocationClient;
import com.baidu.location.ReceiveListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述： 实现类。
 * getLocationInfo()得到定位信息。
 * response.error
	161(成功) 
	162(用户非法) 
	167(服务端定位失败) 
	502(key参数错误) 
	505(key不存在或非法) 
	601(key服务被开发者自己禁止) 
	602(key mcode不匹配) 
	501-700(key服务error错误) 
 */
public class BaiduLocationHandler implements BaiduLocation,
		LocationChangedListener, ReceiveListener {
	private static final String TAG = "BaiduLocationHandler";
	private static final String PROD = "PENG";
	private static final String COOR_TYPE = "bd09ll";
	private static final String ADDR_TYPE = "detail";
	private static final String SUCESS_CODE="161";
	/**
	 * Static, so the last successful fix is shared across instances and is returned by
	 * getLocationInfo. It stays null until the first success.
	 */
	private static LocationInfo locationInfo = null;
	private LocationClient mLocClient;
	private Handler handler;
	/**
	 * Counts consecutive failed replies, and it resets to 0 on any non-empty reply.
	 */
	private int getLocationCount = 0;

	private LocServiceMode mServiceMode = LocServiceMode.Immediat;// 缓存地址服务模式
	private String locationStr = null;
	private boolean mIsStart = false;
	private boolean mOpenGPS = false;
	private boolean isGetLocationInfo = true;

	public BaiduLocationHandler(LocationClient mLocClient, Handler handler) {
		this.mLocClient = mLocClient;
		this.handler = handler;
		// handler is assigned first because setDefaultConfig ends by requesting a location, and
		// the reply is reported through it.
		setDefaultConfig();
	}

	public void setProdName(String Prod) {
		mLocClient.setProdName(Prod);
	}

	public void openGPS() {
		
	}
	
	public void closeGPS() {
		// Acts only while the client is stopped and mOpenGPS is set.
		if (mOpenGPS && (!mIsStart)) {
			mLocClient.closeGPS();
			mOpenGPS = false;
			Log.v(TAG, "closeGPS:sucess");
		}
	}

	public void setCoorType(String coorType) {
		mLocClient.setCoorType(coorType);
		Log.v(TAG, "setCoorType:" + coorType);
	}

	public void setAddrType(String addrType) {
		mLocClient.setAddrType(addrType);
		Log.v(TAG, "setAddrType:" + addrType);
	}

	public void setServiceMode(LocServiceMode serviceMode) {
		if (mIsStart == false) {
			mLocClient.setServiceMode(serviceMode);
			Log.v(TAG, "setServiceMode:" + serviceMode);
		}
	}

	public void setTimeSpan(int timeSpan) {
		if (mIsStart == false) {
			// The interface takes seconds and the client takes milliseconds, so 5 becomes 5000.
			mLocClient.setTimeSpan(timeSpan * 1000);
			Log.v(TAG, "setTimeSpan:" + timeSpan * 1000 + "ms");
		}
	}

	public void start() {
		if (mIsStart == false) {
			mLocClient.start();
			mIsStart = true;
			Log.v(TAG, "start:sucess");
		}
	}

	public void stop() {
		if (mIsStart == true) {
			mLocClient.stop();
			mIsStart = false;			
			Log.v(TAG, "stop:sucess");
		}
	}
	public LocationInfo getLocationInfo(){
		return locationInfo;
	}
	/**
	 * 定位返回结果回调函数
	 */
	public void onReceive(String str) {
		Log.v(TAG, "ReceiveListener: " + str);
		if (str == null || "InternetException".equals(str)) {
			// After 5 retries, further failures are dropped until a non-empty reply resets the
			// count. A sixth straight failure therefore starts no new request.
			if (getLocationCount < 5) {
				getLocationCount++;
				// The 3-second wait runs on its own thread so the callback thread is not blocked.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(3000);
							locating();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		} else {
			locationStr = str;
			try {
				// An empty string is ignored here and leaves the retry count unchanged.
				if (null != locationStr && !"".equals(locationStr)) {
					getLocationCount=0;
					JSONObject jsonResult = new JSONObject(locationStr);
					JSONObject result = jsonResult.getJSONObject("result");
					// getJSONObject and getString throw on a missing key instead of returning
					// null. Such replies end in the catch below, and message 7 is then not sent.
					if (result != null&&SUCESS_CODE.equals(result.getString("error")) ) {
						locationInfo = new LocationInfo();
						locationInfo.setError(SUCESS_CODE);
						locationInfo.setTime(result.getString("time"));
						JSONObject content = jsonResult.getJSONObject("content");
						if(content!=null){
							locationInfo.setRadius(content.getString("radius"));
							JSONObject point = content.getJSONObject("point");
							if(point!=null){
								locationInfo.setX(point.getString("x"));
								locationInfo.setY(point.getString("y"));
							}
						
							JSONObject addr = content.getJSONObject("addr");
							if(addr!=null){
								locationInfo.setDetail(addr.getString("detail"));
							}
						}
						// Signals that getLocationInfo now returns the newly parsed result.
						handler.sendEmptyMessage(7);
					}
				}
			} catch (JSONException e) {
				Log.v(TAG, "JSONException: " + e.getMessage());
			}
		}
	}

	/**
	 * 定位状态改变回调
	 */
	public void onLocationChanged() {
		Log.v(TAG, "LocationChangedListener: ");
	}

	public void isNotified(Boolean isNotified) {
		Log.v(TAG, "isNotified:" + isNotified);
		if (isNotified) {
			mLocClient.addLocationChangedlistener(this);
		} else {
			mLocClient.removeLocationChangedLiteners();
		}
	}

	public void isGetLocationInfo(Boolean isGetLocationInfo) {
		Log.v(TAG, "isGetLocationInfo:" + isGetLocationInfo);
		if (isGetLocationInfo) {
			mLocClient.addRecerveListener(this);
		} else {
			mLocClient.removeReceiveListeners();
		}
	}

	public void setDefaultConfig() {
		setProdName(PROD);
		setCoorType(COOR_TYPE);
		setAddrType(ADDR_TYPE);
		openGPS();
		setServiceMode(mServiceMode);
		isGetLocationInfo(isGetLocationInfo);
		start();
		locating();
	}

	public void locating() {
		String codeResult;
		// The client's return code is only turned into log text. Any code other than 0, 1, 2 or 6
		// is logged as a network error, and nothing is returned to the caller.
		switch (mLocClient.getLocation()) {
		case 0:
			codeResult = "正常";
			break;
		case 2:
			codeResult = "没有监听函数";
			break;
		case 6:
			codeResult = "请求间隔过短";
			break;
		case 1:
			codeResult = "SDK还未启动";
			break;
		default:
			codeResult = "网络异常";
			break;
		}
		/*
		 * 返回结果 0正常获取到位置信息 1SDK还未启动 2没有监听函数
		 */
		Log.v(TAG, "located:" + codeResult);
	}
}
