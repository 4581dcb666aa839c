/*
 * Checks the subscribed-shops list, which searches with the keyword, banks and city saved under
 * userSettings. setUp stores SAVED before each test, each test opens the list and waits for the
 * reply, and titles() reads the rows in order. The order buttons switch the orderby sent to
 * coupon/search, and an index extra moves one shop to the top. Paging and loading while scrolling
 * follow the same rules as the other lists.
 */
package com.elnetro.creditcard;

import static org.junit.Assert.*;

import android.content.*;
import android.widget.*;

import com.elnetro.cardservice.CardService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class UserCouponListActivityTest {
	/** What UserSettingsActivity saves for keyword 信用卡, banks 招商银行 and 建设银行, city 上海. */
	static final String SAVED = "&q=" + enc("信用卡") + "&bank=" + enc("招商银行") + "&bank=" + enc("建设银行") + "&location=" + enc("上海");
	static final String KTV = "欢唱派KTV(四川北路店)", NANJING_ROAD = "金满楼酒家(南京东路店)",
			XUJIAHUI = "金满楼酒家(徐家汇店)", HOTEL = "优客连锁酒店(外滩店)";
	final Context ctx = RuntimeEnvironment.getApplication();

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	@Before
	public void setUp() {
		Host.start();
		ctx.getSharedPreferences("kayouParamsSave", 0).edit().putString("userSettings", SAVED).commit();
	}

	static UserCouponListActivity open(Intent intent) {
		UserCouponListActivity a = Robolectric.buildActivity(UserCouponListActivity.class, intent).setup().get();
		Host.loaded(a);
		return a;
	}

	/** The titles of the list's rows. */
	static List<String> titles(UserCouponListActivity a) {
		ListView list = a.findViewById(R.id.search_coupon_item_list);
		List<String> titles = new ArrayList<>();
		// Rows are built through the adapter instead of read as children, so rows off screen count
		// too.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.include_item_list_title)).getText().toString());
		return titles;
	}

	@Test
	public void listsTheSubscribedShops_theOrderButtonsReorder() {
		UserCouponListActivity a = open(new Intent(ctx, UserCouponListActivity.class));
		assertEquals(Arrays.asList(KTV, NANJING_ROAD, XUJIAHUI, HOTEL), titles(a)); // by views

		a.findViewById(R.id.btn_order_2).performClick();
		Host.waitFor(() -> titles(a).get(0).equals(HOTEL));
		assertEquals(Arrays.asList(HOTEL, KTV, NANJING_ROAD, XUJIAHUI), titles(a)); // by rating
		assertEquals(Arrays.asList("other"), CardService.lastRequest("coupon/search").get("orderby"));

		a.findViewById(R.id.btn_order_1).performClick();
		Host.waitFor(() -> titles(a).get(0).equals(KTV));
		assertEquals(Arrays.asList("view"), CardService.lastRequest("coupon/search").get("orderby"));
	}

	@Test
	public void fromTheDesktopTicker_itsShopComesFirst() {
		UserCouponListActivity a = open(new Intent(ctx, UserCouponListActivity.class).putExtra("userSettingsIdx", 2));
		assertEquals(Arrays.asList(XUJIAHUI, KTV, NANJING_ROAD, HOTEL), titles(a));
		a = open(new Intent(ctx, UserCouponListActivity.class).putExtra("userSettingsIdx", 5));
		assertEquals(Arrays.asList(KTV, NANJING_ROAD, XUJIAHUI, HOTEL), titles(a));
	}

	@Test
	public void aReorderLoadingWhileTheListScrollsKeepsLoading() {
		UserCouponListActivity a = open(new Intent(ctx, UserCouponListActivity.class));
		Host.whileServiceWaits(() -> {
			a.findViewById(R.id.btn_order_2).performClick();
			Host.scroll(a.findViewById(R.id.search_coupon_item_list));
			assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.progressBar).getVisibility());
		});
		Host.loaded(a);
		assertEquals(Arrays.asList(HOTEL, KTV, NANJING_ROAD, XUJIAHUI), titles(a));
	}

	@Test
	public void aFailedNextPageIsAskedForAgain() throws Exception {
		ctx.getSharedPreferences("kayouParamsSave", 0).edit().putString("userSettings", "").commit();
		UserCouponListActivity a = open(new Intent(ctx, UserCouponListActivity.class));
		ListView list = a.findViewById(R.id.search_coupon_item_list);
		Host.failNextPage(list);
		list.getAdapter().getView(9, null, list);
		Host.waitFor(() -> list.getAdapter().getCount() == 20 + 1);
		assertEquals(Arrays.asList("10"), CardService.lastRequest("coupon/search").get("offset"));
	}
}
