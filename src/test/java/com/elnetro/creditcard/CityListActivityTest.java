/*
 * Tests the city list and its letter strip. The strip is split into 22 equal rows: a move shows
 * the touched letter in the overlay, and the list jumps to that letter's first city only when the
 * finger lifts. Confirming a choice writes the statics GlobalProperties.searchCityStr, cityIdx and
 * needRefreshCity, so setUp resets them before each test.
 */
package com.elnetro.creditcard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.elnetro.creditcard.model.GlobalProperties;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class CityListActivityTest {
	private CityListActivity activity;
	private ListView list;

	@Before
	public void setUp() {
		GlobalProperties.searchCityStr = null;
		GlobalProperties.needRefreshCity = -1;
		GlobalProperties.cityIdx = 0;
	}

	private void open() {
		activity = Robolectric.buildActivity(CityListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CityListActivity.class)).setup().get();
		list = activity.findViewById(R.id.city_item_list);
		// The adapter is set only once the cities are loaded, so the test waits for it before
		// touching any row.
		Host.waitFor(() -> list.getAdapter() != null);
	}

	/** Touches the letter strip in letter row `row` of its 22 rows. */
	private void touch(int action, int row) {
		View strip = activity.findViewById(R.id.text_zimu);
		// Integer division gives one row's height, and adding 1 puts the touch just inside that
		// row's top edge; for example, a 440-pixel strip puts row 16 at y = 20 * 16 + 1 = 321.
		float y = strip.getHeight() / 22 * row + 1;
		strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String firstShownCity() {
		return ((TextView) list.getChildAt(0).findViewById(R.id.include_item_list_title)).getText().toString();
	}

	private int check(int position) {
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.choose_img)
				.getVisibility();
	}

	@Test
	public void letterStripJumpsToTheFirstCityOfTheLetterWhenTheFingerLifts() {
		open();
		TextView shown = activity.findViewById(R.id.text_zimu_show);
		touch(MotionEvent.ACTION_DOWN, 16);
		assertEquals(View.VISIBLE, shown.getVisibility());
		touch(MotionEvent.ACTION_MOVE, 16);
		assertEquals("S", shown.getText().toString());
		// During a move the list has not scrolled yet, so it still starts at the first city.
		assertEquals("鞍山", firstShownCity());
		touch(MotionEvent.ACTION_UP, 16);
		assertEquals(View.GONE, shown.getVisibility());
		assertEquals("上海", firstShownCity());

		String[] expected = {"鞍山", "北京", "重庆", "杭州", "济南", "日照", "烟台", "郑州"};
		int[] rows = {0, 1, 2, 7, 8, 15, 20, 21};
		for (int i = 0; i < rows.length; i++) {
			touch(MotionEvent.ACTION_UP, rows[i]);
			assertEquals(expected[i], firstShownCity());
		}
		// Row 23 lies below the strip's 22 rows and is expected to clamp to the last letter, the
		// same one as row 21.
		touch(MotionEvent.ACTION_MOVE, 23);
		assertEquals("Z", shown.getText().toString());
		touch(MotionEvent.ACTION_UP, 23);
		assertEquals("郑州", firstShownCity());
	}

	@Test
	public void choosingACitySetsTheSearchCityAndTellsTheHotListToReload() {
		GlobalProperties.searchCityStr = "上海";
		GlobalProperties.needRefreshCity = 1;
		open();
		// With searchCityStr set, only the matching city at row 115 starts ticked.
		assertEquals(View.VISIBLE, check(115));
		assertEquals(View.GONE, check(116));
		// Picking row 1 moves the single tick there; confirming then stores its name and index and
		// changes needRefreshCity from 1 to 2.
		shadowOf(list).performItemClick(1);
		assertEquals(View.VISIBLE, check(1));
		assertEquals(View.GONE, check(115));
		activity.findViewById(R.id.btn_favorite).performClick();
		assertEquals("北京", GlobalProperties.searchCityStr);
		assertEquals(1, GlobalProperties.cityIdx);
		assertEquals(2, GlobalProperties.needRefreshCity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void confirmingWithoutAChoiceClearsTheSearchCity() {
		open();
		activity.findViewById(R.id.btn_favorite).performClick();
		assertNull(GlobalProperties.searchCityStr);
		// With no city ticked, confirming clears searchCityStr and leaves needRefreshCity at -1.
		assertEquals(-1, GlobalProperties.needRefreshCity);
	}
}
