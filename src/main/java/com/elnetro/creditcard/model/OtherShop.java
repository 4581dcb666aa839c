package com.elnetro.creditcard.model;

/**
 * Another shop with offers, listed on a detail screen; id is the one company/get takes.
 */
public class OtherShop {
	private String title;
	/**
	 * Pass this id, not the title, to company/get to open the shop.
	 */
	private String id;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
