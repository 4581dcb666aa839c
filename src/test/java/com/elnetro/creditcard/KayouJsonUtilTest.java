/*
 * Checks the parsers in KayouJsonUtil and the distance helper in KayouUtil as plain JUnit, with no
 * Android runner. Each test passes a literal reply string and compares the returned model fields.
 * A change to a parser's field mapping, or to its rules for null and empty input, shows up here.
 * The shared ITEM fixture is one list entry, reused as a bare array, inside a total/result wrapper
 * and with its position emptied.
 */
package com.elnetro.creditcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elnetro.creditcard.model.CouponDetail;
import com.elnetro.creditcard.model.SearchCoupon;
import com.elnetro.creditcard.util.KayouJsonUtil;
import com.elnetro.creditcard.util.KayouUtil;

import java.util.ArrayList;

import org.junit.Test;

/** The rules the screens rest on: the card service's replies, the address parsers, the distance. */
public class KayouJsonUtilTest {
	/**
	 * One shop entry. Its id sits under _id.$oid, its position is [longitude, latitude] and its
	 * coupon expiry is a timestamp, so each field mapping below has a known source.
	 */
	private static final String ITEM = "{\"_id\":{\"$oid\":\"a1\"},\"icon\":\"\",\"title\":\"金满楼\","
			+ "\"trade\":[\"餐饮美食\"],\"position\":[121.48,31.23],\"ratenums\":12,\"rates\":3,"
			+ "\"coupon\":[{\"expire\":{\"$date\":\"2013-06-30T00:00:00Z\"}}]}";

	/**
	 * Ids come from $oid, trade from the first array entry, and numbers come back as strings; the
	 * date keeps only the day part of the expiry. A reply with total but no result gives an empty
	 * list, and non-JSON gives null. An empty position array leaves both coordinates null. The
	 * favourites parser wants a bare array and returns null for an object.
	 */
	@Test
	public void listRepliesGiveItemsEmptyListsOrNull() {
		ArrayList<SearchCoupon> items = KayouJsonUtil.parseSearchCoupon("{\"total\":1,\"result\":[" + ITEM + "]}");
		SearchCoupon item = items.get(0);
		assertEquals("a1", item.getId());
		assertEquals("餐饮美食", item.getTrade());
		assertEquals("121.48", item.getLongitude());
		assertEquals("31.23", item.getLatitude());
		assertEquals("12", item.getRatenums());
		assertEquals("2013-06-30", item.getDate());
		assertEquals(0, KayouJsonUtil.parseSearchCoupon("{\"total\":0}").size());
		assertNull(KayouJsonUtil.parseSearchCoupon("<html>busy</html>"));
		String unplaced = ITEM.replace("[121.48,31.23]", "[]");
		assertNull(KayouJsonUtil.parseSearchCoupon("{\"total\":1,\"result\":[" + unplaced + "]}").get(0).getLatitude());
		assertNull(KayouJsonUtil.parseNearbyCoupon("{\"total\":1,\"result\":[" + unplaced + "]}").get(0).getLongitude());
		assertEquals("金满楼", KayouJsonUtil.parseFavorityCoupon("[" + ITEM + "]").get(0).getTitle());
		assertNull(KayouJsonUtil.parseFavorityCoupon("{}"));
	}

	/**
	 * The shop reply puts _id last, so the same text can be closed without it; the id is then null
	 * but the shop still parses. Tags take the first entry, phones are joined with a comma, and
	 * plain text yields null.
	 */
	@Test
	public void shopReplyGivesOffersShopAndBranches() {
		String shop = "{\"rates\":2,\"ratenums\":8,\"trade\":\"餐饮美食\",\"favorite\":true,"
				+ "\"coupon\":[{\"tags\":[\"招商银行\"],\"title\":\"t\",\"description\":\"九折\","
				+ "\"expire\":{\"$date\":\"2013-03-31T00:00:00Z\"}}],"
				+ "\"shop\":[{\"title\":\"金满楼\",\"address\":\"南京东路1号\",\"phone\":[\"021-1\",\"021-2\"],"
				+ "\"position\":[121.48,31.23]}],\"others\":[{\"title\":\"徐家汇店\",\"id\":\"a2\"}]";
		CouponDetail detail = KayouJsonUtil.parseCompanyGet(shop + ",\"_id\":{\"$oid\":\"a1\"}}");
		assertEquals("a1", detail.getId());
		assertTrue(detail.isFavorite());
		assertEquals("招商银行", detail.getCouponList().get(0).getTags());
		assertEquals("2013-03-31", detail.getCouponList().get(0).getExpireTime());
		assertEquals("021-1,021-2", detail.getShop().getPhone());
		assertEquals("31.23", detail.getShop().getLatitude());
		assertEquals("a2", detail.getOtherShopsList().get(0).getId());
		CouponDetail noId = KayouJsonUtil.parseCompanyGet(shop + "}");
		assertNull(noId.getId());
		assertEquals("金满楼", noId.getShop().getTitle());
		assertNull(KayouJsonUtil.parseCompanyGet("not found"));
	}

	/**
	 * Register returns the $oid, or null on an error reply. Set-bank returns success only when a
	 * bank array comes back. Commit is true on an _id, and false on an error object or non-JSON.
	 */
	@Test
	public void userRepliesAreReadOrRefused() {
		assertEquals("u1", KayouJsonUtil.parseUserRegister("{\"_id\":{\"$oid\":\"u1\"}}"));
		assertNull(KayouJsonUtil.parseUserRegister("{\"error\":\"x\"}"));
		assertEquals("success", KayouJsonUtil.parseSetBank("{\"bank\":[\"招商银行\"]}"));
		assertNull(KayouJsonUtil.parseSetBank("{}"));
		assertTrue(KayouJsonUtil.parseCommitUserSettings("{\"_id\":\"s1\"}"));
		assertFalse(KayouJsonUtil.parseCommitUserSettings("{\"error\":\"unknown user\"}"));
		assertFalse(KayouJsonUtil.parseCommitUserSettings("oops"));
	}

	/**
	 * The city is cut between the province mark and the city mark. With no province mark the cut
	 * starts at the beginning, with no city mark it runs to the end, and null gives an empty
	 * string.
	 */
	@Test
	public void cityIsTakenAfterTheProvinceAndBeforeTheCityMark() {
		assertEquals("深圳", KayouJsonUtil.getCityName("广东省深圳市南山区"));
		assertEquals("上海", KayouJsonUtil.getCityName("上海市黄浦区"));
		assertEquals("昆山", KayouJsonUtil.getCityName("江苏省昆山"));
		assertEquals("", KayouJsonUtil.getCityName(null));
	}

	/**
	 * Only the first Placemark's address is read; with no space in it, or with no Placemark at
	 * all, the result is empty.
	 */
	@Test
	public void geocoderAddressKeepsTheTextBeforeTheFirstSpace() {
		assertEquals("上海市黄浦区人民大道",
				KayouJsonUtil.getNowAddress("{\"Placemark\":[{\"address\":\"上海市黄浦区人民大道 邮政编码: 200003\"}]}"));
		assertEquals("", KayouJsonUtil.getNowAddress("{\"Placemark\":[{\"address\":\"上海市\"}]}"));
		assertEquals("", KayouJsonUtil.getNowAddress("{\"Status\":{\"code\":601}}"));
	}

	/**
	 * Arguments run longitude, latitude, longitude, latitude. A 0.01 degree step in latitude is
	 * about 1113 m. The same step in longitude at latitude 31.23 shrinks by cos 31.23 ≈ 0.855,
	 * giving about 952 m. Each value is checked within 1 m.
	 */
	@Test
	public void distanceIsInMetresLongitudeFirst() {
		assertEquals(1113, KayouUtil.GetDistanceWithdrift(121.4737, 31.2304, 121.4737, 31.2404), 1);
		assertEquals(952, KayouUtil.GetDistanceWithdrift(121.4737, 31.2304, 121.4837, 31.2304), 1);
	}
}
