/*
 * Walks the search chooser. Three buttons open the bank, city and category lists, and each pick
 * comes back as a label. Submit opens SearchCouponListActivity, whose coupon/search request
 * carries the choices. The choices travel through static GlobalProperties fields and saved
 * preferences, so setUp resets them before each test. The paging tests open the result list
 * directly with no city, then check that a page is asked for once while one is loading, and again
 * after a failure.
 */
package com.elnetro.creditcard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.elnetro.cardservice.CardService;
import com.elnetro.creditcard.model.GlobalProperties;

import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchChooseActivityTest {
	/**
	 * Index 0 is submit and 1 to 3 are the bank, city and category buttons. LABELS uses the same
	 * indexes, with 0 unused since submit has no label.
	 */
	private static final int[] BUTTONS = {R.id.btn_submit, R.id.btn_user_settings_1, R.id.btn_user_settings_2,
			R.id.btn_user_settings_3};
	private static final int[] LABELS = {0, R.id.btn_user_settings_1_text, R.id.btn_user_settings_2_text,
			R.id.btn_user_settings_3_text};
	private ActivityController<SearchChooseActivity> controller;

	@Before
	public void setUp() {
		Host.start();
		GlobalProperties.nowCity = "上海";
		GlobalProperties.searchBankStr = null;
		GlobalProperties.searchCateStr = null;
		GlobalProperties.isChooseSearchBank = false;
	}

	private void open() {
		controller = Robolectric.buildActivity(SearchChooseActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SearchChooseActivity.class)).setup();
	}

	/** Taps button n (0 搜索, 1 banks, 2 city, 3 category) and starts the screen it opens. */
	private <T extends Activity> T follow(int n, Class<T> type) {
		controller.get().findViewById(BUTTONS[n]).performClick();
		// Robolectric only records the started intent, so the target is built from it to become
		// the real next screen.
		Intent next = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Taps rows in a chooser, confirms, and comes back. */
	private void pick(Activity chooser, int listId, int... positions) {
		ListView list = chooser.findViewById(listId);
		// The chooser fills its list after a reply, so item clicks wait for the adapter.
		Host.waitFor(() -> list.getAdapter() != null);
		for (int position : positions) {
			shadowOf(list).performItemClick(position);
		}
		// btn_favorite confirms the picks. The labels on the search chooser change only after the
		// pause and resume that follow.
		chooser.findViewById(R.id.btn_favorite).performClick();
		controller.pause().resume();
	}

	private String label(int n) {
		return ((TextView) controller.get().findViewById(LABELS[n])).getText().toString();
	}

	/** Submits and returns the first match's title. */
	private String submit(int count) {
		SearchCouponListActivity found = follow(0, SearchCouponListActivity.class);
		Host.loaded(found);
		ListView list = found.findViewById(R.id.search_coupon_item_list);
		// A single page of matches has no footer here, so the count equals the matches.
		assertEquals(count, list.getAdapter().getCount());
		return ((TextView) list.getChildAt(0).findViewById(R.id.include_item_list_title)).getText().toString();
	}

	private List<String> sent(String param) {
		return CardService.lastRequest("coupon/search").get(param);
	}

	/**
	 * By default the labels show the first two banks and an ellipsis, the current city and all
	 * categories. The picks below narrow this to two banks, the second city and the first
	 * category. The search then sends exactly those and finds one shop.
	 */
	@Test
	public void chosenBanksCityAndCategoryShowAndTheSearchListsTheirMatches() {
		open();
		assertEquals("工商银行,建设银行...", label(1));
		assertEquals("上海", label(2));
		assertEquals("全部分类", label(3));

		// every bank starts ticked: untick all but 工商银行 (0) and 招商银行 (5)
		pick(follow(1, BankListActivity.class), R.id.bank_item_list, 1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13);
		assertEquals("工商银行,招商银行", label(1));
		pick(follow(2, CityListActivity.class), R.id.city_item_list, 1);
		assertEquals("北京", label(2));
		pick(follow(3, IndustryListActivity.class), R.id.industry_item_list, 1);
		assertEquals("餐饮美食", label(3));

		assertEquals("金满楼酒家(王府井店)", submit(1));
		assertEquals(List.of("工商银行", "招商银行"), sent("bank"));
		assertEquals(List.of("北京"), sent("location"));
		assertEquals(List.of("餐饮美食"), sent("trade"));
	}

	@Test
	public void savedBanksAndTheCurrentCityAreTheDefaults() {
		RuntimeEnvironment.getApplication().getSharedPreferences("kayouParamsSave", 0).edit()
				.putString("bankItems", "&bank=招商银行&bank=建设银行").commit();
		GlobalProperties.searchCityStr = "北京";
		open();
		assertEquals("招商银行,建设银行", label(1));
		assertEquals("上海", label(2));
		assertEquals("欢唱派KTV(四川北路店)", submit(4));
		assertEquals(List.of("招商银行", "建设银行"), sent("bank"));
		assertEquals(List.of("上海"), sent("location"));
	}

	@Test
	public void withNoBankTickedTheSearchSendsNoBankAndNotTheWeiboToken() {
		RuntimeEnvironment.getApplication().getSharedPreferences("kayouParamsSave", 0).edit()
				.putString("accessToken", "t0k3n").commit();
		open();
		pick(follow(1, BankListActivity.class), R.id.bank_item_list, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13);
		Host.loaded(follow(0, SearchCouponListActivity.class));
		assertEquals(List.of("view"), sent("orderby"));
		assertNull(sent("bank"));
	}

	/** Searches every city for every shop (32, pages of 10) and waits for the first page. */
	private ListView searchEverything() {
		GlobalProperties.nowCity = null;
		GlobalProperties.searchCityStr = null;
		SearchCouponListActivity found = Robolectric.buildActivity(SearchCouponListActivity.class).setup().get();
		Host.loaded(found);
		return found.findViewById(R.id.search_coupon_item_list);
	}

	@Test
	public void aPageLoadingWhileTheListScrollsIsAskedForOnce() {
		ListView rows = searchEverything();
		Host.workers(() -> Host.whileServiceWaits(() -> {
			rows.getAdapter().getView(9, null, rows);
			Host.scroll(rows);
			rows.getAdapter().getView(9, null, rows);
		}));
		assertEquals(20 + 1, rows.getAdapter().getCount());
	}

	@Test
	public void aFailedNextPageIsAskedForAgain() throws Exception {
		ListView rows = searchEverything();
		Host.failNextPage(rows);
		rows.getAdapter().getView(9, null, rows);
		Host.waitFor(() -> rows.getAdapter().getCount() == 20 + 1);
		assertEquals(List.of("10"), sent("offset"));
	}

	@Test
	public void theCategoryListKeepsTheChoiceAndItsFirstRowClearsIt() {
		open();
		pick(follow(3, IndustryListActivity.class), R.id.industry_item_list, 6);
		IndustryListActivity trades = follow(3, IndustryListActivity.class);
		ListView rows = trades.findViewById(R.id.industry_item_list);
		assertEquals(View.VISIBLE, rows.getChildAt(6).findViewById(R.id.choose_img).getVisibility());
		assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.choose_img).getVisibility());
		pick(trades, R.id.industry_item_list);
		assertEquals("休闲娱乐", label(3));

		pick(follow(3, IndustryListActivity.class), R.id.industry_item_list, 0);
		assertEquals("全部分类", label(3));
		assertNull(GlobalProperties.searchCateStr);
	}
}
