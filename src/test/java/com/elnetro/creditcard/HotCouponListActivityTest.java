/*
 * Tests HotCouponListActivity, a ranked list of shops, through its three filter buttons for bank,
 * city and category, checking both the labels and the query sent to coupon/listhot. Filters are
 * picked with Host.choose, which answers the button's dialog and waits for the reload; the city is
 * picked in CityListActivity and takes effect when the list screen resumes. Saved banks come from
 * the "bankItems" preference, and several tests hold the service's replies to check that taps and
 * scrolling leave a pending load alone.
 */
package com.elnetro.creditcard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.*;

import com.elnetro.cardservice.CardService;
import com.elnetro.creditcard.model.GlobalProperties;

import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HotCouponListActivityTest {
	/**
	 * Indexed by filter number, so entry 0 is unused and label(1) to label(3) read bank, city and
	 * category.
	 */
	private static final int[] SPINNERS = {0, R.id.choose_spinnner_1, R.id.choose_spinnner_2, R.id.choose_spinnner_3};
	private ActivityController<HotCouponListActivity> controller;
	private HotCouponListActivity activity;
	private ListView list;

	@Before
	public void setUp() {
		Host.start();
		// The screen's city comes from these static fields, so they are set again before every
		// test.
		GlobalProperties.nowCity = "上海";
		GlobalProperties.needRefreshCity = -1;
	}

	/** Opens the screen as the desktop does and waits for the reply. */
	private void open() {
		controller = Robolectric.buildActivity(HotCouponListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), HotCouponListActivity.class)).setup();
		activity = controller.get();
		list = activity.findViewById(R.id.search_coupon_item_list);
		Host.loaded(activity);
	}

	private String label(int n) {
		return ((TextView) activity.findViewById(SPINNERS[n])).getText().toString();
	}

	private int rows() {
		// The footer is left out, so only shop rows count.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private String title(int position) {
		return ((TextView) list.getChildAt(position).findViewById(R.id.include_item_list_title)).getText()
				.toString();
	}

	private List<String> sent(String param) {
		return CardService.lastRequest("coupon/listhot").get(param);
	}

	@Test
	public void ranksTheShopsOfTheCurrentCityMostViewedFirst() {
		open();
		assertEquals("上海", label(2));
		assertEquals(List.of("上海"), sent("location"));
		// The ranking asked for is by views, which puts the cinema first.
		assertEquals(List.of("view"), sent("orderby"));
		assertEquals(10, rows());
		assertEquals("新天地星光影城", title(0));
		assertEquals("欢唱派KTV(四川北路店)", title(1));
		assertEquals("金满楼酒家(南京东路店)", title(2));
	}

	@Test
	public void savedBanksAreTheDefaultAndOneOfThemOrAnyBankCanBeChosen() {
		RuntimeEnvironment.getApplication().getSharedPreferences("kayouParamsSave", 0).edit()
				.putString("bankItems", "&bank=招商银行&bank=建设银行").commit();
		open();
		assertEquals("已选银行", label(1));
		// With saved banks the label stays generic, and each saved bank is sent as its own bank
		// parameter.
		assertEquals(List.of("招商银行", "建设银行"), sent("bank"));
		assertEquals(4, rows());

		// Entries 1 and 2 are the saved banks in saved order; picking one sends only that bank.
		Host.choose(activity, SPINNERS[1], 2);
		assertEquals("建设银行", label(1));
		assertEquals(List.of("建设银行"), sent("bank"));
		assertEquals(2, rows());

		// Entry 3, after the two saved banks, opens a second dialog of all banks, whose entry 0
		// drops the bank filter so no bank parameter is sent.
		Host.choose(activity, SPINNERS[1], 3);
		assertEquals("更多银行", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.loaded(activity);
		assertEquals("全部银行", label(1));
		assertNull(sent("bank"));
		assertEquals(10, rows());
	}

	/** Picks the first city in the city list and comes back, while the card service waits. */
	private void pickBeijing() {
		activity.findViewById(R.id.choose_spinnner_2).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(CityListActivity.class.getName(), next.getComponent().getClassName());
		CityListActivity cities = Robolectric.buildActivity(CityListActivity.class, next).setup().get();
		ListView cityList = cities.findViewById(R.id.city_item_list);
		Host.waitFor(() -> cityList.getAdapter() != null);
		shadowOf(cityList).performItemClick(1);
		cities.findViewById(R.id.btn_favorite).performClick();
		Host.whileServiceWaits(() -> {
			// Pausing and resuming is the return from the city list; the reload it starts stays
			// pending while the service waits.
			controller.pause().resume();
			activity.findViewById(SPINNERS[3]).performClick(); // ignored while the city loads
		});
		Host.loaded(activity);
		// No dialog appeared, so the category tap made during the load was dropped.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void cityChosenInTheCityListReloadsOnReturn() {
		open();
		pickBeijing();
		assertEquals("北京", label(2));
		assertEquals(List.of("北京"), sent("location"));
		// Four shops match in 北京.
		assertEquals(4, rows());
		assertEquals("金满楼酒家(王府井店)", title(0));
	}

	@Test
	public void aSavedBankPickedKeepsFilteringInAnotherCity() {
		RuntimeEnvironment.getApplication().getSharedPreferences("kayouParamsSave", 0).edit()
				.putString("bankItems", "&bank=招商银行&bank=建设银行").commit();
		open();
		Host.choose(activity, SPINNERS[1], 1);
		// Clears the bank dialog, so pickBeijing's no-dialog check sees only what happens during
		// the city load.
		ShadowAlertDialog.reset();
		pickBeijing();
		assertEquals("招商银行", label(1));
		// The bank picked before moving is still sent after the city changes.
		assertEquals(List.of("招商银行"), sent("bank"));
	}

	@Test
	public void thirteenSavedBanksAreListedAndAllFourteenLeadToTheFullList() {
		Host.saveBanks(13);
		open();
		// All thirteen saved banks go in the first request.
		assertEquals(13, sent("bank").size());
		activity.findViewById(SPINNERS[1]).performClick();
		// Fifteen entries: the thirteen saved banks plus two others, 13 + 2 = 15.
		assertEquals(15, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());

		Host.saveBanks(14);
		open();
		// With all fourteen saved, entry 0 leads straight to the full bank list.
		Host.choose(activity, SPINNERS[1], 0);
		assertEquals("更多银行", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void aFilterLoadingWhileTheListScrollsReplacesTheListAndHoldsTheButtons() {
		open();
		Host.whileServiceWaits(() -> {
			// Picks category entry 1 while the reply is held, so that load stays in progress for
			// the rest of the block.
			activity.findViewById(SPINNERS[3]).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			activity.findViewById(SPINNERS[1]).performClick(); // ignored while the category loads
			Host.scroll(list);
			// Scrolling must not hide the progress bar of the pending load.
			assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
		});
		Host.loaded(activity);
		// The latest dialog is still the category one, so the bank tap opened none.
		assertEquals("请选择行业分类", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Once released, the held reply replaces the list with the category's four shops.
		assertEquals(4, rows());
	}

	@Test
	public void aFailedNextPageIsAskedForAgain() throws Exception {
		open();
		Host.failNextPage(list);
		// Row 9 is the last of the first ten; binding it again retries the page that failed.
		list.getAdapter().getView(9, null, list);
		// Ten rows plus the eight of the second page make 18.
		Host.waitFor(() -> rows() == 18);
		// The retry starts at offset 10, right after the first page.
		assertEquals(List.of("10"), sent("offset"));
	}

	@Test
	public void categoryAndBankChoicesFilterAndAnEmptyReplyClearsTheListAndSaysSo() {
		open();
		Host.choose(activity, SPINNERS[3], 1);
		assertEquals("餐饮美食", label(3));
		assertEquals(List.of("餐饮美食"), sent("trade"));
		assertEquals(4, rows());
		assertEquals("金满楼酒家(南京东路店)", title(0));

		// Without saved banks, entry 14 is 华夏银行, which together with the category filter gives an
		// empty reply.
		Host.choose(activity, SPINNERS[1], 14);
		assertEquals(List.of("华夏银行"), sent("bank"));
		assertEquals("对不起，找不到相关数据～", ShadowToast.getTextOfLatestToast());
		// The old rows are cleared, not kept, when the reply is empty.
		assertEquals(0, rows());
	}
}
