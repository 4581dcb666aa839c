/*
 * Runs the home screen of a coupon app. It shows a five-entry grid, a keyword search box, a map
 * button and a bottom line that cycles the titles of coupons matching the user's saved
 * preferences. While isDoingGetLocation is true, every navigation action shows a "locating" toast
 * and opens nothing. Location results arrive as handler messages, which store coordinates, address
 * and city in GlobalProperties and start a background thread that queries the coupon search API;
 * that thread reports back through the handler. A daemon Timer then drives a fade-out, switch and
 * fade-in chain of messages; onPause cancels it, and onResume restarts it or refetches.
 */
package com.elnetro.creditcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.elnetro.creditcard.model.GlobalProperties;
import com.elnetro.creditcard.model.SearchCoupon;
import com.elnetro.creditcard.util.BaiduLocation;
import com.elnetro.creditcard.util.BaiduLocationHandler;
import com.elnetro.creditcard.util.CellLocationManager;
import com.elnetro.creditcard.util.KayouJsonUtil;
import com.elnetro.creditcard.util.KayouUtil;
import com.elnetro.creditcard.util.LocationInfo;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DesktopViewActivity extends Activity {
	/**
	 * The first fade cycle starts 3500 ms after the timer is scheduled, and later cycles follow
	 * every 5000 ms (ANIM_TIME). Both values are passed to Timer.schedule.
	 */
	private final int ST_ANIM_TIME = 3500;
	private final int ANIM_TIME = 5000;
	private LayoutInflater inflater;
	private EditText searchEdit;
	private GridView bodyGrid;
	private TextView positionText;
	private Button positionBtn;
	private Button searchBtn;
	private Button deleteBtn;
	private String[] itemNameList;
	private CellLocationManager locationManager;
	/**
	 * Starts true, so navigation stays blocked until a handler path sets it false:
	 * ERR_CANT_GET_USER_SETTINGS, GET_USER_SETTINGS_INFO, or NOTIFY_CITY_ADDRESS when no settings
	 * are saved. While a fetch thread runs, it stays true until that thread reports back.
	 */
	private boolean isDoingGetLocation = true;
	private String addressRes;
	private TextView checkPosTipsText;//正在获取定制信息...
	/**
	 * Preferences file whose "userSettings" string, when present, triggers the coupon fetch and is
	 * appended to the query.
	 */
	private SharedPreferences settings;
	private BaiduLocation baiduLocation = null;
	/**
	 * Written by the background fetch thread and read on the main thread only after
	 * GET_USER_SETTINGS_INFO arrives.
	 */
	private ArrayList<SearchCoupon> results;// 定制的搜索结果列表
	private Timer timer;// 用来动态显示定制信息的定时任务

	/**
	 * Index into results of the title now on screen. It is also passed to UserCouponListActivity
	 * when the bottom text is tapped.
	 */
	private int userSettingsIdx;// 当前定制信息的索引

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.desktop_view);
		// 错误信息自动跟踪
		MobclickAgent.onError(this);
		settings = getSharedPreferences("kayouParamsSave",
				MODE_PRIVATE);
		itemNameList = getResources().getStringArray(
				R.array.desktop_item_name_array);
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		searchEdit = (EditText) findViewById(R.id.search_bar_input);
		deleteBtn = (Button) findViewById(R.id.btn_delete);
		bodyGrid = (GridView) findViewById(R.id.bank_grid_view);
		positionText = (TextView) findViewById(R.id.bottom_pos_tips);
		positionBtn = (Button) findViewById(R.id.btn_user_position);
		searchBtn = (Button) findViewById(R.id.btn_search);
		checkPosTipsText = (TextView) findViewById(R.id.check_pos_tips);

		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String searchValue = searchEdit.getText().toString();
				// Empty input sets an error on the field and focuses it instead of searching. A
				// keyword search passes searchValue and isKeywordSearch=true.
				if (searchValue != null && !searchValue.equals("")) {
					if (isDoingGetLocation) {
						handler.sendEmptyMessage(ERR_GET_LOCATION);
						return;
					}
					Bundle bundle = new Bundle();
					bundle.putString("searchValue", searchValue);
					bundle.putBoolean("isKeywordSearch", true);
					startActivity(new Intent(getApplicationContext(),
							SearchCouponListActivity.class).putExtras(bundle));
				} else {
					searchEdit.requestFocus();
					searchEdit.setError("搜索关键字必须填写");
				}
			}
		});

		// 显示地图
		positionBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The map check runs before the locating check, so an unsupported device gets the
				// "not supported" toast even while locating.
				if (!checkGoogleMapSupport()) {
					Toast.makeText(getApplicationContext(), "您的设备不支持该功能", Toast.LENGTH_SHORT).show();
					return;
				}
				if (isDoingGetLocation) {
					handler.sendEmptyMessage(ERR_GET_LOCATION);
					return;
				}
				// A value of -1 in either coordinate means no position, which shows the "cannot
				// detect your location" toast.
				if (GlobalProperties.latitude != -1
						&& GlobalProperties.longitude != -1) {
					startActivity(new Intent(getApplicationContext(),
							GoogleMapActivity.class));
				} else {
					handler.sendEmptyMessage(ERR_CANT_FIND_LOCATION);
				}

			}
		});
		bodyGrid.setAdapter(new ItemAdapter());
		bodyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions follow the order of desktop_item_name_array and iconArray, and a
				// position above 4 does nothing. For example, position 0 opens nearby coupons only
				// once both coordinates are known.
				if (position == 3) {// 优惠信息
					if (isDoingGetLocation) {
						handler.sendEmptyMessage(ERR_GET_LOCATION);
						return;
					}
					startActivity(new Intent(getApplicationContext(),FavorityInfoActivity.class));
					return;
				}
				if (position == 0) {
					if (isDoingGetLocation) {
						handler.sendEmptyMessage(ERR_GET_LOCATION);
						return;
					}
					if (GlobalProperties.latitude != -1
							&& GlobalProperties.longitude != -1) {
						startActivity(new Intent(getApplicationContext(),
								NearbyCouponActivity.class));
					} else {
						handler.sendEmptyMessage(ERR_CANT_FIND_LOCATION);
					}
					return;
				}
				if (position == 1) {
					if (isDoingGetLocation) {
						handler.sendEmptyMessage(ERR_GET_LOCATION);
						return;
					}
					startActivity(new Intent(getApplicationContext(),
							SearchChooseActivity.class));
					return;
				}
				if (position == 2) {// 热门排行
					if (isDoingGetLocation) {
						handler.sendEmptyMessage(ERR_GET_LOCATION);
						return;
					}
					startActivity(new Intent(getApplicationContext(),
							HotCouponListActivity.class));
					return;
				}
				if (position == 4) {// 更多
					if (isDoingGetLocation) {
						handler.sendEmptyMessage(ERR_GET_LOCATION);
						return;
					}
					startActivity(new Intent(getApplicationContext(),
							MoreExtraActivity.class));
					return;
				}
			}
		});
		// 清楚搜索内容
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEdit.setText("");
			}
		});

		// 手机键盘上的回车事件
		searchEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the ACTION_DOWN of Enter is handled, so one press triggers one search.
				// Returning true consumes Enter even for empty input, so default Enter handling
				// never runs.
				if ((keyCode == KeyEvent.KEYCODE_ENTER)
						&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
					String searchValue = searchEdit.getText().toString();
					if (searchValue != null && !searchValue.equals("")) {
						if (isDoingGetLocation) {
							handler.sendEmptyMessage(ERR_GET_LOCATION);
							return true;
						}
						Bundle bundle = new Bundle();
						bundle.putString("searchValue", searchValue);
						bundle.putBoolean("isKeywordSearch", true);
						startActivity(new Intent(getApplicationContext(),
								SearchCouponListActivity.class).putExtras(bundle));
					} else {
						searchEdit.setError("搜索关键字必须填写");
					}
					return true;
				}
				return false;
			}
		});
		// 百度定位
		baiduLocation = new BaiduLocationHandler(new LocationClient(this),handler);
		// 友盟
		MobclickAgent.update(this);
	}

	//获取定制信息的线程
	private void doGetUserSettingsInfo() {
		// Runs on a worker thread. The query starts with
		// "token=token&offset=0&limit=10&orderby=view", and the saved settings string is appended
		// directly after it with no separator added.
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("token=").append("token");
			sb.append("&offset=").append("0");
			sb.append("&limit=").append(10);
			sb.append("&orderby=").append("view");
			String userSettings = settings.getString("userSettings", null);
			if (userSettings != null) {
				sb.append(userSettings);
			}

			results = KayouJsonUtil.parseSearchCoupon(KayouUtil.getApiItemsResult(sb.toString(),"coupon/search"));
			// A null or empty list and an IOException both send ERR_CANT_GET_USER_SETTINGS, so the
			// screen shows the "no customization" text in every failure case.
			if (results == null || results.size() == 0) {
				handler.sendEmptyMessage(ERR_CANT_GET_USER_SETTINGS);
				return;
			}
			handler.sendEmptyMessage(GET_USER_SETTINGS_INFO);
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(ERR_CANT_GET_USER_SETTINGS);
			return;
		}
	}

	// 错误信息
	private final static int ERR_CANT_FIND_LOCATION = -5;
	private final static int ERR_CANT_GET_USER_SETTINGS = 2;// 获取定制信息错误
	private final static int GET_USER_SETTINGS_INFO = 3;// 获取定制信息
	private final static int ERR_GET_LOCATION = -3;// 定位中
	private final static int NOTIFY_CITY_ADDRESS = 7;

	//地理位置
	private final static int NOTIFY_POS_ADDRESS = 1;
	/**
	 * The animation chain works like this: code 6 fades the text out over 800 ms, then posts 4.
	 * Code 4 advances the index, fades in over 1000 ms and posts 5. Code 5 makes the text visible
	 * again.
	 */
	private final static int ANIM_TIMER_DEFAULT = 6;
	private final static int ANIM_TIMER_MAN = 4;
	private final static int ANIM_TIMER_CTR = 5;
	/**
	 * Created while the activity is constructed on the main thread, so messages sent from the
	 * timer thread and the fetch thread are handled on the main thread, where views may be
	 * touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == NOTIFY_POS_ADDRESS) {
				if (isDoingGetLocation && locationManager != null) {
					locationManager.stop();
					isDoingGetLocation = false;
					final String userSettings = settings.getString(
							"userSettings", null);
					if (userSettings != null) {
						checkPosTipsText.setVisibility(View.GONE);
						new Thread(new Runnable() {
							@Override
							public void run() {
								doGetUserSettingsInfo();
							}
						}).start();
					} else {
						positionText.setText("您还没有定制信息");
					}
				}
				return;
			}

			if (msg.what == ERR_CANT_GET_USER_SETTINGS) {
				checkPosTipsText.setVisibility(View.GONE);
				positionText.setText("您还没有定制信息");
				isDoingGetLocation = false;
				return;
			}
			if (msg.what == GET_USER_SETTINGS_INFO) {
				checkPosTipsText.setVisibility(View.GONE);
				// Fresh results start the cycle over at their first title.
				userSettingsIdx = 0;
				positionText.setText(results.get(userSettingsIdx).getTitle());
				// The listener reads userSettingsIdx when clicked, so the list opens at the title
				// showing at that moment.
				positionText.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putInt("userSettingsIdx", userSettingsIdx);
						startActivity(new Intent(getApplicationContext(),
								UserCouponListActivity.class)
								.putExtras(bundle));
					}
				});
				TimerTask task = new TimerTask() {
					public void run() {
						handler.sendEmptyMessage(ANIM_TIMER_DEFAULT);
					}
				};
				// A daemon timer whose first tick comes after 3500 ms and then every 5000 ms. Each
				// tick posts 6 to start one fade cycle.
				timer = new Timer(true);
				timer.schedule(task, ST_ANIM_TIME, ANIM_TIME);
				isDoingGetLocation = false;
				return;
			}
			if (msg.what == ANIM_TIMER_MAN) {// 切换到下一条定制信息并淡入显示
				// AlphaAnimation does not keep its final alpha by default, so the view is hidden
				// here to stop the old title reappearing after the fade-out.
				positionText.setVisibility(View.INVISIBLE);
				// Wraps around. With 3 results, index 2 moves back to 0.
				if (userSettingsIdx < results.size() - 1) {
					userSettingsIdx = userSettingsIdx + 1;
				} else {
					userSettingsIdx = 0;
				}
				positionText.setText(results.get(userSettingsIdx).getTitle());
				AlphaAnimation showAction = new AlphaAnimation(0.0f, 1.0f);
				showAction.setDuration(1000);
				positionText.startAnimation(showAction);
				Message msg1 = new Message();
				msg1.what = ANIM_TIMER_CTR;
				// The 1000 ms delay matches the fade-in length, so the view becomes visible as the
				// animation ends.
				handler.sendMessageDelayed(msg1, 1000);
				return;
			}
			if (msg.what == ANIM_TIMER_CTR) {
				positionText.setVisibility(View.VISIBLE);
				return;
			}
			if (msg.what == ANIM_TIMER_DEFAULT) {
				AlphaAnimation hideAction = new AlphaAnimation(1.0f, 0.0f);
				hideAction.setDuration(800);
				positionText.startAnimation(hideAction);
				Message msg1 = new Message();
				msg1.what = ANIM_TIMER_MAN;
				handler.sendMessageDelayed(msg1, 800);
				return;
			}
			if (msg.what == ERR_CANT_FIND_LOCATION) {
				Toast.makeText(getApplicationContext(), "检测不到您的地理位置", Toast.LENGTH_SHORT).show();
				return;
			}

			if (msg.what == NOTIFY_CITY_ADDRESS) {
				// If getDetail returns null, the stored coordinates and address are left
				// unchanged. An empty detail stores a fallback built from the coordinates, such as
				// "经度:116.4,纬度:39.9".
				addressRes = baiduLocation.getLocationInfo().getDetail();
				if (addressRes != null) {
					Location location = getBaiduLocation();
					GlobalProperties.latitude = location.getLatitude();
					GlobalProperties.longitude = location.getLongitude();
					if (!addressRes.equals("")) {
						GlobalProperties.nowAddress = addressRes;
					} else {
						GlobalProperties.nowAddress = "经度:"+ GlobalProperties.longitude+ ",纬度:"+ GlobalProperties.latitude;
					}
					// parser address and get the city info
					final String tmp = KayouJsonUtil.getCityName(addressRes);
					GlobalProperties.searchCityStr = tmp;
					GlobalProperties.nowCity = tmp;
				}
				// The fetch runs whether or not an address was found. Without saved settings,
				// locating is simply marked finished.
				final String userSettings = settings.getString(
						"userSettings", null);
				if (userSettings != null) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							doGetUserSettingsInfo();
						}
					}).start();
				} else {
					checkPosTipsText.setVisibility(View.GONE);
					positionText.setText("您还没有定制信息");
					isDoingGetLocation = false;
				}
				return;
			}
			if (msg.what == ERR_GET_LOCATION) {
				Toast.makeText(getApplicationContext(), "正在定位中，请耐心等待一下", Toast.LENGTH_SHORT).show();
				return;
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		if (baiduLocation != null) {
			baiduLocation.stop();
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (baiduLocation != null) {
			baiduLocation.start();
		}
		// The flag is cleared before use, so one request causes one refetch, or the "no
		// customization" text when nothing is saved.
		if (GlobalProperties.needRefreshSettingsInfo) {
			GlobalProperties.needRefreshSettingsInfo = false;
			final String userSettings = settings.getString(
					"userSettings", null);
			if (userSettings != null) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						doGetUserSettingsInfo();
					}
				}).start();
			} else {
				handler.sendEmptyMessage(ERR_CANT_GET_USER_SETTINGS);
			}
		} else if (results != null && results.size() > 0 && timer == null) {
			TimerTask task = new TimerTask() {
				public void run() {
					handler.sendEmptyMessage(ANIM_TIMER_DEFAULT);
				}
			};
			// 定时显示定制信息
			timer = new Timer(true);
			timer.schedule(task, ST_ANIM_TIME, ANIM_TIME);
		}
		// Clears the search box each time the screen returns to the foreground.
		if(searchEdit != null) {
			searchEdit.setText("");
		}
	}

	// 手机上的后退按钮
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The repeat-count check ignores auto-repeats of a held Back key, so only one exit dialog
		// opens per press. "Cancel" only dismisses it, and "Exit" finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示").setMessage("您确定退出程序吗？")
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setPositiveButton("退出", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int whichButton) {
									finish();
								}
							}).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Each grid item is just its position. The count comes from the name array, and getView
	 * indexes iconArray by the same position, so iconArray needs an entry for every name.
	 */
	private class ItemAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return itemNameList.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled cell when the grid offers one and inflates a new cell only
			// otherwise.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.include_desktop_item,null);
			}
			TextView itemName = (TextView) convertView.findViewById(R.id.main_item_text);
			itemName.setText(itemNameList[position]);
			ImageView itemImg = (ImageView) convertView.findViewById(R.id.main_item_img);
			itemImg.setImageResource(iconArray[position]);
			return convertView;
		}
	}

	/**
	 * Icons are listed in the same order as the grid names and click positions.
	 */
	private int[] iconArray = { R.drawable.desktop_icon_1,R.drawable.desktop_icon_2,R.drawable.desktop_icon_3,R.drawable.desktop_icon_4,R.drawable.desktop_icon_5, };

	// 地图是否可以实现
	public boolean checkGoogleMapSupport() {
		// Support is judged only by whether the maps MapActivity class can be loaded. Any failure
		// leaves the result false.
		boolean is = false;
		try {
			Class.forName("com.google.android.maps.MapActivity");
			is = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return is;
	}

	// 退出程序时，删除java虚拟机里的进程
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the whole process after destruction, so static values in GlobalProperties do not
		// carry over into the next launch.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Public entry point that returns the same Location built by getBaiduLocation.
	 */
	public Location getLastKnownSysLocation() {
		return getBaiduLocation();
	}

	/**
	 * 获取当前的位置信息，如果出现错误，则直接返回空值
	 */
	private Location getBaiduLocation() {
		// Returns null only when getLocationInfo returns null. Otherwise Y becomes the latitude
		// and X the longitude, both parsed with Double.valueOf, which throws NumberFormatException
		// on non-numeric text.
		Location _location = null;
		final LocationInfo info = baiduLocation.getLocationInfo();
		if (info != null) {
			_location = new Location("");
			_location.setLatitude(Double.valueOf(info.getY()));
			_location.setLongitude(Double.valueOf(info.getX()));
		}
		return _location;
	}
}
