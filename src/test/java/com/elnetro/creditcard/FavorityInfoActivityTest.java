/*
 * Exercises FavorityInfoActivity, the list of saved shops, against the card service: shops are
 * favourited directly through KayouUtil for a freshly registered user, then the screen is opened
 * and its rows, edit mode, delete dialog and paging are checked. Edit mode works by tapping the
 * edit button, ticking rows, then tapping the button again, which asks for confirmation only when
 * some row is ticked.
 */
package com.elnetro.creditcard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.elnetro.cardservice.CardService;
import com.elnetro.creditcard.model.GlobalProperties;
import com.elnetro.creditcard.util.KayouUtil;

import java.util.HashMap;
import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavorityInfoActivityTest {
	private static final String CINEMA = "新天地星光影城";
	private static final String FASHION = "云裳时装广场";
	private FavorityInfoActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		Host.start();
		// The user id goes into GlobalProperties, where both saveId and the screen read it.
		GlobalProperties.userId = Host.register("860000000000009");
	}

	private void save(String title) throws Exception {
		// Favourites are keyed by the service's shop id for the title, not the title itself.
		saveId(CardService.shopId(title));
	}

	private void saveId(String id) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", GlobalProperties.userId);
		params.put("couponid", id);
		// Sends coupon/favorite directly; the reply is not checked.
		KayouUtil.getApiItemsResponse(params, "coupon/favorite");
	}

	/** Opens the screen as the desktop does and waits for the reply. */
	private void open() {
		activity = Robolectric.buildActivity(FavorityInfoActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FavorityInfoActivity.class)).setup().get();
		list = activity.findViewById(R.id.favorite_item_list);
		// The progress bar going away means the first reply has been shown.
		Host.loaded(activity);
	}

	private int rows() {
		// Before the first reply there is no adapter, counted as zero rows.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	private View row(int position) {
		// Runs queued main-thread work first, so the child views reflect the latest adapter data.
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position);
	}

	private String title(int position) {
		return ((TextView) row(position).findViewById(R.id.include_item_list_title)).getText().toString();
	}

	private void edit(int... positions) {
		activity.findViewById(R.id.btn_edit).performClick();
		for (int position : positions) {
			// In edit mode a row tap ticks or unticks the row instead of opening the shop.
			shadowOf(list).performItemClick(position);
		}
	}

	/** Taps the edit button and answers the dialog it opens. */
	private void answer(int button) {
		// With rows ticked, this second tap of the edit button opens the confirm dialog.
		edit();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要删除吗？", shadowOf(dialog).getMessage());
		dialog.getButton(button).performClick();
	}

	@Test
	public void listsSavedShopsAndDeletesTheTickedOnes() throws Exception {
		save(CINEMA);
		save(FASHION);
		open();
		assertEquals(2, rows());
		assertEquals(CINEMA, title(0));
		assertEquals(FASHION, title(1));

		edit(0);
		ImageView mark = row(0).findViewById(R.id.include_item_list_right_img);
		// A ticked row shows the item_list_img_right2 drawable on its right.
		assertEquals(R.drawable.item_list_img_right2, shadowOf(mark.getDrawable()).getCreatedFromResId());
		answer(AlertDialog.BUTTON_POSITIVE);
		Host.waitFor(() -> rows() == 1);
		// Only the ticked shop's id is sent, and the service keeps the other one.
		assertEquals(List.of(CardService.shopId(CINEMA)), CardService.lastRequest("coupon/unfavorite").get("couponid"));
		assertEquals(List.of(CardService.shopId(FASHION)), CardService.favorites(GlobalProperties.userId));
		assertEquals(FASHION, title(0));
		assertTrue(ShadowToast.showedToast("选中的优惠券删除成功～"));
	}

	@Test
	public void cancelOrNothingTickedKeepsTheShopsAndLeavesEditMode() throws Exception {
		save(CINEMA);
		open();
		edit(0);
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertNull(CardService.lastRequest("coupon/unfavorite"));
		assertEquals(1, rows());

		shadowOf(list).performItemClick(0); // unticks it: the edit button now leaves edit mode
		edit();
		// Still only the earlier dialog: leaving edit mode with nothing ticked asks nothing.
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
		shadowOf(list).performItemClick(0);
		Intent shop = shadowOf(activity).getNextStartedActivity();
		// Outside edit mode a tap opens the shop, passing its id as couponId.
		assertEquals(CardService.shopId(CINEMA), shop.getStringExtra("couponId"));
	}

	@Test
	public void twelveShopsComeInTwoPagesAndAFailedPageIsAskedForAgain() throws Exception {
		for (int i = 1; i <= 12; i++) {
			// Twelve distinct ids, differing only in their last two digits: two more than the
			// first page of ten holds.
			saveId(String.format("50b2f0e1a1c2d3e4f5a600%02d", i));
		}
		open();
		// The first attempt at the second page fails while the service is unreachable.
		Host.failNextPage(list);
		// Binding row 9, the last of the first ten, asks for that page again, now with the service
		// up.
		list.getAdapter().getView(9, null, list);
		Host.waitFor(() -> rows() == 12);
		// The last request starts at offset 10, right after the first page.
		assertEquals(List.of("10"), CardService.lastRequest("coupon/favorites").get("offset"));
	}

	@Test
	public void aDeletionLoadingWhileTheListScrollsKeepsLoading() throws Exception {
		save(CINEMA);
		save(FASHION);
		open();
		edit(0);
		// Holding the service's replies keeps the reload after the deletion pending while the list
		// is scrolled.
		Host.whileServiceWaits(() -> {
			ShadowAlertDialog.reset();
			activity.findViewById(R.id.btn_edit).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Host.scroll(list);
			// The scroll must not hide the progress bar of the pending reload.
			assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
		});
		Host.waitFor(() -> rows() == 1);
	}

	@Test
	public void anEmptyListSaysSo() throws Exception {
		open();
		// An empty reply shows this toast and leaves no rows.
		assertEquals("对不起，找不到相关数据～", ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows());

		save(FASHION);
		open();
		edit(0);
		answer(AlertDialog.BUTTON_POSITIVE);
		// Deleting the only shop empties the list and shows the same toast again.
		Host.waitFor(() -> rows() == 0);
		assertEquals("对不起，找不到相关数据～", ShadowToast.getTextOfLatestToast());
	}
}
