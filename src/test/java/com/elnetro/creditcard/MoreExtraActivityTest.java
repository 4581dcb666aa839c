/*
 * Covers the More screen. The Weibo row binds through the same sign-in page as MainActivity and
 * unbinds after a confirm dialog; the other rows open their screens. The bind status label is read
 * after each step. Binding shows only after a pause and resume, because the token is saved by the
 * sign-in page and not by this screen. needSaveBankList is static and reset before each test, so
 * only this test's taps can set it.
 */
package com.elnetro.creditcard;

import static com.elnetro.creditcard.Host.assertOpens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.elnetro.creditcard.model.GlobalProperties;
import com.elnetro.creditcard.util.OAuthConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MoreExtraActivityTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		Host.start();
		GlobalProperties.needSaveBankList = false;
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("kayouParamsSave", 0);
	}

	/** More, as the desktop's grid opens it. */
	private static ActivityController<MoreExtraActivity> open() {
		return Robolectric.buildActivity(MoreExtraActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MoreExtraActivity.class)).setup();
	}

	/**
	 * Reads the text beside the Weibo row, which switches between the bound and unbound labels.
	 */
	private static String bindStatus(MoreExtraActivity more) {
		return ((TextView) more.findViewById(R.id.line_5_bind_status)).getText().toString();
	}

	/** Taps the Weibo row and checks it opens the sign-in page. */
	private static Intent tapToBind(MoreExtraActivity more) {
		// Tapping the row while unbound must start WebViewActivity. Its webLink extra must hold
		// the authentication URL plus the mobile display flag.
		more.findViewById(R.id.line_5_layout).performClick();
		Intent web = Host.next(more);
		assertOpens(WebViewActivity.class, web);
		assertEquals(OAuthConstant.getInstance().getRequestToken().getAuthenticationURL() + "&display=mobile",
				web.getStringExtra("webLink"));
		return web;
	}

	/**
	 * Idling the main looper lets the dialog's click handler run before the caller checks
	 * preferences or labels.
	 */
	private static void tapDialogButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The sign-in callback saves the token, but the label shows bound only after pause and resume.
	 */
	@Test
	public void bindingSignsInToWeiboAndShowsBound() {
		ActivityController<MoreExtraActivity> more = open();
		assertEquals("未绑定", bindStatus(more.get()));

		Intent web = tapToBind(more.get());
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
		WebView view = page.findViewById(R.id.common_webview);
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "com.kayou315.app://OAuthActivity?oauth_verifier=v");
		assertTrue(page.isFinishing());

		more.pause().resume();
		assertEquals("已绑定", bindStatus(more.get()));
		assertFalse(prefs.getString("accessToken", "").isEmpty());
	}

	/**
	 * The negative button leaves the token alone. The positive button removes it and updates the
	 * label at once, without a resume. The row then starts binding again.
	 */
	@Test
	public void unbindingAsksThenClearsTheTokenAndTheRowBindsAgain() {
		prefs.edit().putString("accessToken", "token1").commit();
		MoreExtraActivity more = open().get();
		assertEquals("已绑定", bindStatus(more));

		more.findViewById(R.id.line_5_layout).performClick();
		assertEquals("您确定取消新浪微博的绑定吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		tapDialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("token1", prefs.getString("accessToken", null));

		more.findViewById(R.id.line_5_layout).performClick();
		tapDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertNull(prefs.getString("accessToken", null));
		assertEquals("未绑定", bindStatus(more));
		tapToBind(more);
	}

	/**
	 * Rows 1 to 4 and row 6 are paired by index with the screens they open; row 5 is the Weibo row
	 * tested above. After the loop needSaveBankList is set, and the back button finishes the
	 * screen.
	 */
	@Test
	public void theOtherRowsOpenWhatTheySay() {
		MoreExtraActivity more = open().get();
		int[] rows = { R.id.line_1_layout, R.id.line_2_layout, R.id.line_3_layout, R.id.line_4_layout, R.id.line_6_layout };
		Class<?>[] screens = { UserSettingsActivity.class, UserGuideActivity.class, UserFeedbackActivity.class,
				AboutUsActivity.class, BankListActivity.class };
		for (int i = 0; i < rows.length; i++) {
			more.findViewById(rows[i]).performClick();
			assertOpens(screens[i], shadowOf(more).getNextStartedActivity());
		}
		assertTrue(GlobalProperties.needSaveBankList);
		more.findViewById(R.id.btn_back).performClick();
		assertTrue(more.isFinishing());
	}
}
