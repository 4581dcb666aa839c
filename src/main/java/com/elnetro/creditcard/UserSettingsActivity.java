/*
 * Lets the user choose banks, cities and a keyword and subscribe to matching offers on the server.
 * onCreate fills the shared GlobalProperties.searchBankStr and searchCityStr from saved
 * preferences, the bank resource list or the current city. The bank and city buttons open list
 * screens, and onResume then shows at most two entries of each. Confirming the dialog runs
 * doSubmitUserSettings on a new thread, which builds the form string for the "user/subscribe" call
 * and reports the outcome through handler; handler then shows a message, or saves the settings and
 * opens the coupon list.
 */
package com.elnetro.creditcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elnetro.creditcard.model.GlobalProperties;
import com.elnetro.creditcard.util.KayouJsonUtil;
import com.elnetro.creditcard.util.KayouUtil;

import java.io.IOException;
import java.net.URLEncoder;

public class UserSettingsActivity extends Activity {
	
	private Button backBtn;
	private Button favoriteBtn;
	private Button btnBank;
	private Button btnCity;
	private EditText keywordEdit;
	private ProgressBar progressBar;
	private SharedPreferences settings;
	private String bankItems;
	private String[] allBankArray;
	private TextView settingsText1;
	private TextView settingsText2;
	
	/**
	 * Copy of the submitted keyword, bank and location parameters, without token and uid. It is
	 * filled on the worker thread and read by handler on success, where it becomes the saved
	 * "userSettings" value.
	 */
	private StringBuffer userSettingsBuffer;
	
	/**
	 * Created on the main thread, so handleMessage runs there. Message codes are -1 for an
	 * IOException, 1 for an accepted submission, 2 for a rejected one and -5 for an empty keyword.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.GONE);
			
			if(msg.what == -1) {
				//服务器无响应，请稍候再试～
				Toast.makeText(getApplicationContext(), "服务器无响应，请稍候再试～", Toast.LENGTH_SHORT).show();
			}else if(msg.what == 1) {
				//提交定制信息成功，保存定制条件
				GlobalProperties.needRefreshSettingsInfo = true;
				
				String setStr = userSettingsBuffer.toString();
				// The stored form names the keyword "q" instead of "keyword", so
				// "&keyword=abc&bank=X" is saved as "&q=abc&bank=X".
				setStr = setStr.replace("&keyword=", "&q=");
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("userSettings", setStr);
				editor.commit();
				
				startActivity(new Intent(getApplicationContext(),UserCouponListActivity.class));
			}else if(msg.what == 2) {
				//发送的数据异常，提交失败～
				Toast.makeText(getApplicationContext(), "数据异常，提交失败～", Toast.LENGTH_SHORT).show();
			}else if(msg.what == -5) {
				keywordEdit.requestFocus();
				keywordEdit.setError("关键字必须要填写");
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_settings);
		
		settings = getSharedPreferences("kayouParamsSave", Context.MODE_PRIVATE);
		bankItems = settings.getString("bankItems",null);
		
		backBtn = (Button) findViewById(R.id.btn_back);
		favoriteBtn = (Button) findViewById(R.id.btn_favorite);
		btnBank = (Button) findViewById(R.id.btn_user_settings_1);
		btnCity = (Button) findViewById(R.id.btn_user_settings_2);
		keywordEdit = (EditText) findViewById(R.id.user_settings_3_input);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		settingsText1 = (TextView) findViewById(R.id.btn_user_settings_1_text);
		settingsText2 = (TextView) findViewById(R.id.btn_user_settings_2_text);
		
		btnBank.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GlobalProperties.isChooseSearchBank = true;
				
				startActivity(new Intent(getApplicationContext(),BankListActivity.class));
			}
		});
		
		btnCity.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),CityListActivity.class));
			}
		});
		
		favoriteBtn.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(UserSettingsActivity.this)          
		        .setTitle("提示")          
		        .setMessage("您确定定制信息吗?")          
		        .setNegativeButton("取消", new DialogInterface.OnClickListener() {  
		            public void onClick(DialogInterface dialog, int which) {  
		
		            }  
		        }) 
		        .setPositiveButton("确定", new DialogInterface.OnClickListener() {  
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	progressBar.setVisibility(View.VISIBLE);
		            	
		            	new Thread(new Runnable() {
		    				@Override
		    				public void run() {
		    					doSubmitUserSettings();
		    				}
		    			}).start();
		            }  
		        })
		        .show(); 
			}
		});
		
		backBtn.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		if(bankItems != null) {
			// Saved bank lists are joined with "&bank=". When the value starts with that
			// separator, for example "&bank=A&bank=B", the split gives "", "A" and "B", the loop
			// builds ",A,B", and the substring below drops the leading comma to leave "A,B".
			String banks[] = bankItems.split("&bank=");
			String tmpBank = null;
			for(String bank : banks) {
				if(tmpBank == null) {
					tmpBank = bank;
				}else {
					tmpBank += ("," + bank); 
				}
			}
			
			if(!(tmpBank == null) && !tmpBank.equals("")) {
				GlobalProperties.searchBankStr = tmpBank.substring(1, tmpBank.length());
			}
		}else {
			// Without saved banks, every bank name in the resource array is selected and joined
			// with commas, leaving no leading comma to strip.
			allBankArray = getResources().getStringArray(R.array.bank_item_name_array);
			String tmpBank = null;
			for(String bank : allBankArray) {
				if(tmpBank == null) {
					tmpBank = bank;
				}else {
					tmpBank += ("," + bank); 
				}
			}
			
			if(!(tmpBank == null) && !tmpBank.equals("")) {
				GlobalProperties.searchBankStr = tmpBank;
			}
		}
		
		// A known current city becomes the default search city, replacing any earlier choice each
		// time the screen is created.
		if(!(GlobalProperties.nowCity == null)) {
			GlobalProperties.searchCityStr = GlobalProperties.nowCity;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(!(GlobalProperties.searchBankStr == null)) {
			// Runs on each return from the bank or city list so the labels reflect changes made
			// there. Lists of more than two entries are shortened, so "A,B,C" shows as "A,B...".
			String bankSets[] = GlobalProperties.searchBankStr.split(",");
			if(bankSets.length <= 2) {
				settingsText1.setText(GlobalProperties.searchBankStr);
			}else {
				settingsText1.setText(bankSets[0] + "," + bankSets[1] + "...");
			}
		}
		
		if(!(GlobalProperties.searchCityStr == null)) {
			String citySets[] = GlobalProperties.searchCityStr.split(",");
			if(citySets.length <= 2) {
				settingsText2.setText(GlobalProperties.searchCityStr);
			}else {
				settingsText2.setText(citySets[0] + "," + citySets[1] + "...");
			}
		}
	}
	
	private void doSubmitUserSettings() {
		try {
			userSettingsBuffer = new StringBuffer();
			StringBuffer sb = new StringBuffer();
			sb.append("token=").append("token");
			sb.append("&uid=").append(GlobalProperties.userId);
			
			String keyword = keywordEdit.getText().toString();
			// An empty keyword stops the submission and sends -5 without any network call.
			if(!(keyword == null) && !keyword.equals("")) {
				sb.append("&keyword=").append(URLEncoder.encode(keyword, "utf-8"));
				userSettingsBuffer.append("&keyword=").append(URLEncoder.encode(keyword, "utf-8"));
				
				// Banks are taken from the comma list in GlobalProperties first, then from the
				// saved "&bank=" string with empty pieces skipped. Failing both, an empty bank
				// parameter is sent to the server but not saved.
				if(!(GlobalProperties.searchBankStr == null)) {
					String tmpBanks[] = GlobalProperties.searchBankStr.split(",");
					for(String bank : tmpBanks) {
						sb.append("&bank=").append(URLEncoder.encode(bank, "utf-8"));
						userSettingsBuffer.append("&bank=").append(URLEncoder.encode(bank, "utf-8"));
					}
				}else if(!(bankItems == null)) {
					String banks[] = bankItems.split("&bank=");
					for(String bank : banks) {
						if(!bank.equals("")) {
							sb.append("&bank=").append(URLEncoder.encode(bank, "utf-8"));
							userSettingsBuffer.append("&bank=").append(URLEncoder.encode(bank, "utf-8"));
						}
					}
				}else {
					sb.append("&bank=");
				}
				
				// Each city becomes its own location parameter. With no city, an empty location
				// parameter is sent to the server only.
				if(!(GlobalProperties.searchCityStr == null)) {
					String tmpCities[] = GlobalProperties.searchCityStr.split(",");
					for(String city : tmpCities) {
						sb.append("&location=").append(URLEncoder.encode(city, "utf-8"));	//搜索查询城市
						userSettingsBuffer.append("&location=").append(URLEncoder.encode(city, "utf-8"));	//搜索查询城市
					}
				}else {
					sb.append("&location=");	//搜索查询城市
				}
				
				String rtnResult = KayouUtil.getApiItemsResult(sb.toString(),"user/subscribe");
				// The parsed result only decides between messages 1 and 2; an IOException from
				// either call ends in message -1.
				boolean isSuccess = KayouJsonUtil.parseCommitUserSettings(rtnResult);
				
				if(isSuccess) {
					handler.sendEmptyMessage(1);
				}else {
					handler.sendEmptyMessage(2);
				}
			}else {
				handler.sendEmptyMessage(-5);
			}
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(-1);
		} 
	}
}
