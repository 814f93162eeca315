/*
 * Wraps a provider store, or a fallback store if building or loading that throws. words() exposes
 * the store's map directly. getWords reloads the store before matching, so words added elsewhere
 * show up.
 */
package com.welrolix.dictionaries;

import com.teldenix.WordComposer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * The user's words as a dictionary: Android's user dictionary, or the app's fallback store where
 * that can't be read. The words are read again for every lookup, so words added elsewhere count.
 */
public class UserWordDictionary extends Dictionary {
	private final BaseWordStore store;

	public UserWordDictionary(Context context, String locale) {
		BaseWordStore words;
		try {
			words = new DatabaseWordDictionary(context, locale);
			// Loading here is the probe: any exception from the constructor or this load switches
			// to the fallback.
			words.loadDictionary();
		} catch (Exception e) {
			Log.w("UserWordDictionary", "No user dictionary provider, using the fallback store");
			words = new FallbackWordStore(context, locale);
			// This load is not guarded, so an exception from it leaves the constructor.
			words.loadDictionary();
		}
		store = words;
	}

	@Override
	Map<String, Integer> words() {
		return store.words;
	}

	@Override
	public void getWords(WordComposer composer, WordCallback callback) {
		// Only getWords reloads; isValidWord reads whatever the last load left.
		store.loadDictionary();
		super.getWords(composer, callback);
	}

	public void addWord(String word, int frequency) {
		store.addWord(word, frequency);
	}

	@Override
	public void close() {
		store.close();
	}
}
