package com.elnetro.creditcard.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Calls to the card service, the phone's mail account, distances and stream reading.
 *
 * The two api calls send GET KayouConstants.CONNECT_URL + path + "?" + query and return the reply
 * body. A params map becomes "key=value&..." with the values as given: callers encode them where
 * needed, and a value may already hold further "&bank=" parts. They run on worker threads; an
 * unreachable service, a failed read or a non-2xx reply throws IOException.
 */
public class KayouUtil {
	/**
	 * In milliseconds. Connecting for longer than this throws IOException.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	/**
	 * In milliseconds. It limits each wait between reads, not the whole reply.
	 */
	private static final int READ_TIMEOUT = 30000;

	/**
	 * Earth's equatorial radius in metres.
	 */
	private static final double EARTH_RADIUS = 6378137;

	/**
	 * A HashMap gives no fixed order, so the order of the pairs in the query is not fixed either.
	 */
	public static String getApiItemsResponse(HashMap<String, String> params, String path) throws IOException {
		return request(joinParams(params), path);
	}

	/**
	 * query is the ready "key=value&..." text, for example "token=token&uid=1&bank=a&bank=b".
	 */
	public static String getApiItemsResult(String query, String path) throws IOException {
		return request(query, path);
	}

	/**
	 * Joins the params as "key=value" pairs with "&", values unchanged; a null value is left out.
	 */
	private static String joinParams(HashMap<String, String> params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (entry.getValue() == null) {
					continue;
				}
				// The separator goes before every pair except the first. That leaves no leading or
				// trailing '&', even when null values are skipped.
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(entry.getKey()).append('=').append(entry.getValue());
			}
		}
		return sb.toString();
	}

	private static String request(String query, String path) throws IOException {
		String link = KayouConstants.CONNECT_URL + path;
		// A null or empty query sends the bare path with no '?'.
		if (query != null && !query.equals("")) {
			link = link + "?" + query;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
		try {
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			// This call connects and sends the request, so timeouts and refused connections throw
			// here.
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				// The message names the path but not the query.
				throw new IOException("HTTP " + code + " from " + KayouConstants.CONNECT_URL + path);
			}
			return convertStreamToString(connection.getInputStream());
		} finally {
			// Runs after the body is read, and also when reading or the status check throws.
			connection.disconnect();
		}
	}

	/**
	 * Returns the name of the phone's first Gmail account (a name ending in @gmail.com, or an
	 * account of type com.google), or null when there is none or the accounts cannot be read.
	 */
	public static String getGmail(Context context) {
		Account[] accounts;
		try {
			accounts = AccountManager.get(context).getAccounts();
		} catch (SecurityException e) {
			e.printStackTrace();
			return null;
		}
		if (accounts == null) {
			return null;
		}
		for (Account account : accounts) {
			if (account.name == null) {
				continue;
			}
			// Locale.US keeps the lower-casing the same whatever the device locale is.
			if (account.name.toLowerCase(Locale.US).endsWith("@gmail.com") || "com.google".equals(account.type)) {
				return account.name;
			}
		}
		return null;
	}

	/**
	 * Great-circle (haversine) distance in metres between two points given in decimal degrees,
	 * longitude first.
	 */
	public static double GetDistanceWithdrift(double lon1, double lat1, double lon2, double lat2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double dLat = radLat2 - radLat1;
		double dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// min(1, ...) stops rounding from pushing sqrt(h) past 1, where asin gives NaN. Example:
		// one degree of longitude on the equator gives 2 * 6378137 * asin(sin(0.5°)), about 111319
		// m.
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/**
	 * Reads the stream to its end as UTF-8 text and closes it.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// All bytes are collected before decoding, so a multi-byte character split across two
			// reads still decodes whole.
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			// Closed even when reading throws.
			is.close();
		}
	}
}
