/*
 * Hands out one shared instance whose methods build a new dictionary on every call. Nothing is
 * cached, so each caller owns and closes what it gets.
 */
package com.welrolix.dictionaries;

import android.content.Context;

import com.teldenix.TextCallback;

/**
 * Makes the dictionaries that sit beside the main word list.
 */
public final class DictionaryProvider {
	private static final DictionaryProvider INSTANCE = new DictionaryProvider();

	public static DictionaryProvider getInstance() {
		return INSTANCE;
	}

	/** The user's words for the locale. */
	public UserWordDictionary getUserDictionary(Context context, String locale) {
		return new UserWordDictionary(context, locale);
	}

	public ShortcutDictionary getShortcutDictionary(Context context, TextCallback callback, String locale) {
		return new ShortcutDictionary(callback);
	}

	/** The user's words of every locale. */
	public Dictionary getWhitelistDictionary(Context context) {
		// A null locale makes the store read rows of every locale.
		return new UserWordDictionary(context, null);
	}
}
