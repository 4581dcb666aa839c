/*
 * Exercises the nearby-shops list against the card service, with the phone placed at Host's fixed
 * coordinates. Each test opens the screen and waits for the geo reply. It then checks the rows
 * shown and the parameters of the last coupon/listgeo request, as recorded by CardService. The
 * three spinners (radius, bank and category) each reload the list. Reaching the end of a page
 * loads the next one behind a footer row.
 */
package com.elnetro.creditcard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.elnetro.cardservice.CardService;
import com.elnetro.creditcard.model.GlobalProperties;

import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NearbyCouponActivityTest {
	/**
	 * Index 0 is unused so that SPINNERS[n] matches spinner n. The spinners are read as TextViews
	 * whose text shows the current choice.
	 */
	private static final int[] SPINNERS = {0, R.id.choose_spinnner_1, R.id.choose_spinnner_2, R.id.choose_spinnner_3};
	private static final int TITLE = R.id.include_item_list_title;
	private static final int DISTANCE = R.id.include_item_list_distance;
	private NearbyCouponActivity activity;
	private ListView list;

	@Before
	public void setUp() {
		Host.start();
		// The distances in the rows are measured from these global coordinates, so the expected
		// metres depend on them.
		GlobalProperties.latitude = Host.LATITUDE;
		GlobalProperties.longitude = Host.LONGITUDE;
	}

	/** Opens the screen as the desktop does and waits for the reply. */
	private void open() {
		activity = Robolectric.buildActivity(NearbyCouponActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NearbyCouponActivity.class)).setup().get();
		list = activity.findViewById(R.id.search_coupon_item_list);
		Host.loaded(activity);
	}

	private String label(int n) {
		return ((TextView) activity.findViewById(SPINNERS[n])).getText().toString();
	}

	private int rows() {
		// The loading footer is not a shop, so it is subtracted; a null adapter means nothing has
		// loaded yet.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private String text(int position, int id) {
		// setSelection alone does not lay out rows, but idling the looper does. Only visible rows
		// exist as children, so the child index is offset by the first visible position.
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private List<String> sent(String param) {
		// A parameter may repeat, so its values come as a list; null means it was not sent.
		return CardService.lastRequest("coupon/listgeo").get(param);
	}

	/**
	 * The first page holds 10 rows, nearest first, with a footer below. Showing row 9 asks for
	 * offset 10. When the 5 remaining rows arrive, the footer goes because nothing is left.
	 */
	@Test
	public void listsShopsWithinTenKilometresNearestFirstAndLoadsTheNextPageAtTheEnd() {
		open();
		assertEquals(10, rows());
		assertEquals("云裳时装广场", text(0, TITLE));
		assertEquals("308米", text(0, DISTANCE));
		assertEquals("金满楼酒家(南京东路店)", text(1, TITLE));
		assertEquals("894米", text(1, DISTANCE));
		assertEquals(1, list.getFooterViewsCount());

		list.setSelection(9);
		Host.waitFor(() -> rows() == 15);
		assertEquals("10", sent("offset").get(0));
		assertEquals(0, list.getFooterViewsCount());
		assertEquals("五角场动感健身中心", text(14, TITLE));
		assertEquals("8687米", text(14, DISTANCE));
	}

	@Test
	public void radiusChoiceReloadsTheShopsWithinIt() {
		open();
		Host.choose(activity, SPINNERS[1], 3);
		assertEquals("2500米", label(1));
		assertEquals(List.of("2500"), sent("distance"));
		assertEquals(5, rows());
		assertEquals("优客连锁酒店(外滩店)", text(4, TITLE));
	}

	@Test
	public void bankChoiceFiltersAndTheAllBanksEntryClearsTheFilter() {
		open();
		assertEquals(15, sent("bank").size());
		Host.choose(activity, SPINNERS[2], 14);
		assertEquals("华夏银行", label(2));
		assertEquals(List.of("华夏银行"), sent("bank"));
		assertEquals(1, rows());
		assertEquals("五角场动感健身中心", text(0, TITLE));

		Host.choose(activity, SPINNERS[2], 0);
		assertEquals("全部银行", label(2));
		assertNull(sent("bank"));
		assertEquals(10, rows());
	}

	@Test
	public void categoryChoiceFiltersAndAnEmptyReplyClearsTheListAndSaysSo() {
		open();
		Host.choose(activity, SPINNERS[3], 1);
		assertEquals("餐饮美食", label(3));
		assertEquals(List.of("餐饮美食"), sent("trade"));
		assertEquals(4, rows());

		Host.choose(activity, SPINNERS[1], 3);
		Host.choose(activity, SPINNERS[3], 7);
		assertEquals("对不起，找不到相关数据～", ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows());
	}

	@Test
	public void aFailedNextPageIsAskedForAgain() throws Exception {
		open();
		Host.failNextPage(list);
		list.getAdapter().getView(9, null, list);
		Host.waitFor(() -> rows() == 15);
		assertEquals(List.of("10"), sent("offset"));
	}

	@Test
	public void aBankLoadingWhileTheListScrollsReplacesTheListAndHoldsTheButtons() {
		open();
		Host.whileServiceWaits(() -> {
			activity.findViewById(SPINNERS[2]).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(14);
			activity.findViewById(SPINNERS[3]).performClick(); // ignored while the bank loads
			Host.scroll(list);
			assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
		});
		Host.loaded(activity);
		assertEquals("请选择银行", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(1, rows());
	}

	@Test
	public void thirteenSavedBanksAreListedAndSentAndAllFourteenLeadToTheFullList() {
		// After saveBanks(13) exactly 13 banks are sent, and the chooser lists 15 entries. With 14
		// saved, choice 0 opens a second dialog instead of filtering.
		Host.saveBanks(13);
		open();
		assertEquals(13, sent("bank").size());
		activity.findViewById(SPINNERS[2]).performClick();
		assertEquals(15, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());

		Host.saveBanks(14);
		open();
		Host.choose(activity, SPINNERS[2], 0);
		assertEquals("更多银行", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void unreachableServiceSaysSoAndAFilterRetries() {
		// With http.proxyPort at 1 the first request fails, giving the no-response toast and no
		// rows. After Host.start() a radius choice reloads and shows 5 rows.
		System.setProperty("http.proxyPort", "1");
		open();
		assertEquals("服务器无响应，请稍候再试～", ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows());
		Host.start();
		Host.choose(activity, SPINNERS[1], 3);
		assertEquals(5, rows());
	}
}
