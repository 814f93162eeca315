/*
 * Mirrors one locale's user words in an in-memory map that a subclass backs with its own storage
 * through getWordsCursor and storeWord. loadDictionary must run before the map reflects the
 * storage, and addWord writes to the storage before updating the map.
 */
package com.welrolix.dictionaries;

import android.content.Context;
import android.database.Cursor;
import android.provider.UserDictionary;

import java.text.Normalizer;
import java.util.HashMap;

/**
 * The user's own words for one locale (null: every locale), kept in a storage that a subclass
 * gives; the cursor has the columns _id, word and frequency, sorted by word.
 */
public abstract class BaseWordStore {
	protected final Context context;
	protected final String locale;
	/**
	 * Package-visible map from word to frequency; a word appearing twice in the cursor keeps the
	 * frequency of its last row.
	 */
	final HashMap<String, Integer> words = new HashMap<String, Integer>();

	protected BaseWordStore(Context context, String locale) {
		this.context = context;
		this.locale = locale;
	}

	/** Lower case, without accents: 'É' gives 'e'. */
	public static char normalizeChar(char c) {
		// NFD splits 'É' into 'E' and a combining accent, charAt(0) keeps the base letter, and it
		// is then lowered.
		return Character.toLowerCase(Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).charAt(0));
	}

	/** Reads the words from the storage; throws when the storage can't be read. */
	public void loadDictionary() {
		Cursor cursor = getWordsCursor();
		if (cursor == null) throw new IllegalStateException("no word storage");
		try {
			// Cleared before filling so words removed from the storage also leave the map.
			words.clear();
			int word = cursor.getColumnIndexOrThrow(UserDictionary.Words.WORD);
			int frequency = cursor.getColumnIndexOrThrow(UserDictionary.Words.FREQUENCY);
			while (cursor.moveToNext()) {
				words.put(cursor.getString(word), cursor.getInt(frequency));
			}
		} finally {
			// The cursor is closed even when a required column is missing and
			// getColumnIndexOrThrow throws.
			cursor.close();
		}
	}

	public abstract Cursor getWordsCursor();

	public void addWord(String word, int frequency) {
		// The map is updated only after storeWord returns, so a throwing store leaves the map
		// unchanged.
		storeWord(word, frequency);
		words.put(word, frequency);
	}

	protected abstract void storeWord(String word, int frequency);

	public void close() {
	}
}
