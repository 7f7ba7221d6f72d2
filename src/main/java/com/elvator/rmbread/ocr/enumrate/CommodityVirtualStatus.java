/*
 * Listing states for a virtual commodity, each paired with a fixed display label.
 */
package com.elvator.rmbread.ocr.enumrate;

public enum CommodityVirtualStatus {

	NOTPUTAWAY("未上架"),
	MARKET("销售中");

	private final String description;

	CommodityVirtualStatus(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
