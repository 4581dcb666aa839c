/*
 * Entry screen that registers the device with the backend and routes the user on. onCreate sets
 * the Weibo OAuth keys, analytics and image-cache limits, and stores a device id from getIMEI. It
 * then either registers at once (stored access token plus network) or waits for the enter or Weibo
 * button. doUserRegister runs on a worker thread and reports through handler using the shared type
 * field: -1 on failure, 1 to open the bank picker or the desktop depending on saved bankItems, 2
 * to start Weibo sign-in. isLoading blocks a second request while one runs, and isDoWeiboAuth lets
 * onResume continue only on return from sign-in.
 */
package com.elnetro.creditcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.elnetro.creditcard.model.GlobalProperties;
import com.elnetro.creditcard.util.KayouConstants;
import com.elnetro.creditcard.util.KayouJsonUtil;
import com.elnetro.creditcard.util.KayouUtil;
import com.elnetro.creditcard.util.OAuthConstant;
import com.mobclick.android.MobclickAgent;
import com.mobclick.android.UmengConstants;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import weibo4android.Weibo;
import weibo4android.WeiboException;
import weibo4android.http.RequestToken;

public class MainActivity extends Activity {
	private Button btn1;
	private ImageView btn2;
	private ProgressBar progressBar;

	/**
	 * True from the start of a register request until handler gets its result; button taps are
	 * ignored meanwhile.
	 */
	private boolean isLoading;
	/**
	 * Set on the worker thread just before doUserRegister and sent back as the message code, so 1
	 * or 2 picks the handler branch.
	 */
	private int type;
	/**
	 * Saved bank list from preferences; null means none was chosen yet, which routes to
	 * BankViewActivity instead of the desktop.
	 */
	private String bankItems;
	private SharedPreferences settings;
	/**
	 * Set when Weibo sign-in is launched so that the next onResume checks for a stored token;
	 * cleared there on first use.
	 */
	private boolean isDoWeiboAuth;

	/**
	 * Created on the UI thread, so handleMessage runs there and may touch views; every message
	 * ends the loading state first.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isLoading = false;
			progressBar.setVisibility(View.GONE);
			
			if (msg.what == -1) {
				Toast.makeText(MainActivity.this.getApplicationContext(), "服务器无响应，请稍候再试～",
						Toast.LENGTH_SHORT).show();
				// A returning user's buttons are hidden; the enter button comes back to try again.
				btn1.setVisibility(View.VISIBLE);
			} else if (msg.what == 1) {
				if(bankItems==null){
					Bundle bundle = new Bundle();
					// BankViewActivity gets a "type" extra of 1 here and in onResume alike.
					bundle.putInt("type", 1);//进入BankViewActivity
					startActivity(new Intent(getApplicationContext(),
							BankViewActivity.class).putExtras(bundle));
				}else{
					startActivity(new Intent(getApplicationContext(),
							DesktopViewActivity.class));
				}
				MainActivity.this.finish();
			} else if (msg.what == 2) {
				isDoWeiboAuth = true;
				// The token request is a network call, so it runs on a worker thread and the
				// sign-in page is opened back on the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Weibo weibo = new Weibo();
						try {
							final RequestToken requestToken = weibo.getOAuthRequestToken(KayouConstants.CALLBACK_URL);
							// Stored in the OAuthConstant singleton so code outside this handler
							// can reach the token once the sign-in page is open.
							OAuthConstant.getInstance().setRequestToken(requestToken);
							handler.post(new Runnable() {
								@Override
								public void run() {
									Uri uri = Uri
											.parse(requestToken.getAuthenticationURL()
													+ "&display=mobile");
									
									
									GlobalProperties.oauthBackView = 1;
									
									Bundle bundle = new Bundle();
									bundle.putString("webLink", uri.toString());
									
									MainActivity.this.startActivity(new Intent(
											getApplicationContext(), WebViewActivity.class)
											.putExtras(bundle));
								}
							});
						} catch (WeiboException e) {
							e.printStackTrace();
							// A token failure reuses the -1 path: the toast shows and the enter
							// button reappears.
							handler.sendEmptyMessage(-1);
						}
					}
				}).start();
			}

		}
	};

	/**
	 * True only for a non-empty string with some character other than '0'; e.g. "0000" gives false
	 * and "1000" gives true.
	 */
	private boolean check(String str) {
		if (!TextUtils.isEmpty(str)) {
			for (int i = 0; i < str.length(); i++) {
				if (str.charAt(i) != '0') {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tries in order the telephony device id, then the Wi-Fi MAC with colons removed, then a fresh
	 * random UUID without dashes, so the last case differs on every call.
	 */
	private String getIMEI() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String result = tm.getDeviceId();
		boolean isImei = check(result);

		if (!TextUtils.isEmpty(result)) {
			isImei = check(result);
			if (isImei) {
				return result;
			}
		}

		// fall back to the Wi-Fi MAC address
		if (TextUtils.isEmpty(result) || !isImei) {
			WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
			if (wm != null) {
				WifiInfo info = wm.getConnectionInfo();
				// With Wi-Fi off the MAC comes back null; then the UUID step below is used.
				if (info.getMacAddress() != null) {
					// e.g. a MAC of "00:11:22:33:44:55" becomes "001122334455".
					result = info.getMacAddress().replaceAll(":", "");
					return result;
				}
			}
		}

		if (TextUtils.isEmpty(result) || !isImei) {
			result = UUID.randomUUID().toString().replaceAll("-", "");
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.main);

		// Set before any Weibo call in this class, all of which happen later on worker threads.
		System.setProperty("weibo4j.oauth.consumerKey", Weibo.CONSUMER_KEY);
		System.setProperty("weibo4j.oauth.consumerSecret",
				Weibo.CONSUMER_SECRET);

		UmengConstants.enableCacheInUpdate = false;
		MobclickAgent.setDebugMode(false);
		MobclickAgent.setUpdateOnlyWifi(false);
		
		// Applied once here, before any later screen is opened from this activity.
		setGlobalConfig();
		
		settings=getSharedPreferences("kayouParamsSave",MODE_PRIVATE);
		// null when no bank list was ever saved; this decides between the bank picker and the
		// desktop.
		bankItems = settings.getString("bankItems", null);
		
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Holds whichever id getIMEI settled on, which may be a MAC or a UUID rather than an IMEI.
		GlobalProperties.imei = getIMEI();
		GlobalProperties.imsi = tm.getSubscriberId();
		
		btn1 = (Button) findViewById(R.id.main_btn_1);
		btn2 = (ImageView) findViewById(R.id.main_btn_2);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		// btn1 always registers with type 1, the route straight to the bank picker or desktop.
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (isLoading)
					return;
				isLoading = true;
				progressBar.setVisibility(View.VISIBLE);
				new Thread(new Runnable() {
					@Override
					public void run() {
						type = 1;
						doUserRegister();
					}
				}).start();
			}
		});

		// Also shows the "no network" dialog when offline, before the buttons are arranged.
		boolean isNetWorkOn = NetWorkStatus();
		String accessToken =settings.getString("accessToken", null);
		if (accessToken != null && !accessToken.equals("")) {
			// With a token, a bank list and a network, the buttons are hidden because the app moves
			// on automatically; offline they stay, so the user can enter once the network is back.
			if(bankItems!=null && isNetWorkOn){
				btn1.setVisibility(View.GONE);
				btn2.setVisibility(View.GONE);
			}
			// For a returning user btn2 only changes its look and gets no click listener, so only
			// btn1 can start a request.
			btn2.setBackgroundResource(R.drawable.main_btn_2_focus);
			if(isNetWorkOn){
				isLoading = true;
				progressBar.setVisibility(View.VISIBLE);
				// A user with a stored token is registered at once with type 1, with no tap
				// needed.
				new Thread(new Runnable() {
					@Override
					public void run() {
						type = 1;
						
						doUserRegister();
					}
				}).start();
			}
		} else {
			// Without a token, btn2 registers with type 2, which leads to Weibo sign-in after a
			// successful register.
			btn2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (isLoading)
						return;
					isLoading = true;
					progressBar.setVisibility(View.VISIBLE);
					new Thread(new Runnable() {
						@Override
						public void run() {
							type = 2;
							doUserRegister();
						}
					}).start();
				}
			});
		}
	}

	/**
	 * Runs on a worker thread; sends -1 if the request throws IOException or the parsed user id is
	 * null or empty, otherwise stores the id in GlobalProperties.userId and sends the current
	 * type.
	 */
	private void doUserRegister() {
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("imei", GlobalProperties.imei);
			String result = KayouUtil.getApiItemsResponse(params,
					"user/register");
			result = KayouJsonUtil.parseUserRegister(result);
			if (result == null || result.equals("")) {
				handler.sendEmptyMessage(-1);
			}
			else {
				GlobalProperties.userId = result;
				handler.sendEmptyMessage(type);
			}
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(-1);
		}

	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Repeat count 0 keeps a held key from opening several dialogs; returning true stops the
		// default back action, so the activity closes only through the dialog's exit button.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("您确定退出程序吗？")
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							})
					.setPositiveButton("退出",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									MainActivity.this.finish();

								}
							}).show();


			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Only a return from the Weibo sign-in page proceeds; any other resume just reports to
		// analytics.
		if(isDoWeiboAuth){
			isDoWeiboAuth = false;
		}else{
			return;
		}
		String accessToken =settings.getString("accessToken", null);
		// No stored token means sign-in was not completed, so the user stays on this screen.
		if (accessToken != null && !accessToken.equals("")) {
			if(bankItems != null){
				startActivity(new Intent(getApplicationContext(),
						DesktopViewActivity.class));
			}else{
				Bundle bundle = new Bundle();
				bundle.putInt("type", 1);
				startActivity(new Intent(getApplicationContext(),
						BankViewActivity.class).putExtras(bundle));
			}
			finish();
		} 
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Returns whether the active network is available and, if not, shows a dialog leading to the
	 * system wireless settings; the dialog does not block, so false is returned at once.
	 */
	private boolean NetWorkStatus() {
		boolean netSataus = false;
		ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (cwjManager.getActiveNetworkInfo() != null) {
			netSataus = cwjManager.getActiveNetworkInfo().isAvailable();
		}
		if (!netSataus) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
					.setTitle("没有可用的网络").setMessage("是否对网络进行设置？");
			dialogBuilder.setPositiveButton("是",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
						int whichButton) {
						// The settings screen is named by explicit component, which a system may
						// lack, hence the catch below.
						Intent mIntent = new Intent("/");
						ComponentName comp = new ComponentName(
								"com.android.settings",
								"com.android.settings.WirelessSettings");
						mIntent.setComponent(comp);
						mIntent.setAction("android.intent.action.VIEW");
						try {
							startActivity(mIntent);
						} catch (ActivityNotFoundException e) {
							// This system has no such settings screen.
							e.printStackTrace();
						}
					}
				}).setNeutralButton("否", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		}).show();

	}
	return netSataus;
}


	private void setGlobalConfig(){
		File sdCard = Environment.getExternalStorageDirectory();
		File cacheDir = new File(sdCard,KayouConstants.IMAGE_CACHE_PATH);
		AQUtility.setCacheDir(cacheDir);
		AjaxCallback.setNetworkLimit(8);
		BitmapAjaxCallback.setIconCacheLimit(20);
		BitmapAjaxCallback.setCacheLimit(40);
		// Sets a pixel limit of 400*400 = 160000.
		BitmapAjaxCallback.setPixelLimit(400*400);
		BitmapAjaxCallback.setMaxPixelLimit(2000000);
		BitmapAjaxCallback.setTimeout(10000);
	}

}
