/*
 * Static helpers turn JSON response text into strings, booleans and model objects for coupons,
 * shops and user settings, and two more helpers extract a place name from address text. Each
 * parser builds org.json objects inside a try block. A JSONException from unparseable text or a
 * missing required key is printed, and whatever was assigned before it is returned, so callers
 * must handle null, a partial list or a partly filled object. Identifiers come from a nested "_id"
 * object's "$oid" string, and dates from an "expire" object's "$date" string cut to ten
 * characters. The methods share no state and can be called in any order.
 */
package com.elnetro.creditcard.util;

import com.elnetro.creditcard.model.Coupon;
import com.elnetro.creditcard.model.CouponDetail;
import com.elnetro.creditcard.model.OtherShop;
import com.elnetro.creditcard.model.SearchCoupon;
import com.elnetro.creditcard.model.Shop;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KayouJsonUtil {

	/**
	 * Returns the "$oid" string of the top-level "_id" object. It returns null when the text is
	 * not an object or when either key is missing.
	 */
	public static String parseUserRegister(String json) {
		JSONObject jObj;
		String results = null;
		try {
			jObj = new JSONObject(json);
			JSONObject sObj = jObj.getJSONObject("_id");
			results = sObj.getString("$oid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return results;
	}

	/**
	 * Yields "success" when the response object has a "bank" key, and null otherwise, including
	 * when the text cannot be parsed.
	 */
	public static String parseSetBank(String json) {
		JSONObject jObj;
		String results = null;
		try {
			jObj = new JSONObject(json);
			if (jObj.has("bank"))
				results = "success";
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return results;
	}

	/**
	 * Expects a bare JSON array. Each element must carry _id, icon, title, trade and position; if
	 * one is missing, the exception ends the loop and the items built so far are returned.
	 * Unparseable text gives null, and an empty array gives an empty list.
	 */
	public static ArrayList<SearchCoupon> parseFavorityCoupon(String json) {
		ArrayList<SearchCoupon> results = null;
		try {
			JSONArray jArray = new JSONArray(json);
			results = new ArrayList<SearchCoupon>();
			for (int i=0;i<jArray.length();i++){
				JSONObject obj = jArray.getJSONObject(i);
				SearchCoupon item = new SearchCoupon();
				item.setId(obj.getJSONObject("_id").getString("$oid"));
				item.setPicUrl(obj.getString("icon"));
				item.setTitle(obj.getString("title"));
				JSONArray tArray = obj.getJSONArray("trade");
				// Only the first trade entry is kept, and an empty trade array throws, ending the
				// loop.
				item.setTrade(tArray.getString(0));
				String position = obj.getString("position");
				// Position arrives as a bracketed pair, for example "[116.4,39.9]", which becomes
				// longitude "116.4" and latitude "39.9"; the first element is taken as longitude.
				// An empty or single value leaves both unset.
				position = position.replace("[", "").replace("]", "");
				String[] posArray = position.split(",");
				if (posArray.length > 1) {
					item.setLongitude(posArray[0]);
					item.setLatitude(posArray[1]);
				}
				// ratenums, rates and coupon are optional, so items without them keep their
				// defaults.
				if (obj.has("ratenums"))
					item.setRatenums(obj.getString("ratenums"));
				if (obj.has("rates"))
					item.setRates(obj.getString("rates"));
				if(obj.has("coupon")) {
					// Only the first coupon's expiry is used. Cutting to ten characters throws
					// StringIndexOutOfBoundsException on a shorter value, and the JSONException
					// handler does not catch that.
					String date = obj.getJSONArray("coupon").getJSONObject(0).getJSONObject("expire").getString("$date");
					date = date.substring(0, 10);
					item.setDate(date);
				}
				results.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return results;
	}
	
	/**
	 * Reads a wrapper object whose "total" gates the "result" array. The list is created before
	 * total is read, so a missing total still returns an empty list, and a total of zero or less
	 * returns it without touching "result". Elements map exactly as in parseFavorityCoupon.
	 */
	public static ArrayList<SearchCoupon> parseSearchCoupon(String json) {
		ArrayList<SearchCoupon> results = null;
		try {
			JSONObject jObject = new JSONObject(json);
			results = new ArrayList<SearchCoupon>();
			int total = jObject.getInt("total");
			if (total > 0) {
				JSONArray jArray = jObject.getJSONArray("result");
				for (int i=0;i<jArray.length();i++){
					JSONObject obj = jArray.getJSONObject(i);
					SearchCoupon item = new SearchCoupon();
					item.setId(obj.getJSONObject("_id").getString("$oid"));
					item.setPicUrl(obj.getString("icon"));
					item.setTitle(obj.getString("title"));
					JSONArray tArray = obj.getJSONArray("trade");
					item.setTrade(tArray.getString(0));
					String position = obj.getString("position");
					position = position.replace("[", "").replace("]", "");
					String[] posArray = position.split(",");
					if (posArray.length > 1) {
						item.setLongitude(posArray[0]);
						item.setLatitude(posArray[1]);
					}
					if (obj.has("ratenums"))
						item.setRatenums(obj.getString("ratenums"));
					if (obj.has("rates"))
						item.setRates(obj.getString("rates"));
					if(obj.has("coupon")) {
						String date = obj.getJSONArray("coupon").getJSONObject(0).getJSONObject("expire").getString("$date");
						date = date.substring(0, 10);
						item.setDate(date);
					}
					results.add(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return results;
	}

	/**
	 * Uses the same wrapper format and element mapping as parseSearchCoupon, so the three list
	 * parsers change together.
	 */
	public static ArrayList<SearchCoupon> parseNearbyCoupon(String json) {
		ArrayList<SearchCoupon> results = null;
		try {
			JSONObject jObject = new JSONObject(json);
			results = new ArrayList<SearchCoupon>();
			int total = jObject.getInt("total");
			if (total > 0) {
				JSONArray jArray = jObject.getJSONArray("result");
				for (int i=0;i<jArray.length();i++){
					JSONObject obj = jArray.getJSONObject(i);
					SearchCoupon item = new SearchCoupon();
					item.setId(obj.getJSONObject("_id").getString("$oid"));
					item.setPicUrl(obj.getString("icon"));
					item.setTitle(obj.getString("title"));
					JSONArray tArray = obj.getJSONArray("trade");
					item.setTrade(tArray.getString(0));
					String position = obj.getString("position");
					position = position.replace("[", "").replace("]", "");
					String[] posArray = position.split(",");
					if (posArray.length > 1) {
						item.setLongitude(posArray[0]);
						item.setLatitude(posArray[1]);
					}
					if (obj.has("ratenums"))
						item.setRatenums(obj.getString("ratenums"));
					if (obj.has("rates"))
						item.setRates(obj.getString("rates"));
					if(obj.has("coupon")) {
						String date = obj.getJSONArray("coupon").getJSONObject(0).getJSONObject("expire").getString("$date");
						date = date.substring(0, 10);
						item.setDate(date);
					}
					results.add(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return results;
	}
	
	/**
	 * Fills one CouponDetail step by step. The keys rates, ratenums, trade, favorite, coupon, shop
	 * and others are all required, and a missing one stops the filling at that point, returning
	 * the object with only the earlier fields set.
	 */
	public static CouponDetail parseCompanyGet(String json) {
		CouponDetail results = null;
		try {
			JSONObject jObject = new JSONObject(json);
			results = new CouponDetail();
			results.setRates(jObject.getString("rates"));
			results.setRatenums(jObject.getString("ratenums"));
			results.setTrade(jObject.getString("trade"));
			results.setFavorite(jObject.getBoolean("favorite"));
			ArrayList<Coupon> couponList = new ArrayList<Coupon>();
			JSONArray cArray = jObject.getJSONArray("coupon");
			for (int j=0; j<cArray.length(); j++) {
				JSONObject obj = cArray.getJSONObject(j);
				Coupon coupon = new Coupon();
				// Only the first tag is kept, and an empty tags array throws and ends parsing.
				coupon.setTags(obj.getJSONArray("tags").getString(0));
				coupon.setTitle(obj.getString("title"));
				coupon.setDescription(obj.getString("description"));
				String date = obj.getJSONObject("expire").getString("$date");
				date = date.substring(0, 10);
				coupon.setExpireTime(date);
				couponList.add(coupon);
			}
			results.setCouponList(couponList);
			// Only the first shop entry is read, and its phone and position are optional.
			JSONObject jobj = jObject.getJSONArray("shop").getJSONObject(0);
			Shop shop = new Shop();
			shop.setTitle(jobj.getString("title"));
			shop.setAddress(jobj.getString("address"));
			if (jobj.has("phone")) {
				String phone = jobj.getString("phone");
				// Strips quotes and brackets, so a stored array text such as ["123","456"] becomes
				// 123,456.
				phone = phone.replace("\"", "").replace("[", "").replace("]", "");
				shop.setPhone(phone);
			}
			if (jobj.has("position")) {
				String position = jobj.getString("position");
				// Parsed like the coupon positions, and fewer than two values leave the shop's
				// coordinates unset.
				position = position.replace("[", "").replace("]", "");
				String[] posArray = position.split(",");
				if (posArray.length > 1) {
					shop.setLongitude(posArray[0]);
					shop.setLatitude(posArray[1]);
				}
			}
			results.setShop(shop);
			ArrayList<OtherShop> otherList = new ArrayList<OtherShop>();
			JSONArray otherArray = jObject.getJSONArray("others");
			for (int k=0; k<otherArray.length(); k++) {
				JSONObject obj = otherArray.getJSONObject(k);
				OtherShop os = new OtherShop();
				os.setTitle(obj.getString("title"));
				os.setId(obj.getString("id"));
				otherList.add(os);
			}
			results.setOtherShopsList(otherList);
			// The id is read last, so any earlier failure leaves it unset on the returned object.
			results.setId(jObject.getJSONObject("_id").getString("$oid"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return results;
	}

	public static CouponDetail parseCouponFavorite(String json) {
		return null;
	}

	/**
	 * True only when the response object has an "_id" key. Unparseable text gives false.
	 */
	public static boolean parseCommitUserSettings(String json) {
		JSONObject jObj;
		try {
			jObj = new JSONObject(json);
			if (jObj.has("_id"))
				return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns "" for null or empty input. It keeps the text after the first 省, then the text
	 * before the first 市 in that remainder, so "A省B市C" gives "B". With 省 but no 市, the remainder
	 * after 省 is returned; with only 市, "B市C" gives "B"; with neither marker, the result stays "".
	 */
	public static String getCityName(String address) {
		String result="";
		if (address==null || address.equals("")){
			return result;
		}else{
			String tmp = address;
			if(address.contains("省")){
				result = tmp = tmp.substring(address.indexOf("省")+1);
			}
			if(tmp.contains("市")){
				result = tmp.substring(0,tmp.indexOf("市"));
			}
			return result;
		}
	}

	/**
	 * Takes the "address" of the first "Placemark" element and returns the text before its first
	 * space, so "X Y" gives "X". An address without a space, a missing key or an empty Placemark
	 * array returns "".
	 */
	public static String getNowAddress(String json) {
		JSONObject jObj;
		String nowaddress="";
		try {
			jObj = new JSONObject(json);
			JSONArray address = jObj.getJSONArray("Placemark");
			JSONObject jobj = address.getJSONObject(0);
			String tmpaddress = jobj.getString("address");
			if(tmpaddress!=null && tmpaddress.indexOf(" ")>=0){
				tmpaddress = tmpaddress.substring(0,tmpaddress.indexOf(" "));
				nowaddress = tmpaddress;
				return nowaddress;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return nowaddress;
	}
	
}
