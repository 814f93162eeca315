/*
 * A ContentProvider backed by a single table in an in-memory SQLite database, which is created in
 * onCreate. Every operation ignores its uri and goes to that table, so a subclass only supplies
 * the table name and column definitions.
 */
package com.welrolix.dictionaries;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** Test stand-in for one of Android's content providers: one in-memory table. */
public class TestTableProvider extends ContentProvider {
    /**
     * Both strings are pasted unquoted into CREATE TABLE, so they must form valid SQL.
     */
    private final String table;
    private final String columns;
    private SQLiteDatabase db;

    protected TestTableProvider(String table, String columns) {
        this.table = table;
        this.columns = columns;
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each new provider instance starts with an
        // empty table.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + table + " (" + columns + ")");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // The projection, selection, arguments and sort are passed straight through, with no
        // grouping or having clause.
        return db.query(table, projection, selection, args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, which is then appended to the uri like any
        // other id.
        return ContentUris.withAppendedId(uri, db.insert(table, null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table, selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table, values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
