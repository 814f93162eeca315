package com.teldenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PhoneticDbHelperTest {

    private static String wordFor(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void installsTheDatabaseFromTheAssetOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File db = context.getDatabasePath("drarevan_3.db");
        new PhoneticDbHelper(context).migrateDatabase();
        assertTrue(db.exists());
        SQLiteDatabase sqlite = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        assertEquals("你", wordFor(sqlite, "select word from phonetic_s where code = 'su3'"));
        sqlite.execSQL("insert into phonetic_memory (code, word, score) values ('su3', '妳', 1)");
        sqlite.close();

        // a second start keeps the installed file and what was written to it
        new PhoneticDbHelper(context).migrateDatabase();
        sqlite = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals("妳", wordFor(sqlite, "select word from phonetic_memory"));
        sqlite.close();
    }

    @Test
    public void migratesMemoryTablesFromAnOlderDatabase() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File old = context.getDatabasePath("drarevan_2.db");
        old.getParentFile().mkdirs();
        SQLiteDatabase oldDb = SQLiteDatabase.openOrCreateDatabase(old, null);
        for (String table : new String[] {"phonetic_memory", "scj_memory", "ecj_memory"}) {
            oldDb.execSQL("create table " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT,"
                    + " code3r TEXT, word TEXT, related TEXT, score INTEGER, basescore INTEGER)");
        }
        oldDb.execSQL("insert into phonetic_memory (code, code3r, word, score) values ('su3', 'su', '妳', 5)");
        oldDb.execSQL("insert into scj_memory (code, word, score) values ('vnd', '好', 5)");
        oldDb.close();

        new PhoneticDbHelper(context).migrateDatabase();

        assertFalse(old.exists());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("drarevan_3.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        assertEquals("妳", wordFor(db, "select word from phonetic_memory where code = 'su3'"));
        assertEquals("好", wordFor(db, "select word from scj_memory where code = 'vnd'"));
        assertEquals("明", wordFor(db, "select word from scj where code = 'ab'"));
        db.close();
    }
}
