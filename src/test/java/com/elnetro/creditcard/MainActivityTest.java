/*
 * Drives MainActivity under Robolectric through its two ways in. The enter button registers the
 * phone, then opens bank setup or the desktop. The Weibo button opens a sign-in page whose OAuth
 * callback stores a token. Saved values in the kayouParamsSave preferences decide which screen
 * enter leads to. Other tests cover being offline, the back key, the service being down and an
 * empty verifier, and check that the screen stays usable and starts nothing it should not.
 */
package com.elnetro.creditcard;

import static com.elnetro.creditcard.Host.assertOpens;
import static com.elnetro.creditcard.Host.next;
import static com.elnetro.creditcard.Host.withServiceDown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.elnetro.creditcard.model.GlobalProperties;
import com.elnetro.creditcard.util.KayouUtil;
import com.elnetro.creditcard.util.OAuthConstant;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The toast the screens show when the service does not answer.
	 */
	static final String NO_RESPONSE = "服务器无响应，请稍候再试～";
	/**
	 * The URL the sign-in page is sent to when sign-in ends. Passing it, with a verifier appended,
	 * to the page's WebViewClient acts as the provider's redirect.
	 */
	private static final String CALLBACK = "com.kayou315.app://OAuthActivity?oauth_verifier=";
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		Host.start();
		// userId is static and survives between tests in the same JVM. Clearing it means the
		// not-null checks below prove the screen set it during this test.
		GlobalProperties.userId = null;
		// Mode 0 is MODE_PRIVATE. This is the file the tests fill with bankItems and accessToken
		// to steer the screen.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("kayouParamsSave", 0);
	}

	/**
	 * With no saved banks, enter opens bank setup with type 1 and finishes MainActivity.
	 */
	@Test
	public void enterRegistersThePhoneAndOpensBankSetup() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_btn_1).performClick();

		Intent next = next(main);
		assertOpens(BankViewActivity.class, next);
		assertEquals(1, next.getIntExtra("type", 0));
		assertTrue(main.isFinishing());
		// the service keeps this id for the phone
		HashMap<String, String> phone = new HashMap<>();
		phone.put("imei", GlobalProperties.imei);
		// Registering the same imei again must return the stored id. It is searched for in quotes
		// so a match inside a longer value does not pass.
		assertTrue(KayouUtil.getApiItemsResponse(phone, "user/register").contains("\"" + GlobalProperties.userId + "\""));
	}

	@Test
	public void enterWithSavedBanksOpensTheDesktop() {
		// A saved bankItems value sends enter straight to the desktop instead of bank setup.
		prefs.edit().putString("bankItems", "&bank=招商银行").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_btn_1).performClick();

		assertOpens(DesktopViewActivity.class, next(main));
	}

	@Test
	public void withNoDeviceIdNorWifiMacThePhoneGetsARandomId() {
		// With the Wi-Fi MAC null, the id cannot come from the network card. Only its length of 32
		// is checked, not its content.
		WifiInfo wifiOff = ShadowWifiInfo.newInstance();
		shadowOf(wifiOff).setMacAddress(null);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(wifiOff);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(32, GlobalProperties.imei.length());
	}

	@Test
	public void offlineReturningUserKeepsTheEnterButton_andASystemWithoutTheSettingsScreenDoesNotCrash() {
		// A returning user: a token and banks are saved, and the connectivity shadow reports no
		// active network, so the screen asks to open network settings.
		prefs.edit().putString("accessToken", "t").putString("bankItems", "&bank=招商银行").commit();
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// checkActivities(true) makes startActivity throw when nothing resolves the intent.
		// Confirming the settings dialog then tests a system that lacks that screen.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.confirm(); // yes, open the network settings
		// Idling the main looper runs the dialog's click handler before the button is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_btn_1).getVisibility());
		main.findViewById(R.id.main_btn_1).performClick();
		assertOpens(DesktopViewActivity.class, next(main));
	}

	@Test
	public void backKeyAsksBeforeLeaving() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// onKeyDown returns true for back and shows a confirm dialog instead of finishing; only
		// the positive button finishes.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定退出程序吗？", shadowOf(dialog).getMessage().toString());
		assertFalse(main.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void enterWithTheServiceDownSaysNoResponse() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		withServiceDown(() -> {
			main.findViewById(R.id.main_btn_1).performClick();
			Host.waitFor(() -> NO_RESPONSE.equals(ShadowToast.getTextOfLatestToast()));
		});
		// After the failure nothing is started and the screen stays open, so the user can tap
		// enter again.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(main.isFinishing());
	}

	@Test
	public void aReturningUserWhoseRegistrationFailsGetsTheEnterButtonBack() throws Exception {
		// With a token and banks saved, launching alone starts a registration. When it fails, the
		// enter button must be visible so the user still has a way on.
		prefs.edit().putString("accessToken", "t").putString("bankItems", "&bank=招商银行").commit();
		withServiceDown(() -> {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			Host.waitFor(() -> NO_RESPONSE.equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(View.VISIBLE, main.findViewById(R.id.main_btn_1).getVisibility());
		});
	}

	/** Taps the Weibo button and builds the sign-in page MainActivity opens. */
	private WebViewActivity signInPage(MainActivity main) {
		main.findViewById(R.id.main_btn_2).performClick();
		Intent web = next(main);
		assertOpens(WebViewActivity.class, web);
		return Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
	}

	/**
	 * Calls the page's WebViewClient directly with the callback URL, as the page would on
	 * redirect, so no network sign-in runs.
	 */
	private static void callBack(WebViewActivity page, String verifier) {
		WebView view = page.findViewById(R.id.common_webview);
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, CALLBACK + verifier);
	}

	/**
	 * The page must load the request token's authentication URL with the mobile display flag, and
	 * userId is set by the time the page opens. After the callback the page finishes and both
	 * token and secret are saved. MainActivity acts on them only on resume, when it opens bank
	 * setup and finishes.
	 */
	@Test
	public void weiboSignInSavesTheTokenAndGoesOnToBankSetup() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		WebViewActivity page = signInPage(main.get());
		String link = OAuthConstant.getInstance().getRequestToken().getAuthenticationURL() + "&display=mobile";
		assertEquals(link, shadowOf((WebView) page.findViewById(R.id.common_webview)).getLastLoadedUrl());
		assertNotNull(GlobalProperties.userId);

		callBack(page, "verifier1");
		assertTrue(page.isFinishing());
		assertFalse(prefs.getString("accessToken", "").isEmpty());
		assertFalse(prefs.getString("tokenSecret", "").isEmpty());

		main.pause().resume();
		assertOpens(BankViewActivity.class, shadowOf(main.get()).getNextStartedActivity());
		assertTrue(main.get().isFinishing());
	}

	@Test
	public void weiboSignInWithoutAVerifierIsRefused() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		WebViewActivity page = signInPage(main.get());

		callBack(page, "");
		assertEquals("网络不稳定,请再试一次", ShadowToast.getTextOfLatestToast());
		assertFalse(page.isFinishing());
		assertNull(prefs.getString("accessToken", null));
		main.pause().resume();
		assertNull(shadowOf(main.get()).getNextStartedActivity());
		assertFalse(main.get().isFinishing());
	}
}
