/*
 * Sets up a search filter screen whose bank, city and category choices live in static fields of
 * GlobalProperties, so other screens read and change the same values. onCreate fills the bank
 * filter from the saved "bankItems" preference, or from every name in the bank resource array when
 * nothing is saved, and copies the current city into the city filter. Its buttons open the bank,
 * city and industry pickers or the coupon result list. onResume runs again each time a picker
 * closes and redraws the three summary texts from the shared fields, so a choice made elsewhere
 * shows here.
 */
package com.elnetro.creditcard;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elnetro.creditcard.model.GlobalProperties;

/**
 * 搜索选择页面
 *
 */
public class SearchChooseActivity extends Activity {
	private Button userBtn1;
	private Button userBtn2;
	private Button userBtn3;
	private Button backBtn;
	private Button submitBtn;
	private TextView settingsText1;
	private TextView settingsText2;
	private TextView settingsText3;
	private String[] allBankArray;
	private SharedPreferences settings;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_choose);
        settings = getSharedPreferences("kayouParamsSave", MODE_PRIVATE);
        String bankItems = settings.getString("bankItems", null);
        settingsText1 = (TextView)findViewById(R.id.btn_user_settings_1_text);
        settingsText2 = (TextView)findViewById(R.id.btn_user_settings_2_text);
        settingsText3 = (TextView)findViewById(R.id.btn_user_settings_3_text);
        backBtn = (Button)this.findViewById(R.id.btn_back);
        submitBtn = (Button)this.findViewById(R.id.btn_submit);
        if(bankItems!=null){
        	// For a saved value of "&bank=A&bank=B" the split gives "", "A" and "B", which the
        	// loop joins to ",A,B".
        	String[] banks = bankItems.split("&bank=");
        	String tmpBank = null;
			for (String bank : banks) {
				if (tmpBank == null) {
					tmpBank = bank;
				}else{
					tmpBank = tmpBank + "," +bank;
				}
			}
			// An empty or null join leaves searchBankStr at whatever value it already had.
			if (tmpBank != null&&!tmpBank.equals("")){
				// Drops the first character, which is the comma after the empty leading piece in
				// the example above, giving "A,B".
				GlobalProperties.searchBankStr = tmpBank.substring(1, tmpBank.length());
			}

        }else{
        	// With no saved choice, every bank name from resources is used, and the joined string
        	// has no leading comma to drop.
        	allBankArray = getResources().getStringArray(R.array.bank_item_name_array);
        	String tmpBank = null;
        	for (String bank : allBankArray) {
				if (tmpBank == null) {
					tmpBank = bank;
				}else{
					tmpBank = tmpBank + "," +bank;
				}
			}
        	if (tmpBank != null&&!tmpBank.equals("")){
        		GlobalProperties.searchBankStr = tmpBank;
        	}
        }
        
        // The city filter is reset to the current city each time this screen is created, but only
        // when a current city is known.
        if (GlobalProperties.nowCity != null){
        	GlobalProperties.searchCityStr = GlobalProperties.nowCity;
        }
        
        backBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
        });
            
        submitBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
			      startActivity(new Intent(getApplicationContext(),SearchCouponListActivity.class));
			}
        });
        
        userBtn1 = (Button)findViewById(R.id.btn_user_settings_1);
        userBtn1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The flag is set before the bank list is started, so it is already true when that
				// screen opens.
				GlobalProperties.isChooseSearchBank = true;
			    startActivity(new Intent(getApplicationContext(),BankListActivity.class));
			}
        });
        userBtn2 = (Button)findViewById(R.id.btn_user_settings_2);
        userBtn2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
			    startActivity(new Intent(getApplicationContext(),CityListActivity.class));
			}
        });
        
        userBtn3 = (Button)findViewById(R.id.btn_user_settings_3);
        userBtn3.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(getApplicationContext(),IndustryListActivity.class));
			}
        });
        
        
     
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	if (GlobalProperties.searchBankStr != null){
        	// Up to two names are shown whole; longer lists show the first two, so "A,B,C" becomes
        	// "A,B...".
        	String[] tmp = GlobalProperties.searchBankStr.split(",");
        	if (tmp.length<=2){
        		settingsText1.setText(GlobalProperties.searchBankStr);
        	}else{
        		settingsText1.setText(tmp[0]+","+tmp[1]+"...");
        	}
    	}
    	
    	if (GlobalProperties.searchCityStr != null){
        	String[] tmp = GlobalProperties.searchCityStr.split(",");
        	if (tmp.length<=2){
        		settingsText2.setText(GlobalProperties.searchCityStr);
        	}else{
        		settingsText2.setText(tmp[0]+","+tmp[1]+"...");
        	}
    	}
    	
    	if (GlobalProperties.searchCateStr != null){
        	String[] tmp = GlobalProperties.searchCateStr.split(",");
        	if (tmp.length<=2){
        		settingsText3.setText(GlobalProperties.searchCateStr);
        	}else{
        		settingsText3.setText(tmp[0]+","+tmp[1]+"...");
        	}
    	}else{
    		// Only the category falls back to a fixed "all categories" label; a null bank or city
    		// field leaves its text as the layout set it.
    		settingsText3.setText("全部分类");
    	}
    	
    	
    }

}
