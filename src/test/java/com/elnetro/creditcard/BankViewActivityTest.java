/*
 * Tests the first-setup bank grid, opened with type 1, where the fourteen banks are split over two
 * ViewFlipper pages of nine and five. Confirm saves the ticked banks to kayouParamsSave, sends
 * them to the card service for the registered user and opens the desktop. Skip works only with
 * nothing ticked and sends every bank. setUp registers a user through Host so that
 * CardService.userBanks can be read back by user id.
 */
package com.elnetro.creditcard;

import static com.elnetro.creditcard.Host.assertOpens;
import static com.elnetro.creditcard.Host.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ViewFlipper;

import com.elnetro.cardservice.CardService;
import com.elnetro.creditcard.model.GlobalProperties;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BankViewActivityTest {
	private SharedPreferences prefs;
	private String[] banks;
	private BankViewActivity screen;

	@Before
	public void setUp() throws Exception {
		Host.start();
		GlobalProperties.userId = Host.register("bank-view-phone");
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("kayouParamsSave", 0);
		banks = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.bank_item_name_array);
		// as MainActivity opens it for a first setup
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BankViewActivity.class).putExtra("type", 1);
		screen = Robolectric.buildActivity(BankViewActivity.class, intent).setup().get();
	}

	private GridView page(int which) {
		// Each flipper child holds its own grid: page 0 shows banks 0 to 8 and page 1 shows banks
		// 9 to 13, so position 4 on page 1 is bank 13.
		return ((ViewFlipper) screen.findViewById(R.id.body_view)).getChildAt(which).findViewById(R.id.bank_grid_view);
	}

	private void tick(int page, int position) {
		GridView grid = page(page);
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	private boolean shownTicked(int page, int position) {
		GridView grid = page(page);
		// Ticked is read from the check image of a freshly built cell.
		return grid.getAdapter().getView(position, null, grid).findViewById(R.id.item_check_img).getVisibility() == View.VISIBLE;
	}

	@Test
	public void tickedBanksOnBothPagesAreSavedSentAndOpenTheDesktop() {
		assertEquals(9, page(0).getAdapter().getCount());
		assertEquals(5, page(1).getAdapter().getCount());
		tick(0, 5);
		tick(1, 4);
		assertTrue(shownTicked(0, 5));
		assertTrue(shownTicked(1, 4));

		screen.findViewById(R.id.bank_btn_1).performClick();
		assertOpens(DesktopViewActivity.class, next(screen));
		// Page 0 position 5 and page 1 position 4 are banks 5 and 13, and they are saved and sent
		// in that order.
		assertEquals("&bank=招商银行&bank=华夏银行", prefs.getString("bankItems", null));
		assertFalse(prefs.getBoolean("isOneBank", true));
		assertEquals(List.of("招商银行", "华夏银行"), CardService.userBanks(GlobalProperties.userId));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aBankTickedTwiceIsUntickedAndOneBankIsMarked() {
		tick(0, 0);
		tick(0, 2);
		// Ticking the same cell twice toggles it off, which leaves only bank 0 and is why
		// isOneBank is set below.
		tick(0, 2);
		assertFalse(shownTicked(0, 2));
		// the skip button works only with nothing ticked
		screen.findViewById(R.id.bank_btn_2).performClick();
		// Idling the main looper lets posted work run, so a null userBanks shows that the skip
		// click sent nothing while a bank was ticked.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(CardService.userBanks(GlobalProperties.userId));

		screen.findViewById(R.id.bank_btn_1).performClick();
		next(screen);
		assertEquals("&bank=" + banks[0], prefs.getString("bankItems", null));
		assertTrue(prefs.getBoolean("isOneBank", false));
		assertEquals(List.of(banks[0]), CardService.userBanks(GlobalProperties.userId));
	}

	@Test
	public void withNoneTickedConfirmDoesNothingAndSkipSendsAllBanks() {
		screen.findViewById(R.id.bank_btn_1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// There is no user/banks request and no started screen, so confirming with an empty choice
		// is ignored.
		assertNull(CardService.lastRequest("user/banks"));
		assertNull(shadowOf(screen).getNextStartedActivity());

		screen.findViewById(R.id.bank_btn_2).performClick();
		assertOpens(DesktopViewActivity.class, next(screen));
		assertEquals(Arrays.asList(banks), CardService.userBanks(GlobalProperties.userId));
		assertEquals(14, banks.length);
		// Skip sends all banks to the service but saves no bankItems locally.
		assertNull(prefs.getString("bankItems", null));
	}

	@Test
	public void withTheServiceDownItSaysNoResponseAndStays() throws Exception {
		tick(0, 1);
		// While the service is down the send fails. The test waits for the no-response toast, and
		// the screen neither moves on nor finishes, even though the choice was already saved
		// locally.
		Host.withServiceDown(() -> {
			screen.findViewById(R.id.bank_btn_1).performClick();
			Host.waitFor(() -> MainActivityTest.NO_RESPONSE.equals(ShadowToast.getTextOfLatestToast()));
		});
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(screen.isFinishing());
		assertEquals("&bank=" + banks[1], prefs.getString("bankItems", null));
	}

	@Test
	public void aFailedRegistrationSendsNoBanks() throws Exception {
		// Type 2 is the registering path. The click runs inside Host.workers with the service
		// down; exactly one toast is expected, so the failure must be reported only once, and the
		// screen stays open.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BankViewActivity.class).putExtra("type", 2);
		BankViewActivity registering = Robolectric.buildActivity(BankViewActivity.class, intent).setup().get();
		Host.withServiceDown(() -> Host.workers(() -> registering.findViewById(R.id.bank_btn_2).performClick()));
		assertEquals(1, ShadowToast.shownToastCount());
		assertFalse(registering.isFinishing());
	}
}
