/*
 * Lets the user tick banks in a list and publishes that choice for other screens. onCreate picks
 * the initial ticks in priority order: a pending search choice in GlobalProperties, then the saved
 * "bankItems" preference, otherwise every bank. Tapping a row flips its flag in chooseArray and
 * redraws the list. The OK button joins the ticked names into GlobalProperties.searchBankStr and,
 * only when needSaveBankList is set, writes them and a single-bank flag to preferences before
 * finishing.
 */
package com.elnetro.creditcard;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnetro.creditcard.model.GlobalProperties;

public class BankListActivity extends Activity {
    
	private ListView listView;
	private Button backBtn;
	/**
	 * Index-aligned with itemArray, so the bank name resource must hold at most 14 entries; the
	 * loops index this array by itemArray positions.
	 */
	private boolean[] chooseArray = new boolean[14];
	private ListAdapter adapter;
	private LayoutInflater inflater;
	private Button okBtn;
	private String[] itemArray;
	private String bankItems;
	private SharedPreferences settings;
	
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bank_list);
        
        settings = getSharedPreferences("kayouParamsSave", MODE_PRIVATE);
        // Null when nothing has been saved; the OK handler writes null when no bank is ticked,
        // which also leads back to the all-ticked default.
        bankItems = settings.getString("bankItems", null);
        
        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       
        
        itemArray = getResources().getStringArray(R.array.bank_item_name_array);
    
        listView = (ListView)findViewById(R.id.bank_item_list);
        
        // A choice from a search screen takes priority over saved settings and is consumed once,
        // because both branches below clear the flag.
        if(GlobalProperties.searchBankStr != null && GlobalProperties.isChooseSearchBank){
     		GlobalProperties.isChooseSearchBank = false;
     		//设置被选中的状态
     		for(int i=0;i<itemArray.length;i++){
     			// Matching is by substring of the whole comma-joined string, so a name contained
     			// in another selected name is also ticked.
     			if(GlobalProperties.searchBankStr.indexOf(itemArray[i]) >= 0){
     				chooseArray[i] = true;
     			}
     		}
     	}else if(GlobalProperties.searchBankStr == null && GlobalProperties.isChooseSearchBank){
     		GlobalProperties.isChooseSearchBank = false;
     		//设置所有状态都为被选中
     		for(int i=0;i<chooseArray.length;i++){
				chooseArray[i] = true;
			} 		
     	}else if(bankItems != null){
     		
     		//初始化用户卡片状态
     		initBankStatus();
     		
     	}else{
     		//设置所有状态都为被选中
     		for(int i=0;i<chooseArray.length;i++){
				chooseArray[i] = true;
			}
     	}
        
        adapter = new ListAdapter();
        
        backBtn = (Button) this.findViewById(R.id.btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BankListActivity.this.finish();
				
			}
		});
        
        okBtn = (Button) this.findViewById(R.id.btn_favorite);
        okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// sb builds the comma form kept in memory and sb2 the "&bank=" form saved to
				// preferences. For example, ticking A and C gives ",A,C", which becomes "A,C", and
				// "&bank=A&bank=C".
				StringBuffer sb = new StringBuffer();
				StringBuffer sb2 = new StringBuffer();
				int chooseCardNum = 0;
				
				for(int i=0;i<itemArray.length;i++){
					if(chooseArray[i]){
						sb.append(",").append(itemArray[i]);
						
						sb2.append("&bank=").append(itemArray[i]);
						
						chooseCardNum ++;
					}
				}
				
				if (sb.length() > 0) {
					// substring(1) drops the leading comma left by the first append.
					GlobalProperties.searchBankStr = sb.toString().substring(1);
				}else{
					GlobalProperties.searchBankStr = null;
				}
				
				//need to update user card settings
				if(GlobalProperties.needSaveBankList){
					// The flag is cleared here, so only the first OK after it was set writes
					// preferences.
					GlobalProperties.needSaveBankList = false;
					
					SharedPreferences.Editor editor = settings.edit();
				
					if(sb2.length() > 0){
						editor.putString("bankItems", sb2.toString());
					}else{
						editor.putString("bankItems", null);
					}
					
					// isOneBank is true only when exactly one bank is ticked; zero or several give
					// false.
					if(chooseCardNum == 1){
						editor.putBoolean("isOneBank", true);
					}else{
						editor.putBoolean("isOneBank", false);
					}
					
					// commit writes synchronously, so the values are stored before finish returns
					// to the previous screen.
					editor.commit();
					
				}
				
				BankListActivity.this.finish();
				
			}
		});
        
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	        @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	        	if (chooseArray[position] == true){
	        		chooseArray[position] = false;
	        	}else{
	        		chooseArray[position] = true;
	        	}
	        	
	        	adapter.notifyDataSetChanged();
            }
        });
        
    }
	
	/**
	 * Only sets flags to true; entries start false, so banks whose name does not occur in the
	 * saved "&bank=" string stay unticked.
	 */
	private void initBankStatus(){
		
		for(int i=0;i<itemArray.length;i++){
			if(bankItems.indexOf(itemArray[i]) >= 0){
				chooseArray[i] = true;
			}
		}
		
	}
	
	
	 private class ListAdapter extends BaseAdapter {

	        @Override
	        public int getCount() {
	            return itemArray.length;
	        }

	        @Override
	        public Object getItem(int position) {
	            // The item is just the position; rows read itemArray and chooseArray directly by
	            // index.
	            return position;
	        }

	        @Override
	        public long getItemId(int position) {
	            return position;
	        }

	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	            // Recycled rows keep their old check visibility, so getView sets it explicitly in
	            // both branches.
	            if (convertView == null) {
	                convertView = inflater.inflate(R.layout.include_industry_item_list, null);
	            }

	            TextView titleView = (TextView) convertView.findViewById(R.id.include_item_list_title);
	            titleView.setText(itemArray[position]);
	            ImageView chooseImage= (ImageView) convertView.findViewById(R.id.choose_img);
	                	
	            if (chooseArray[position]){
		           chooseImage.setVisibility(View.VISIBLE);
	            }else{
	            	chooseImage.setVisibility(View.GONE);
	            }  
	            return convertView;
	        }
	 }
	 
}
