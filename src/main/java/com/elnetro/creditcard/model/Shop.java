package com.elnetro.creditcard.model;

/**
 * The shop an offer belongs to. Phone may hold several numbers joined by commas; longitude and
 * latitude are decimal-degree texts and stay null when the shop has no position.
 */
public class Shop {
	private String title;
	private String address;
	/**
	 * May hold several numbers joined by commas; the call button dials only the first of them.
	 */
	private String phone;
	/**
	 * Null when the shop has no position, so check it before parsing.
	 */
	private String longitude;
	private String latitude;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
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
}
