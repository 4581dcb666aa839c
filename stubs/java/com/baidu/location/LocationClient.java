// Stand-in for the Baidu location SDK's LocationClient: it locates the phone with the phone's own
// services instead of Baidu's. getLocation() takes the newest last-known fix of Android's
// LocationManager (GPS, network and passive providers) and the address Android's Geocoder gives
// for it, and hands the receive listeners, on the calling thread, the reply
//   {"result":{"error":"161","time":"yyyy-MM-dd HH:mm:ss"},
//    "content":{"radius":"<metres>","point":{"x":<longitude>,"y":<latitude>},
//               "addr":{"detail":"<address lines joined>"}}}
// or null when there is no fix. A missing or failing geocoder leaves the detail empty. The
// coordinates are the fix's own (the coordinate type setting is not applied), and the product
// name, address type, service mode, time span and GPS settings change nothing.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationClient {
	private static final String SUCCESS_CODE = "161";
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };

	private final Context context;
	private final List<LocationChangedListener> changedListeners = new CopyOnWriteArrayList<LocationChangedListener>();
	private final List<ReceiveListener> receiveListeners = new CopyOnWriteArrayList<ReceiveListener>();
	private volatile boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void setProdName(String prodName) {
	}

	public void closeGPS() {
	}

	public void setCoorType(String coorType) {
	}

	public void setAddrType(String addrType) {
	}

	public void setServiceMode(LocServiceMode serviceMode) {
	}

	public void setTimeSpan(int timeSpan) {
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public void addLocationChangedlistener(LocationChangedListener listener) {
		changedListeners.add(listener);
	}

	public void removeLocationChangedLiteners() {
		changedListeners.clear();
	}

	public void addRecerveListener(ReceiveListener listener) {
		receiveListeners.add(listener);
	}

	public void removeReceiveListeners() {
		receiveListeners.clear();
	}

	/**
	 * Locates the phone and hands the reply to the receive listeners. Returns 0 when it did, 1 when
	 * the client is not started, 2 when no receive listener is set.
	 */
	public int getLocation() {
		if (!started) {
			return 1;
		}
		if (receiveListeners.isEmpty()) {
			return 2;
		}
		Location fix = newestFix();
		String reply = fix == null ? null : buildReply(fix);
		for (ReceiveListener listener : receiveListeners) {
			listener.onReceive(reply);
		}
		return 0;
	}

	private Location newestFix() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		Location newest = null;
		for (String provider : PROVIDERS) {
			Location fix;
			try {
				fix = manager.getLastKnownLocation(provider);
			} catch (SecurityException e) {
				continue;
			} catch (IllegalArgumentException e) {
				continue;
			}
			if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
				newest = fix;
			}
		}
		return newest;
	}

	private String buildReply(Location fix) {
		try {
			long time = fix.getTime() > 0 ? fix.getTime() : System.currentTimeMillis();
			JSONObject result = new JSONObject();
			result.put("error", SUCCESS_CODE);
			result.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time)));

			JSONObject point = new JSONObject();
			point.put("x", fix.getLongitude());
			point.put("y", fix.getLatitude());
			JSONObject addr = new JSONObject();
			addr.put("detail", addressOf(fix));
			JSONObject content = new JSONObject();
			content.put("radius", String.valueOf(fix.hasAccuracy() ? fix.getAccuracy() : 0f));
			content.put("point", point);
			content.put("addr", addr);

			JSONObject reply = new JSONObject();
			reply.put("result", result);
			reply.put("content", content);
			return reply.toString();
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * The geocoder's address lines for the fix, joined, in Simplified Chinese as the app reads
	 * province and city names from it; empty when there is no geocoder or no address.
	 */
	@SuppressWarnings("deprecation")
	private String addressOf(Location fix) {
		try {
			if (!Geocoder.isPresent()) {
				return "";
			}
			List<Address> addresses = new Geocoder(context, Locale.SIMPLIFIED_CHINESE)
					.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
			if (addresses == null || addresses.isEmpty()) {
				return "";
			}
			Address address = addresses.get(0);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				String line = address.getAddressLine(i);
				if (line != null) {
					sb.append(line);
				}
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
