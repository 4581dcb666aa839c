package com.elnetro.creditcard.model;

import java.io.Serializable;

/**
 * One shop's offer as a list row: it travels to the detail and map screens in a Bundle, so it is
 * Serializable. Longitude and latitude are the decimal-degree texts of the item's position.
 */
public class SearchCoupon implements Serializable {
	/**
	 * Kept fixed so a serialized row still reads back after changes that keep the fields
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String picUrl;
	private String title;
	private String trade;
	/**
	 * A text, not a number: parse it before use. It may be null, and a shop without a position is
	 * not mapped.
	 */
	private String longitude;
	private String latitude;
	private String ratenums;
	private String rates;
	private String date;
	/**
	 * Row selection state; it is serialized along with the other fields.
	 */
	private boolean choosed;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTrade() {
		return trade;
	}

	public void setTrade(String trade) {
		this.trade = trade;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getRatenums() {
		return ratenums;
	}

	public void setRatenums(String ratenums) {
		this.ratenums = ratenums;
	}

	public String getRates() {
		return rates;
	}

	public void setRates(String rates) {
		this.rates = rates;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public boolean isChoosed() {
		return choosed;
	}

	public void setChoosed(boolean choosed) {
		this.choosed = choosed;
	}
}
