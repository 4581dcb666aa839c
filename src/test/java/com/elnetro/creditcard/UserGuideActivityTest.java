/*
 * Robolectric tests of the seven-page user guide. swipe() sends one down, move, up gesture to the
 * overlay view. assertPage() identifies the page by the resource entry names of the drawables that
 * picture() reports for the flipper's current page and for the status dot. The tests check that
 * pages wrap in both directions and that a short move leaves the page as it is.
 */
package com.elnetro.creditcard;

import static com.elnetro.creditcard.CouponInfoActivityTest.picture;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.*;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class UserGuideActivityTest {
	UserGuideActivity a;

	@Before
	public void setUp() {
		// Opened from the More screen's second row.
		a = Robolectric.buildActivity(UserGuideActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), UserGuideActivity.class)).setup().get();
	}

	/** A finger drawn across the guide, dx pixels to the right (negative: to the left). */
	void swipe(float dx) {
		View overlay = a.findViewById(R.id.gestures_overlay);
		// The gesture lasts 99 ms at a fixed y of 200 and moves x in two equal halves; swipe(-200)
		// goes 160, 60, then -40.
		overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 200, 0));
		overlay.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 160 + dx / 2, 200, 0));
		overlay.dispatchTouchEvent(MotionEvent.obtain(0, 99, MotionEvent.ACTION_UP, 160 + dx, 200, 0));
	}

	/** Asserts the guide shows page n (1 to 7): its picture and its dot. */
	void assertPage(int n) {
		ViewFlipper pages = a.findViewById(R.id.body_view);
		int page = picture(pages.getCurrentView().findViewById(R.id.include_item_list_sku_img));
		assertEquals("img_user_guide_" + n, a.getResources().getResourceEntryName(page));
		int dot = picture(a.findViewById(R.id.view_status_img));
		assertEquals("guide_view_status_" + n, a.getResources().getResourceEntryName(dot));
	}

	@Test
	public void swipingLeftWalksThroughTheSevenPagesAndWrapsToTheFirst() {
		assertPage(1);
		// n runs from 2 to 8, making seven swipes; the last one (n = 8) must wrap back to page 1.
		for (int n = 2; n <= 8; n++) {
			swipe(-200);
			assertPage(n > 7 ? 1 : n);
		}
	}

	@Test
	public void swipingRightGoesBackAndWrapsToTheLast_aShortMoveStays() {
		swipe(200);
		assertPage(7);
		swipe(200);
		assertPage(6);
		// swipe(-200) turns the page elsewhere, so together these tests expect the turning
		// distance to lie above 100 and at most 200 pixels.
		swipe(-100);
		assertPage(6);
	}
}
