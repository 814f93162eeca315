/*
 * Keeps the user's words in a private SQLite table that has the same columns as the provider, plus
 * locale. The helper opens the file on first use and creates the table then; close releases it.
 */
package com.welrolix.dictionaries;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The user's words in the app's own database file, for devices without a user dictionary
 * provider.
 */
public class FallbackWordStore extends BaseWordStore {
	private static final String TABLE = "words";
	private final SQLiteOpenHelper helper;

	public FallbackWordStore(Context context, String locale) {
		super(context, locale);
		// Version 1 with an empty onUpgrade: onCreate runs only when the file does not exist yet,
		// so an existing file keeps the table it was created with.
		helper = new SQLiteOpenHelper(context, "fallback_words.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE words (_id INTEGER PRIMARY KEY, word TEXT, frequency INTEGER, locale TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	@Override
	public Cursor getWordsCursor() {
		// The same column order as DatabaseWordDictionary, so both stores give cursors of the same
		// shape.
		String[] columns = { "_id", "word", "frequency" };
		if (locale == null) {
			return helper.getReadableDatabase().query(TABLE, columns, null, null, null, null, "word");
		}
		// The same selection as the provider store: rows with no locale plus rows of this locale.
		return helper.getReadableDatabase().query(TABLE, columns, "locale IS NULL OR locale=?",
				new String[] { locale }, null, null, "word");
	}

	@Override
	protected void storeWord(String word, int frequency) {
		ContentValues values = new ContentValues();
		values.put("word", word);
		values.put("frequency", frequency);
		values.put("locale", locale);
		// The table has no unique constraint on word, so adding a word twice inserts two rows.
		helper.getWritableDatabase().insert(TABLE, null, values);
	}

	@Override
	public void close() {
		// A later query reopens the database through the helper.
		helper.close();
	}
}
