/*
 * Content provider over the "prediction" table of the application's SQLite database. All instances
 * share one static handle. Query opens it read-only when it is missing or closed and keeps it for
 * later queries. Update closes that handle, writes through a writable one and closes it again, so
 * the next query reopens read-only. Delete and insert change nothing.
 */
package com.teldenix;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.linpusime_tc.android.teldenix.AnyApplication;

public class EnglishPredictionProvider extends ContentProvider {
	public static final Uri CONTENT_URI;
	/**
	 * Shared by every instance and by closeDatabase; null until the first successful open.
	 */
	private static SQLiteDatabase database;
	
	static {
		CONTENT_URI = Uri.parse("content://com.teldenix.englishpredictionprovider/prediction");
		EnglishPredictionProvider.database = null;
	}
	
	public EnglishPredictionProvider() {
		super();
	}
	
	/**
	 * The field is closed but not cleared, so later queries reopen it by checking isOpen rather
	 * than null.
	 */
	public static void closeDatabase() {
		if (EnglishPredictionProvider.database != null) {
			EnglishPredictionProvider.database.close();
		}
	}
	
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		return 0;
	}
	
	public String getType(final Uri uri) {
		return "vnd.android.cursor.dir/vnd.welrolix.englishpredictiondb";
	}
	
	/**
	 * Nothing is stored; the caller gets its own uri back.
	 */
	public Uri insert(final Uri uri, final ContentValues contentValues) {
		return uri;
	}
	
	public boolean onCreate() {
		return true;
	}
	
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		assert uri.getPathSegments().isEmpty();
		final StringBuilder sb = new StringBuilder();
		final String path = this.getContext().getFilesDir().getPath();
		// The databases directory is a sibling of the files directory, so "/x/app/files" gives
		// "/x/app/databases/" followed by DATABASE_NAME.
		sb.append(path.substring(0, path.lastIndexOf("/"))).append("/databases/").append(AnyApplication.DATABASE_NAME);
		final String dbPath = sb.toString();
		try {
			// One handle serves every query until closeDatabase releases it; the next query opens it again.
			if (EnglishPredictionProvider.database == null || !EnglishPredictionProvider.database.isOpen()) {
				EnglishPredictionProvider.database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
			}
		}
		catch (SQLiteException e) {
			// A database that cannot be opened yields a null cursor, not an exception.
			return null;
		}
		try {
			// Rows always come back ordered by _id, and sortOrder is not used.
			return EnglishPredictionProvider.database.query("prediction", projection, selection, selectionArgs, null, null, "_id");
		}
		catch (SQLiteException e) {
			// A failed query closes the shared handle, so the next query starts with a fresh open.
			closeDatabase();
		}
		return null;
	}
	
	public int update(final Uri uri, final ContentValues contentValues, final String selection, final String[] selectionArgs) {
		assert uri.getPathSegments().size() == 1;
		final String dbPath = AnyApplication.getInstance().getDatabaseFilePath();
		// The read-only handle of the queries is released before the writable one takes its place.
		closeDatabase();
		try {
			EnglishPredictionProvider.database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
		}
		catch (SQLiteException e) {
			return 0;
		}
		// Update returns 1 once the writable open succeeds, whatever row count this update
		// produces.
		EnglishPredictionProvider.database.update("prediction", contentValues, selection, selectionArgs);
		closeDatabase();
		return 1;
	}
}
