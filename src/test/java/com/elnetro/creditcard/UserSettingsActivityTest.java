package com.elnetro.creditcard;

import static com.elnetro.creditcard.CouponInfoActivityTest.*;
import static com.elnetro.creditcard.Host.confirm;
import static com.elnetro.creditcard.Host.register;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.widget.*;

import com.elnetro.cardservice.CardService;
import com.elnetro.creditcard.model.GlobalProperties;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsActivityTest {
	final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Mode 0 is MODE_PRIVATE. The banks written to this file are the ones the screen is expected
	 * to show and send, so the name must match the app's.
	 */
	final SharedPreferences prefs = ctx.getSharedPreferences("kayouParamsSave", 0);

	@Before
	public void setUp() throws Exception {
		Host.start();
		GlobalProperties.userId = register("860000000000012");
		GlobalProperties.nowCity = "上海";
		// These are static fields, so they are set for every test to keep values from leaking
		// between tests.
		GlobalProperties.searchBankStr = null;
		GlobalProperties.needRefreshSettingsInfo = false;
		prefs.edit().putString("bankItems", "&bank=招商银行&bank=建设银行").commit(); // the user's banks
	}

	/** Opens the screen as the More screen's first row does and saves the keyword. */
	UserSettingsActivity save(String keyword) {
		UserSettingsActivity a = Robolectric.buildActivity(UserSettingsActivity.class, new Intent(ctx, UserSettingsActivity.class)).setup().get();
		((EditText) a.findViewById(R.id.user_settings_3_input)).setText(keyword);
		a.findViewById(R.id.btn_favorite).performClick();
		confirm();
		return a;
	}

	@Test
	public void subscriptionReachesTheServiceThenItsShopsAreListed() {
		UserSettingsActivity a = save("信用卡");
		assertEquals("招商银行,建设银行", text(a, R.id.btn_user_settings_1_text));
		assertEquals("上海", text(a, R.id.btn_user_settings_2_text));
		Host.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);

		// The key order keyword, bank, location follows the LinkedHashMap that user/subscribe
		// builds. If nothing was stored, String.valueOf gives "null", so the comparison fails
		// instead of throwing.
		assertEquals("{keyword=[信用卡], bank=[招商银行, 建设银行], location=[上海]}",
				String.valueOf(CardService.subscription(GlobalProperties.userId)));
		assertEquals(UserCouponListActivityTest.SAVED, prefs.getString("userSettings", null));
		UserCouponListActivity list = UserCouponListActivityTest.open(shadowOf(a).getNextStartedActivity());
		assertEquals(4, UserCouponListActivityTest.titles(list).size());
	}

	@Test
	public void theKeywordIsRequired() {
		UserSettingsActivity a = save("");
		EditText keyword = a.findViewById(R.id.user_settings_3_input);
		Host.waitFor(() -> keyword.getError() != null);
		assertEquals("关键字必须要填写", keyword.getError().toString());
		// Null means the empty keyword never produced a user/subscribe request.
		assertNull(CardService.lastRequest("user/subscribe"));
	}

	@Test
	public void anUnregisteredUserIsRefused() {
		GlobalProperties.userId = "not-registered";
		UserSettingsActivity a = save("信用卡");
		Host.waitFor(() -> "数据异常，提交失败～".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(prefs.getString("userSettings", null));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void theDesktopTickerFollowsANewSubscription() {
		ActivityController<DesktopViewActivity> desktop = Robolectric.buildActivity(DesktopViewActivity.class).setup();
		Host.waitFor(() -> text(desktop.get(), R.id.bottom_pos_tips).equals("您还没有定制信息"));
		// The desktop is stopped first so that restart().resume() below brings it back after the
		// subscription, when the ticker must show the subscribed text instead of the
		// no-subscription message.
		desktop.pause().stop();

		UserSettingsActivity a = save("信用卡");
		Host.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		desktop.restart().resume();
		Host.waitFor(() -> text(desktop.get(), R.id.bottom_pos_tips).equals(UserCouponListActivityTest.KTV));
	}
}
