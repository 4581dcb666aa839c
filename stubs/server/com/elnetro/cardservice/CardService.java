/*
 * A stand-in for the card-service web API (KayouConstants.CONNECT_URL + path) and Google's
 * geocoder (http://maps.google.cn/maps/geo, used by map/PositionOverlay), for tests and the
 * launcher. It answers in memory from the shops and places in stubs/server/shops.json.
 *
 * start() runs it on 127.0.0.1 and points the JVM's HTTP proxy at it, so the app's
 * HttpURLConnection requests to either host arrive here with absolute URIs; the reply is chosen by
 * the URI's path: /cardv2/ws/... is the card service, /maps/geo the geocoder, anything else 404.
 * Parameters come from the query and, for POST, a form body; repeated keys (bank, trade,
 * location) keep every value, and empty values are dropped.
 */
package com.elnetro.cardservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardService {
	private static final String API = "/cardv2/ws/";
	/** The data file, relative to the project root (the tests' working directory). */
	private static final String DATA = "stubs/server/shops.json";

	private static HttpServer server;
	private static int nextUser;
	private static List<JSONObject> shops, places;
	private static final Map<String, String> users = new HashMap<>(); // imei -> uid
	private static final Map<String, List<String>> banks = new HashMap<>();
	private static final Map<String, Map<String, List<String>>> subscriptions = new HashMap<>();
	private static final Map<String, Set<String>> favorites = new HashMap<>();
	private static final List<String[]> feedback = new ArrayList<>();
	private static final Map<String, Map<String, List<String>>> lastRequests = new HashMap<>();

	/**
	 * Starts the server once per class loader (a Robolectric sandbox has its own, on its own
	 * port) with daemon threads, and on every call points http.proxyHost/http.proxyPort at it and
	 * clears http.nonProxyHosts. Returns the port.
	 */
	public static synchronized int start() {
		if (server == null) {
			try {
				load();
				final HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
				s.createContext("/", CardService::handle);
				// The dispatcher thread inherits daemon status from the thread that starts it.
				Thread t = new Thread(s::start);
				t.setDaemon(true);
				t.start();
				t.join();
				server = s;
			} catch (IOException | InterruptedException | JSONException e) {
				throw new IllegalStateException("card service stand-in did not start", e);
			}
		}
		int port = server.getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.clearProperty("http.nonProxyHosts");
		return port;
	}

	/** Forgets users, banks, subscriptions, favourites, feedback and requests; reloads the shops. */
	public static synchronized void reset() {
		users.clear();
		banks.clear();
		subscriptions.clear();
		favorites.clear();
		feedback.clear();
		lastRequests.clear();
		try {
			load();
		} catch (IOException | JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The feedback received, each as {contact, content}, oldest first. */
	public static synchronized List<String[]> feedback() {
		return new ArrayList<>(feedback);
	}

	/** The banks user/banks last saved for uid, or null. */
	public static synchronized List<String> userBanks(String uid) {
		return banks.containsKey(uid) ? new ArrayList<>(banks.get(uid)) : null;
	}

	/** uid's saved subscription: keys "keyword", "bank", "location"; or null. */
	public static synchronized Map<String, List<String>> subscription(String uid) {
		return subscriptions.containsKey(uid) ? new LinkedHashMap<>(subscriptions.get(uid)) : null;
	}

	/** The shop ids uid has saved, in saving order. */
	public static synchronized List<String> favorites(String uid) {
		return new ArrayList<>(favorites.getOrDefault(uid, new LinkedHashSet<>()));
	}

	/** The id of the shop with this exact title, or null. */
	public static synchronized String shopId(String title) {
		for (JSONObject s : shops)
			if (s.optString("title").equals(title)) return s.optString("id");
		return null;
	}

	/** {views, rates (number of ratings), ratenums (sum of ratings)} of a shop, or null. */
	public static synchronized int[] counts(String id) {
		JSONObject s = shop(id);
		return s == null ? null : new int[] {s.optInt("views"), s.optInt("rates"), s.optInt("ratenums")};
	}

	/** Decoded parameters of the last request to a path such as "coupon/search", or null. */
	public static synchronized Map<String, List<String>> lastRequest(String path) {
		return lastRequests.get(path);
	}

	private static void load() throws IOException, JSONException {
		String file = System.getProperty("cardservice.data", DATA);
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
		shops = objects(data.getJSONArray("shops"));
		places = objects(data.getJSONArray("places"));
	}

	private static void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String body;
		try {
			Map<String, List<String>> p = new LinkedHashMap<>();
			parse(ex.getRequestURI().getRawQuery(), p);
			if ("POST".equalsIgnoreCase(ex.getRequestMethod()))
				parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
			synchronized (CardService.class) {
				body = answer(ex.getRequestURI().getPath(), p);
			}
			if (body == null) {
				code = 404;
				body = "{\"error\":\"not found\"}";
			}
		} catch (Exception e) {
			code = 500;
			body = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static void parse(String form, Map<String, List<String>> p) {
		if (form == null) return;
		for (String part : form.split("&")) {
			int eq = part.indexOf('=');
			String key = decode(eq < 0 ? part : part.substring(0, eq));
			String value = eq < 0 ? "" : decode(part.substring(eq + 1)).trim();
			List<String> values = p.computeIfAbsent(key, k -> new ArrayList<>());
			if (!key.isEmpty() && !value.isEmpty()) values.add(value);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** The reply for a request, or null for 404. */
	private static String answer(String path, Map<String, List<String>> p) throws JSONException {
		if (path.equals("/maps/geo")) return geocode(one(p, "q"));
		if (!path.startsWith(API)) return null;
		String op = path.substring(API.length()).replaceAll("/+$", "");
		lastRequests.put(op, p);
		String uid = one(p, "uid"), id = one(p, op.equals("company/get") ? "id" : "couponid");
		JSONObject shop = shop(id);
		switch (op) {
		case "user/register":
			String user = users.get(one(p, "imei"));
			if (user == null) users.put(one(p, "imei"), user = String.format("51c0ffee%016x", ++nextUser));
			return new JSONObject().put("_id", oid(user)).toString();
		case "user/banks":
			banks.put(uid, list(p, "bank"));
			return new JSONObject().put("_id", oid(uid)).put("bank", new JSONArray(list(p, "bank"))).toString();
		case "user/subscribe":
			if (!users.containsValue(uid)) return error("unknown user");
			Map<String, List<String>> sub = new LinkedHashMap<>();
			for (String key : new String[] {"keyword", "bank", "location"}) sub.put(key, list(p, key));
			subscriptions.put(uid, sub);
			return new JSONObject(sub).put("_id", oid(uid)).toString();
		case "user/comment":
			feedback.add(new String[] {one(p, "contact"), one(p, "content")});
			return ok();
		case "coupon/search":
		case "coupon/listhot":
			List<JSONObject> found = find(p);
			if (one(p, "orderby").equals("other"))
				found.sort(Comparator.comparingDouble(CardService::rank).reversed()
						.thenComparing(Comparator.comparingInt((JSONObject s) -> s.optInt("rates")).reversed())
						.thenComparing(Comparator.comparingInt((JSONObject s) -> s.optInt("views")).reversed()));
			else
				found.sort(Comparator.comparingInt((JSONObject s) -> s.optInt("views")).reversed());
			return page(found, p);
		case "coupon/listgeo":
			double lat = number(one(p, "latitude"), Double.NaN), lon = number(one(p, "longitude"), Double.NaN);
			double within = number(one(p, "distance"), 5000);
			List<JSONObject> near = new ArrayList<>();
			for (JSONObject s : find(p))
				if (metres(lat, lon, s.getJSONArray("position")) <= within) near.add(s);
			near.sort(Comparator.comparingDouble(s -> metres(lat, lon, s.optJSONArray("position"))));
			return page(near, p);
		case "coupon/favorites":
			List<JSONObject> saved = new ArrayList<>();
			for (String fav : favorites(uid)) if (shop(fav) != null) saved.add(shop(fav));
			return new JSONObject(page(saved, p)).getJSONArray("result").toString();
		case "coupon/favorite":
		case "coupon/unfavorite":
			if (shop == null) return error("no such coupon");
			Set<String> mine = favorites.computeIfAbsent(uid, k -> new LinkedHashSet<>());
			if (op.equals("coupon/favorite")) mine.add(id); else mine.remove(id);
			return ok();
		case "coupon/view":
			if (shop == null) return error("no such coupon");
			shop.put("views", shop.optInt("views") + 1);
			return ok();
		case "coupon/rate":
			int rate = (int) number(one(p, "rate"), 0);
			if (shop == null || rate < 1 || rate > 5) return error("no such coupon or rate not 1 to 5");
			shop.put("rates", shop.optInt("rates") + 1).put("ratenums", shop.optInt("ratenums") + rate);
			return ok();
		case "company/get":
			return shop == null ? null : company(shop, uid).toString();
		default:
			return null;
		}
	}

	/** Shops matching every given filter: any of the banks, trades and cities, and all words of q/keyword. */
	private static List<JSONObject> find(Map<String, List<String>> p) throws JSONException {
		List<String> bank = list(p, "bank"), trade = list(p, "trade"), city = list(p, "location");
		List<String> words = new ArrayList<>();
		for (String q : list(p, "q")) for (String w : q.split("\\s+")) words.add(w);
		for (String q : list(p, "keyword")) for (String w : q.split("\\s+")) words.add(w);
		List<JSONObject> found = new ArrayList<>();
		next: for (JSONObject s : shops) {
			StringBuilder text = new StringBuilder(s.getString("title")).append(' ').append(s.getString("address"))
					.append(' ').append(s.getString("trade"));
			boolean hasBank = bank.isEmpty();
			JSONArray offers = s.getJSONArray("offers");
			for (int i = 0; i < offers.length(); i++) {
				JSONObject o = offers.getJSONObject(i);
				hasBank |= bank.contains(o.getString("bank"));
				text.append(' ').append(o.getString("title")).append(' ').append(o.getString("description"));
			}
			if (!hasBank || !trade.isEmpty() && !trade.contains(s.getString("trade"))) continue;
			boolean inCity = city.isEmpty();
			for (String c : city) inCity |= c.replace("市", "").contains(s.getString("city"));
			if (!inCity) continue;
			for (String w : words) if (!text.toString().toLowerCase().contains(w.toLowerCase())) continue next;
			found.add(s);
		}
		return found;
	}

	private static String page(List<JSONObject> found, Map<String, List<String>> p) throws JSONException {
		int offset = Math.max(0, (int) number(one(p, "offset"), 0));
		int limit = (int) number(one(p, "limit"), 10);
		if (limit <= 0) limit = 10;
		JSONArray result = new JSONArray();
		for (int i = offset; i < found.size() && i < offset + limit; i++) result.put(item(found.get(i)));
		return new JSONObject().put("total", found.size()).put("result", result).toString();
	}

	private static JSONObject item(JSONObject s) throws JSONException {
		return new JSONObject().put("_id", oid(s.getString("id"))).put("icon", "").put("title", s.getString("title"))
				.put("trade", new JSONArray().put(s.getString("trade"))).put("position", s.getJSONArray("position"))
				.put("ratenums", s.optInt("ratenums")).put("rates", s.optInt("rates")).put("coupon", coupons(s));
	}

	private static JSONObject company(JSONObject s, String uid) throws JSONException {
		JSONObject shop = new JSONObject().put("title", s.getString("title")).put("address", s.getString("address"))
				.put("phone", s.getJSONArray("phone")).put("position", s.getJSONArray("position"));
		JSONArray others = new JSONArray();
		for (JSONObject o : shops)
			if (!s.optString("merchant").isEmpty() && o != s && o.optString("merchant").equals(s.optString("merchant")))
				others.put(new JSONObject().put("title", o.getString("title")).put("id", o.getString("id")));
		return new JSONObject().put("_id", oid(s.getString("id"))).put("icon", "").put("title", s.getString("title"))
				.put("rates", s.optInt("rates")).put("ratenums", s.optInt("ratenums")).put("trade", s.getString("trade"))
				.put("favorite", favorites(uid).contains(s.getString("id"))).put("coupon", coupons(s))
				.put("shop", new JSONArray().put(shop)).put("others", others);
	}

	private static JSONArray coupons(JSONObject s) throws JSONException {
		JSONArray coupons = new JSONArray(), offers = s.getJSONArray("offers");
		for (int i = 0; i < offers.length(); i++) {
			JSONObject o = offers.getJSONObject(i);
			coupons.put(new JSONObject().put("tags", new JSONArray().put(o.getString("bank")))
					.put("title", o.getString("title")).put("description", o.getString("description"))
					.put("expire", new JSONObject().put("$date", o.getString("expire") + "T00:00:00Z")));
		}
		return coupons;
	}

	/** Google's old geocoder reply: the nearest place of the table, or status 601 without Placemark. */
	private static String geocode(String q) throws JSONException {
		String[] ll = q.split(",");
		JSONObject reply = new JSONObject().put("name", q);
		double lat = ll.length == 2 ? number(ll[0], Double.NaN) : Double.NaN, lon = ll.length == 2 ? number(ll[1], Double.NaN) : Double.NaN;
		JSONObject best = null;
		for (JSONObject place : places)
			if (!Double.isNaN(lat + lon) && (best == null || metres(lat, lon, place.getJSONArray("position")) < metres(lat, lon, best.getJSONArray("position"))))
				best = place;
		if (best == null) return reply.put("Status", new JSONObject().put("code", 601).put("request", "geocode")).toString();
		JSONArray at = best.getJSONArray("position");
		JSONObject mark = new JSONObject().put("id", "p1").put("address", best.getString("address"))
				.put("Point", new JSONObject().put("coordinates", new JSONArray().put(at.get(0)).put(at.get(1)).put(0)));
		return reply.put("Status", new JSONObject().put("code", 200).put("request", "geocode"))
				.put("Placemark", new JSONArray().put(mark)).toString();
	}

	/** Great-circle distance in metres from lat/lon to a [lon,lat] position. */
	private static double metres(double lat, double lon, JSONArray position) {
		double lat2 = Math.toRadians(position.optDouble(1)), lat1 = Math.toRadians(lat);
		double dLon = Math.toRadians(position.optDouble(0) - lon);
		double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		double d = 2 * 6371000 * Math.asin(Math.sqrt(a));
		return Double.isNaN(d) ? Double.MAX_VALUE : d;
	}

	/** Average rating, -1 for a shop without ratings. */
	private static double rank(JSONObject s) {
		return s.optInt("rates") > 0 ? (double) s.optInt("ratenums") / s.optInt("rates") : -1;
	}

	private static JSONObject shop(String id) {
		for (JSONObject s : shops) if (s.optString("id").equals(id)) return s;
		return null;
	}

	private static List<JSONObject> objects(JSONArray a) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) list.add(a.getJSONObject(i));
		return list;
	}

	private static List<String> list(Map<String, List<String>> p, String key) {
		return new ArrayList<>(p.getOrDefault(key, new ArrayList<>()));
	}

	private static String one(Map<String, List<String>> p, String key) {
		List<String> values = p.get(key);
		return values == null || values.isEmpty() ? "" : values.get(0);
	}

	private static double number(String s, double otherwise) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static JSONObject oid(String id) throws JSONException {
		return new JSONObject().put("$oid", id);
	}

	private static String ok() {
		return "{\"ok\":1}";
	}

	private static String error(String why) throws JSONException {
		return new JSONObject().put("error", why).toString();
	}
}
