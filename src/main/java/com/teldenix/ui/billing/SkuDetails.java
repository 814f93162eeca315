/*
 * Parses one product's JSON description into string fields, and keeps the raw JSON text so
 * toString can print it.
 */
package com.teldenix.ui.billing;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {
	String json;

	String sku;
	String type;
	String price;
	String title;
	String description;
	String productId;

	public SkuDetails(String type, String json) throws JSONException {
		this.sku = type;
		this.json = json;
		JSONObject o = new JSONObject(this.json);
		// optString gives an empty string for an absent key, so only malformed JSON makes the
		// constructor throw.
		this.productId = o.optString("productId");
		this.type = o.optString("type");
		this.price = o.optString("price");
		this.title = o.optString("title");
		this.description = o.optString("description");
	}

	@Override
	public final String toString() {
		return "SkuDetails:" + json;
	}
}
