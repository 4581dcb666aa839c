package com.elnetro.creditcard.model;

/**
 * A row of the city lists: the city name and, on the first city of each initial letter, that
 * letter as its header (null on the other rows).
 */
public class ChooseCity {
	private String name;
	/**
	 * Null on every row except the first city of its initial letter.
	 */
	private String titleTag;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitleTag() {
		return titleTag;
	}

	public void setTitleTag(String titleTag) {
		this.titleTag = titleTag;
	}
}
