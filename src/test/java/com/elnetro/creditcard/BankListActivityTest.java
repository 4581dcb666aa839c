/*
 * Tests the bank picker reached from the More screen and from search. Saved banks live in the
 * kayouParamsSave preferences as "&bank=" parts under bankItems, next to the isOneBank flag, while
 * the chosen list also lands in the static GlobalProperties.searchBankStr joined by commas.
 * Because those statics outlive a test, setUp clears them first. Rows follow the fourteen-bank
 * order of the list, so rows 5 and 13 hold the two banks saved in the fixtures.
 */
package com.elnetro.creditcard;

import static com.elnetro.creditcard.Host.assertOpens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import com.elnetro.creditcard.model.GlobalProperties;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BankListActivityTest {
	private SharedPreferences prefs;
	private BankListActivity screen;
	private ListView list;

	@Before
	public void setUp() {
		Host.start();
		GlobalProperties.searchBankStr = null;
		GlobalProperties.isChooseSearchBank = false;
		GlobalProperties.needSaveBankList = false;
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("kayouParamsSave", 0);
	}

	/** My banks, opened from More's row. */
	private void openFromMore() {
		MoreExtraActivity more = Robolectric.buildActivity(MoreExtraActivity.class).setup().get();
		more.findViewById(R.id.line_6_layout).performClick();
		Intent intent = shadowOf(more).getNextStartedActivity();
		assertOpens(BankListActivity.class, intent);
		screen = Robolectric.buildActivity(BankListActivity.class, intent).setup().get();
		list = screen.findViewById(R.id.bank_item_list);
	}

	private List<Integer> ticked() {
		List<Integer> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A row counts as ticked when its tick image is visible in a freshly built row view,
			// so the check reads the adapter's state rather than what is on screen.
			if (list.getAdapter().getView(i, null, list).findViewById(R.id.choose_img).getVisibility() == View.VISIBLE) {
				rows.add(i);
			}
		}
		return rows;
	}

	private void tap(int row) {
		// The row's view is passed with the row as both position and id, the same arguments a real
		// tap gives.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	@Test
	public void mySavedBanksAreShownAndTheNewChoiceIsKeptForTheOtherScreens() {
		prefs.edit().putString("bankItems", "&bank=招商银行&bank=华夏银行").putBoolean("isOneBank", false).commit();
		openFromMore();
		// The saved string is read back into ticks on rows 5 and 13.
		assertEquals(List.of(5, 13), ticked());

		tap(13);
		tap(1);
		screen.findViewById(R.id.btn_favorite).performClick();
		// Tapping 13 unticks it and tapping 1 ticks it; the saved string follows row order, not
		// tap order, so row 1 comes before row 5.
		assertEquals("&bank=建设银行&bank=招商银行", prefs.getString("bankItems", null));
		assertFalse(prefs.getBoolean("isOneBank", true));
		assertEquals("建设银行,招商银行", GlobalProperties.searchBankStr);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aSearchPickAfterUntickingEveryBankLeavesMyBanksAsSaved() {
		prefs.edit().putString("bankItems", "&bank=招商银行&bank=华夏银行").commit();
		SearchChooseActivity search = Robolectric.buildActivity(SearchChooseActivity.class).setup().get();
		// Round one unticks both saved banks. The expected result then needs the second opening to
		// start with every row ticked, so round two's taps leave only rows 5, 12 and 13.
		int[][] taps = {{5, 13}, {0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 11}}; // untick all, then keep 5, 12, 13
		for (int[] rows : taps) {
			search.findViewById(R.id.btn_user_settings_1).performClick();
			screen = Robolectric.buildActivity(BankListActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
			list = screen.findViewById(R.id.bank_item_list);
			for (int row : rows) {
				tap(row);
			}
			screen.findViewById(R.id.btn_favorite).performClick();
		}
		assertEquals("招商银行,平安银行,华夏银行", GlobalProperties.searchBankStr);
		// A search pick changes only searchBankStr; My banks still shows the saved rows 5 and 13.
		openFromMore();
		assertEquals(List.of(5, 13), ticked());
	}

	@Test
	public void withNoSavedBanksAllAreTickedAndAChoiceOfOneOrNoneIsKept() {
		openFromMore();
		// With nothing saved, every row starts ticked; unticking rows 1 to 13 leaves one bank, and
		// that single bank is what sets isOneBank.
		assertEquals(14, ticked().size());
		for (int i = 1; i < 14; i++) {
			tap(i);
		}
		screen.findViewById(R.id.btn_favorite).performClick();
		assertEquals("&bank=工商银行", prefs.getString("bankItems", null));
		assertTrue(prefs.getBoolean("isOneBank", false));
		assertEquals("工商银行", GlobalProperties.searchBankStr);

		openFromMore();
		tap(0);
		screen.findViewById(R.id.btn_favorite).performClick();
		// Unticking the last bank removes bankItems and clears searchBankStr instead of saving an
		// empty string.
		assertNull(prefs.getString("bankItems", null));
		assertNull(GlobalProperties.searchBankStr);
	}
}
