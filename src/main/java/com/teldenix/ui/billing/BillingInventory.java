/*
 * Stores SKU details and purchases in maps keyed by string; callers fetch one purchase by SKU or
 * list the SKUs of all purchases of a given item type.
 */
package com.teldenix.ui.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BillingInventory {
	Map<String, SkuDetails> skus = new HashMap<String, SkuDetails>();
	Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	BillingInventory() {
	}

	final List<String> getProductIdsByType(String type) {
		List<String> ids = new ArrayList<String>();

		for (Purchase p : purchases.values()) {
			if (p.itemType.equals(type)) {
				ids.add(p.sku);
			}
		}
		return ids;
	}

	public final Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
