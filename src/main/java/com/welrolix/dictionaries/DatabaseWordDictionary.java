/*
 * Reads and writes the user's words through the user dictionary content provider, using the
 * context and locale held by BaseWordStore. getWordsCursor gives the rows sorted by word, and
 * storeWord inserts a new row.
 */
package com.welrolix.dictionaries;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.UserDictionary.Words;

/**
 * The user's words kept in Android's user dictionary provider.
 */
public class DatabaseWordDictionary extends BaseWordStore {
	/**
	 * The cursor columns come in this order: id, word, frequency.
	 */
	private static final String[] COLUMNS = { Words._ID, Words.WORD, Words.FREQUENCY };

	public DatabaseWordDictionary(Context context, String locale) {
		super(context, locale);
	}

	@Override
	public Cursor getWordsCursor() {
		// A null locale selects every row, whatever its locale.
		if (locale == null) {
			return context.getContentResolver().query(Words.CONTENT_URI, COLUMNS, null, null, Words.WORD);
		}
		// With a locale, rows with no locale are included too; the locale goes in as a selection
		// argument, not into the SQL text.
		return context.getContentResolver().query(Words.CONTENT_URI, COLUMNS,
				Words.LOCALE + " IS NULL OR " + Words.LOCALE + "=?", new String[] { locale }, Words.WORD);
	}

	@Override
	protected void storeWord(String word, int frequency) {
		ContentValues values = new ContentValues();
		values.put(Words.WORD, word);
		values.put(Words.FREQUENCY, frequency);
		// A null locale stores the word for all locales.
		values.put(Words.LOCALE, locale);
		values.put(Words.APP_ID, 0);
		context.getContentResolver().insert(Words.CONTENT_URI, values);
	}
}
