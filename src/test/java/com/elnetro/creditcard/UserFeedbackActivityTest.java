package com.elnetro.creditcard;

import static com.elnetro.creditcard.Host.confirm;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;

import com.elnetro.cardservice.CardService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserFeedbackActivityTest {
	UserFeedbackActivity a;
	EditText content, contact;

	@Before
	public void setUp() {
		Host.start();
		// Opened from the More screen's third row.
		a = Robolectric.buildActivity(UserFeedbackActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), UserFeedbackActivity.class)).setup().get();
		content = a.findViewById(R.id.feed_back_body_input);
		contact = a.findViewById(R.id.feed_back_footer_input);
	}

	/**
	 * Both fields are overwritten on every call, so the second send in one test replaces the first
	 * call's text rather than adding to it.
	 */
	void send(String body, String from) {
		content.setText(body);
		contact.setText(from);
		a.findViewById(R.id.btn_send).performClick();
		confirm();
	}

	@Test
	public void sentFeedbackReachesTheServiceAndTheFieldsClear() {
		send("地图 & 搜索很好用", "a@b.cn");
		Host.waitFor(() -> CardService.feedback().size() == 1);
		assertArrayEquals(new String[] {"a@b.cn", "地图 & 搜索很好用"}, CardService.feedback().get(0));
		Host.waitFor(() -> content.getText().length() == 0);
		assertEquals("", contact.getText().toString());
		assertEquals("用户反馈添加成功～", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bothFieldsAreRequired() {
		send("", "a@b.cn");
		Host.waitFor(() -> content.getError() != null);
		assertEquals("反馈意见必须填写", content.getError().toString());

		send("很好用", "");
		Host.waitFor(() -> contact.getError() != null);
		assertEquals("联系方式必须填写", contact.getError().toString());
		// Passes only if no earlier test's user/comment request is still recorded;
		// CardService.reset() clears those records.
		assertNull(CardService.lastRequest("user/comment"));
	}
}
