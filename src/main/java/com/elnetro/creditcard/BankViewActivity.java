/*
 * Shows the bank names on two swipeable grid pages in a ViewFlipper: nine on the first and five on
 * the second. Both grids pass their touches to one GestureDetector, whose onFling switches the
 * page and keeps pageNum in step. Tapping a cell toggles checkArray, updates chooseCardNum and
 * swaps the focus drawables of the two buttons. Button 1 submits the ticked banks and is active
 * only when some are ticked; button 2 submits every bank and is active only when none are ticked.
 * Each submission runs on a worker thread, which may first register a user and then reports back
 * to the main thread through handler.
 */
package com.elnetro.creditcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.elnetro.creditcard.model.GlobalProperties;
import com.elnetro.creditcard.util.KayouJsonUtil;
import com.elnetro.creditcard.util.KayouUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;

public class BankViewActivity extends Activity implements GestureDetector.OnGestureListener {

	/**
	 * Read from the "type" extra of the launching intent; the value 2 makes doSetCardBank register
	 * a user id before sending the banks.
	 */
	private int btype;
	private GestureDetector gd;
	private ViewFlipper flipper;
	private ImageView bankBtn1;
	private ImageView bankBtn2;
	private LayoutInflater inflater;
	private View view1;
	private View view2;
	private ImageView viewStatus;
	private ProgressBar progressBar;
	private ItemAdapter adapter1;
	private ItemAdapter adapter2;
	/**
	 * 1 or 2, mirroring which flipper child is shown; onFling and doItemClickAction both rely on
	 * it.
	 */
	private int pageNum = 1;
	/**
	 * Always the number of true entries in checkArray, kept in step only by doItemClickAction.
	 */
	private int chooseCardNum = 0;
	private String[] itemNameList;
	private SharedPreferences settings;
	
	/**
	 * Created in an activity field, so it runs on the main thread. Workers post -1 for a failure,
	 * which shows a toast, or 1 for success, which opens DesktopViewActivity and finishes. Either
	 * message hides the progress bar.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			
			progressBar.setVisibility(View.GONE);
			
			if(msg.what == -1){
				Toast.makeText(getApplicationContext(), "服务器无响应，请稍候再试～", Toast.LENGTH_SHORT).show();
			}else if(msg.what == 1){
				startActivity(new Intent(getApplicationContext(), DesktopViewActivity.class));
				BankViewActivity.this.finish();
			}
			
		}
	};
	
	/**
	 * Index-aligned with itemNameList and checkArray: 14 entries, addressed as pageIdx * 9 +
	 * position.
	 */
	private int[] iconArray = new int[]{
									R.drawable.bank_icon_0,
									R.drawable.bank_icon_1,
									R.drawable.bank_icon_2,
									R.drawable.bank_icon_3,
									R.drawable.bank_icon_4,
									R.drawable.bank_icon_5,
									R.drawable.bank_icon_6,
									R.drawable.bank_icon_7,
									R.drawable.bank_icon_8,
									R.drawable.bank_icon_9,
									R.drawable.bank_icon_10,
									R.drawable.bank_icon_11,
									R.drawable.bank_icon_12,
									R.drawable.bank_icon_13
									};

	private boolean[] checkArray = new boolean[14];

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bank_view);
        
        itemNameList = getResources().getStringArray(R.array.bank_item_name_array);
        
        settings = getSharedPreferences("kayouParamsSave", MODE_PRIVATE);
        
        Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras; if the "type" key is absent, the value read is
		// 0.
		btype = extras.getInt("type");
        
        inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        flipper = (ViewFlipper)findViewById(R.id.body_view);
        bankBtn1 = (ImageView) this.findViewById(R.id.bank_btn_1);
        bankBtn2 = (ImageView) this.findViewById(R.id.bank_btn_2);
        viewStatus = (ImageView) this.findViewById(R.id.view_status);
        progressBar = (ProgressBar)this.findViewById(R.id.progressBar);
        
        // The activity is its own listener; only onFling acts, and the other callbacks return
        // false or do nothing.
        gd = new GestureDetector(this);
        
        bankBtn1.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	
            	if(chooseCardNum == 0) return;
            	
            	progressBar.setVisibility(View.VISIBLE);
            	
            	// The network calls run off the main thread; results reach the views only through
            	// handler messages.
            	new Thread(new Runnable() {

    				@Override
    				public void run() {
    					doSetCardBank(1);
    				}
    				
    			}).start();
            }
        });
        
        bankBtn2.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	if(chooseCardNum > 0) return;
            	
            	progressBar.setVisibility(View.VISIBLE);
            	
            	new Thread(new Runnable() {

    				@Override
    				public void run() {
    					doSetCardBank(0);
    				}
    				
    			}).start();
            }
        });
        
        view1 = inflater.inflate(R.layout.include_bank_item_main_view, null);
        GridView gv = (GridView)view1.findViewById(R.id.bank_grid_view);
        
        // onDown returns false, so the detector does not consume a touch-down; the grid still
        // receives it and item clicks work. Only a qualifying fling returns true.
        gv.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gd.onTouchEvent(event);
			}
		});
        
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				doItemClickAction(position);
				
			}
		});
        
        // Page 0 shows the 9 banks at indexes 0 to 8; adapter2 below shows the 5 at indexes 9 to
        // 13.
        adapter1 = new ItemAdapter(9, 0);
        
        gv.setAdapter(adapter1);
        
        view2 = inflater.inflate(R.layout.include_bank_item_main_view, null);
        GridView gv2 = (GridView)view2.findViewById(R.id.bank_grid_view);
        
        gv2.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gd.onTouchEvent(event);
			}
		});
        
        gv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// 第二页的位置从第10个银行开始
				doItemClickAction(position+9);
				
			}
		});
        
        adapter2 = new ItemAdapter(5, 1);
        
        gv2.setAdapter(adapter2);

        flipper.addView(view1);
        flipper.addView(view2);
    }
	
	/**
	 * Runs on a worker thread. type 0 sends every bank name; any other value sends only the ticked
	 * ones and saves them. Exactly one handler message reports the outcome, either here or from
	 * doUserRegister.
	 */
	private void doSetCardBank(int type){
		
		//btype为2时需要先注册uid
		if(btype == 2){
			// A failed registration has posted -1, so the banks are not sent without a user id.
			if(!doUserRegister()) return;
		}
		
		try {
			//type=0表示不选择信用卡，提交全部银行；否则提交选中的银行
			StringBuffer sb = new StringBuffer();
			StringBuffer sb2 = new StringBuffer();
			sb.append("token=").append("token");
			sb.append("&uid=").append(GlobalProperties.userId);
			
			int bankNum = 0;
			
			if(type == 0){
				for (String bName : itemNameList) {
					// Names are URL-encoded as UTF-8 for the request body, while sb2 keeps them
					// raw because BankListActivity matches the saved string by substring.
					sb.append("&bank=").append(URLEncoder.encode(bName, "utf-8"));
					bankNum ++;
				}
				
			}else{
				for(int i=0;i<checkArray.length;i++){
					if (checkArray[i]) {
						sb.append("&bank=").append(URLEncoder.encode(itemNameList[i], "utf-8"));
						
						sb2.append("&bank=").append(itemNameList[i]);
						
						bankNum ++;
					}
				}
			}
			
			// Preferences are written before the request, so they persist even if the server call
			// fails. Sending all banks (type 0) leaves any earlier "bankItems" value unchanged.
			if(type == 1){
				//保存选中的银行设置
				SharedPreferences.Editor editor = settings.edit();
							
				if(chooseCardNum == 1){
					editor.putBoolean("isOneBank", true);
				}else{
					editor.putBoolean("isOneBank", false);
				}
				
				editor.putString("bankItems", sb2.toString());
				
				editor.commit();
				
			}
			
			// Only the exact string "success" counts as success; null, empty or any other result
			// posts -1.
			String result = KayouJsonUtil.parseSetBank(KayouUtil.getApiItemsResult(sb.toString(),"user/banks"));
			if(result != null && !result.equals("")){
				
				if(result.equals("success")){
					handler.sendEmptyMessage(1);
				}else{
					handler.sendEmptyMessage(-1);
				}
			}else{
				handler.sendEmptyMessage(-1);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			
			handler.sendEmptyMessage(-1);
		}
	}
	
	private void doItemClickAction(int idx){
		
		// The guard rejects indexes past 13. With grids of 9 and 5 cells and an offset of 9, taps
		// produce at most 13.
		if(idx <= checkArray.length -1){
			if(checkArray[idx]){
				
				checkArray[idx] = false;
				chooseCardNum --;
			}else{
				
				checkArray[idx] = true;
				chooseCardNum ++;
			}
			
			// Focus follows the only button that will act: button 1 when at least one bank is
			// ticked, otherwise button 2.
			if(chooseCardNum > 0){
				bankBtn1.setBackgroundResource(R.drawable.bank_btn_1_focus);
				bankBtn2.setBackgroundResource(R.drawable.bank_btn_2);
			}else{
				bankBtn1.setBackgroundResource(R.drawable.bank_btn_1);
				bankBtn2.setBackgroundResource(R.drawable.bank_btn_2_focus);
			}
			
			// Only the visible page's adapter is refreshed, because the tap came from the grid on
			// that page.
			if(pageNum == 1){
				adapter1.notifyDataSetChanged();
			}else{
				adapter2.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Sends the stored IMEI and stores a non-empty result as GlobalProperties.userId. On failure
	 * it posts -1 itself and returns false, so the caller stops without posting again.
	 */
	private boolean doUserRegister(){
		
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("imei", GlobalProperties.imei);
			String result = KayouJsonUtil.parseUserRegister(KayouUtil.getApiItemsResponse(params, "user/register"));
			if(result != null && !result.equals("")){
				GlobalProperties.userId = result;
				return true;
			}else{
				handler.sendEmptyMessage(-1);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(-1);
		}
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		boolean result = false;
		// A swipe needs more than 120 px of horizontal travel, and the pageNum guards allow a
		// right swipe only on page 2 and a left swipe only on page 1. For example, on page 1 with
		// e1.x=300 and e2.x=100, the distance is 200 > 120, so the flipper calls showNext and
		// pageNum becomes 2.
		if(e2.getX() - e1.getX() > 120 && pageNum == 2){
			// 从左向右滑动（左进右出） 
			this.flipper.setInAnimation(AnimationUtils.loadAnimation(this
					.getApplicationContext(), R.anim.right_in));
			this.flipper.setOutAnimation(AnimationUtils.loadAnimation(this
					.getApplicationContext(), R.anim.right_out));
			this.flipper.showPrevious();
			
			if(pageNum==1){
				pageNum = 2;
				viewStatus.setBackgroundResource(R.drawable.bank_view_status_2);
			}else{
				pageNum = 1;
				viewStatus.setBackgroundResource(R.drawable.bank_view_status_1);
			}
			
			result = true;
		}else if(e1.getX() - e2.getX() > 120 && pageNum == 1){
			// 从右向左滑动（右进左出）
			this.flipper.setInAnimation(AnimationUtils.loadAnimation(this
					.getApplicationContext(), R.anim.left_in));
			this.flipper.setOutAnimation(AnimationUtils.loadAnimation(this
					.getApplicationContext(), R.anim.left_out));
			this.flipper.showNext();
			
			if(pageNum==1){
				pageNum = 2;
				viewStatus.setBackgroundResource(R.drawable.bank_view_status_2);
			}else{
				pageNum = 1;
				viewStatus.setBackgroundResource(R.drawable.bank_view_status_1);
			}
			
			result = true;
		}
		
		return result;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	 private class ItemAdapter extends BaseAdapter {

		private int listSize;
		private int pageIdx;
		
		/**
		 * size is the cell count of this page and idx its page index, which shifts every lookup by
		 * idx * 9.
		 */
		public ItemAdapter(int size, int idx){
			listSize = size;
			pageIdx = idx;
		}
		
        @Override
        public int getCount() {
            return listSize;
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
                convertView = inflater.inflate(R.layout.include_bank_item, null);
            }

            TextView itemName= (TextView) convertView.findViewById(R.id.main_item_text);
            // For example, on page index 1 at position 4, the name, icon and check flag all come
            // from index 13.
            itemName.setText(itemNameList[pageIdx * 9 + position]);

            ImageView itemImg = (ImageView) convertView.findViewById(R.id.main_item_img);
            itemImg.setImageResource(iconArray[pageIdx * 9 + position]);
            
            ImageView viewCheck = (ImageView) convertView.findViewById(R.id.item_check_img);
            
            if(checkArray[pageIdx * 9 + position]){
            	viewCheck.setVisibility(View.VISIBLE);
            }else{
            	viewCheck.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
	
}
