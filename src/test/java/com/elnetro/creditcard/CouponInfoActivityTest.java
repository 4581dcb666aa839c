/*
 * Tests the offer detail screen against the card service that Host starts. Each test builds its
 * Intent the way a list row does: it searches coupon/search for a shop title, parses the first
 * hit, passes it as the coupon extra together with its id, and waits through Host.loaded. The
 * static helpers take the activity as an argument so other screen tests can reuse them. The user
 * registered into GlobalProperties lets favourites and ratings be checked per user.
 */
package com.elnetro.creditcard;

import static com.elnetro.creditcard.Host.confirm;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.*;
import android.app.*;
import android.content.*;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.*;

import com.elnetro.cardservice.CardService;
import com.elnetro.creditcard.model.*;
import com.elnetro.creditcard.util.*;

import java.net.URLEncoder;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import weibo4android.Weibo;

@RunWith(RobolectricTestRunner.class)
public class CouponInfoActivityTest {
	static final String NANJING_ROAD = "金满楼酒家(南京东路店)";
	final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Host.start();
		GlobalProperties.userId = Host.register("860000000000010");
		// itemImg is static, so it is cleared to keep an earlier test's value from carrying over.
		GlobalProperties.itemImg = null;
	}

	/** The Intent a list screen builds when its row for this shop is tapped. */
	static Intent fromListRow(String title) throws Exception {
		// Shop titles hold non-ASCII text, and the api call sends values as given, so the query is
		// URL-encoded here.
		String reply = KayouUtil.getApiItemsResult("q=" + URLEncoder.encode(title, "utf-8"), "coupon/search");
		SearchCoupon coupon = KayouJsonUtil.parseSearchCoupon(reply).get(0);
		return new Intent(RuntimeEnvironment.getApplication(), CouponInfoActivity.class)
				.putExtra("coupon", coupon).putExtra("couponId", coupon.getId());
	}

	static CouponInfoActivity open(Intent intent) {
		CouponInfoActivity a = Robolectric.buildActivity(CouponInfoActivity.class, intent).setup().get();
		Host.loaded(a);
		return a;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int picture(View image) {
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	/** The i-th other branch (below a heading). */
	static TextView branch(Activity a, int i) {
		// Child 0 of the layout is the heading, so branch i is child i + 1.
		return ((LinearLayout) a.findViewById(R.id.other_shops_layout)).getChildAt(i + 1).findViewById(R.id.include_item_list_title);
	}

	@Test
	public void showsTheShopsOffersAndCountsTheVisit() throws Exception {
		String id = CardService.shopId(NANJING_ROAD);
		CouponInfoActivity a = open(fromListRow(NANJING_ROAD));
		assertEquals(NANJING_ROAD, text(a, R.id.include_item_list_title));
		String offers = text(a, R.id.include_item_list_coupon_text);
		assertTrue(offers, offers.contains("招商银行") && offers.contains("工商银行") && offers.contains("酒水除外"));
		assertEquals("2013-06-30", text(a, R.id.include_item_list_text));
		assertEquals("021-63225588,021-63225589", text(a, R.id.btn_tel));
		assertEquals("上海市黄浦区南京东路299号", text(a, R.id.btn_address));
		// The rank picture follows the rating sum over the count: a sum of 12 over 3 ratings gives
		// 4.
		assertEquals(R.drawable.rank_num_4, picture(a.findViewById(R.id.include_item_list_rank_img))); // 12 / 3
		assertEquals("金满楼酒家(徐家汇店)", branch(a, 0).getText());
		assertEquals("金满楼酒家(王府井店)", branch(a, 1).getText());
		// counts()[0] is the visit counter, which is updated in the background, so the test waits
		// until it reaches the expected value.
		Host.waitFor(() -> CardService.counts(id)[0] == 321);
	}

	@Test
	public void eachOfferStartsOnItsOwnLine() throws Exception {
		String[] lines = text(open(fromListRow(NANJING_ROAD)), R.id.include_item_list_coupon_text).split("\n");
		assertEquals("过期时间：2013-06-30", lines[2]);
		assertEquals("工商银行", lines[3]);
	}

	@Test
	public void pictureIsTheTradesPlaceholder() throws Exception {
		CouponInfoActivity a = open(fromListRow("康乐口腔门诊部")); // 医疗教育, no icon
		// This shop's trade has no icon, so the picture falls back to the placeholder drawable for
		// that trade.
		assertEquals(R.drawable.default_img_7, picture(a.findViewById(R.id.include_item_list_sku_img)));
	}

	@Test
	public void savingAsFavouriteReachesTheServiceAndDisablesTheButton() throws Exception {
		CouponInfoActivity a = open(fromListRow(NANJING_ROAD));
		a.findViewById(R.id.btn_favorite).performClick();
		confirm();
		// The favourite call runs in the background; the disabled button marks its end.
		Host.waitFor(() -> !a.findViewById(R.id.btn_favorite).isEnabled());
		assertEquals("优惠券收藏成功～", ShadowToast.getTextOfLatestToast());
		assertEquals(CardService.shopId(NANJING_ROAD), CardService.favorites(GlobalProperties.userId).get(0));

		// A reopened screen already knows the shop is a favourite, and when opened from favourites
		// the button is hidden.
		assertFalse(open(fromListRow(NANJING_ROAD)).findViewById(R.id.btn_favorite).isEnabled());
		Intent fromFavourites = fromListRow(NANJING_ROAD).putExtra("isFavorite", true);
		assertEquals(View.GONE, open(fromFavourites).findViewById(R.id.btn_favorite).getVisibility());
	}

	@Test
	public void ratingWithStarsReachesTheServiceAndTheRankFollows() throws Exception {
		String spa = "悦庭SPA美容会所", id = CardService.shopId(spa);
		CouponInfoActivity a = open(fromListRow(spa));
		assertEquals(R.drawable.rank_num_1, picture(a.findViewById(R.id.include_item_list_rank_img))); // no ratings
		a.findViewById(R.id.coupon_info_btn_3).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rate_bar_3).performClick();
		confirm();
		Host.waitFor(() -> "评分添加成功～".equals(ShadowToast.getTextOfLatestToast()));
		// One rating of three stars gives a count of 1 and a sum of 3, so a reopened screen shows
		// rank 3.
		assertEquals(1, CardService.counts(id)[1]); // ratings
		assertEquals(3, CardService.counts(id)[2]); // their sum
		assertEquals(R.drawable.rank_num_3, picture(open(fromListRow(spa)).findViewById(R.id.include_item_list_rank_img)));
	}

	@Test
	public void callDialsTheFirstNumberAndNeedsASimCard() throws Exception {
		CouponInfoActivity a = open(fromListRow(NANJING_ROAD));
		a.findViewById(R.id.btn_tel).performClick();
		confirm();
		Intent call = Host.next(a);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The phone field holds two numbers joined by a comma, and only the first one is dialled.
		assertEquals("tel:021-63225588", call.getDataString());

		shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		a.findViewById(R.id.btn_tel).performClick();
		assertEquals("您的设备不支持拨打电话服务", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void tappingAnotherBranchOpensIt_aShopWithoutBranchesHidesThem() throws Exception {
		CouponInfoActivity a = open(fromListRow(NANJING_ROAD));
		branch(a, 1).performClick();
		assertEquals("金满楼酒家(王府井店)", text(open(shadowOf(a).getNextStartedActivity()), R.id.include_item_list_title));
		assertEquals(View.GONE, open(fromListRow("云裳时装广场")).findViewById(R.id.other_shops_layout).getVisibility());
	}

	@Test
	public void sharesBySms_andByMailOnlyWithAMailAccount() throws Exception {
		CouponInfoActivity a = open(fromListRow(NANJING_ROAD));
		String message = "在" + NANJING_ROAD + "店刷招商银行卡即可享受刷卡折扣";
		a.findViewById(R.id.coupon_info_btn_1).performClick();
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		// Only the start of the message is checked, because the text goes on after the bank name.
		assertTrue(sms.getStringExtra("sms_body").startsWith(message));

		a.findViewById(R.id.coupon_info_btn_2).performClick();
		assertEquals("请先设置邮箱账户并开启邮箱功能", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		shadowOf(AccountManager.get(ctx)).addAccount(new Account("a@gmail.com", "com.google"));
		a.findViewById(R.id.coupon_info_btn_2).performClick();
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT); // in a chooser
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(message));
	}

	@Test
	public void sharesToWeiboWithAStoredToken_otherwiseStartsSignIn() throws Exception {
		CouponInfoActivity a = open(fromListRow(NANJING_ROAD));
		a.findViewById(R.id.coupon_info_btn_4).performClick();
		confirm();
		Intent signIn = Host.next(a);
		assertEquals(WebViewActivity.class.getName(), signIn.getComponent().getClassName());
		// With no stored token, the button starts Weibo sign-in in WebViewActivity instead of
		// posting.
		assertTrue(signIn.getStringExtra("webLink").endsWith("&display=mobile"));

		ctx.getSharedPreferences("kayouParamsSave", 0).edit().putString("accessToken", "t").putString("tokenSecret", "s").commit();
		int posted = Weibo.getPostedStatuses().size();
		a.findViewById(R.id.coupon_info_btn_4).performClick();
		confirm();
		Host.waitFor(() -> "优惠信息分享成功～".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Weibo.getPostedStatuses().get(posted).startsWith("在" + NANJING_ROAD + "，刷招商银行信用卡"));
	}

	@Test
	public void aShopWithoutAPositionIsNotMapped() throws Exception {
		Intent row = fromListRow(NANJING_ROAD);
		SearchCoupon coupon = (SearchCoupon) row.getSerializableExtra("coupon");
		// Clearing both coordinates of the list item is enough to block the map, even for a shop
		// found by a real search.
		coupon.setLatitude(null);
		coupon.setLongitude(null);
		CouponInfoActivity a = open(row.putExtra("coupon", coupon));
		a.findViewById(R.id.btn_address).performClick();
		assertEquals("获取不到商户的位置，无法使用地图功能", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unknownShopShowsTheServerToast() {
		// An id the service does not know brings the server toast and no shop, so the address
		// button afterwards opens nothing.
		CouponInfoActivity a = open(new Intent(ctx, CouponInfoActivity.class).putExtra("couponId", "50b2f0e1a1c2d3e4f5a60099"));
		assertEquals("服务器无响应，请稍候再试～", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.btn_address).performClick(); // no shop to map
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
