/*
 * Robolectric tests of the backup and restore activities against the real app database and the
 * fallback word store. A backup writes the user words as XML and the database as a one-entry zip
 * under the app's external storage folder, then shows a toast. A restore reads them back, shows a
 * toast and finishes. Tests seed data through the helpers below, run an activity, pump the looper
 * with runTasks, and then check the toast and the stored data directly.
 */
package com.teldenix.backup_restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import com.linpusime_tc.android.teldenix.AnyApplication;
import com.linpusime_tc.android.teldenix.R;
import com.teldenix.PhoneticDbHelper;
import com.welrolix.dictionaries.FallbackWordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {

	/**
	 * Twenty rounds of draining the UI looper, including delayed tasks, with a 50 ms sleep each
	 * time, about one second in all, so background work can post its results and toast.
	 */
	private static void runTasks() {
		for (int i = 0; i < 20; i++) {
			ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Returns the first word in the named table of the app database, or null when the table is
	 * empty. The table name is concatenated into the SQL, so only fixed names from these tests are
	 * passed. The file is opened read-only so the check cannot change what it reads.
	 */
	private static String memoryWord(String table) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AnyApplication.getInstance().getDatabaseFilePath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("SELECT word FROM " + table, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			db.close();
		}
	}

	/**
	 * Opens the file read-write for one statement and closes it, so the activities later open a
	 * file that already holds the change.
	 */
	private static void execOnDatabase(String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AnyApplication.getInstance().getDatabaseFilePath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL(sql);
		db.close();
	}

	/**
	 * Collects each word and its frequency from a new "en" FallbackWordStore; a repeated word
	 * would overwrite the earlier map entry.
	 */
	private static Map<String, Integer> storedWords(Context context) {
		Map<String, Integer> words = new HashMap<>();
		FallbackWordStore store = new FallbackWordStore(context, "en");
		try (Cursor c = store.getWordsCursor()) {
			while (c.moveToNext()) {
				words.put(c.getString(c.getColumnIndexOrThrow("word")), c.getInt(c.getColumnIndexOrThrow("frequency")));
			}
		}
		store.close();
		return words;
	}

	@Test
	public void backupWritesTheWordsAndTheDatabaseAndRestoreBringsThemBack() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		FallbackWordStore words = new FallbackWordStore(context, "en");
		words.addWord("teldenix", 150);
		words.close();
		com.drarevan.ime.PhoneticDbHelper.setActiveDatabase(null); // a service started by an earlier test left its database here
		// Builds the app database so the memory tables exist before a row is inserted into
		// scj_memory.
		new PhoneticDbHelper(context).migrateDatabase();
		execOnDatabase("INSERT INTO scj_memory (code, word, score) VALUES ('zz', '明', 5)");

		Robolectric.buildActivity(BackupActivity.class).setup();
		runTasks();

		// Backup output lives under Android/data/<package> in external storage:
		// files/UserWords.xml and database/drarevan.zip.
		File base = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName());
		String xml = new String(Files.readAllBytes(new File(base, "files/UserWords.xml").toPath()), StandardCharsets.UTF_8);
		// The whole wordlist element is matched, so both the locale and the frequency attribute
		// must come through.
		assertTrue(xml, xml.contains("<wordlist locale=\"en\"><w f=\"150\">teldenix</w></wordlist>"));
		try (ZipFile zip = new ZipFile(new File(base, "database/drarevan.zip"))) {
			// The zip must hold a single entry.
			assertEquals(1, zip.size());
		}
		assertEquals(context.getString(R.string.backup_end), ShadowToast.getTextOfLatestToast());

		// The words and the memory are lost, and the keyboard has looked the code up and found nothing.
		context.deleteDatabase("fallback_words.db");
		execOnDatabase("DELETE FROM scj_memory");
		// This lookup helper is kept across the restore; the last assert proves it finds the
		// restored row without being rebuilt.
		com.drarevan.ime.PhoneticDbHelper lookup = new com.drarevan.ime.PhoneticDbHelper(context);
		lookup.setCurrentTable("scj");
		assertTrue(lookup.searchWords("zz", false).isEmpty());

		RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class).setup().get();
		runTasks();

		assertEquals(context.getString(R.string.restore_end), ShadowToast.getTextOfLatestToast());
		assertTrue(restore.isFinishing());
		// Map equality means the restored store holds exactly this one word and nothing else.
		assertEquals(Map.of("teldenix", 150), storedWords(context));
		assertEquals("明", memoryWord("scj_memory"));
		assertEquals("明", lookup.searchWords("zz", false).get(0).getValue());
	}

	@Test
	public void backupBeforeTheDatabaseIsInstalledSaysItFailedAndRestoringItKeepsTheMemory() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		com.drarevan.ime.PhoneticDbHelper.setActiveDatabase(null);
		// The backup runs before migrateDatabase has been called, and is expected to end with the
		// DB_load_error toast.
		Robolectric.buildActivity(BackupActivity.class).setup();
		runTasks();
		assertEquals(context.getString(R.string.DB_load_error), ShadowToast.getTextOfLatestToast());

		// Later the keyboard has its database and has learnt a word; the user restores that backup.
		new PhoneticDbHelper(context).migrateDatabase();
		execOnDatabase("INSERT INTO phonetic_memory (code, word, score) VALUES ('ㄇㄧㄥˊ', '明', 5)");
		// Restoring after that failed backup must report restore_error and leave the newly learnt
		// phonetic_memory row in place.
		Robolectric.buildActivity(RestoreActivity.class).setup();
		runTasks();
		assertEquals(context.getString(R.string.restore_error), ShadowToast.getTextOfLatestToast());
		assertEquals("明", memoryWord("phonetic_memory"));
	}

	@Test
	public void restoreWithoutABackupSaysSo() {
		Context context = RuntimeEnvironment.getApplication();
		// No backup files have been written in this test, so setup alone shows no_backup_found and
		// finishes the activity without runTasks.
		RestoreActivity activity = Robolectric.buildActivity(RestoreActivity.class).setup().get();
		assertEquals(context.getString(R.string.no_backup_found), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
