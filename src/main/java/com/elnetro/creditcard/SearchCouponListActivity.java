/*
 * Shows a paged list of coupons fetched from the "coupon/search" API on a background thread,
 * filtered either by the shared bank, category and city choices or by a keyword search. run()
 * builds the query from pageNum and the filters, parses the reply into tmpResults and posts a code
 * to the handler: -1 for no reply or an I/O failure, -2 for an empty page, 1 for a first page and
 * 2 for a further page. On the UI thread the handler replaces or extends results, keeps the footer
 * and hasNextData in step, and clears isLoadData. The adapter starts the next page's thread when
 * the last row is drawn, and codes 10 and 11 finish the ad image fades.
 */
package com.elnetro.creditcard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.animation.Animation;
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

import com.elnetro.creditcard.model.GlobalProperties;
import com.elnetro.creditcard.model.SearchCoupon;
import com.elnetro.creditcard.util.KayouConstants;
import com.elnetro.creditcard.util.KayouJsonUtil;
import com.elnetro.creditcard.util.KayouUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * 优惠列表页面(银行、城市、类别筛选页面)
 * 
 */
public class SearchCouponListActivity extends BaseActivity implements Runnable{
	private Button backBtn;// 返回
	private ImageView adImageView;
	private ListAdapter adapter;
	private ListView listView;
	private LayoutInflater inflater;
	private ArrayList<SearchCoupon> results;// 已显示的数据
	private ArrayList<SearchCoupon> tmpResults;// 当前请求获得的数据
	/**
	 * True after a full page, when the footer row is attached and sits at position results.size().
	 */
	private boolean hasNextData;
	private View footerView;
	private TextView footerViewText;
	private boolean isNewLoad;// 是否为新查询
	/**
	 * Guards against a second page thread starting while one is still running; it is set in
	 * getView and cleared by the handler.
	 */
	private boolean isLoadData;// 判断是否在加载数据
	/**
	 * Zero-based page index; the request offset is pageNum times PAGE_SIZE.
	 */
	private Integer pageNum = 0;
	private String orderby = "view";
	private ProgressBar progressBar;
	private SharedPreferences settings;
	private boolean isKeywordSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_coupon_list);
		settings = getSharedPreferences("kayouParamsSave", MODE_PRIVATE);
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		backBtn = (Button)this.findViewById(R.id.btn_back);
		listView = (ListView)this.findViewById(R.id.search_coupon_item_list);
		adImageView = (ImageView)findViewById(R.id.ad_image);
		adImageView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("webLink",KayouConstants.AD_WEB_ADDR);
				startActivity(new Intent(getApplicationContext(),WebViewActivity.class).putExtras(bundle));
			}
		});
		// A keyword search ignores the shared bank, category and city filters and takes its banks
		// from the saved preference.
		if(getIntent().getExtras() != null){
			isKeywordSearch = getIntent().getExtras().getBoolean("isKeywordSearch");
		}
		
		// The footer is inflated once and then attached to or removed from the list as paging
		// state changes.
		footerView = ((LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.include_common_item_list_footer,	null);
		footerViewText = (TextView)footerView
				.findViewById(R.id.include_item_list_sku_footer_title);
		footerViewText.setText("正在加载信息，请稍等......");
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);
		// Loads the first page; later pages are started from getView.
		Thread thread = new Thread(this);// 创建一个线程
		thread.start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == -1) { // 服务器无响应
				// The toast only appears when nothing has been shown yet, so a failed page load
				// keeps the existing list without a message, and the page is asked for again.
				if(results==null){
					Toast.makeText(getApplicationContext(), "服务器无响应，请稍候再试～", Toast.LENGTH_SHORT)
					.show();
				}
				// Rolls back the pageNum++ done in getView, and the floor at zero keeps the first
				// page's offset from going negative.
				if(pageNum>0){
					pageNum--;
				}
			} else if (msg.what == 1) {
				// A page shorter than PAGE_SIZE means the server has no more rows, so the footer
				// is dropped.
				if(tmpResults.size()<KayouConstants.PAGE_SIZE){
					hasNextData = false;
					listView.removeFooterView(footerView);
				} else {
					hasNextData = true;
					// Removing before adding keeps the footer from being attached twice.
					listView.removeFooterView(footerView);
					listView.addFooterView(footerView);
				}
				results = tmpResults;
				adapter = new ListAdapter();
				listView.setAdapter(adapter);
				
				listView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
						// Only the footer row can have position results.size(), so a tap on it
						// does nothing.
						if (position == results.size() && hasNextData) {
						} else {
							ImageView itemImage = (ImageView) view.findViewById(R.id.include_item_list_sku_img);
							// The clicked row's drawable is handed to the detail screen through a
							// shared static field.
							GlobalProperties.itemImg = itemImage.getDrawable();
							SearchCoupon coupon = results.get(position);
							Bundle bundle = new Bundle();
							bundle.putSerializable("coupon", coupon);
							bundle.putString("couponId", results.get(position).getId());
							startActivity(new Intent(getApplicationContext(),CouponInfoActivity.class).putExtras(bundle));
						}
					}
				});
				listView.setOnScrollListener(new OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						// When scrolling stops the ad fades in: it is made INVISIBLE, animated
						// from 0 to 1 over 500 ms, and message 10 makes it VISIBLE once the
						// animation ends. While scrolling it fades out, and message 11 sets it
						// GONE. The visibility checks keep a fade from restarting.
						if(scrollState == OnScrollListener.SCROLL_STATE_IDLE){
							if(adImageView.getVisibility() == View.GONE){
								// 产生动画
								adImageView.setVisibility(View.INVISIBLE);
								Animation hideAction = new AlphaAnimation(0.0f, 1.0f);
								hideAction.setDuration(500);
								adImageView.startAnimation(hideAction);
								Message msg = new Message();
								msg.what = 10;
								handler.sendMessageDelayed(msg,500);
							}
						}else{
							if(adImageView.getVisibility() == View.VISIBLE){
								// 产生动画
								Animation hideAction = new AlphaAnimation(1.0f, 0.0f);
								hideAction.setDuration(500);
								adImageView.startAnimation(hideAction);
								Message msg = new Message();
								msg.what = 11;
								handler.sendMessageDelayed(msg,500);
							}
						}
					}
					@Override
					public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount,int totalItemCount) {
					}
				});
			} else if (msg.what == 2) {
				// An appended page keeps the footer only if it was full.
				if(tmpResults.size() < KayouConstants.PAGE_SIZE){
					hasNextData = false;
					listView.removeFooterView(footerView);
				}
				results.addAll(tmpResults);
				adapter.notifyDataSetChanged();
			}else if (msg.what == -2) {
				// An empty page ends paging in either case.
				hasNextData = false;
				listView.removeFooterView(footerView);
				if(results!=null&&isNewLoad){
					results = new ArrayList<SearchCoupon>();
					adapter.notifyDataSetChanged();
				}
				// An empty later page only ends the paging.
				if(results==null||isNewLoad){
					Toast.makeText(getApplicationContext(), "对不起，找不到相关数据～", Toast.LENGTH_SHORT).show();
				}
			}
			else if(msg.what == 10){
				adImageView.setVisibility(View.VISIBLE);
			}else if(msg.what == 11){
				adImageView.setVisibility(View.GONE);
			}
			// Runs after every reply, so another page load may start; the 10/11 ad messages are no
			// replies.
			if(msg.what != 10 && msg.what != 11){
				isNewLoad = false;
				isLoadData = false;
				progressBar.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public void run() {
		try {
			// Builds form-style parameters, with each filter value URL-encoded as UTF-8.
			StringBuffer sb = new StringBuffer();
			sb.append("token=").append("token");// 校验码
			// For example, pageNum 2 asks for rows starting at 2 × PAGE_SIZE.
			sb.append("&offset=").append(String.valueOf(pageNum * KayouConstants.PAGE_SIZE));// 翻页，10是每页显示条数
			sb.append("&limit=").append(KayouConstants.PAGE_SIZE);
			sb.append("&orderby=").append(orderby);
			// Each selected bank becomes its own parameter, so "A,B" is sent as "&bank=A&bank=B".
			if(GlobalProperties.searchBankStr!=null&&!isKeywordSearch){
				String[] tmpBanks = GlobalProperties.searchBankStr.split(",");
				for (String bank : tmpBanks) {
					sb.append("&bank=").append(URLEncoder.encode(bank,"utf-8"));
				}
			}else if(isKeywordSearch){
				String bankItems = settings.getString("bankItems", null);
				if(bankItems!=null){
					String[] banks = bankItems.split("&bank=");
					for (int i = 0; i < banks.length; i++) {
						// Skips empty pieces from the split, such as the one produced by a leading
						// "&bank=".
						if(!banks[i].equals("")){
							sb.append("&bank=").append(URLEncoder.encode(banks[i],"utf-8"));
						}
					}
				}

			}//默认所有银行: no bank parameter
						
			if(GlobalProperties.searchCateStr!=null&&!isKeywordSearch){
				String[] tmpCates = GlobalProperties.searchCateStr.split(",");
				for (String cate : tmpCates) {
					sb.append("&trade=").append(URLEncoder.encode(cate,"utf-8"));
				}
			}
			if(GlobalProperties.searchCityStr!=null&&!isKeywordSearch){
				String[] tmpCities = GlobalProperties.searchCityStr.split(",");
				for (String city : tmpCities) {
					sb.append("&location=").append(URLEncoder.encode(city,"utf-8"));
				}
			}else if(GlobalProperties.nowCity != null){
				sb.append("&location=").append(URLEncoder.encode(GlobalProperties.nowCity,"utf-8"));
			}

			Bundle bundle = this.getIntent().getExtras();
			if (bundle != null) {
				sb.append("&q=").append(URLEncoder.encode(bundle.getString("searchValue"),"utf-8"));
			}
			
			// A null parse result is treated as no reply from the server.
			tmpResults = KayouJsonUtil.parseSearchCoupon(KayouUtil.getApiItemsResult(sb.toString(),"coupon/search"));
			
			if (tmpResults == null) { // 服务器无响应
				handler.sendEmptyMessage(-1);
			}else if(tmpResults.size()==0){
				handler.sendEmptyMessage(-2);
			} else {
				// Non-null results means a page is already shown, so this reply is appended to it.
				if (results != null && !isNewLoad) { // 加载更多数据
					handler.sendEmptyMessage(2);
				} else { // 新查询
					handler.sendEmptyMessage(1);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(-1);
		}
	}

	private class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Counts only coupons; the footer is added through ListView, not through the adapter.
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
			if (convertView == null)
				convertView = inflater.inflate(R.layout.include_search_coupon_item_list, null);
			TextView itemName = (TextView) convertView.findViewById(R.id.include_item_list_title);
			itemName.setText(results.get(position).getTitle());
			
			// Distance is shown only when the device position has positive latitude and longitude
			// and the coupon has both coordinates; the result is cut to whole metres.
			if (GlobalProperties.latitude > 0 && GlobalProperties.longitude > 0
					&& !TextUtils.isEmpty(results.get(position).getLongitude()) && !TextUtils.isEmpty(results.get(position).getLatitude())) {
				TextView distance = (TextView)convertView.findViewById(R.id.include_item_list_distance);
				// Coordinates are parsed for each row that has both.
				distance.setText(String.valueOf((int)KayouUtil.GetDistanceWithdrift(GlobalProperties.longitude, GlobalProperties.latitude, 
						Double.parseDouble(results.get(position).getLongitude()), Double.parseDouble(results.get(position).getLatitude()))) + "米");
			} 
			
			ImageView rankImg = (ImageView)convertView.findViewById(R.id.include_item_list_rank_img);
			// The rank is ratenums divided by rates; "12" and "3" give 4.0 and rank_num_4. Any
			// other quotient, including a non-integer, and any missing or zero rates, show
			// rank_num_1.
			if(results.get(position).getRatenums()!=null && results.get(position).getRates()!=null && Double.parseDouble(results.get(position).getRates())>0){
				double rank = Double.parseDouble(results.get(position).getRatenums()) / Double.parseDouble(results.get(position).getRates());
				if(rank==1.0){
					rankImg.setImageResource(R.drawable.rank_num_1);
				}else if(rank==2.0){
					rankImg.setImageResource(R.drawable.rank_num_2);
				}else if(rank==3.0){
					rankImg.setImageResource(R.drawable.rank_num_3);
				}else if(rank==4.0){
					rankImg.setImageResource(R.drawable.rank_num_4);
				}else if(rank==5.0){
					rankImg.setImageResource(R.drawable.rank_num_5);
				}else{
					rankImg.setImageResource(R.drawable.rank_num_1);
				}
			}else{
				rankImg.setImageResource(R.drawable.rank_num_1);
			}
			
			TextView expireDate = (TextView)convertView.findViewById(R.id.include_item_list_text);
			expireDate.setText(results.get(position).getDate());
			
			aq.recycle(convertView);
			
			// The fallback drawable comes from the coupon's trade, and a row with a null or empty
			// picture URL shows only that drawable.
			Bitmap defImage = aq.getCachedImage(getdefaultImg(results.get(position).getTrade()));
			
			if(results.get(position).getPicUrl() != null && !results.get(position).getPicUrl().equals("")){
				aq.id(R.id.include_item_list_sku_img).image(results.get(position).getPicUrl(),true,true,0,getdefaultImg(results.get(position).getTrade()),defImage,0);
			}else{
				aq.id(R.id.include_item_list_sku_img).image(defImage);
			}
             
			// Drawing the last coupon row starts the next page. isLoadData is set before the
			// thread starts, so redrawing that same row does not start another load.
			if (position == results.size() - 1&&isLoadData==false) {// 判断是否到达底部，进行加载数据
				// A null tmpResults after a failure still allows a retry, while a short page does
				// not.
				if(tmpResults==null||tmpResults.size()>=KayouConstants.PAGE_SIZE){
	        		isLoadData = true;
					pageNum++;
					Thread thread = new Thread(SearchCouponListActivity.this);// 创建一个线程
					thread.start();
	        	}
	        }

			return convertView;
		}
	}
	
	/**
	 * Maps the seven known trade names to default_img_1 through default_img_7; a null, empty or
	 * unlisted trade gets default_img_0.
	 */
	private int getdefaultImg(String trade){
		int defaultResId = R.drawable.default_img_0;
		if(trade != null && !trade.equals("")){
			if(trade.equals("餐饮美食")){
				defaultResId = R.drawable.default_img_1;
			}else if(trade.equals("旅游住宿")){
				defaultResId = R.drawable.default_img_2;
			}else if(trade.equals("美容健身")){
				defaultResId = R.drawable.default_img_3;
			}else if(trade.equals("生活服务")){
				defaultResId = R.drawable.default_img_4;
			}else if(trade.equals("时尚购物")){
				defaultResId = R.drawable.default_img_5;
			}else if(trade.equals("休闲娱乐")){
				defaultResId = R.drawable.default_img_6;
			}else if(trade.equals("医疗教育")){
				defaultResId = R.drawable.default_img_7;
			} 
		}
		return defaultResId;
	}
}
