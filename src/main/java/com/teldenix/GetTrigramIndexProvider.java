/*
 * Content provider that answers queries on the "trigramindex" table of the application's SQLite
 * database through one static read-only handle. A query builds the database path, opens the handle
 * if it is null or closed, and returns a cursor ordered by _id. A failed open returns null, and a
 * failed query closes the handle so the next query reopens it. Insert, delete and update change
 * nothing.
 */
package com.teldenix;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.linpusime_tc.android.teldenix.AnyApplication;

public class GetTrigramIndexProvider extends ContentProvider {
	public static final Uri CONTENT_URI;
	/**
	 * Static, so the handle opened by one query is reused by later queries.
	 */
	private static SQLiteDatabase database;
	
	static {
		CONTENT_URI = Uri.parse("content://com.drarevan.keyboard.gettrigramindexprovider/trigramindex");
		GetTrigramIndexProvider.database = null;
	}
	
	public GetTrigramIndexProvider() {
		super();
	}
	
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		return 0;
	}
	
	public String getType(final Uri uri) {
		return "vnd.android.cursor.dir/vnd.welrolix.trigramindex";
	}
	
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
		// Same path rule as the prediction provider: the parent of the files directory plus
		// "/databases/" and DATABASE_NAME.
		sb.append(path.substring(0, path.lastIndexOf("/"))).append("/databases/").append(AnyApplication.DATABASE_NAME);
		final String dbPath = sb.toString();
		Cursor query = null;
		try {
			// One handle serves every query; it is opened again only once closed.
			if (GetTrigramIndexProvider.database == null || !GetTrigramIndexProvider.database.isOpen()) {
				GetTrigramIndexProvider.database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
			}
		}
		catch (SQLiteException e) {
			return null;
		}
		try {
			query = GetTrigramIndexProvider.database.query("trigramindex", projection, selection, selectionArgs, null, null, "_id");
			return query;
		}
		catch (SQLiteException e) {
			if (GetTrigramIndexProvider.database != null) {
				// Closing here makes the isOpen check above reopen the database on the next call.
				GetTrigramIndexProvider.database.close();
			}
			return null;
		}
	}
	
	public int update(final Uri uri, final ContentValues contentValues, final String selection, final String[] selectionArgs) {
		assert uri.getPathSegments().size() == 1;
		// No row is written, yet 1 is returned whenever the call is made.
		return 1;
	}
}
