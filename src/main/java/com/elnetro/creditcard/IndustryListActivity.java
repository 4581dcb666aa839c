/*
 * Shows a single-choice list of industry categories from a string-array resource and writes the
 * pick back to the shared GlobalProperties.searchCateStr when OK is pressed. onCreate loads the
 * array, then initIndustryChooseStatus marks the entry already held in searchCateStr, and only
 * then attaches the adapter. The adapter's getView draws the check image on the row whose index
 * equals chooseIdx. Tapping a row only moves chooseIdx and redraws the list, and Back leaves
 * without saving.
 */
package com.elnetro.creditcard;

import android.app.Activity;
import android.content.Context;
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

public class IndustryListActivity extends Activity {

	private Button backBtn;
	private Button okBtn;
	private ListView listView;
	/**
	 * Index of the highlighted row; 0 also stands for "no category", since OK stores null for it.
	 */
	private int chooseIdx = 0;
	private ListAdapter adapter;
	private LayoutInflater inflater;
	
	private boolean[] chooseArray = new boolean[8];
	private String[] itemArray;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.industry_list);
		
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		itemArray = getResources().getStringArray(R.array.category_type_name_array2);
		listView = (ListView) findViewById(R.id.industry_item_list);
		adapter = new ListAdapter();
		
		backBtn = (Button)IndustryListActivity.this.findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				IndustryListActivity.this.finish();
			}
		});
		
		okBtn = (Button)IndustryListActivity.this.findViewById(R.id.btn_favorite);
		okBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Index 0 clears the filter: choosing the first row sets searchCateStr to null
				// rather than to that row's text.
				if(chooseIdx>0){
					GlobalProperties.searchCateStr = itemArray[chooseIdx];
				}else{
					GlobalProperties.searchCateStr = null;
				}
				IndustryListActivity.this.finish();
			}
		});
		
		// Runs after itemArray is loaded and before the adapter is set, so the first draw already
		// shows the stored choice.
		initIndustryChooseStatus();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				chooseIdx = position;
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Matches by substring, and the highest matching index wins; e.g. stored text "AB" with item
	 * "A" at index 2 and "AB" at index 5 leaves chooseIdx at 5.
	 */
	private void initIndustryChooseStatus(){
		if(GlobalProperties.searchCateStr == null || GlobalProperties.searchCateStr.equals("")){
			return;
		}
			
		for(int i=0;i<itemArray.length;i++){
			if(GlobalProperties.searchCateStr.indexOf(itemArray[i])>=0){
				chooseArray[i] = true;
				chooseIdx = i;
			}
		}
	}
	
	private class ListAdapter extends BaseAdapter {

		public int getCount() {
			return itemArray.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so both the title and the image visibility are set again on every
			// call.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.include_industry_item_list, null);			
			}
			
			TextView titleView = (TextView)convertView.findViewById(R.id.include_item_list_title);
			titleView.setText(itemArray[position]);
			
			
			ImageView chooseImage = (ImageView) convertView.findViewById(R.id.choose_img);
			if (chooseIdx == position) {
				chooseImage.setVisibility(View.VISIBLE);
			} else {
				chooseImage.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
	
}
