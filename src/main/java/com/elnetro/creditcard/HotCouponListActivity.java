/*
 * Shows a scrolling list of popular coupons fetched page by page from the "coupon/listhot" API,
 * filtered by bank, city and trade category picked through three buttons. Each load runs run() on
 * a new thread, which builds request parameters from the three selected indexes, parses the reply
 * into tmpResults and posts a result code to handler. handler, on the main thread, replaces or
 * extends results, manages the list footer and clears the loading flags. isLoadData is set before
 * every load and cleared only by handler, so filter taps and further paging are ignored while a
 * request is in flight. isNewLoad makes the next run restart at page 0 and makes handler replace
 * the list instead of appending to it.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elnetro.creditcard.model.ChooseCity;
import com.elnetro.creditcard.model.GlobalProperties;
import com.elnetro.creditcard.model.SearchCoupon;
import com.elnetro.creditcard.util.KayouConstants;
import com.elnetro.creditcard.util.KayouJsonUtil;
import com.elnetro.creditcard.util.KayouUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class HotCouponListActivity extends BaseActivity implements Runnable{
	private View footerView;
	private TextView footerViewText;
	private LayoutInflater inflater;
	private ListView listView;
	/**
	 * Rows shown by the adapter; null until the first non-empty page arrives, which is how handler
	 * tells a first load from a later page.
	 */
	private ArrayList<SearchCoupon> results;
	/**
	 * Last page parsed by run(), written on the loader thread and read by handler and by getView
	 * to decide whether another page may exist.
	 */
	private ArrayList<SearchCoupon> tmpResults;
	private ListAdapter adapter;
	private ImageView adImageView;
	private SharedPreferences settings;
	private Resources res;
	/**
	 * Saved bank names from preferences, split on "&bank=" below, or null when none were saved.
	 */
	private String bankItems;
	/**
	 * URL-encoded saved bank names joined by "&bank=", sent as the bank parameter when the short
	 * list is active and its entry 0 or no bank is picked.
	 */
	private String choosedBank;
	private Button backBtn;
	private Button spinner1;
	private Button spinner2;
	private Button spinner3;
	private ProgressBar progressBar;
	/**
	 * Zero-based page; run() sends pageNum * PAGE_SIZE as the offset, so if PAGE_SIZE were 10,
	 * page 2 would ask for offset 20.
	 */
	private Integer pageNum = 0;
	private boolean hasNextData;
	private boolean isLoadData;
	private boolean isNewLoad;
	private boolean hasChooseBank;
	/**
	 * True when spIdx1 indexes allBankArray, false when it indexes the short bankArray built from
	 * the saved banks.
	 */
	private boolean isAllBank;
	private boolean isOneBank;
	/**
	 * Starts as the full bank array and is replaced in onCreate by the saved banks when there are
	 * fewer of them.
	 */
	private String [] bankArray;
	private String [] allBankArray;
	private String [] cateArray;
	  
	/**
	 * Selected positions in the bank, city and category lists; -1 means nothing picked, and run()
	 * sends a filter only for positions above 0.
	 */
	private int spIdx1 = -1;
	private int spIdx2 = -1;
	private int spIdx3 = -1;
	/**
	 * Index 0 is "所有城市", followed by the letter groups from initCityArray; spIdx2 indexes this
	 * list.
	 */
	private ArrayList<ChooseCity> cityList = new ArrayList<ChooseCity>();
	/**
	 * Entries of the short bank dialog; whenever it is filled, its last entry is "【更多银行】", which
	 * opens the full list.
	 */
	private ArrayList<String> bankList = new ArrayList<String>();
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hot_coupon_list);  
		 
		res = getResources();
		settings = getSharedPreferences("kayouParamsSave", MODE_PRIVATE); 
		// The saved banks and the one-bank flag decide below which bank dialog spinner1 opens and
		// what the first load filters on.
		bankItems = settings.getString("bankItems", null);
		isOneBank = settings.getBoolean("isOneBank", false);
		
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		backBtn = (Button)findViewById(R.id.btn_back);
		listView = (ListView)findViewById(R.id.search_coupon_item_list);
		spinner1 = (Button)findViewById(R.id.choose_spinnner_1);
		spinner2 = (Button)findViewById(R.id.choose_spinnner_2);
		spinner3 = (Button)findViewById(R.id.choose_spinnner_3);
		adImageView = (ImageView)findViewById(R.id.ad_image);
		
		// Tapping the ad opens a web view on the fixed ad address passed as "webLink".
		adImageView.setOnClickListener(new OnClickListener() {
		 	@Override
		 	public void onClick(View arg0) { 
		 		Bundle extras  = new Bundle();
		 		extras.putString("webLink", KayouConstants.AD_WEB_ADDR); 
		 		startActivity(new Intent(HotCouponListActivity.this.getApplicationContext(), WebViewActivity.class).putExtras(extras)); 
		 	}
		});
		
		
		// handler adds or removes this footer depending on whether a full page came back.
		footerView = ((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.include_common_item_list_footer, null);
		footerViewText = (TextView)footerView.findViewById(R.id.include_item_list_sku_footer_title);  
		// The footer text stays fixed; only its presence signals that more rows may follow.
		footerViewText.setText("正在加载信息，请稍等......");
		
		bankArray = res.getStringArray(R.array.bank_item_name_array2); 
		allBankArray = res.getStringArray(R.array.bank_item_name_array2);
		cateArray = res.getStringArray(R.array.category_type_name_array2);
		 
		// With no saved banks, spinner1 opens the full list and run() sends no bank filter until
		// one is picked.
		if (bankItems != null) {
			hasChooseBank = true;
			
			// Example: pieces p0, p1, p2 give bankArray {p0, p1, p2} plus one unset slot, while
			// bankList gets p1 and p2 (after the "【已选银行】" header when isOneBank is false); every
			// non-empty piece is encoded into choosedBank.
			String [] banks = bankItems.split("&bank=");
			// The short list is built only when fewer banks were saved than the full array offers
			// (both count one entry that is no bank). Otherwise the dialog gets only the "更多银行"
			// entry.
			if (banks.length < bankArray.length) {
				if (!isOneBank) bankList.add("【已选银行】");
				int idx0 = 0;
				bankArray = new String[banks.length+1];  
				for (String s : banks) {
					// Skipping piece 0 here while keeping it in bankArray makes bankList index i
					// match bankArray[i] when the header occupies bankList index 0.
					if (idx0 > 0) bankList.add(s);
					bankArray[idx0++] = s;
					if (!s.equals("")) {
						try {
							if (choosedBank == null) {
								choosedBank = URLEncoder.encode(s, "utf-8");
							} else {
								choosedBank += "&bank=" + URLEncoder.encode(s, "utf-8");
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
				bankList.add("【更多银行】"); 
				if (isOneBank) {
					// In one-bank mode the first list entry is the saved bank itself, so its name
					// goes on the button.
					spinner1.setText(bankList.get(0));
				} else {
					spinner1.setText("已选银行");
					 
				}
			} else {
				// With at least as many saved banks as the full array, the dialog holds only this
				// entry and choosedBank stays null, so no bank filter is sent.
				bankList.add("【更多银行】");
			}
		} else {
			hasChooseBank = false;
			isAllBank = true;
		}
		 
		backBtn.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View arg0) {
				finish(); 
			}
		});
		
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		// Visible during the first load; handler hides it when a load result arrives.
		progressBar.setVisibility(View.VISIBLE);

		// Must run before the city match below, which searches cityList.
		initCityArray();  //init地域
		if (GlobalProperties.nowCity != null) {
			int idx0 = 0;
			for (ChooseCity c : cityList) {
				// Picks the first city whose name occurs inside the current city string, so a
				// current city "X市" matches a list entry "X".
				if (GlobalProperties.nowCity.indexOf(c.getName()) >= 0) {
					spIdx2 = idx0;
					spinner2.setText(c.getName());	
					break;
				}
				idx0++;
			}
		}  
		 
		spinner1.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View arg0) {
				// Taps are ignored while a load is running.
				if (!isLoadData) {
					if (hasChooseBank) {
						showChooseBankDialog();
					} else {
						showSingleChoice("请选择银行"); 
					} 
				}
			} 
		});
		 
		spinner2.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View arg0) { 
				if (!isLoadData) {  
					// Setting 1 marks that a city is being chosen; onResume reloads only once the
					// flag reads 2.
					GlobalProperties.needRefreshCity = 1;
					startActivity(new Intent(HotCouponListActivity.this.getApplicationContext(),CityListActivity.class));
				}
			}
		});
		 
		spinner3.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View arg0) {
				if (!isLoadData) { 
					showChooseCategoryDialog("请选择行业分类"); 
				}
			}
		});
		 
		// Set before the thread starts so filter taps stay blocked until handler ends the first
		// load.
		isLoadData = true; 
		Thread t = new Thread(this);
		t.start();  
        	
	}
	
	@Override
	protected void onResume() {  
		super.onResume();
		// Resets the flag to -1 so the reload runs once per city choice. cityIdx is shifted by 1
		// because cityList index 0 is "所有城市". The bank filter switches back to the full list,
		// where a bank picked from the short list keeps its place.
		if (GlobalProperties.needRefreshCity == 2) {
			GlobalProperties.needRefreshCity = -1; 
			spinner2.setText(GlobalProperties.searchCityStr);
			 
			spIdx2 = GlobalProperties.cityIdx + 1;
			if (!isAllBank && spIdx1 > 0) spIdx1 = Arrays.asList(allBankArray).indexOf(bankArray[spIdx1]);
			isAllBank = true;
			isLoadData = true;
			isNewLoad = true; 
			progressBar.setVisibility(View.VISIBLE);
			Thread t = new Thread(this);
			t.start();
		}
	}
	 
	/**
	 * Runs on a worker thread and never touches views: builds the query, calls the API, stores the
	 * page in tmpResults and reports by message code, -1 for failure, -2 for an empty page, 1 for
	 * a new list and 2 for a page to append.
	 */
	public void run() {  
		 
		// A new filter selection restarts at the first page.
		if (isNewLoad) {
			pageNum = 0; 
		}
		try { 
						
			HashMap<String, String> params = new HashMap<String, String>(); 
			params.put("offset", String.valueOf(pageNum * KayouConstants.PAGE_SIZE));
			params.put("limit", String.valueOf(KayouConstants.PAGE_SIZE));
			params.put("orderby", "view");  
			// Position 0 of either bank array means no single bank. With the short list and
			// position 0 or nothing picked, the saved banks in choosedBank are sent instead; they
			// are already encoded, so they are not encoded again.
			if (spIdx1 > 0) {
				if (isAllBank) {
					params.put("bank", URLEncoder.encode(allBankArray[spIdx1], "utf-8"));
				} else {
					params.put("bank", URLEncoder.encode(bankArray[spIdx1], "utf-8"));
				}
			} else {
				if (choosedBank != null && !isAllBank) {
					params.put("bank", choosedBank);
				}
			}
			 
			// City and category are sent only for positions above 0, so "所有城市" and the first
			// category mean no filter.
			if (spIdx2 > 0) params.put("location", URLEncoder.encode(cityList.get(spIdx2).getName(), "utf-8"));
			if (spIdx3 > 0) params.put("trade", URLEncoder.encode(cateArray[spIdx3], "utf-8"));
			  
			String jsonString = KayouUtil.getApiItemsResponse(params, "coupon/listhot");
			// tmpResults is shared with the main thread; handler reads it after the message
			// arrives.
			tmpResults = KayouJsonUtil.parseSearchCoupon(jsonString);
			
			if (tmpResults == null) {
				handler.sendEmptyMessage(-1);   
			}else{
				if (tmpResults.size() == 0) {
					handler.sendEmptyMessage(-2);   
				}
				else {
					// Code 2 appends only when a list exists and this is not a new filter;
					// otherwise code 1 replaces the list.
					if (results != null && !isNewLoad) {
						handler.sendEmptyMessage(2); 
					}	
					else {
						handler.sendEmptyMessage(1);   
					}
				} 
			}
			 
		} catch (IOException e) {  
			// I/O failures are reported with the same -1 code as an unparseable reply.
			e.printStackTrace(); 
			handler.sendEmptyMessage(-1);   
		}
		
	}
	
	/**
	 * Maps a trade category name to its placeholder drawable; null, empty or unlisted names get
	 * default_img_0.
	 */
	private int getdefaultImg(String trade) {
		if (trade == null || trade.equals("")) {
			return R.drawable.default_img_0;
		} else {
			if (trade.equals("餐饮美食")) return R.drawable.default_img_1;
			else if (trade.equals("旅游住宿")) return R.drawable.default_img_2;
			else if (trade.equals("美容健身")) return R.drawable.default_img_3;
			else if (trade.equals("生活服务")) return R.drawable.default_img_4;
			else if (trade.equals("时尚购物")) return R.drawable.default_img_5;
			else if (trade.equals("休闲娱乐")) return R.drawable.default_img_6;
			else if (trade.equals("医疗教育")) return R.drawable.default_img_7;
			else return R.drawable.default_img_0;
		}
	}
	
	/**
	 * Adapter over results; it is created only after results is set, and getView also starts the
	 * next page load.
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
		
			// Reuses the row view when one is handed back.
			if (convertView == null) convertView = inflater.inflate(R.layout.include_search_coupon_item_list, null);
			
			TextView itemName = (TextView) convertView.findViewById(R.id.include_item_list_title); 
			itemName.setText(results.get(position).getTitle());
			
			// A distance is shown only when both stored coordinates are positive and the coupon has
			// both of its own.
			if (GlobalProperties.latitude > 0 && GlobalProperties.longitude > 0
					&& !TextUtils.isEmpty(results.get(position).getLongitude()) && !TextUtils.isEmpty(results.get(position).getLatitude())) {
				TextView distance = (TextView) convertView.findViewById(R.id.include_item_list_distance); 
				// Distance from the stored position to the coupon, cut to whole meters with "米"
				// appended; the coupon's coordinate strings are parsed as doubles.
				distance.setText(String.valueOf((int)KayouUtil.GetDistanceWithdrift(GlobalProperties.longitude, GlobalProperties.latitude, Double.parseDouble(results.get(position).getLongitude()), Double.parseDouble(results.get(position).getLatitude())))+"米");
			}
			
			ImageView rankImg = (ImageView) convertView.findViewById(R.id.include_item_list_rank_img); 
			// The rank image comes from ratenums divided by rates, used only when rates parses
			// above 0: "12"/"3" gives 4 and rank_num_4, while "10"/"3" gives 3.33 and falls back
			// to rank_num_1.
			if (results.get(position).getRatenums() != null && results.get(position).getRates() != null && Double.parseDouble(results.get(position).getRates()) > 0) {
				double rank = Double.parseDouble(results.get(position).getRatenums())/Double.parseDouble(results.get(position).getRates()); 
				if (rank == 1) rankImg.setImageResource(R.drawable.rank_num_1);
				else if (rank == 2) rankImg.setImageResource(R.drawable.rank_num_2);
				else if (rank == 3) rankImg.setImageResource(R.drawable.rank_num_3);
				else if (rank == 4) rankImg.setImageResource(R.drawable.rank_num_4);
				else if (rank == 5) rankImg.setImageResource(R.drawable.rank_num_5);
				else rankImg.setImageResource(R.drawable.rank_num_1);
			} else {
				rankImg.setImageResource(R.drawable.rank_num_1); 
			}
			
			TextView expireDate = (TextView)convertView.findViewById(R.id.include_item_list_text);
			expireDate.setText(results.get(position).getDate());
			
			aq.recycle(convertView); 
			Bitmap defaultImage = aq.getCachedImage(getdefaultImg(results.get(position).getTrade())); 
   			// Coupons with a null or empty picture URL take the branch that passes only the
   			// trade-based bitmap.
   			if (results.get(position).getPicUrl() != null && !results.get(position).getPicUrl().equals("")) {
   				
   				aq.id(R.id.include_item_list_sku_img).image(results.get(position).getPicUrl(), true, true, 0, getdefaultImg(results.get(position).getTrade()), defaultImage, 0);
   	   			
   			} else {
   				aq.id(R.id.include_item_list_sku_img).image(defaultImage);
   			}
			
			// Drawing the last row starts the next page unless one is loading. Paging goes on when
			// the last fetch failed (tmpResults null) or returned a full page, and stops once a
			// page came back short or empty.
			if (position == results.size() - 1 && !isLoadData) {
				if (tmpResults == null || tmpResults.size() >= KayouConstants.PAGE_SIZE) {
					isLoadData = true;
					pageNum++;
					Thread t = new Thread(HotCouponListActivity.this);
					t.start();
				}
			}  
			 
			return convertView;
		} 
	}
	
	/**
	 * Created with the activity, so messages from run() and the delayed animation messages are
	 * handled on the main thread, where results, the adapter and the views change.
	 */
	private Handler handler = new Handler() { 
		@Override
		public void handleMessage(Message msg) {
			
			// Failures show a toast only before any list exists. Later page failures are silent,
			// and the page is asked for again when the last row is drawn again.
			if (msg.what == -1) {
				if (results == null) Toast.makeText(getApplicationContext(), "服务器无响应，请稍候再试～", Toast.LENGTH_SHORT).show();
				// Steps pageNum back past the increment made in getView, so the retry uses the
				// same offset.
				if (pageNum > 0) pageNum--;
				 
			} else if (msg.what == 1) { 
				// A short first page means no more pages and no footer; a full page re-adds the
				// footer after removing it, so it is never attached twice.
				if (tmpResults.size() < KayouConstants.PAGE_SIZE) {
					hasNextData = false;
					listView.removeFooterView(footerView);
				}else{
					listView.removeFooterView(footerView);
					
					listView.addFooterView(footerView);
					hasNextData = true;
				}
				 
				// A new adapter and new listeners are installed on every code 1, replacing earlier
				// ones.
				results = tmpResults;
				adapter = new ListAdapter();
				listView.setAdapter(adapter);
				 
				listView.setOnItemClickListener(new OnItemClickListener() { 
		    		@Override
		    		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
		    			// The footer occupies index results.size(); while more pages exist, clicks
		    			// on it are ignored.
		    			if (position != results.size() || !hasNextData) {
		      				
		      				ImageView v =  (ImageView)view.findViewById(R.id.include_item_list_sku_img ); 		    				 
		    				// Hands the row's shown image to the detail screen through
		    				// GlobalProperties, alongside the coupon and its id in the extras.
		    				GlobalProperties.itemImg = v.getDrawable();
		      				
		    				SearchCoupon coupon = results.get(position); 
				    		Bundle extras = new Bundle();
				    		extras.putSerializable("coupon", coupon);
				    		extras.putString("couponId", results.get(position).getId());
				    		
				    		startActivity(new Intent(HotCouponListActivity.this.getApplicationContext(), CouponInfoActivity.class).putExtras(extras));
		    			} 
		    		}
				});
 
		    	listView.setOnScrollListener(new OnScrollListener() { 
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
						 
					}
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) { 
						// The ad fades in when scrolling stops and fades out while scrolling. Codes
						// 10 and 11 set the final visibility after the 500 ms animation ends.
						if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
							// Only a hidden ad fades in, so no fade-in starts again while it is
							// INVISIBLE during the 500 ms animation.
							if (adImageView.getVisibility() == View.GONE) { 
					        	
					        	// INVISIBLE gives the view its layout space back while the fade-in
					        	// plays; code 10 then makes it VISIBLE.
					        	adImageView.setVisibility(View.INVISIBLE); 
					   			
				        		AlphaAnimation anim = new AlphaAnimation(0, 1); 
								anim.setDuration(500);  
								adImageView.startAnimation(anim);  
								 
								Message msg = new Message();
								msg.what = 10;
								handler.sendMessageDelayed(msg, 500);
							} 
						} else {
							if (adImageView.getVisibility() == View.VISIBLE) {
								AlphaAnimation anim = new AlphaAnimation(1, 0);
								anim.setDuration(500);
					            
					            adImageView.startAnimation(anim); 
					            
					            Message msg = new Message();
								msg.what = 11;
								handler.sendMessageDelayed(msg, 500);
							}
						} 
					}
		    	});
		    	  
			} else if (msg.what == 2) {
				
				// A short appended page ends paging and drops the footer; a full one keeps both.
				if (tmpResults.size() < KayouConstants.PAGE_SIZE) {
					hasNextData = false; 
					listView.removeFooterView(footerView);
				}  
				// results is the list the adapter reads, so appending and notifying is enough to
				// show the new rows.
				results.addAll(tmpResults); 
				adapter.notifyDataSetChanged();
				
			} else if (msg.what == -2) {
				
				hasNextData = false;
				listView.removeFooterView(footerView);  
				// An empty result for a new filter clears the shown list and says so. An empty later
				// page only ends the paging.
				if (results != null && isNewLoad) {
					results = new ArrayList<SearchCoupon>();
					adapter.notifyDataSetChanged();
				}
				if (results == null || isNewLoad) Toast.makeText(getApplicationContext(), "对不起，找不到相关数据～", Toast.LENGTH_SHORT).show();
			} else if (msg.what == 3) {
				// Opens the full bank list.
				showSingleChoice("更多银行");
			} else if (msg.what == 10) {
				adImageView.setVisibility(View.VISIBLE);
			} else if (msg.what == 11) {
				adImageView.setVisibility(View.GONE);
			}
			 
			// Every code but the animation ones ends the loading state and hides the progress bar.
			if (msg.what != 10 && msg.what != 11) {
				isNewLoad = false;
				isLoadData = false;
				progressBar.setVisibility(View.GONE);
			}
		}
	};
	  
	/**
	 * Fills cityList with "所有城市" followed by each lettered resource array in order from A to Z,
	 * with I, O, U and V absent; the first city of each group carries its letter as title tag.
	 * spIdx2 and the cityIdx + 1 shift in onResume index this order, so adding or reordering
	 * groups moves those positions.
	 */
	private void initCityArray() {

		String[] cityArray = res.getStringArray(R.array.city_name_array_a); 
		ChooseCity city = new ChooseCity();
		city.setName("所有城市");
		cityList.add(city); 
		
        for (int i = 0; i < cityArray.length; i++) { 
        	city = new ChooseCity();
        	if (i == 0) { 
                city.setTitleTag("A");
        	}
    		city.setName(cityArray[i]);
    		cityList.add(city);
        	 
		} 
        cityArray = res.getStringArray(R.array.city_name_array_b);  
         
        for (int i = 0; i < cityArray.length; i++) { 
        	city = new ChooseCity();
        	if (i == 0) { 
                city.setTitleTag("B");
        	}
    		city.setName(cityArray[i]);
    		cityList.add(city);
        	 
		} 
        cityArray = res.getStringArray(R.array.city_name_array_c);  
         
        for (int i = 0; i < cityArray.length; i++) { 
        	city = new ChooseCity();
        	if (i == 0) { 
                city.setTitleTag("C");
        	}
    		city.setName(cityArray[i]);
    		cityList.add(city);
        	 
		} 

        cityArray = res.getStringArray(R.array.city_name_array_d);  
         
        for (int i = 0; i < cityArray.length; i++) { 
        	city = new ChooseCity();
        	if (i == 0) { 
                city.setTitleTag("D");
        	}
    		city.setName(cityArray[i]);
    		cityList.add(city);
        	 
		} 
        cityArray = res.getStringArray(R.array.city_name_array_e);  

        for (int i = 0; i < cityArray.length; i++) { 
        	city = new ChooseCity();
        	if (i == 0) { 
                city.setTitleTag("E");
        	}
    		city.setName(cityArray[i]);
    		cityList.add(city);
        	 
		} 
        cityArray = res.getStringArray(R.array.city_name_array_f);  
         
        for (int i = 0; i < cityArray.length; i++) { 
        	city = new ChooseCity();
        	if (i == 0) { 
                city.setTitleTag("F");
        	}
    		city.setName(cityArray[i]);
    		cityList.add(city);
        	 
		} 
        cityArray = res.getStringArray(R.array.city_name_array_g);  

        for (int i = 0; i < cityArray.length; i++) { 
        	city = new ChooseCity();
        	if (i == 0) { 
                city.setTitleTag("G");
        	}
    		city.setName(cityArray[i]);
    		cityList.add(city);
        	 
		} 
        cityArray = res.getStringArray(R.array.city_name_array_h);  
         
        for (int i = 0; i < cityArray.length; i++) { 
        	city = new ChooseCity();
        	if (i == 0) { 
                city.setTitleTag("H");
        	}
    		city.setName(cityArray[i]);
    		cityList.add(city);
        	 
		} 
        cityArray = res.getStringArray(R.array.city_name_array_j);  

        for (int i = 0; i < cityArray.length; i++) { 
        	city = new ChooseCity();
        	if (i == 0) { 
                city.setTitleTag("J");
        	}
    		city.setName(cityArray[i]);
    		cityList.add(city);
        	 
		} 

        cityArray = res.getStringArray(R.array.city_name_array_k);  
         
        for (int i = 0; i < cityArray.length; i++) { 
        	city = new ChooseCity();
        	if (i == 0) { 
                city.setTitleTag("K");
        	}
    		city.setName(cityArray[i]);
    		cityList.add(city);
        	 
		} 
        cityArray = res.getStringArray(R.array.city_name_array_l);  
         
        for (int i = 0; i < cityArray.length; i++) { 
        	city = new ChooseCity();
        	if (i == 0) { 
                city.setTitleTag("L");
        	}
    		city.setName(cityArray[i]);
    		cityList.add(city);
        	 
		} 
        cityArray = res.getStringArray(R.array.city_name_array_m);  
         
        for (int i = 0; i < cityArray.length; i++) { 
        	city = new ChooseCity();
        	if (i == 0) { 
                city.setTitleTag("M");
        	}
    		city.setName(cityArray[i]);
    		cityList.add(city);
        	 
		} 
        cityArray = res.getStringArray(R.array.city_name_array_n);  

        for (int i = 0; i < cityArray.length; i++) { 
        	city = new ChooseCity();
        	if (i == 0) { 
                city.setTitleTag("N");
        	}
    		city.setName(cityArray[i]);
    		cityList.add(city);
        	 
		} 
        cityArray = res.getStringArray(R.array.city_name_array_p);  
         
        for (int i = 0; i < cityArray.length; i++) { 
        	city = new ChooseCity();
        	if (i == 0) { 
                city.setTitleTag("P");
        	}
    		city.setName(cityArray[i]);
    		cityList.add(city);
        	 
		} 
        cityArray = res.getStringArray(R.array.city_name_array_q);  
         
        for (int i = 0; i < cityArray.length; i++) { 
        	city = new ChooseCity();
        	if (i == 0) { 
                city.setTitleTag("Q");
        	}
    		city.setName(cityArray[i]);
    		cityList.add(city);
        	 
		} 
        cityArray = res.getStringArray(R.array.city_name_array_r);  
         
        for (int i = 0; i < cityArray.length; i++) { 
        	city = new ChooseCity();
        	if (i == 0) { 
                city.setTitleTag("R");
        	}
    		city.setName(cityArray[i]);
    		cityList.add(city);
        	 
		} 
        cityArray = res.getStringArray(R.array.city_name_array_s);  

        for (int i = 0; i < cityArray.length; i++) { 
        	city = new ChooseCity();
        	if (i == 0) { 
                city.setTitleTag("S");
        	}
    		city.setName(cityArray[i]);
    		cityList.add(city);
        	 
		} 
        cityArray = res.getStringArray(R.array.city_name_array_t);  
         
        for (int i = 0; i < cityArray.length; i++) { 
        	city = new ChooseCity();
        	if (i == 0) { 
                city.setTitleTag("T");
        	}
    		city.setName(cityArray[i]);
    		cityList.add(city);
        	 
		} 
        cityArray = res.getStringArray(R.array.city_name_array_w);  
         
        for (int i = 0; i < cityArray.length; i++) { 
        	city = new ChooseCity();
        	if (i == 0) { 
                city.setTitleTag("W");
        	}
    		city.setName(cityArray[i]);
    		cityList.add(city);
        	 
		} 
        cityArray = res.getStringArray(R.array.city_name_array_x);  
         
        for (int i = 0; i < cityArray.length; i++) { 
        	city = new ChooseCity();
        	if (i == 0) { 
                city.setTitleTag("X");
        	}
    		city.setName(cityArray[i]);
    		cityList.add(city);
        	 
		} 
        cityArray = res.getStringArray(R.array.city_name_array_y);  
         
        for (int i = 0; i < cityArray.length; i++) { 
        	city = new ChooseCity();
        	if (i == 0) { 
                city.setTitleTag("Y");
        	}
    		city.setName(cityArray[i]);
    		cityList.add(city);
        	 
		} 
        cityArray = res.getStringArray(R.array.city_name_array_z);  
         
        for (int i = 0; i < cityArray.length; i++) {  
        	city = new ChooseCity();
        	if (i == 0) { 
                city.setTitleTag("Z");
        	}
    		city.setName(cityArray[i]);
    		cityList.add(city);
        	 
		}
        
	} 
	/**
	 * Short bank dialog built from bankList: the last entry opens the full list, and any other
	 * index i selects short-list mode with spIdx1 = i. When isOneBank is false, i = 0 is "【已选银行】",
	 * so run() sends all saved banks through choosedBank.
	 */
	private void showChooseBankDialog() { 
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择银行");
 
		DialogInterface.OnClickListener listen = new DialogInterface.OnClickListener() {  
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {  
				if (i == bankList.size()-1) {    
					showSingleChoice("更多银行");
				} else { 
					isAllBank = false;
					spIdx1 = i; 
					// The button shows the entry without its 【】 brackets.
					spinner1.setText(bankList.get(spIdx1).replace("【", "").replace("】", ""));
					isLoadData = true;
					isNewLoad = true;
					progressBar.setVisibility(View.VISIBLE);
					Thread t = new Thread(HotCouponListActivity.this);
					t.start(); 
				}
			}
		};
        
		// setItems takes an array, so bankList is copied in order, keeping dialog indexes equal to
		// bankList indexes.
		String[] banks = new String[bankList.size()]; 
        int idx1 = 0;
		for (String j : bankList) { 
			banks[idx1++] = j;
		}
		  
		builder.setItems(banks, listen);
		builder.show();	   
	}
	
	/**
	 * Full bank list from allBankArray; picking index i sets spIdx1 = i in all-bank mode, and i =
	 * 0 sends no bank filter. action is only the dialog title.
	 */
	private void showSingleChoice(String action) { 
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(action);
 
		DialogInterface.OnClickListener listen = new DialogInterface.OnClickListener() {  
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {  
				spIdx1 = i;
				isAllBank = true;
				spinner1.setText(allBankArray[spIdx1]);
				// As in the other dialogs, the flags and progress bar are set before the thread
				// starts, so the load counts as new and blocks further taps.
				isLoadData = true;
				isNewLoad = true;
				progressBar.setVisibility(View.VISIBLE);
				Thread t = new Thread(HotCouponListActivity.this);
				t.start(); 
			}
		};
  
		builder.setItems(allBankArray, listen);
		builder.show();	    
	}
	
	
	/**
	 * Category dialog over cateArray; index i becomes spIdx3 and starts a new load, and i = 0
	 * sends no trade filter.
	 */
	private void showChooseCategoryDialog(String action) { 
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(action);
 
		DialogInterface.OnClickListener listen = new DialogInterface.OnClickListener() {  
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {  
				spIdx3 = i;
				spinner3.setText(cateArray[spIdx3]);
				isLoadData = true;
				isNewLoad = true;
				progressBar.setVisibility(View.VISIBLE);
				Thread t = new Thread(HotCouponListActivity.this);
				t.start(); 
			}
		};
  
		builder.setItems(cateArray, listen);
		builder.show();	    
	}
	 
}
