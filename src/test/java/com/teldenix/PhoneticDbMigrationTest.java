/*
 * Runs PhoneticDbHelper.migrateDatabase against the app's database directory. One test leaves an
 * older drarevan_2.db, whose phonetic_memory table holds code, word and score, and checks that the
 * database named by AnyApplication.DATABASE_NAME is installed while the old file stays. The other
 * blocks the drarevan.zip path with a directory so the first install fails, then removes it and
 * checks that a second call installs the database, with a prediction row for 'good'.
 */
package com.teldenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.linpusime_tc.android.teldenix.AnyApplication;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Installing the phonetic database and carrying over an older version's memory tables. */
@RunWith(RobolectricTestRunner.class)
public class PhoneticDbMigrationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void anOlderDatabaseIsKeptWhenItsMemoryCannotBeCopied() throws Exception {
        File old = context.getDatabasePath("drarevan_2.db");
        // The databases directory may not exist yet, and openOrCreateDatabase needs it.
        old.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(old, null);
        db.execSQL("CREATE TABLE phonetic_memory (_id INTEGER PRIMARY KEY, code TEXT, word TEXT, score INTEGER)");
        db.execSQL("INSERT INTO phonetic_memory (code, word, score) VALUES ('su', '你', 5)");
        db.close();
        new PhoneticDbHelper(context).migrateDatabase();
        assertTrue(context.getDatabasePath(AnyApplication.DATABASE_NAME).exists());
        assertTrue(old.exists());
    }

    @Test
    public void aFailedInstallIsRetriedAtTheNextStart() throws Exception {
        // The archive cannot be written where it goes.
        File zip = context.getDatabasePath("drarevan.zip");
        // mkdirs makes drarevan.zip a directory; delete can remove it later because it is empty.
        zip.mkdirs();
        new PhoneticDbHelper(context).migrateDatabase();
        assertFalse(context.getDatabasePath(AnyApplication.DATABASE_NAME).exists());
        zip.delete();
        new PhoneticDbHelper(context).migrateDatabase();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                context.getDatabasePath(AnyApplication.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT predictionword FROM prediction WHERE originalword = 'good'", null);
        assertTrue(c.moveToFirst());
        // All predictions for one word sit in a single row, separated by "|".
        assertEquals("morning|night|luck", c.getString(0));
        c.close();
        db.close();
    }
}
