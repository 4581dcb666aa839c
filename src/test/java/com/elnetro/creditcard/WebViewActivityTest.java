/*
 * Robolectric tests of the ad banner on each list screen and of the web page it opens. Each banner
 * must start WebViewActivity with KayouConstants.AD_WEB_ADDR as "webLink". The page must load that
 * address and offer two menu items: item 1 clears the WebView cache and shows a toast, and item 2
 * finishes the activity.
 */
package com.elnetro.creditcard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.elnetro.creditcard.model.GlobalProperties;
import com.elnetro.creditcard.util.KayouConstants;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	@Before
	public void setUp() {
		Host.start();
		// Set before tapBanner builds any list screen, since those screens are created with
		// whatever these fields hold.
		GlobalProperties.nowCity = "上海";
		GlobalProperties.userId = "nobody";
	}

	/** Opens a list screen as the desktop does and taps its ad banner. */
	private Intent tapBanner(Class<? extends Activity> screen) {
		Activity list = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen))
				.setup().get();
		Host.loaded(list);
		list.findViewById(R.id.ad_image).performClick();
		// getNextStartedActivity() removes the intent it returns. If the banner started nothing,
		// it returns null and the next line fails the test with a NullPointerException.
		Intent next = shadowOf(list).getNextStartedActivity();
		// The screen's simple name is the assertion message, so a failure in
		// everyOtherListScreensBannerOpensTheAdPage names the screen.
		assertEquals(screen.getSimpleName(), WebViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(screen.getSimpleName(), KayouConstants.AD_WEB_ADDR, next.getStringExtra("webLink"));
		return next;
	}

	@Test
	public void theBannerOpensTheAdPageWhoseMenuClearsTheCacheAndGoesBack() {
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
				tapBanner(HotCouponListActivity.class)).setup().get();
		WebView web = page.findViewById(R.id.common_webview);
		assertEquals(KayouConstants.AD_WEB_ADDR, shadowOf(web).getLastLoadedUrl());

		// The menu is filled by calling onCreateOptionsMenu directly; 1 and 2 are the item ids the
		// page is expected to use.
		RoboMenu menu = new RoboMenu(page);
		page.onCreateOptionsMenu(menu);
		assertEquals("清除缓存", menu.findItem(1).getTitle());
		assertEquals("返回上一级", menu.findItem(2).getTitle());
		page.onOptionsItemSelected(menu.findItem(1));
		assertTrue(shadowOf(web).wasClearCacheCalled());
		assertEquals("缓存清理成功", ShadowToast.getTextOfLatestToast());
		// Clearing the cache must leave the page open; only item 2 finishes it.
		assertFalse(page.isFinishing());
		page.onOptionsItemSelected(menu.findItem(2));
		assertTrue(page.isFinishing());
	}

	@Test
	public void everyOtherListScreensBannerOpensTheAdPage() {
		// Each call makes its checks inside tapBanner, and the intent it returns is not needed
		// here.
		tapBanner(NearbyCouponActivity.class);
		tapBanner(SearchCouponListActivity.class);
		tapBanner(FavorityInfoActivity.class);
		tapBanner(UserCouponListActivity.class);
	}
}
