/*
 * Drives AboutUsActivity's contact buttons under Robolectric. Each test clicks one button, then
 * checks either a toast or the confirmation dialog and the Intent started once its positive button
 * is pressed. The hotline and mail cases depend on device state that the shadows set up per test:
 * the SIM state of the TelephonyManager and the accounts held by AccountManager. The text helper
 * comes from CouponInfoActivityTest's static import.
 */
package com.elnetro.creditcard;

import static com.elnetro.creditcard.CouponInfoActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.*;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.telephony.TelephonyManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {
	final Context ctx = RuntimeEnvironment.getApplication();
	AboutUsActivity a;

	@Before
	public void setUp() {
		// Opened from the More screen's fourth row.
		a = Robolectric.buildActivity(AboutUsActivity.class, new Intent(ctx, AboutUsActivity.class)).setup().get();
	}

	/** Checks the dialog's message, presses its positive button; gives what that starts. */
	Intent confirm(String message) {
		// The dialog is read as the latest one shown, so confirm must follow straight after the
		// click that opens it; Host.confirm then presses the positive button, and Host.next
		// returns the next Intent the activity started.
		assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Host.confirm();
		return Host.next(a);
	}

	@Test
	public void showsTheVersionAndCallsTheHotline() {
		assertEquals("软件版本：1.0", text(a, R.id.about_us_tips_2));
		a.findViewById(R.id.btn_tel).performClick();
		Intent call = confirm("电话：021-55500000");
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:021-55500000", call.getDataString());
	}

	@Test
	public void withoutASimCardTheHotlineIsNotOffered() {
		// With the SIM marked absent, the click must stop at a toast; the null dialog check below
		// proves that no confirmation was shown at all.
		shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		a.findViewById(R.id.btn_tel).performClick();
		assertEquals("您的设备不支持拨打电话服务", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void websiteOpensInTheBrowser() {
		// a phone with a browser, but not the stock one
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "org.browser";
		browser.activityInfo.name = "org.browser.Main";
		// The resolver is registered for exactly this VIEW Intent, and checkActivities makes
		// Robolectric refuse to start an Intent that no activity resolves, so the click only
		// succeeds if the site Intent has a browser to go to.
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.site.example")), browser);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		a.findViewById(R.id.btn_website).performClick();
		Intent view = confirm("网址：http://www.site.example");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.site.example", view.getDataString());
	}

	@Test
	public void mailNeedsAMailAccount() {
		a.findViewById(R.id.btn_email).performClick();
		assertEquals("请先设置邮箱账户并开启邮箱功能", ShadowToast.getTextOfLatestToast());
		// Nothing started, so a missing account stops the send before any Intent goes out; the
		// account added next has both a name ending in @gmail.com and type com.google, either of
		// which KayouUtil.getGmail accepts.
		assertNull(shadowOf(a).getNextStartedActivity());

		shadowOf(AccountManager.get(ctx)).addAccount(new Account("a@gmail.com", "com.google"));
		a.findViewById(R.id.btn_email).performClick();
		// The send Intent is wrapped in a chooser, so the test unpacks it from the chooser's
		// EXTRA_INTENT.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("意见反馈", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
