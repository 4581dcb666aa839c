/*
 * Shows a list of city names that can be chosen, grouped under letter headers, with a letter strip
 * at the side for jumping between groups. onCreate wires the views and buttons, then starts a
 * background thread. That thread's run fills cityList from one string-array resource per letter
 * and posts message 1. The handler, on the main thread, preselects a city and only then attaches
 * the adapter, so the list never gets an adapter before it is filled. chooseIdx is shared by the
 * item click listener, the adapter's check mark and the OK button, which copies the choice into
 * GlobalProperties static fields before finishing.
 */
package com.elnetro.creditcard;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elnetro.creditcard.model.ChooseCity;
import com.elnetro.creditcard.model.GlobalProperties;

import java.util.ArrayList;

public class CityListActivity extends Activity implements Runnable {
	private LayoutInflater inflater;
	private TextView zimuText;
	private TextView showText;
	private ListView listView;
	private ListAdapter adapter;
	private Button backBtn;
	private Button okBtn;
	private Resources res;
	
	/**
	 * Filled once by initCityArray on the background thread; positions in it are the same list
	 * positions used by chooseIdx, doSetList and the adapter.
	 */
	private ArrayList<ChooseCity> cityList = new ArrayList<ChooseCity>();
	/**
	 * -1 means nothing is chosen; otherwise it is an index into cityList, set by a row tap or by
	 * initCityChooseStatus.
	 */
	private int chooseIdx = -1;
	/**
	 * Height in pixels of one of the 22 letter bands of zimuText, recomputed on each move and up
	 * event so it follows the strip's current height.
	 */
	private int perY;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.city_list);
		
		res = getResources();
		
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listView = (ListView) findViewById(R.id.city_item_list);
		zimuText = (TextView) findViewById(R.id.text_zimu);
		showText = (TextView) findViewById(R.id.text_zimu_show);
		zimuText.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// On press the bubble is cleared and shown; it only gets a letter once the finger
				// moves.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					showText.setText("");
					showText.setVisibility(View.VISIBLE);
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// The cast applies to getY before the division, so the band is an integer
					// quotient: with a strip height of 440, perY is 20, and y = 65 gives 65/20 =
					// 3, shown as D.
					perY = zimuText.getHeight()/22;
					showText.setText(getShowText((int)event.getY()/perY));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					showText.setVisibility(View.GONE);
					
					// The jump happens only on release, using the same band arithmetic as the move
					// branch; a band past the last letter makes doSetList do nothing.
					perY = zimuText.getHeight()/22;
					doSetList((int)event.getY()/perY);
				}
				// Returning true consumes the gesture, so the later move and up events keep
				// arriving at this listener.
				return true;
			}
		});
		
		/**
		 * 返回
		 */
		backBtn = (Button) findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		/**
		 * 确定
		 */
		okBtn = (Button) findViewById(R.id.btn_favorite);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A value of 1 becomes 2 when the user confirms; any other value is left
				// unchanged.
				if (GlobalProperties.needRefreshCity == 1) {
					GlobalProperties.needRefreshCity = 2;
				}
				// With no choice, searchCityStr is cleared to null and cityIdx keeps its previous
				// value.
				if (chooseIdx >= 0) {
					GlobalProperties.searchCityStr = cityList.get(chooseIdx).getName();
					GlobalProperties.cityIdx = chooseIdx;
				} else {
					GlobalProperties.searchCityStr = null;
				}
				finish();
			}
		});
		
		// Resource loading runs off the main thread; the list has no adapter until the handler
		// receives message 1.
		Thread thread = new Thread(this);
		thread.start();		 // 启动线程
	}
	
	public void run() {
		initCityArray();
		// Posting to the handler moves the rest of the setup onto the main thread, where views may
		// be touched.
		handler.sendEmptyMessage(1);
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// Preselection runs before the adapter is created, so the first draw already shows
				// the check mark.
				initCityChooseStatus();
				adapter = new ListAdapter();
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						chooseIdx = position;
						// Redraws the visible rows so that getView moves the check mark to the
						// tapped row.
						adapter.notifyDataSetChanged();
					}
				});
			}
		}
	};
	
	/**
	 * Appends each letter's names in order from A to Z (there are no arrays for I, O, U and V),
	 * marking only the first name of each group with its letter as titleTag; an empty array adds
	 * no header for that letter. The resulting positions are the ones that doSetList's fixed
	 * numbers must point at.
	 */
	private void initCityArray() {
		String[] cityArray;
		cityArray = res.getStringArray(R.array.city_name_array_a);
		for (int i=0; i<cityArray.length; i++) {
			ChooseCity city = new ChooseCity();
			if (i == 0) {
				city.setTitleTag("A");
			}
			city.setName(cityArray[i]);
			cityList.add(city);
		}
		
		cityArray = res.getStringArray(R.array.city_name_array_b);
		for (int i=0; i<cityArray.length; i++) {
			ChooseCity city = new ChooseCity();
			if (i == 0) {
				city.setTitleTag("B");
			}
			city.setName(cityArray[i]);
			cityList.add(city);
		}
		
		cityArray = res.getStringArray(R.array.city_name_array_c);
		for (int i=0; i<cityArray.length; i++) {
			ChooseCity city = new ChooseCity();
			if (i == 0) {
				city.setTitleTag("C");
			}
			city.setName(cityArray[i]);
			cityList.add(city);
		}
		
		cityArray = res.getStringArray(R.array.city_name_array_d);
		for (int i=0; i<cityArray.length; i++) {
			ChooseCity city = new ChooseCity();
			if (i == 0) {
				city.setTitleTag("D");
			}
			city.setName(cityArray[i]);
			cityList.add(city);
		}
		
		cityArray = res.getStringArray(R.array.city_name_array_e);
		for (int i=0; i<cityArray.length; i++) {
			ChooseCity city = new ChooseCity();
			if (i == 0) {
				city.setTitleTag("E");
			}
			city.setName(cityArray[i]);
			cityList.add(city);
		}
		
		cityArray = res.getStringArray(R.array.city_name_array_f);
		for (int i=0; i<cityArray.length; i++) {
			ChooseCity city = new ChooseCity();
			if (i == 0) {
				city.setTitleTag("F");
			}
			city.setName(cityArray[i]);
			cityList.add(city);
		}
		
		cityArray = res.getStringArray(R.array.city_name_array_g);
		for (int i=0; i<cityArray.length; i++) {
			ChooseCity city = new ChooseCity();
			if (i == 0) {
				city.setTitleTag("G");
			}
			city.setName(cityArray[i]);
			cityList.add(city);
		}
		
		cityArray = res.getStringArray(R.array.city_name_array_h);
		for (int i=0; i<cityArray.length; i++) {
			ChooseCity city = new ChooseCity();
			if (i == 0) {
				city.setTitleTag("H");
			}
			city.setName(cityArray[i]);
			cityList.add(city);
		}
		
		cityArray = res.getStringArray(R.array.city_name_array_j);
		for (int i=0; i<cityArray.length; i++) {
			ChooseCity city = new ChooseCity();
			if (i == 0) {
				city.setTitleTag("J");
			}
			city.setName(cityArray[i]);
			cityList.add(city);
		}
		
		cityArray = res.getStringArray(R.array.city_name_array_k);
		for (int i=0; i<cityArray.length; i++) {
			ChooseCity city = new ChooseCity();
			if (i == 0) {
				city.setTitleTag("K");
			}
			city.setName(cityArray[i]);
			cityList.add(city);
		}
		
		cityArray = res.getStringArray(R.array.city_name_array_l);
		for (int i=0; i<cityArray.length; i++) {
			ChooseCity city = new ChooseCity();
			if (i == 0) {
				city.setTitleTag("L");
			}
			city.setName(cityArray[i]);
			cityList.add(city);
		}
		
		cityArray = res.getStringArray(R.array.city_name_array_m);
		for (int i=0; i<cityArray.length; i++) {
			ChooseCity city = new ChooseCity();
			if (i == 0) {
				city.setTitleTag("M");
			}
			city.setName(cityArray[i]);
			cityList.add(city);
		}
		
		cityArray = res.getStringArray(R.array.city_name_array_n);
		for (int i=0; i<cityArray.length; i++) {
			ChooseCity city = new ChooseCity();
			if (i == 0) {
				city.setTitleTag("N");
			}
			city.setName(cityArray[i]);
			cityList.add(city);
		}
		
		cityArray = res.getStringArray(R.array.city_name_array_p);
		for (int i=0; i<cityArray.length; i++) {
			ChooseCity city = new ChooseCity();
			if (i == 0) {
				city.setTitleTag("P");
			}
			city.setName(cityArray[i]);
			cityList.add(city);
		}
		
		cityArray = res.getStringArray(R.array.city_name_array_q);
		for (int i=0; i<cityArray.length; i++) {
			ChooseCity city = new ChooseCity();
			if (i == 0) {
				city.setTitleTag("Q");
			}
			city.setName(cityArray[i]);
			cityList.add(city);
		}
		
		cityArray = res.getStringArray(R.array.city_name_array_r);
		for (int i=0; i<cityArray.length; i++) {
			ChooseCity city = new ChooseCity();
			if (i == 0) {
				city.setTitleTag("R");
			}
			city.setName(cityArray[i]);
			cityList.add(city);
		}
		
		cityArray = res.getStringArray(R.array.city_name_array_s);
		for (int i=0; i<cityArray.length; i++) {
			ChooseCity city = new ChooseCity();
			if (i == 0) {
				city.setTitleTag("S");
			}
			city.setName(cityArray[i]);
			cityList.add(city);
		}
		
		cityArray = res.getStringArray(R.array.city_name_array_t);
		for (int i=0; i<cityArray.length; i++) {
			ChooseCity city = new ChooseCity();
			if (i == 0) {
				city.setTitleTag("T");
			}
			city.setName(cityArray[i]);
			cityList.add(city);
		}
		
		cityArray = res.getStringArray(R.array.city_name_array_w);
		for (int i=0; i<cityArray.length; i++) {
			ChooseCity city = new ChooseCity();
			if (i == 0) {
				city.setTitleTag("W");
			}
			city.setName(cityArray[i]);
			cityList.add(city);
		}
		
		cityArray = res.getStringArray(R.array.city_name_array_x);
		for (int i=0; i<cityArray.length; i++) {
			ChooseCity city = new ChooseCity();
			if (i == 0) {
				city.setTitleTag("X");
			}
			city.setName(cityArray[i]);
			cityList.add(city);
		}
		
		cityArray = res.getStringArray(R.array.city_name_array_y);
		for (int i=0; i<cityArray.length; i++) {
			ChooseCity city = new ChooseCity();
			if (i == 0) {
				city.setTitleTag("Y");
			}
			city.setName(cityArray[i]);
			cityList.add(city);
		}
		
		cityArray = res.getStringArray(R.array.city_name_array_z);
		for (int i=0; i<cityArray.length; i++) {
			ChooseCity city = new ChooseCity();
			if (i == 0) {
				city.setTitleTag("Z");
			}
			city.setName(cityArray[i]);
			cityList.add(city);
		}
	}
	
	/**
	 * Matches by substring in both directions, so a stored value that contains a city name, or is
	 * contained in one, counts as a match. Every city is checked and the last match wins. A null
	 * or empty searchCityStr leaves chooseIdx at -1.
	 */
	private void initCityChooseStatus() {
		if (GlobalProperties.searchCityStr == null || GlobalProperties.searchCityStr.equals("")) {
			return;
		}
		int i = 0;
		for (ChooseCity city : cityList) {
			if (city.getName().contains(GlobalProperties.searchCityStr) || GlobalProperties.searchCityStr.contains(city.getName())) {
				chooseIdx = i;
			}
			i = i+1;
		}
	}
	
	/**
	 * Maps a band index to one of the 22 group letters; index 21 and above, as well as negative
	 * indexes, all fall through to Z.
	 */
	private String getShowText(int idx) {
		return idx == 0 ? "A" : 
			   idx == 1 ? "B" : 
			   idx == 2 ? "C" : 
			   idx == 3 ? "D" : 
			   idx == 4 ? "E" : 
			   idx == 5 ? "F" : 
			   idx == 6 ? "G" : 
			   idx == 7 ? "H" : 
			   idx == 8 ? "J" : 
			   idx == 9 ? "K" : 
			   idx == 10? "L" : 
			   idx == 11? "M" : 
			   idx == 12? "N" : 
			   idx == 13? "P" : 
			   idx == 14? "Q" : 
			   idx == 15? "R" : 
			   idx == 16? "S" : 
			   idx == 17? "T" :
			   idx == 18? "W" : 
			   idx == 19? "X" : 
			   idx == 20? "Y" : 
			   "Z";
	}
	
	/**
	 * Scrolls to a fixed list position for each band. For example, idx 2 selects position 10, so
	 * the A and B arrays together must hold exactly 10 names for C to land on its header. The
	 * numbers are not derived from cityList, so they line up only while each resource array keeps
	 * its size. Indexes outside 0 to 21 leave the list where it is.
	 */
	private void doSetList(int idx) {
		if (idx == 0) {
			listView.setSelection(0);
		} else if (idx == 1) {
			listView.setSelection(1);
		} else if (idx == 2) {
			listView.setSelection(10);
		} else if (idx == 3) {
			listView.setSelection(20);
		} else if (idx == 4) {
			listView.setSelection(29);
		} else if (idx == 5) {
			listView.setSelection(31);
		} else if (idx == 6) {
			listView.setSelection(35);
		} else if (idx == 7) {
			listView.setSelection(39);
		} else if (idx == 8) {
			listView.setSelection(57);
		} else if (idx == 9) {
			listView.setSelection(69);
		} else if (idx == 10) {
			listView.setSelection(71);
		} else if (idx == 11) {
			listView.setSelection(87);
		} else if (idx == 12) {
			listView.setSelection(92);
		} else if (idx == 13) {
			listView.setSelection(103);
		} else if (idx == 14) {
			listView.setSelection(107);
		} else if (idx == 15) {
			listView.setSelection(114);
		} else if (idx == 16) {
			listView.setSelection(115);
		} else if (idx == 17) {
			listView.setSelection(135);
		} else if (idx == 18) {
			listView.setSelection(144);
		} else if (idx == 19) {
			listView.setSelection(156);
		} else if (idx == 20) {
			listView.setSelection(167);
		} else if (idx == 21) {
			listView.setSelection(179);
		}
	}
	
	/**
	 * Draws one row per cityList entry, with a check mark on the chooseIdx row and a letter header
	 * above the first city of each group.
	 */
	private class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return cityList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the city; code that needs the name reads it
			// from cityList.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are recycled, so every view state set below must be reset for each
				// position, not only when the row is first inflated.
				convertView = inflater.inflate(R.layout.include_city_item_list, null);
			}
			TextView titleView = (TextView) convertView.findViewById(R.id.include_item_list_title);
			titleView.setText(cityList.get(position).getName());
			ImageView chooseImage = (ImageView) convertView.findViewById(R.id.choose_img);
			if (chooseIdx == position) {
				chooseImage.setVisibility(View.VISIBLE);
			} else {
				chooseImage.setVisibility(View.GONE);
			}
			
			String tmpCity = cityList.get(position).getTitleTag();
			LinearLayout tagLayout = (LinearLayout) convertView.findViewById(R.id.include_item_tag_layout);
			// Clearing is needed because a recycled row may still hold the header from the group
			// it showed before.
			tagLayout.removeAllViews();
			// Only the first city of each group carries a titleTag, so all other rows get no
			// header.
			if (tmpCity != null && !tmpCity.equals("")) {
				View includeView = inflater.inflate(R.layout.include_city_sub_item_list, null);
				TextView titleTag = (TextView) includeView.findViewById(R.id.include_item_tag);
				titleTag.setText(tmpCity);
				tagLayout.addView(includeView);
			}
			
			return convertView;
		}
		
	}
}
