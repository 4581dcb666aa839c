/*
 * Shows a paged, sortable list of coupons from the "coupon/search" API and opens a coupon's detail
 * screen when a row is tapped. onCreate wires up the views and starts a worker thread on run().
 * run() builds the query from pageNum, orderby and the stored "userSettings" string, then posts a
 * result code to the handler. On the UI thread the handler either builds the adapter and listeners
 * (code 1, a first or re-sorted load) or appends a page (code 2), then clears the loading flags.
 * getView starts the next page when the last row is bound, the order buttons restart from page 0,
 * and tmpResults carries each page from the loader thread to the handler.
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
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import java.util.ArrayList;

public class UserCouponListActivity extends BaseActivity implements Runnable{
	
	private LayoutInflater inflater;
	/**
	 * results holds the rows the adapter shows; tmpResults holds the latest page fetched by run()
	 * until the handler takes it.
	 */
	private ArrayList<SearchCoupon> results, tmpResults;
	private ListAdapter adapter;
	private ListView listView;
	/**
	 * Zero-based page index that run() turns into an offset; getView raises it before a fetch and
	 * the handler lowers it again when that fetch fails.
	 */
	private Integer pageNum = 0;
	private View footerView;
	private TextView footerViewText;
	/**
	 * isLoadData blocks a second load while one is in flight, hasNextData records whether the last
	 * page was full (so the footer row exists), and isNewLoad makes the next run() start at page 0
	 * and replace the list instead of appending.
	 */
	private boolean isLoadData,hasNextData,isNewLoad;
	private Button backBtn, orderBtn1, orderBtn2; 
    // 更新进度条
    private ProgressBar progressBar;
    /**
     * Sort key sent as the orderby parameter; the two order buttons switch it between "view" and
     * "other".
     */
    private String orderby = "view";
    private SharedPreferences settings;
    /**
     * Read from the launching intent's extras and stays 0 when there are none; initSearchItem
     * moves the first-page row at this index to the top.
     */
    private int userSettingsIdx;
    private ImageView adImageView;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_coupon_list);
		// run() reads the "userSettings" query suffix from these preferences.
		settings = getSharedPreferences("kayouParamsSave", MODE_PRIVATE);  
		inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listView = (ListView) this.findViewById(R.id.search_coupon_item_list);
		orderBtn1 = (Button)this.findViewById(R.id.btn_order_1);
		orderBtn2 = (Button)this.findViewById(R.id.btn_order_2);
		
		adImageView = (ImageView)this.findViewById(R.id.ad_image);
		// Tapping the ad opens WebViewActivity with AD_WEB_ADDR passed under the key "webLink".
		adImageView.setOnClickListener(new View.OnClickListener(){
            @Override
			public void onClick(View v){
            	Bundle bundle = new Bundle();
            	bundle.putString("webLink", KayouConstants.AD_WEB_ADDR);
				startActivity(new Intent(getApplicationContext(),WebViewActivity.class).putExtras(bundle));
			}
		});
		
		Bundle bundle = this.getIntent().getExtras(); // 接受传递过来的参数
		if (bundle != null) {
			this.userSettingsIdx=bundle.getInt("userSettingsIdx");
		}
		
		LayoutInflater footerInflater = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Footer row shown under the list while more pages may exist; only the handler's code-1
		// branch adds it, and only when the first page is full.
		footerView = footerInflater.inflate(R.layout.include_common_item_list_footer, null);
		footerViewText = (TextView)footerView.findViewById(R.id.include_item_list_sku_footer_title);
		footerViewText.setText("正在加载信息，请稍等......");
		backBtn = (Button)this.findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE); // 显示进度条
		
        // run() does network I/O, so it cannot run on the UI thread; it reports back only through
        // handler messages.
        Thread thread = new Thread(this);
        thread.start();
        
	}

	@Override
	public void run() {
		// isNewLoad is set by the order buttons, so a new sort restarts at the first page.
		if(isNewLoad){this.pageNum = 0;}
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("token=").append("token");
        	// For example, pageNum 2 with a PAGE_SIZE of 20 would send offset=40&limit=20.
        	sb.append("&offset=").append(pageNum * KayouConstants.PAGE_SIZE);
        	sb.append("&limit=").append(KayouConstants.PAGE_SIZE);  
        	sb.append("&orderby=").append(orderby);
        	// The stored string is appended verbatim, so any parameters in it need their own
        	// leading "&".
        	String userSettings = settings.getString("userSettings", null);     
        	if(userSettings!=null) {
        		sb.append(userSettings);
        	} 
        	
        	tmpResults = KayouJsonUtil.parseSearchCoupon(KayouUtil.getApiItemsResult(sb.toString(),"coupon/search"));

            // Result codes: -1 for an I/O error or a null parse, -2 for an empty page, 1 for a
            // first or re-sorted load, 2 for a further page.
            if (tmpResults == null) {
            	handler.sendEmptyMessage(-1);
            } else {
            	    if (tmpResults.size() == 0 ) {
            	           handler.sendEmptyMessage(-2);
            	    } else {
            	           // A null results means nothing is shown yet, so even a load without
            	           // isNewLoad builds a fresh list.
            	           if (results == null || isNewLoad) {
            	                 handler.sendEmptyMessage(1);
            	           } else {
            	                 handler.sendEmptyMessage(2);
            	           }
            	    }
            }
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(-1);
        }
	}
	   
    /**
     * Created when the activity is constructed on the main thread, so handleMessage runs on the UI
     * thread and may touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
               // The error is only shown when nothing has been loaded yet. A failed later page
               // fails without a message and is asked for again.
               if (msg.what == -1) {
                   if (results == null) {
                       Toast.makeText(getApplicationContext(), "服务器无响应，请稍候再试～", Toast.LENGTH_SHORT).show();
                   }
                   // Undoes the pageNum++ from getView, so the next time the last row is bound the
                   // same page is asked for again.
                   if (pageNum > 0) {
                       pageNum--;
                   }
               } else if (msg.what == 1) {
            	      if (tmpResults.size() < KayouConstants.PAGE_SIZE) {
            	    	  hasNextData = false;
            	    	  listView.removeFooterView(footerView);
            	      } else {
            	    	  hasNextData = true;
            	    	  // Removing before adding means a re-sorted load, which passes through
            	    	  // here again, never leaves two footers.
            	    	  listView.removeFooterView(footerView);
            	    	  listView.addFooterView(footerView);
            	      }     
                      // Only this first-page path reorders rows; pages appended by code 2 keep the
                      // server's order.
                      results = initSearchItem();
                      adapter = new ListAdapter();
                      listView.setAdapter(adapter);
                      
                      // These listeners are set again on every code-1 message, replacing the
                      // earlier ones.
                      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                                   // With the footer present, position results.size() is the
                                   // footer row and the tap is ignored; e.g. with 20 rows the
                                   // footer is at position 20. Without more data there is no
                                   // footer and every position is a coupon.
                                   if ((position != results.size()) || (hasNextData != true)) {
                                           ImageView itemImage = (ImageView)view.findViewById(R.id.include_item_list_sku_img);
                                           // The row's current image is left in
                                           // GlobalProperties.itemImg for the detail screen.
                                           GlobalProperties.itemImg = itemImage.getDrawable();
                                           SearchCoupon coupon = results.get(position);
                                           Bundle bundle = new Bundle();
                                           bundle.putSerializable("coupon", coupon);
                                           bundle.putString("couponId", results.get(position).getId());
                                           startActivity(new Intent(getApplicationContext(), CouponInfoActivity.class).putExtras(
                                                     bundle));
                                   }
                            }
                      });
                      
                      listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                    int totalItemCount) {
                            }

                            public void onScrollStateChanged(AbsListView view, int scrollState) {
                                   // When scrolling stops, a hidden ad fades in over 500 ms and
                                   // message 10 makes it VISIBLE once the fade ends.
                                   if (scrollState == this.SCROLL_STATE_IDLE) {
                                         if(adImageView.getVisibility() == View.GONE){
                                        	   adImageView.setVisibility(View.INVISIBLE);
                            	   			   AlphaAnimation adAlphaAnimation  = new AlphaAnimation(0, 1);  
                            	   			   adAlphaAnimation.setDuration(500);  
                            	   			   adImageView.startAnimation(adAlphaAnimation);
                            	   			   Message msg = new Message();    
                                               msg.what = 10;    
                                               handler.sendMessageDelayed(msg, 500);
                                         }
                                   } else {
                                         // While scrolling, a visible ad fades out over 500 ms and
                                         // message 11 sets it GONE after the fade.
                                         if(adImageView.getVisibility() == View.VISIBLE){
	                            	 		   AlphaAnimation adAlphaAnimation  = new AlphaAnimation(1, 0);  
	                            	   		   adAlphaAnimation.setDuration(500);  
	                            	   		   adImageView.startAnimation(adAlphaAnimation);
	                            	   		   Message msg = new Message();    
	                                           msg.what = 11;    
	                                           handler.sendMessageDelayed(msg, 500);
                                         }
                                   }
                            }                           
                      });
                      
                      orderBtn1.setOnClickListener(new View.OnClickListener(){
                            @Override
                      		public void onClick(View v){
                        	     // Ignored while a load is running; otherwise isNewLoad makes
                        	     // run() refetch page 0 with the new sort key.
                        	     if (!isLoadData){                             
                 	                    progressBar.setVisibility(View.VISIBLE);
                 	                    orderby ="view";
                                        isLoadData = true;
                                        isNewLoad = true;
                                        Thread thread = new Thread(UserCouponListActivity.this);
                                        thread.start();
                        	     }
                      		}         	            	
                      });
                      
                      orderBtn2.setOnClickListener(new View.OnClickListener(){
                            @Override
                          	public void onClick(View v){
                        	   // Same as the first order button, but with the sort key "other".
                        	   if (!isLoadData){                             
               	                  progressBar.setVisibility(View.VISIBLE);
               	                  orderby ="other";
                                  isLoadData = true;
                                  isNewLoad = true;
                                  Thread thread = new Thread(UserCouponListActivity.this);
                                  thread.start();
                        	   }
                          	}         	            	
                      });
               } else if (msg.what == 2) {
            	    // A short page ends paging: the footer goes, and getView's check on
            	    // tmpResults.size() stops further requests.
            	    if (tmpResults.size() < KayouConstants.PAGE_SIZE) {
          	    	    hasNextData = false;
          	    	    listView.removeFooterView(footerView);
            	    }     
                    // Appended pages are added in the order the server returned them.
                    results.addAll(tmpResults);
                    adapter.notifyDataSetChanged();
               } else if(msg.what == -2){
            	    hasNextData = false;
            	    listView.removeFooterView(footerView);
            	    // On a re-sort that finds nothing, the shown list is replaced by an empty one,
            	    // and the adapter shows zero rows because it reads the results field.
            	    if(results != null && isNewLoad){
                    	   results = new ArrayList<SearchCoupon>();
                    	   adapter.notifyDataSetChanged();
                    }
                    // An empty later page only ends the paging.
                    if (results == null || isNewLoad) {
                           Toast.makeText(getApplicationContext(), "对不起，找不到相关数据～", Toast.LENGTH_SHORT).show();
                    }
               } else if(msg.what == 10) {
            	   adImageView.setVisibility(View.VISIBLE);
               } else if(msg.what == 11) {
            	   adImageView.setVisibility(View.GONE);
               }
			
			// Every message but the ad fade ones (10 and 11) resets the loading flags and hides the
			// progress bar.
			if (msg.what != 10 && msg.what != 11) {
				isNewLoad = false;
				isLoadData = false; // 翻页完毕
				progressBar.setVisibility(View.GONE); // 隐去进度条
			}
		}
   }; 
   
   		/**
   		 * Maps one of seven trade category names to its placeholder drawable; a null, empty or
   		 * unlisted trade gives default_img_0.
   		 */
   		private int getdefaultImg(String trade){
   			if(null != trade && !trade.equals("")){
   				if(trade.equals("餐饮美食")){
   					return R.drawable.default_img_1;
   				} else if(trade.equals("旅游住宿")) {
   					return R.drawable.default_img_2;
   				} else if(trade.equals("美容健身")) {
   					return R.drawable.default_img_3;
   				} else if(trade.equals("生活服务")) {
   					return R.drawable.default_img_4;
   				} else if(trade.equals("时尚购物")) {
   					return R.drawable.default_img_5;
   				} else if(trade.equals("休闲娱乐")) {
   					return R.drawable.default_img_6;
   				} else if(trade.equals("医疗教育")) {
   					return R.drawable.default_img_7;
   				} else {
   					return R.drawable.default_img_0;
   				} 
   			} else {
   				return R.drawable.default_img_0;
   			}
   		}
   		
   		/**
   		 * When userSettingsIdx > 0, the item at that index of the first page is moved to the top
   		 * and the rest keep their order. For example, index 2 turns [a,b,c,d] into [c,a,b,d]. An
   		 * index past the page leaves it as it is.
   		 */
   		private ArrayList<SearchCoupon> initSearchItem(){
   			if(userSettingsIdx > 0 && userSettingsIdx < tmpResults.size()){
   				ArrayList<SearchCoupon> tmpCoupon = new ArrayList<SearchCoupon>();
   				tmpCoupon.add(tmpResults.get(userSettingsIdx));
   				int i = 0;
   				// i counts positions because the for-each loop has no index; only the row at
   				// userSettingsIdx is skipped, since it was already added first.
   				for(SearchCoupon e : tmpResults){
   					if(i != userSettingsIdx){
   						tmpCoupon.add(e);
   					}
   					i++;
   				}
   				return tmpCoupon;
   			} else {
   				return tmpResults;
   			}
   		}
   		
        /**
         * Reads the activity's results field directly, so both replacing that list and calling
         * notifyDataSetChanged change what it shows.
         */
        private class ListAdapter extends BaseAdapter {
                 @Override
                 public int getCount() {
                 	return results.size();
                 }
         
                 @Override
                 public Object getItem(int position) {
                 	// Returns the position rather than the coupon; callers look the coupon up in
                 	// results themselves, as the click listener does.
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
                        TextView itemName = (TextView)convertView.findViewById(R.id.include_item_list_title);
                        itemName.setText(results.get(position).getTitle());
                        
                        // Distance is shown only when both stored coordinates are positive and the
                        // coupon has both of its own.
                        // Otherwise a recycled row keeps its old distance text.
                        if (GlobalProperties.latitude > 0 && GlobalProperties.longitude > 0
                                        && !TextUtils.isEmpty(results.get(position).getLongitude())
                                        && !TextUtils.isEmpty(results.get(position).getLatitude())) {
                               TextView distanceView = (TextView)convertView.findViewById(R.id.include_item_list_distance);
                               // The cast truncates the computed distance, so for example 152.8 is
                               // shown as 152.
                               int distmp = (int)KayouUtil.GetDistanceWithdrift(GlobalProperties.longitude,
                                               GlobalProperties.latitude, Double.parseDouble(results.get(position)
                                                             .getLongitude()), Double.parseDouble(results.get(position)
                                                             .getLatitude()));
                               distanceView.setText(distmp + "米");
                        }
                        
                        ImageView rankImg = (ImageView)convertView.findViewById(R.id.include_item_list_rank_img);
                        // rank is ratenums divided by rates; only exact values 1 to 5 get the
                        // matching icon, e.g. 12 / 3 gives 4. Fractions such as 3.5, other values,
                        // missing fields and a zero rates all fall back to rank_num_1.
                        if(results.get(position).getRatenums() != null && results.get(position).getRates() != null && Double.parseDouble(results.get(position).getRates()) > 0){
                        	   double rank = Double.parseDouble(results.get(position).getRatenums()) / Double.parseDouble(results.get(position).getRates());
                        	   if(rank == 1){
                        	           rankImg.setImageResource(R.drawable.rank_num_1);
                        	   } else if(rank == 2){
                        		       rankImg.setImageResource(R.drawable.rank_num_2);
                        	   } else if(rank == 3){
                        		       rankImg.setImageResource(R.drawable.rank_num_3);
                        	   } else if(rank == 4){
                        		       rankImg.setImageResource(R.drawable.rank_num_4);
                        	   } else if(rank == 5){
                        		       rankImg.setImageResource(R.drawable.rank_num_5);
                        	   } else {
                        		       rankImg.setImageResource(R.drawable.rank_num_1);
                        	   }
                        } else {
                        	rankImg.setImageResource(R.drawable.rank_num_1);
                        }
                        
                        TextView expireDate = (TextView)convertView.findViewById(R.id.include_item_list_text);
                        expireDate.setText(results.get(position).getDate());
                
                        aq.recycle(convertView);
                        Bitmap placeholder = aq.getCachedImage(getdefaultImg(results.get(position).getTrade()));
                        
                        // A coupon with no picture URL shows only the placeholder for its trade.
                        if (results.get(position).getPicUrl() != null  && (!results.get(position).getPicUrl().equals(""))) {
                               aq.id(R.id.include_item_list_sku_img).image(results.get(position).getPicUrl(), true, true, 0,getdefaultImg(results.get(position).getTrade()),
                                             placeholder, 0);
                        } else {
                               aq.id(R.id.include_item_list_sku_img).image(placeholder);
                        }
                
                        // 下拉自动翻页
                        if((position == results.size()-1) && !isLoadData && (tmpResults == null || tmpResults.size() >= KayouConstants.PAGE_SIZE)) {
                               isLoadData = true;
                               pageNum++; // 翻页
                               Thread thread = new Thread(UserCouponListActivity.this);
                               thread.start();
                        }
                        return convertView;
                 }
          }
 }
