/*
 * Holds a context, a name and a resource id, and builds dictionaries over that resource.
 * createCorrectionDictionary wraps the main dictionary made last, so it must come after
 * createMainDictionary; called before it, the correction dictionary has null and always returns
 * null.
 */
package com.welrolix.dictionaries;

import android.content.Context;

/**
 * A named word list shipped as a raw resource; it makes the main and the correction dictionary
 * over that list.
 */
public class WordStore {
	private final Context context;
	private final String name;
	private final int resourceId;
	/**
	 * Replaced on every createMainDictionary call.
	 */
	private ResourceBinaryDictionary mainDictionary;

	public WordStore(Context context, String name, int resourceId) {
		this.context = context;
		this.name = name;
		this.resourceId = resourceId;
	}

	public String getName() {
		return name;
	}

	public Dictionary createMainDictionary() {
		mainDictionary = new ResourceBinaryDictionary(context, resourceId);
		return mainDictionary;
	}

	public CorrectionDictionary createCorrectionDictionary() {
		return new CorrectionDictionary(mainDictionary);
	}
}
