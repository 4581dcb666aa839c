/*
 * Lists coupons near the stored location, fetched one page at a time from the "coupon/listgeo"
 * endpoint and filtered by distance, bank and trade category. onCreate builds the bank parameter
 * from saved preferences and starts run() on a worker thread. run() sends a request built from the
 * shared fields pageNum, distance, bankParam and cateParam, then posts a result code to the
 * handler, which fills or extends the list on the UI thread. Each filter dialog sets isLoadData
 * and isNewLoad before starting run() again, so the list restarts at page zero; the adapter asks
 * for the next page when its last row is bound.
 */
package com.elnetro.creditcard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.elnetro.creditcard.model.GlobalProperties;
import com.elnetro.creditcard.model.SearchCoupon;
import com.elnetro.creditcard.util.KayouConstants;
import com.elnetro.creditcard.util.KayouJsonUtil;
import com.elnetro.creditcard.util.KayouUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class NearbyCouponActivity extends BaseActivity implements Runnable {

	private Button backBtn;
	/**
	 * results holds the rows the adapter shows and stays null until the first non-empty reply;
	 * tmpResults holds the page last parsed by run() and is read by the handler once the message
	 * arrives.
	 */
	private ArrayList<SearchCoupon> results;
	private ArrayList<SearchCoupon> tmpResults;
	private LayoutInflater inflater;
	private ListAdapter adapter;
	/**
	 * Zero-based page index; run() sends pageNum * PAGE_SIZE as the offset, so page 2 starts after
	 * two full pages.
	 */
	private Integer pageNum = 0;
	private ListView listView;
	private View footerView;
	private TextView footerViewText;

	private ImageView adImageView;

	/**
	 * True while the footer row is attached and more pages may follow; the item click listener
	 * uses it to ignore taps on the footer.
	 */
	private boolean hasNextData;

	private SharedPreferences settings;

	private Button spinner1; // 距离
	private Button spinner2; // 银行
	private Button spinner3; // 行业分类

	private String[] bankArray;
	private String[] allBankArray;
	private String[] cateArray;
	private String[] distanceArray;

	/**
	 * URL-encoded bank names joined with "&bank=", so the single bank value repeats the parameter
	 * once per bank; banks A and B give "A&bank=B" in encoded form.
	 */
	private String choosedBank;
	private boolean hasChooseBank;

	/**
	 * Saved string of bank names joined by "&bank=", or null when nothing was saved; isOneBank
	 * makes the short list start with that one bank instead of a "selected banks" entry.
	 */
	private String bankItems;
	private boolean isOneBank;

	/**
	 * Search radius in metres sent with each request; getView also uses it to cap the displayed
	 * distance.
	 */
	private int distance = 10000;

	private String bankParam;

	private String cateParam;

	private ProgressBar progressBar;

	/**
	 * True from the start of a request until the handler receives its reply; while set, the filter
	 * buttons do nothing and getView starts no further page request.
	 */
	private boolean isLoadData;

	/**
	 * Set by a filter choice, so run() resets pageNum to 0 and the reply replaces the list instead
	 * of appending to it.
	 */
	private boolean isNewLoad;

	/**
	 * Entries of the short bank dialog; in the branch with a saved selection its last entry is
	 * always "【更多银行】", which opens the full list.
	 */
	private ArrayList<String> bankList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearby_coupon_list);

		settings = getSharedPreferences("kayouParamsSave", MODE_PRIVATE);
		bankItems = settings.getString("bankItems", null);
		isOneBank = settings.getBoolean("isOneBank", false);

		inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.backBtn = (Button) this.findViewById(R.id.btn_back);
		this.listView = (ListView) this.findViewById(R.id.search_coupon_item_list);

		// 初始化下拉框
		this.spinner1 = (Button) this.findViewById(R.id.choose_spinnner_1);
		this.spinner2 = (Button) this.findViewById(R.id.choose_spinnner_2);
		this.spinner3 = (Button) this.findViewById(R.id.choose_spinnner_3);

		Resources sr = this.getResources();
		// bankArray starts as the full list and may be replaced below by the saved subset.
		// allBankArray keeps the full list, whose index 0 showSingleChoice treats as "no bank
		// filter".
		bankArray = sr.getStringArray(R.array.bank_item_name_array2);
		allBankArray = sr.getStringArray(R.array.bank_item_name_array2);
		cateArray = sr.getStringArray(R.array.category_type_name_array2);
		distanceArray = sr.getStringArray(R.array.distance_name_array);

		adImageView = (ImageView) findViewById(R.id.ad_image);
		adImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("webLink", KayouConstants.AD_WEB_ADDR);
				startActivity(new Intent(getApplicationContext(), WebViewActivity.class).putExtras(bundle));
			}
		});

		LayoutInflater footerInflater = (LayoutInflater) getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		this.footerView = footerInflater.inflate(R.layout.include_common_item_list_footer, null);
		this.footerViewText = (TextView) footerView.findViewById(R.id.include_item_list_sku_footer_title);
		this.footerViewText.setText("正在加载信息，请稍等......");

		// With no saved selection, every entry of the full array, the first included, is encoded
		// into choosedBank, so the first request names all of them, and the bank button opens the
		// full list.
		if (bankItems == null) {
			hasChooseBank = false;
			for (String bank : allBankArray) {
				try {
					if (choosedBank == null) {
						choosedBank = URLEncoder.encode(bank, "utf-8");
					} else {
						choosedBank += "&bank=" + URLEncoder.encode(bank, "utf-8");
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			bankParam = choosedBank;
		} else {
			hasChooseBank = true;
			String[] banks = bankItems.split("&bank=");
			// The saved selection is only turned into a short list, and the parameter, when it
			// holds fewer banks than the full array offers (both count one entry that is no bank).
			// Otherwise every bank is saved: no bank parameter is sent, which means all banks, and
			// the dialog offers only the full list.
			if (banks.length < bankArray.length) {
				if (!isOneBank) {
					bankList.add("【已选银行】");
				}
				// Index 0 of the split is skipped for the list and, when empty, for the parameter.
				// With "&bank=A&bank=B" the split is ["", "A", "B"], bankList becomes ["【已选银行】",
				// "A", "B", "【更多银行】"] and choosedBank the encoded "A&bank=B".
				int i = 0;
				bankArray = new String[banks.length + 1];
				for (String bank : banks) {
					if (i > 0) {
						bankList.add(bank);
					}
					bankArray[i++] = bank;
					if (!bank.equals("")) {
						try {
							if (choosedBank == null) {
								choosedBank = URLEncoder.encode(bank, "utf-8");
							} else {
								choosedBank += "&bank=" + URLEncoder.encode(bank, "utf-8");
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
				bankList.add("【更多银行】");
				if (isOneBank) {
					// With one saved bank, bankList.get(0) is that bank, and the button shows its
					// name.
					spinner2.setText(bankList.get(0));
				} else {
					spinner2.setText("已选银行");
				}
			} else {
				// Here choosedBank stays null, so bankParam is null and run() sends no bank
				// parameter.
				bankList.add("【更多银行】");
			}
			bankParam = choosedBank;
		}

		this.backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		spinner1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Filter clicks are ignored while a request is in flight, so a new filter cannot
				// overlap an unanswered request.
				if (!isLoadData) {
					showChooseDistanceDialog("请选择距离");
				}
			}
		});

		spinner2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isLoadData) {
					// A saved selection opens the short list of saved banks; otherwise the full
					// list opens directly.
					if (hasChooseBank) {
						showChooseBankDialog();
					} else {
						showSingleChoice("请选择银行");
					}
				}
			}
		});

		spinner3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isLoadData) {
					showChooseCategoryDialog("请选择行业分类");
				}
			}
		});

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);
		// isNewLoad stays false for the first load; run() still sends code 1 because results is
		// null.
		isLoadData = true;
		// 加载所有数据
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Result codes: -1 failed request, -2 empty page, 1 first or fresh page, 2 appended page, 3
	 * opens the full bank list, and 10 and 11 end the ad's fade in and fade out.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every reply clears the loading state, including errors, so the user can retry with a
			// filter. The ad's fade messages 10 and 11 are no replies and leave it.
			if (msg.what != 10 && msg.what != 11) {
				isLoadData = false;
				progressBar.setVisibility(View.GONE);
			}
			if (msg.what == -1) {
				// The error toast only appears while nothing is listed yet; a failed later page
				// fails silently and is asked for again when the last row is bound again.
				if (results == null) {
					Toast.makeText(getApplicationContext(), "服务器无响应，请稍候再试～", Toast.LENGTH_SHORT).show();
				}
				// Undoes the increment made in getView, so the failed page number is requested
				// again.
				if (pageNum > 0) {
					pageNum--;
				}
			} else if (msg.what == 1) {
				// A page shorter than PAGE_SIZE is the last one. A full page removes the footer
				// before adding it, so a repeated fresh load never attaches it twice.
				if (tmpResults.size() < KayouConstants.PAGE_SIZE) {
					hasNextData = false;
					listView.removeFooterView(footerView);
				} else {
					listView.removeFooterView(footerView);
					listView.addFooterView(footerView);
					hasNextData = true;
				}
				results = tmpResults;
				// A new adapter on each fresh load makes the list show the replaced results from
				// the top.
				adapter = new ListAdapter();
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, final View itemView, int position, long id) {
						// The footer row sits at position results.size(), one past the last
						// coupon.
						if (position == results.size() && hasNextData) {
							return;
						}
						ImageView img = (ImageView) itemView.findViewById(R.id.include_item_list_sku_img);
						// The tapped row's current image is handed to the next screen through
						// GlobalProperties.
						GlobalProperties.itemImg = img.getDrawable();

						SearchCoupon sp = results.get(position);
						Bundle bundle = new Bundle();
						bundle.putSerializable("coupon", sp);
						bundle.putString("couponId", results.get(position).getId());
						startActivity(new Intent(getApplicationContext(), CouponInfoActivity.class).putExtras(bundle));
					}
				});
				listView.setOnScrollListener(new AbsListView.OnScrollListener() {
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
					}

					public void onScrollStateChanged(AbsListView view, int scrollState) {
						// When scrolling stops, the ad fades in over 500 ms while INVISIBLE, and
						// message 10 makes it VISIBLE afterwards. Scrolling fades it out, and
						// message 11 hides it with GONE. A pending fade leaves it INVISIBLE, so
						// neither branch restarts it.
						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
							if (adImageView.getVisibility() == View.GONE) {
								adImageView.setVisibility(View.INVISIBLE);
								Animation alphaAction = new AlphaAnimation(0f, 1.0f);
								alphaAction.setDuration(500);
								adImageView.startAnimation(alphaAction);
								Message msg = new Message();
								msg.what = 10;
								handler.sendMessageDelayed(msg, 500);
							}
						} else {
							if (adImageView.getVisibility() == View.VISIBLE) {
								Animation alphaAction = new AlphaAnimation(1.0f, 0f);
								alphaAction.setDuration(500);
								adImageView.startAnimation(alphaAction);
								Message msg = new Message();
								msg.what = 11;
								handler.sendMessageDelayed(msg, 500);
							}
						}
					}
				});
			} else if (msg.what == 2) {
				// An appended page keeps the current adapter and only notifies it. A short page
				// also ends paging.
				if (tmpResults.size() < KayouConstants.PAGE_SIZE) {
					hasNextData = false;
					listView.removeFooterView(footerView);
				}
				results.addAll(tmpResults);
				adapter.notifyDataSetChanged();
			} else if (msg.what == -2) {
				hasNextData = false;
				listView.removeFooterView(footerView);
				// An empty result after a filter change clears the old rows and says so. An empty
				// later page only stops paging.
				if (results != null && isNewLoad) {
					results = new ArrayList<SearchCoupon>();
					adapter.notifyDataSetChanged();
				}
				if (results == null || isNewLoad) {
					Toast.makeText(getApplicationContext(), "对不起，找不到相关数据～", Toast.LENGTH_SHORT).show();
				}
			} else if (msg.what == 3) {
				showSingleChoice("更多银行");
			} else if (msg.what == 10) {
				adImageView.setVisibility(View.VISIBLE);
			} else if (msg.what == 11) {
				adImageView.setVisibility(View.GONE);
			}
			// isNewLoad is cleared after every reply, so only the reply to the request that set it
			// is treated as a fresh load.
			if (msg.what != 10 && msg.what != 11) {
				isNewLoad = false;
			}
		}
	};

	@Override
	public void run() {
		if (isNewLoad) {
			pageNum = 0;
		}
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("offset", String.valueOf(pageNum * KayouConstants.PAGE_SIZE));
			params.put("limit", String.valueOf(KayouConstants.PAGE_SIZE));
			params.put("latitude", String.valueOf(GlobalProperties.latitude));
			params.put("longitude", String.valueOf(GlobalProperties.longitude));
			params.put("distance", String.valueOf(distance));
			if (bankParam != null) {
				params.put("bank", bankParam);
			}
			if (cateParam != null) {
				params.put("trade", cateParam);
			}
			// A null parse result becomes -1 and an empty list -2. A page for an empty list or a
			// fresh load becomes 1, and any other page 2; an IOException also becomes -1.
			tmpResults = KayouJsonUtil.parseNearbyCoupon(KayouUtil.getApiItemsResponse(params, "coupon/listgeo"));
			if (tmpResults == null) {
				handler.sendEmptyMessage(-1);
			} else if (tmpResults.size() == 0) {
				handler.sendEmptyMessage(-2);
			} else if (results == null || isNewLoad) {
				handler.sendEmptyMessage(1);
			} else {
				handler.sendEmptyMessage(2);
			}
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(-1);
		}
	}

	/**
	 * Binds results to rows; getItem returns the position itself rather than the coupon.
	 */
	private class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return results.size();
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
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.include_search_coupon_item_list, null);
			}
			aq.recycle(convertView);

			aq.id(R.id.include_item_list_title).text(results.get(position).getTitle());
			// The distance is only computed when both coordinates are positive and the coupon has
			// both of its own, so an unset location of 0/0 leaves the distance text untouched.
			if (GlobalProperties.latitude > 0 && GlobalProperties.longitude > 0
					&& !TextUtils.isEmpty(results.get(position).getLongitude())
					&& !TextUtils.isEmpty(results.get(position).getLatitude())) {
				// The computed distance is capped at the selected radius: with a radius of 5000, a
				// computed 5300 shows as "5000米".
				int distmp = (int) KayouUtil.GetDistanceWithdrift(GlobalProperties.longitude,
						GlobalProperties.latitude, Double.parseDouble(results.get(position).getLongitude()),
						Double.parseDouble(results.get(position).getLatitude()));
				if (distmp > distance) {
					distmp = distance;
				}
				aq.id(R.id.include_item_list_distance).text(distmp + "米");
			}
			// rank is ratenums divided by rates. Only an exact 1 to 5 picks the matching image; a
			// result such as 2.5, missing values or rates of zero or less all show rank_num_1.
			if (results.get(position).getRatenums() != null && results.get(position).getRates() != null
					&& Double.parseDouble(results.get(position).getRates()) > 0) {
				double rank = Double.parseDouble(results.get(position).getRatenums())
						/ Double.parseDouble(results.get(position).getRates());
				if (rank == 1) {
					aq.id(R.id.include_item_list_rank_img).image(R.drawable.rank_num_1);
				} else if (rank == 2) {
					aq.id(R.id.include_item_list_rank_img).image(R.drawable.rank_num_2);
				} else if (rank == 3) {
					aq.id(R.id.include_item_list_rank_img).image(R.drawable.rank_num_3);
				} else if (rank == 4) {
					aq.id(R.id.include_item_list_rank_img).image(R.drawable.rank_num_4);
				} else if (rank == 5) {
					aq.id(R.id.include_item_list_rank_img).image(R.drawable.rank_num_5);
				} else {
					aq.id(R.id.include_item_list_rank_img).image(R.drawable.rank_num_1);
				}
			} else {
				aq.id(R.id.include_item_list_rank_img).image(R.drawable.rank_num_1);
			}
			aq.id(R.id.include_item_list_text).text(results.get(position).getDate());
			// The trade's default image is the placeholder while the picture URL loads and the
			// image itself when there is no URL.
			Bitmap defaultImg = aq.getCachedImage(getdefaultImg(results.get(position).getTrade()));

			if (results.get(position).getPicUrl() != null && !results.get(position).getPicUrl().equals("")) {
				aq.id(R.id.include_item_list_sku_img).image(results.get(position).getPicUrl(), true, true, 0,
						getdefaultImg(results.get(position).getTrade()), defaultImg, 0);
			} else {
				aq.id(R.id.include_item_list_sku_img).image(defaultImg);
			}

			// Binding the last row asks for the next page only while idle and only if the previous
			// page was full or none has been parsed. Setting isLoadData before the thread starts
			// keeps a rebind of that row from starting a second request.
			if (position == results.size() - 1 && !isLoadData
					&& (tmpResults == null || tmpResults.size() >= KayouConstants.PAGE_SIZE)) {
				isLoadData = true;
				pageNum++;
				Thread thread = new Thread(NearbyCouponActivity.this);
				thread.start();
			}
			return convertView;
		}

	}

	/**
	 * Maps seven trade names to default_img_1 through default_img_7; null, empty or unknown trades
	 * get default_img_0.
	 */
	private int getdefaultImg(String trade) {
		int result = R.drawable.default_img_0;
		if (trade != null && !trade.equals("")) {
			if (trade.equals("餐饮美食")) {
				result = R.drawable.default_img_1;
			} else if (trade.equals("旅游住宿")) {
				result = R.drawable.default_img_2;
			} else if (trade.equals("美容健身")) {
				result = R.drawable.default_img_3;
			} else if (trade.equals("生活服务")) {
				result = R.drawable.default_img_4;
			} else if (trade.equals("时尚购物")) {
				result = R.drawable.default_img_5;
			} else if (trade.equals("休闲娱乐")) {
				result = R.drawable.default_img_6;
			} else if (trade.equals("医疗教育")) {
				result = R.drawable.default_img_7;
			}
		}
		return result;
	}

	/**
	 * 显示选择银行对话框
	 */
	private void showChooseBankDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择银行");
		// 设置一个单项选择下拉框
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// Example with ["【已选银行】", "A", "B", "【更多银行】"]: 3 opens the full list, 0 restores
				// all saved banks through choosedBank, and 2 filters by B alone. In one-bank mode,
				// entry 0 is that bank and is encoded like any other.
				if (which == bankList.size() - 1) {
					showSingleChoice("更多银行");
				} else {
					if (which == 0 && !isOneBank) {
						bankParam = choosedBank;
					} else {
						try {
							bankParam = URLEncoder.encode(bankList.get(which), "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					// The button text drops the brackets, so "【已选银行】" shows as "已选银行".
					spinner2.setText(bankList.get(which).replace("【", "").replace("】", ""));
					isLoadData = true;
					isNewLoad = true;
					progressBar.setVisibility(View.VISIBLE);
					// 加载所有数据
					Thread thread = new Thread(NearbyCouponActivity.this);
					thread.start();
				}
			}
		};

		// builder.setItems takes an array, so the list is copied in order and dialog indexes match
		// bankList indexes.
		String[] banks = new String[bankList.size()];
		int i = 0;
		for (String bk : bankList) {
			banks[i++] = bk;
		}

		builder.setItems(banks, listener);

		builder.show();
	}

	/**
	 * 显示单项选择下拉框
	 */
	private void showSingleChoice(String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		// 设置一个单项选择下拉框
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// Entry 0 of the full list clears the bank filter, so no bank parameter is sent;
				// any other entry filters by that single bank.
				if (which == 0) {
					bankParam = null;
				} else {
					try {
						bankParam = URLEncoder.encode(allBankArray[which], "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				spinner2.setText(allBankArray[which]);
				isLoadData = true;
				isNewLoad = true;
				progressBar.setVisibility(View.VISIBLE);
				// 加载所有数据
				Thread thread = new Thread(NearbyCouponActivity.this);
				thread.start();
			}
		};
		builder.setItems(allBankArray, listener);

		builder.show();
	}

	private void showChooseDistanceDialog(String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		// 设置一个单项选择下拉框
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				isLoadData = true;
				isNewLoad = true;
				// Each step down the list shrinks the radius by 2500 m: entries 0 to 3 give 10000,
				// 7500, 5000 and 2500, so distanceArray must list its labels in that order.
				distance = 10000 - which * 2500;
				spinner1.setText(distance + "米");
				progressBar.setVisibility(View.VISIBLE);
				// 加载所有数据
				Thread thread = new Thread(NearbyCouponActivity.this);
				thread.start();
			}
		};
		builder.setItems(distanceArray, listener);

		builder.show();
	}

	private void showChooseCategoryDialog(String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		// 设置一个单项选择下拉框
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				isLoadData = true;
				isNewLoad = true;
				progressBar.setVisibility(View.VISIBLE);
				// Entry 0 clears the category filter, so run() sends no trade parameter; other
				// entries send their encoded name.
				if (which == 0) {
					cateParam = null;
				} else {
					try {
						cateParam = URLEncoder.encode(cateArray[which], "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}

				spinner3.setText(cateArray[which]);
				// 加载所有数据
				Thread thread = new Thread(NearbyCouponActivity.this);
				thread.start();
			}
		};
		builder.setItems(cateArray, listener);

		builder.show();
	}
}
