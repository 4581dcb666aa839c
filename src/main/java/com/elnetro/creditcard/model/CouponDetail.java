/*
 * Holds the data behind one coupon detail screen: its coupons, the shop, other shops, rating
 * strings, an id, a trade string and a favorite flag. Each of these is exposed through plain
 * getters and setters.
 */
package com.elnetro.creditcard.model;

import java.util.ArrayList;

public class CouponDetail {
	private ArrayList<Coupon> couponList;
	private Shop shop;
	private ArrayList<OtherShop> otherShopsList;
	private String rates;
	private String ratenums;
	private String id;
	private String trade;
	private boolean favorite;

	/**
	 * Only otherShopsList starts as an empty list. couponList, shop and the strings start null, so
	 * callers must check them before use.
	 */
	public CouponDetail() {
		otherShopsList = new ArrayList<OtherShop>();
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public String getTrade() {
		return trade;
	}

	public void setTrade(String trade) {
		this.trade = trade;
	}

	public ArrayList<Coupon> getCouponList() {
		return couponList;
	}

	public void setCouponList(ArrayList<Coupon> couponList) {
		this.couponList = couponList;
	}

	public Shop getShop() {
		return shop;
	}

	public void setShop(Shop shop) {
		this.shop = shop;
	}

	public String getRates() {
		return rates;
	}

	public void setRates(String rates) {
		this.rates = rates;
	}

	public String getRatenums() {
		return ratenums;
	}

	public void setRatenums(String ratenums) {
		this.ratenums = ratenums;
	}

	public ArrayList<OtherShop> getOtherShopsList() {
		return otherShopsList;
	}

	public void setOtherShopsList(ArrayList<OtherShop> otherShopsList) {
		this.otherShopsList = otherShopsList;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
