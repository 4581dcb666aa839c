/*
 * Drives DesktopViewActivity under Robolectric against the card service that Host.start resets,
 * checking the subscription ticker, the location stored in GlobalProperties, the grid's five
 * shortcuts and the keyword search. Each test opens the desktop through open, which runs setup and
 * drains the main looper, then uses Host.waitFor for work finished off the main thread.
 * GlobalProperties is static and shared by every test, so setUp clears its location fields and
 * refresh flag first, and most tests pause the controller when done.
 */
package com.elnetro.creditcard;

import static com.elnetro.creditcard.Host.assertOpens;
import static com.elnetro.creditcard.Host.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnetro.cardservice.CardService;
import com.elnetro.creditcard.model.GlobalProperties;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DesktopViewActivityTest {
	/**
	 * Toast text the desktop shows while it has no location; the location-less test compares the
	 * latest toast against it.
	 */
	private static final String LOCATING = "正在定位中，请耐心等待一下";
	private SharedPreferences prefs;
	private ActivityController<DesktopViewActivity> controller;

	@Before
	public void setUp() {
		Host.start();
		// Clears coordinates left by an earlier test, so the latitude and longitude asserts can
		// pass only if this desktop wrote them.
		GlobalProperties.latitude = GlobalProperties.longitude = -1;
		GlobalProperties.nowAddress = GlobalProperties.nowCity = GlobalProperties.searchCityStr = null;
		GlobalProperties.needRefreshSettingsInfo = false;
		// The preferences file the desktop reads the subscription from; tests write "userSettings"
		// into it before open.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("kayouParamsSave", 0);
	}

	/** The desktop, as MainActivity and BankViewActivity open it. */
	private DesktopViewActivity open() {
		controller = Robolectric.buildActivity(DesktopViewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DesktopViewActivity.class)).setup();
		// Runs the tasks posted during setup, so the first location and ticker updates are applied
		// before the test looks.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private static TextView ticker(DesktopViewActivity desktop) {
		return desktop.findViewById(R.id.bottom_pos_tips);
	}

	@Test
	public void theSubscriptionTickerShowsTheTopShopsAndOpensThem() throws Exception {
		// The subscription is kept as a query string: a URL-encoded keyword as q, then the city as
		// location.
		prefs.edit().putString("userSettings", "&q=" + URLEncoder.encode("金满楼", "utf-8")
				+ "&location=" + URLEncoder.encode("上海", "utf-8")).commit();
		DesktopViewActivity desktop = open();
		Host.waitFor(() -> ticker(desktop).getText().length() > 0);
		// the top row of the service's answer (by views: 320 before 180)
		assertEquals("金满楼酒家(南京东路店)", ticker(desktop).getText().toString());
		// The first request starts at offset 0, the first page.
		assertEquals(List.of("0"), CardService.lastRequest("coupon/search").get("offset"));

		// every 5 s it moves on to the next title
		Host.waitFor(() -> {
			// Advances the looper clock a second per turn, so the 5 s rotation shows within a few
			// turns of the wait loop instead of in real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			return ticker(desktop).getText().toString().equals("金满楼酒家(徐家汇店)");
		});
		ticker(desktop).performClick();
		Intent list = shadowOf(desktop).getNextStartedActivity();
		assertOpens(UserCouponListActivity.class, list);
		// The index sent is that of the title on show when tapped; the ticker had moved to the
		// second title, so 1.
		assertEquals(1, list.getIntExtra("userSettingsIdx", -1));
		controller.pause();

		// a new subscription with a single shop starts the ticker over at it
		prefs.edit().putString("userSettings", "&q=" + URLEncoder.encode("火锅", "utf-8")
				+ "&location=" + URLEncoder.encode("上海", "utf-8")).commit();
		// The desktop is resumed with this flag raised, after which the ticker is expected to show
		// the one matching shop.
		GlobalProperties.needRefreshSettingsInfo = true;
		controller.resume();
		Host.waitFor(() -> ticker(desktop).getText().toString().equals("虹桥川味火锅"));
		controller.pause();
	}

	@Test
	public void afterTheFixTheLocationIsKeptAndTheGridOpensItsScreens() {
		DesktopViewActivity desktop = open();
		// These values come from Host.start, whose GPS location and geocoder answer the desktop
		// reads when it opens.
		assertEquals("上海市黄浦区人民大道", GlobalProperties.nowAddress);
		assertEquals(Host.LATITUDE, GlobalProperties.latitude, 1e-6);
		assertEquals(Host.LONGITUDE, GlobalProperties.longitude, 1e-6);
		assertEquals("上海", GlobalProperties.nowCity);
		assertEquals("上海", GlobalProperties.searchCityStr);
		assertEquals("您还没有定制信息", ticker(desktop).getText().toString());
		// With no subscription saved, no coupon search is sent at all.
		assertNull(CardService.lastRequest("coupon/search"));

		GridView grid = desktop.findViewById(R.id.bank_grid_view);
		// Grid positions 0 to 4 open these screens in this order; each click passes the position
		// as both position and id.
		Class<?>[] screens = { NearbyCouponActivity.class, SearchChooseActivity.class,
				HotCouponListActivity.class, FavorityInfoActivity.class, MoreExtraActivity.class };
		for (int i = 0; i < screens.length; i++) {
			grid.performItemClick(null, i, i);
			assertOpens(screens[i], shadowOf(desktop).getNextStartedActivity());
		}
		controller.pause();
	}

	@Test
	public void beforeAFixTapsAndSearchesSayItIsLocatingAndAnEmptySearchAsksForAKeyword() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Clearing the last known GPS location makes the desktop open without one.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		DesktopViewActivity desktop = open();
		controller.pause();

		((GridView) desktop.findViewById(R.id.bank_grid_view)).performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LOCATING, ShadowToast.getTextOfLatestToast());
		// Reset so the next assertNull proves the empty search raised no toast.
		ShadowToast.reset();
		EditText search = desktop.findViewById(R.id.search_bar_input);
		desktop.findViewById(R.id.btn_search).performClick();
		// An empty keyword puts an error on the field instead of searching.
		assertEquals("搜索关键字必须填写", search.getError().toString());
		assertNull(ShadowToast.getTextOfLatestToast());
		search.setText("火锅");
		desktop.findViewById(R.id.btn_search).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LOCATING, ShadowToast.getTextOfLatestToast());
		// Even with a keyword, no screen opens while the location is unknown.
		assertNull(shadowOf(desktop).getNextStartedActivity());
	}

	@Test
	public void aKeywordSearchListsTheMatchingShopsOfTheCity() {
		DesktopViewActivity desktop = open();
		((EditText) desktop.findViewById(R.id.search_bar_input)).setText("火锅");
		desktop.findViewById(R.id.btn_search).performClick();
		// Host.next waits, as the search screen may start only after off-thread work.
		Intent search = next(desktop);
		assertOpens(SearchCouponListActivity.class, search);
		assertEquals("火锅", search.getStringExtra("searchValue"));
		assertTrue(search.getBooleanExtra("isKeywordSearch", false));
		controller.pause();

		// Builds the list screen from the very intent the desktop sent, so it reads the extras
		// checked above.
		SearchCouponListActivity list = Robolectric.buildActivity(SearchCouponListActivity.class, search).setup().get();
		ListView rows = list.findViewById(R.id.search_coupon_item_list);
		// The adapter appears only once the reply has arrived.
		Host.waitFor(() -> rows.getAdapter() != null);
		assertEquals(1, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("虹桥川味火锅", ((TextView) row.findViewById(R.id.include_item_list_title)).getText().toString());
	}
}
