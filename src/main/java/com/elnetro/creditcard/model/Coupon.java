package com.elnetro.creditcard.model;

/**
 * One card offer of a shop: the bank it is for (tags), its text and its expiry date.
 */
public class Coupon {
	/**
	 * Names the bank this offer is for.
	 */
	private String tags;
	private String title;
	private String description;
	/**
	 * Kept as the text the reply gives; it is not parsed to a date here.
	 */
	private String expireTime;

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	/**
	 * Only a setter exists, so the title is written but never read through this class.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(String expireTime) {
		this.expireTime = expireTime;
	}
}
