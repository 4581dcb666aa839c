/*
 * Checks BaiduLocationHandler against the location service that Host.start brings up. The handler
 * is given a main-looper Handler, and located counts the messages that carry LOCATED, so a test
 * can tell whether a reply was reported once or again. Each test starts from one reported fix and
 * then feeds onReceive raw reply texts.
 */
package com.elnetro.creditcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.location.LocationClient;
import com.elnetro.creditcard.util.BaiduLocationHandler;
import com.elnetro.creditcard.util.LocationInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The location reply: a fix is kept and reported, a failure is ignored, no reply is asked again. */
@RunWith(RobolectricTestRunner.class)
public class BaiduLocationHandlerTest {
	private static final int LOCATED = 7;
	private int located;
	private Handler handler;
	private BaiduLocationHandler location;

	@Before
	public void setUp() {
		Host.start();
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				located += msg.what == LOCATED ? 1 : 0;
			}
		};
		location = new BaiduLocationHandler(new LocationClient(RuntimeEnvironment.getApplication()), handler);
		// The first fix arrives asynchronously, so every test begins only after exactly one
		// located message.
		Host.waitFor(() -> located == 1);
	}

	@Test
	public void aFixIsKeptWithItsAddressAndReported() {
		LocationInfo info = location.getLocationInfo();
		assertEquals(Host.LATITUDE, Double.parseDouble(info.getY()), 1e-6);
		assertEquals(Host.LONGITUDE, Double.parseDouble(info.getX()), 1e-6);
		assertEquals("上海市黄浦区人民大道", info.getDetail());
	}

	@Test
	public void aFailedOrBrokenReplyChangesNothing() {
		LocationInfo before = location.getLocationInfo();
		// An error reply and a truncated JSON text must both be dropped: the count stays at one
		// and the kept LocationInfo is still the very same object.
		location.onReceive("{\"result\":{\"error\":\"167\",\"time\":\"t\"}}");
		location.onReceive("{\"result\":");
		Host.waitFor(() -> true);
		assertEquals(1, located);
		assertSame(before, location.getLocationInfo());
	}

	@Test
	public void noReplyIsAskedForAgain() throws InterruptedException {
		LocationInfo before = location.getLocationInfo();
		// A null reply counts as no answer; the handler is expected to ask again, which brings a
		// second located message and a new LocationInfo object.
		location.onReceive(null);
		Host.waitFor(() -> located == 2);
		assertNotSame(before, location.getLocationInfo());
	}
}
