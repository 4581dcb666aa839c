package com.elnetro.creditcard.util;

/**
 * A located fix as BaiduLocationHandler reads it from the location reply: error code, time,
 * radius, x (longitude), y (latitude) and the address detail, all as texts.
 */
public class LocationInfo {
	private String error;
	private String time;
	private String radius;
	/**
	 * x is the longitude and y the latitude, both decimal-degree texts; parse them before
	 * computing distances.
	 */
	private String x;
	private String y;
	private String detail;

	public void setError(String error) {
		this.error = error;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setRadius(String radius) {
		this.radius = radius;
	}

	public String getX() {
		return x;
	}

	public void setX(String x) {
		this.x = x;
	}

	public String getY() {
		return y;
	}

	public void setY(String y) {
		this.y = y;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
}
