package com.elnetro.creditcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

import com.elnetro.cardservice.CardService;
import com.elnetro.creditcard.util.KayouJsonUtil;
import com.elnetro.creditcard.util.KayouUtil;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Does the host's part for the tests and the launcher: starts the card-service stand-in, gives
 * the phone a location, and runs the main looper until a screen shows what is waited for; and
 * the few steps the tests share.
 */
public class Host {
	public static final double LATITUDE = 31.2304;
	public static final double LONGITUDE = 121.4737;

	/** Starts the card service with fresh data and places the phone in central Shanghai. */
	public static void start() {
		// Fresh data for every test: nothing saved by one test reaches the next.
		CardService.start();
		CardService.reset();
		Context context = RuntimeEnvironment.getApplication();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LATITUDE);
		fix.setLongitude(LONGITUDE);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		Address address = new Address(Locale.CHINA);
		address.setAddressLine(0, "上海市黄浦区人民大道");
		// The geocoder shadow answers every lookup with this one address.
		Geocoding.addresses = Collections.singletonList(address);
	}

	/** The phone's geocoder (robolectric.properties installs it): it answers with addresses. */
	@Implements(Geocoder.class)
	public static class Geocoding {
		/**
		 * Empty until start() sets it; the same list is returned whatever the coordinates or
		 * maxResults.
		 */
		static List<Address> addresses = Collections.emptyList();

		@Implementation
		protected static boolean isPresent() {
			// Reported as present, so code that checks Geocoder.isPresent goes on to use it.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return addresses;
		}
	}

	/** Registers a phone with the card service as MainActivity does; returns its user id. */
	public static String register(String imei) throws IOException {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("imei", imei);
		return KayouJsonUtil.parseUserRegister(KayouUtil.getApiItemsResponse(params, "user/register"));
	}

	/** Runs the job with the card service out of reach (a closed port as proxy). */
	public static void withServiceDown(Runnable job) throws IOException {
		// The previous port is put back even when the job fails.
		String port = System.getProperty("http.proxyPort");
		// Port 0 picks a free port; the socket is closed before the job runs, so nothing listens
		// there and every request is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
		}
		try {
			job.run();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	/** Saves the first count banks of the bank list as the user's banks, as the bank screens do. */
	public static void saveBanks(int count) {
		Context context = RuntimeEnvironment.getApplication();
		String saved = "";
		// Names follow the array's order and join as "&bank=A&bank=B"; count above the array's
		// length throws.
		for (int i = 0; i < count; i++) saved += "&bank=" + context.getResources().getStringArray(R.array.bank_item_name_array)[i];
		context.getSharedPreferences("kayouParamsSave", 0).edit().putString("bankItems", saved).commit();
	}

	/** Runs the job while the card service holds its replies back, as a slow network does. */
	public static void whileServiceWaits(Runnable job) {
		// While this lock is held the service's replies wait, so nothing in the job may wait for a
		// reply: it would come only after the job ends.
		synchronized (CardService.class) {
			job.run();
		}
	}

	/** Scrolls the list, as a finger does, and lets the ad's 500 ms fade run out. */
	public static void scroll(ListView list) {
		// Calls the listener directly, as a finger's scroll would, then moves the looper clock 500
		// ms on.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Binds the list's last row, which asks for the next page, with the card service down; waits for the failure. */
	public static void failNextPage(ListView list) throws IOException {
		// The last data row: with 10 rows and one footer the count is 11, so row 9.
		withServiceDown(() -> workers(() -> list.getAdapter().getView(
				list.getAdapter().getCount() - list.getFooterViewsCount() - 1, null, list)));
	}

	/** Runs the job, waits for the worker threads it starts to end, then runs the main looper. */
	public static void workers(Runnable job) {
		// Only threads started by the job and bearing the default "Thread-" name are joined;
		// others are not waited for.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		job.run();
		for (Thread worker : Thread.getAllStackTraces().keySet()) {
			try {
				if (!before.contains(worker) && worker.getName().startsWith("Thread-")) worker.join();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		// Delivers what the joined workers posted back to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next screen the activity starts, once it has started one. */
	public static Intent next(Activity activity) {
		// Peek leaves the intent in place; the get below takes it.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	public static void assertOpens(Class<?> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	/** Waits until the screen has loaded: its progress bar is gone. */
	public static void loaded(Activity screen) {
		waitFor(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
	}

	/** Taps a filter button of a list screen, picks entry which in its dialog, waits for the list. */
	public static void choose(Activity screen, int button, int which) {
		screen.findViewById(button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		loaded(screen);
	}

	/** Presses the latest dialog's positive button. */
	public static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Runs the main looper, while workers answer, until the condition holds; fails after 10 s. */
	public static void waitFor(BooleanSupplier condition) {
		// 10 s of real time, not of looper time.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// The looper runs and the condition is checked before any sleep, so a condition
			// already true returns at once.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			try {
				// Gives worker threads time to answer between polls.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
