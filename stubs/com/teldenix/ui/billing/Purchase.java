package com.teldenix.ui.billing;

/** Part of the billing stand-in (see BillingHelper): an owned item. */
public class Purchase {
	final String itemType;
	final String sku;

	Purchase(String itemType, String sku) {
		this.itemType = itemType;
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}

	@Override
	public String toString() {
		return "Purchase(type:" + itemType + "):" + sku;
	}
}
