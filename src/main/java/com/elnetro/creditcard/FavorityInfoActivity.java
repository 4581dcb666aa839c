/*
 * Shows the signed-in user's favorite coupons as a paged list and lets them delete several
 * favorites at once. Each page is fetched on a background thread by run(), which stores the rows
 * in tmpResults and posts a code to the handler: 1 replaces the list, 2 appends, -2 means the page
 * was empty, -1 means the request failed, and 3 means deletion finished. Paging is driven by the
 * adapter: binding the last row increments pageNum and starts run() again. isLoadData stops
 * fetches and button presses from overlapping, and isNewLoad marks a fetch whose result must
 * replace the list from page 0.
 */
package com.elnetro.creditcard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import java.util.ArrayList;
import java.util.HashMap;

/**
 * run() is the page fetch, and the same instance is started from onCreate, from handler case 3 and
 * from the adapter.
 */
public class FavorityInfoActivity extends BaseActivity implements Runnable{

		
	private ListAdapter adapter;
	private ProgressBar progressBar;
	private LayoutInflater inflater;
	private Button backBtn, editBtn;
    private ListView listView;
    private ArrayList<SearchCoupon> results, tmpResults;
	private View footerView;
	private TextView footerViewText;
	/**
	 * isLoadData is set before each fetch or deletion thread starts and cleared by the handler;
	 * hasNextData tells whether the footer row is in the list; canEdit is edit mode; canCancel
	 * lets the deletion loop stop after a failed request.
	 */
	private boolean isLoadData, isNewLoad, hasNextData, canEdit, canCancel;
	private ImageView adImageView;
	
	/**
	 * Rebuilt on each confirming press and read by the deletion thread, so it must not be replaced
	 * while that thread runs.
	 */
	private ArrayList<String> couponIdList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favority_info);
		inflater = (LayoutInflater)   getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        listView = (ListView) findViewById(R.id.favorite_item_list);
        backBtn = (Button) findViewById(R.id.btn_back);
        editBtn = (Button) findViewById(R.id.btn_edit);
        adImageView = (ImageView) findViewById(R.id.ad_image);
        adImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
		        bundle.putString("webLink", KayouConstants.AD_WEB_ADDR);
				startActivity(new Intent(getApplicationContext(), WebViewActivity.class).putExtras(bundle));
			}
		});
        
		// The footer is attached only while more pages are expected; the handler adds and removes
		// it.
		footerView=((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.include_common_item_list_footer, null);
		footerViewText = (TextView)footerView.findViewById(R.id.include_item_list_sku_footer_title); 
		footerViewText.setText("正在加载信息，请稍等......");
        
        editBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Presses are ignored while a fetch or deletion is in progress.
				if (!isLoadData){
					if (canEdit){
						
			        	couponIdList = new ArrayList<String>();
			        	if (results != null){
			        		for (SearchCoupon searchCoupon: results){
			        			if (searchCoupon.isChoosed()){
			        				couponIdList.add(searchCoupon.getId());
			        			}
			        		}
			        	}
			        	// For example, two chosen rows open the confirm dialog, while zero chosen
			        	// rows just leave edit mode and restore the edit button image.
			        	if (couponIdList.size() > 0){
			        		new AlertDialog.Builder(FavorityInfoActivity.this)
							.setTitle("提示")
							.setMessage("您确定要删除吗？")
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
					
										public void onClick(DialogInterface dialog,int which) {}
			
									}).setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
					
										public void onClick(	DialogInterface dialog,	int whichButton) {
											canCancel = true;
											// The flags are set before the thread starts so
											// further presses are ignored and the reload after
											// message 3 replaces the list.
											isLoadData = true;
											isNewLoad = true;
											progressBar.setVisibility(View.VISIBLE);
											new Thread(new Runnable(){

												@Override
												public void run() {
													for (String couponId : couponIdList){
														// doUnfavoriteCoupon clears canCancel on an
														// IOException, so the remaining ids are skipped and
														// message 3 is never sent; the -1 it posted already
														// ends the loading state.
														if (!canCancel) return;
														doUnfavoriteCoupon(couponId);
													}
													// Sent only after every request has returned, and it
													// triggers a reload from page 0.
													handler.sendEmptyMessage(3);	
												}
												
											}).start();
	        							}
									}).show();
			        	}
			        	else {
			        		canEdit = !canEdit;
							editBtn.setBackgroundResource(R.drawable.edit_btn_selected);
			        	}
					}
					else {
						// Entering edit mode swaps the button to the delete image; a later press
						// with nothing chosen swaps it back.
						canEdit = !canEdit;
						editBtn.setBackgroundResource(R.drawable.top_delete_btn_selected);
					}
				}
			}
		});
        
        backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
        });
        
        progressBar.setVisibility(View.VISIBLE);
        // Set before the thread starts so the handler and adapter treat a load as already running.
        isLoadData = true;
		Thread thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * Zero-based page index; run() turns it into an offset, e.g. page 2 asks for rows starting at
	 * 2 * PAGE_SIZE.
	 */
	private Integer pageNum = 0; //分页查询信息
	
	@Override
	public void run() {
		// A reload always restarts at the first page.
		if (isNewLoad){
			pageNum = 0;
		}
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("uid", GlobalProperties.userId);
			params.put("offset", String.valueOf(pageNum * KayouConstants.PAGE_SIZE));
			params.put("limit", String.valueOf(KayouConstants.PAGE_SIZE));
			tmpResults = KayouJsonUtil.parseFavorityCoupon(KayouUtil.getApiItemsResponse(params, "coupon/favorites"));
			// A null parse result is treated the same as a network failure (-1), and a failed
			// later page is asked for again. An empty list is reported as -2.
			if (tmpResults == null){
				if (pageNum > 0) pageNum--;
				handler.sendEmptyMessage(-1);
			}
			else if (tmpResults.size() == 0){
			    handler.sendEmptyMessage(-2);
			} else {
				// The list is replaced when nothing is shown yet or this is a reload; otherwise
				// the page is appended.
				if (results == null || isNewLoad){
					handler.sendEmptyMessage(1);
				}
				else {
					handler.sendEmptyMessage(2);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (pageNum > 0) pageNum--;
			handler.sendEmptyMessage(-1);
		}
	}
	
	/**
	 * The response is discarded, so only an IOException counts as a failure.
	 */
	private void doUnfavoriteCoupon(String couponId){
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("uid", GlobalProperties.userId);
			params.put("couponid", couponId);
			KayouUtil.getApiItemsResponse(params, "coupon/unfavorite");
		} catch (IOException e) {
			e.printStackTrace();
			canCancel = false;
			handler.sendEmptyMessage(-1);
		}
	}
	
	/**
	 * Runs on the thread that built the activity, so every view change and every write to results
	 * happens there and not on the fetch threads.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Every message but the 10/11 ad-visibility messages clears the loading flag and hides
			// the progress bar.
			if (msg.what != 10 && msg.what != 11){
				isLoadData = false;
				progressBar.setVisibility(View.GONE);
			}
			if (msg.what == -1){
				// The toast appears only when nothing is on screen. A failed later page stays
				// silent, and because run() stepped pageNum back, the next bind of the last row
				// asks for it again.
				if (results == null){
					Toast.makeText(getApplicationContext(), "服务器无响应，请稍候再试～", Toast.LENGTH_SHORT).show();
				}
			} 
			else if (msg.what == 1) {
				// A short page is the last one. Removing the footer before adding it keeps a
				// reload from attaching it twice.
				if (tmpResults.size() < KayouConstants.PAGE_SIZE){
					hasNextData = false;
					listView.removeFooterView(footerView);
				}
				else {
					hasNextData = true;
					listView.removeFooterView(footerView);
					listView.addFooterView(footerView);
				}
				// Each type-1 result installs a new adapter and new click and scroll listeners.
				results = tmpResults;
				adapter = new ListAdapter();
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// When the footer is present, position == results.size() is the footer
						// row, and clicks on it are ignored.
						if (!(position == results.size() && hasNextData)){
							if (!canEdit){
								Bundle bundle = new Bundle();
								ImageView itemImage = (ImageView) view.findViewById(R.id.include_item_list_sku_img);
								// The row's current image is handed to the next screen through the
								// global.
								GlobalProperties.itemImg = itemImage.getDrawable();
								SearchCoupon coupon = results.get(position);
								bundle.putSerializable("coupon", coupon);
								bundle.putString("couponId", results.get(position).getId());
								bundle.putBoolean("isFavorite", true);
								startActivity(new Intent(getApplicationContext(), CouponInfoActivity.class).putExtras(bundle));
							}
							else {
								// Toggling the choice and redrawing changes the row's check image
								// in getView.
								if (results.get(position).isChoosed()){
									results.get(position).setChoosed(false);
								}
								else {
									results.get(position).setChoosed(true);
								}
								adapter.notifyDataSetChanged();
							}
						}
					}
				});
				listView.setOnScrollListener(new OnScrollListener() {

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
					}

					@Override
					public void onScrollStateChanged(AbsListView view,  int scrollState) {
						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
							// Going from GONE to INVISIBLE right away makes later idle events fail
							// this check, so the fade-in starts only once; message 10 makes the
							// view visible when the 500 ms fade ends.
							if (adImageView.getVisibility() == View.GONE){
								adImageView.setVisibility(View.INVISIBLE);
								Animation hideAction = new AlphaAnimation(0.0f, 1.0f);
								hideAction.setDuration(500);
								adImageView.startAnimation(hideAction);
								Message msg = new Message();
								msg.what = 10;
								handler.sendMessageDelayed(msg, 500);
							}
						}
						else {
							// Message 11 sets GONE after the fade-out, which lets the next idle
							// state fade the image back in.
							if (adImageView.getVisibility() == View.VISIBLE){
								Animation hideAction = new AlphaAnimation(1.0f, 0.0f);
								hideAction.setDuration(500);
								adImageView.startAnimation(hideAction);
								Message msg = new Message();
								msg.what = 11;
								handler.sendMessageDelayed(msg, 500);
							}
						}						
					}
				
				});
			}
			else if (msg.what == 2){
				if (tmpResults.size() < KayouConstants.PAGE_SIZE){
					hasNextData = false;
					listView.removeFooterView(footerView);
				}
				results.addAll(tmpResults);
				adapter.notifyDataSetChanged();
			}
			else if (msg.what == -2){
				hasNextData = false;
				listView.removeFooterView(footerView);
				// A reload that finds nothing, such as after the last favorite is deleted, empties
				// the list; the adapter reads the results field, so it sees the new empty list.
				if (results != null && isNewLoad){
					results = new ArrayList<SearchCoupon>();
					adapter.notifyDataSetChanged();
				}
				// An empty later page only ends the paging.
				if (results == null || isNewLoad){
					Toast.makeText(getApplicationContext(), "对不起，找不到相关数据～", Toast.LENGTH_SHORT).show();
				}
			}
			else if (msg.what == 3){
				// The top of this method has just cleared isLoadData; setting it again means the
				// final check leaves isNewLoad true, so the result of this reload replaces the
				// list.
				isLoadData = true;
				isNewLoad = true;
				progressBar.setVisibility(View.VISIBLE);
				Thread thread = new Thread(FavorityInfoActivity.this);
				thread.start();
				Toast.makeText(getApplicationContext(), "选中的优惠券删除成功～", Toast.LENGTH_SHORT).show();
			}
			else if (msg.what == 10){
				adImageView.setVisibility(View.VISIBLE);
			}
			else if (msg.what == 11){
				adImageView.setVisibility(View.GONE);
			}
			// isNewLoad lasts until a fetch result arrives with no further load running.
			if (!isLoadData){
				isNewLoad = false;
			}
		};
	};
    
	/**
	 * Reads the enclosing results field on every call, so it follows replacements of the list.
	 */
	private class ListAdapter extends BaseAdapter{
		public int getCount() {
 			return results.size();
		}
 		public Object getItem(int position) {
 			return position;
		}
 		public long getItemId(int position) {
 			return position;
		}
 		public View getView(int position, View convertView, ViewGroup parent) {
 	    	if (convertView == null){
                convertView = inflater.inflate(R.layout.include_search_coupon_item_list, null); 
    		}
	    	TextView itemName =  (TextView) convertView.findViewById(R.id.include_item_list_title); 			
 		    itemName.setText(results.get(position).getTitle());
 		    
 		    // Distance is shown only when both stored coordinates are positive, so 0.0 counts as
 		    // "no fix", and the coupon has both of its own.
 		    if (GlobalProperties.latitude > 0.0 && GlobalProperties.longitude > 0.0
 		    		&& !TextUtils.isEmpty(results.get(position).getLongitude()) && !TextUtils.isEmpty(results.get(position).getLatitude())){
	 		    TextView distance =  (TextView) convertView.findViewById(R.id.include_item_list_distance); 			
	 		    distance.setText((int) KayouUtil.GetDistanceWithdrift(GlobalProperties.longitude, GlobalProperties.latitude, Double.parseDouble(results.get(position).getLongitude()), Double.parseDouble(results.get(position).getLatitude())) + "米");
 		    }

 		    ImageView rankImg =  (ImageView) convertView.findViewById(R.id.include_item_list_rank_img); 		
 		    if (results.get(position).getRatenums() != null && results.get(position).getRates() != null
 		    		&& Double.parseDouble(results.get(position).getRates()) > 0){
		    	// For example, 12 / 4 = 3 shows rank_num_3, while a non-integer such as 7 / 2 =
		    	// 3.5, or a value outside 1–5, falls back to rank_num_1.
		    	double rank =  Double.parseDouble(results.get(position).getRatenums()) / Double.parseDouble(results.get(position).getRates());
		    	if (rank == 1){
		    		rankImg.setImageResource(R.drawable.rank_num_1);
		    	}
		    	else if (rank == 2){
		    		rankImg.setImageResource(R.drawable.rank_num_2);
		    	}
		    	else if (rank == 3){
		    		rankImg.setImageResource(R.drawable.rank_num_3);
		    	}
		    	else if (rank == 4){
		    		rankImg.setImageResource(R.drawable.rank_num_4);
		    	}
		    	else if (rank == 5){
		    		rankImg.setImageResource(R.drawable.rank_num_5);
		    	}
		    	else {
		    		rankImg.setImageResource(R.drawable.rank_num_1);
		    	}
 		    }
 		    else {
 		    	rankImg.setImageResource(R.drawable.rank_num_1);
 		    }
 		    
	 		TextView expireDate =  (TextView) convertView.findViewById(R.id.include_item_list_text); 			
	 		expireDate.setText(results.get(position).getDate());
	 		
	 		ImageView rightImg =  (ImageView) convertView.findViewById(R.id.include_item_list_right_img); 
	 		if (results.get(position).isChoosed()){
	 			rightImg.setImageResource(R.drawable.item_list_img_right2);
	 		}
	 		else {
	 			rightImg.setImageResource(R.drawable.item_list_img_right);
	 		}
	 		
		    aq.recycle(convertView);
 		    // The placeholder image is chosen from the coupon's trade category and is also used
 		    // when the coupon has no picture URL.
 		    Bitmap preset = aq.getCachedImage(getdefaultImg(results.get(position).getTrade()));
 		    if (results.get(position).getPicUrl() != null && !results.get(position).getPicUrl().equals("")){
 		    	aq.id(R.id.include_item_list_sku_img).image(results.get(position).getPicUrl(), true, true, 0, getdefaultImg(results.get(position).getTrade()), preset, 0);
 		    }
 		    else {
 		    	aq.id(R.id.include_item_list_sku_img).image(preset);
 		    }
 		    // Binding the last row starts loading the next page, but only while no load is running
 		    // and the previous batch was a full 10 or failed.
 		    if (position == results.size() - 1 && !isLoadData && (tmpResults == null || tmpResults.size() >= KayouConstants.PAGE_SIZE)){
				  isLoadData = true;
				  // run() turns the incremented page into the next offset.
				  pageNum = pageNum + 1;
				  new Thread(FavorityInfoActivity.this).start();
			}
 		    return convertView;
 	    }
}
	/**
	 * Maps each of the seven known trade labels to default_img_1 through default_img_7; a null,
	 * empty or unknown label gives default_img_0.
	 */
	private int getdefaultImg(String trade){
		  if(trade != null && !trade.equals("")){
			   return (trade.equals("餐饮美食"))?R.drawable.default_img_1:
				   (trade.equals("旅游住宿"))?R.drawable.default_img_2:
				   (trade.equals("美容健身"))?R.drawable.default_img_3: 
				   (trade.equals("生活服务"))?R.drawable.default_img_4:
				   (trade.equals("时尚购物"))?R.drawable.default_img_5:
				   (trade.equals("休闲娱乐"))?R.drawable.default_img_6:
				   (trade.equals("医疗教育"))?R.drawable.default_img_7:R.drawable.default_img_0;
				}
			return R.drawable.default_img_0;
	}
}
