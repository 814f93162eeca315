/*
 * Maps a dictionary name to a raw resource id by name lookup and wraps it in a WordStore.
 * loadDefault falls back to the English list.
 */
package com.welrolix.dictionaries;

import android.content.Context;

import com.linpusime_tc.android.teldenix.R;

/**
 * Finds the word list for a dictionary name: the raw resource words_&lt;name&gt;.
 */
public final class DictionaryLoader {

	/** The list for the name, or the English list when there is none. */
	public static WordStore loadDefault(String dictName, Context context) {
		WordStore store = loadOverride(dictName, context);
		// The fallback store is named "en", whatever name was asked for.
		return store != null ? store : new WordStore(context, "en", R.raw.words_en);
	}

	/** The list for the name, or null when the app ships none. */
	public static WordStore loadOverride(String dictName, Context context) {
		if (dictName == null) return null;
		// The name is lowercased first, so "EN" and "en" both find words_en; getIdentifier gives 0
		// when no such resource exists.
		int id = context.getResources().getIdentifier("words_" + dictName.toLowerCase(), "raw",
				context.getPackageName());
		return id == 0 ? null : new WordStore(context, dictName, id);
	}
}
