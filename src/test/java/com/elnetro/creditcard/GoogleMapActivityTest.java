/*
 * Checks GoogleMapActivity opened two ways: plainly from the desktop, where it centres on the
 * phone's location from GlobalProperties and looks up the address of tapped points, and from a
 * shop's address button, where it centres on the shop and keeps the shop's address after a tap.
 * The helpers turn coordinates into screen pixels through the MapView projection and replay a tap
 * there as touch events.
 */
package com.elnetro.creditcard;

import static com.elnetro.creditcard.CouponInfoActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;

import com.elnetro.creditcard.model.*;
import com.google.android.maps.*;

import java.time.Duration;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class GoogleMapActivityTest {
	@Before
	public void setUp() {
		Host.start();
		GlobalProperties.latitude = Host.LATITUDE;
		GlobalProperties.longitude = Host.LONGITUDE;
		GlobalProperties.nowAddress = "上海市黄浦区人民大道";
	}

	static GoogleMapActivity map(Intent intent) {
		return Robolectric.buildActivity(GoogleMapActivity.class, intent).setup().get();
	}

	/** Where the point is drawn on the map. */
	static Point at(GoogleMapActivity a, double lat, double lon) {
		MapView map = a.findViewById(R.id.map_around_bc);
		// GeoPoint takes microdegrees, so degrees are scaled by 1e6 and truncated; 31.2304 becomes
		// 31230400.
		return map.getProjection().toPixels(new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6)), null);
	}

	static Point middle(GoogleMapActivity a) {
		MapView map = a.findViewById(R.id.map_around_bc);
		// The view's centre, where the tests expect the starting point to be drawn.
		return new Point(map.getWidth() / 2, map.getHeight() / 2);
	}

	/** A finger put down and lifted where the point is drawn. */
	static void tap(GoogleMapActivity a, double lat, double lon) {
		Point p = at(a, lat, lon);
		// A down and then an up at the same pixel make up the tap.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			a.findViewById(R.id.map_around_bc).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.x, p.y, 0));
	}

	@Test
	public void fromTheDesktop_aTapShowsTheAddressThere() {
		GoogleMapActivity a = map(new Intent(RuntimeEnvironment.getApplication(), GoogleMapActivity.class));
		assertEquals("上海市黄浦区人民大道", text(a, R.id.addres_tips));
		assertEquals(middle(a), at(a, Host.LATITUDE, Host.LONGITUDE));

		tap(a, 31.2375, 121.48);
		// The address changes only once the lookup for the tapped point completes, so the test
		// waits instead of asserting at once.
		Host.waitFor(() -> text(a, R.id.addres_tips).equals("上海市黄浦区南京东路"));
	}

	@Test
	public void fromAShopsAddress_theMapShowsTheShopAndATapDoesNotGeocode() throws Exception {
		CouponInfoActivity shop = open(fromListRow(NANJING_ROAD));
		shop.findViewById(R.id.btn_address).performClick();
		Intent intent = shadowOf(shop).getNextStartedActivity();
		assertEquals("招商银行", intent.getStringExtra("cardName"));
		SearchCoupon coupon = (SearchCoupon) intent.getSerializableExtra("coupon");

		GoogleMapActivity a = map(intent);
		assertEquals("上海市黄浦区南京东路299号", text(a, R.id.addres_tips));
		assertEquals(middle(a), at(a, Double.parseDouble(coupon.getLatitude()), Double.parseDouble(coupon.getLongitude())));

		tap(a, 31.193, 121.437); // 漕溪北路
		// Sleeping and then advancing the looper a second gives any lookup time to finish, so the
		// unchanged text means something.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("上海市黄浦区南京东路299号", text(a, R.id.addres_tips));
	}
}
