/*
 * Tests the pages that list learnt phonetic words and that learn words from contacts, working on
 * the application's own SQLite database file. Before each test the active database is cleared and
 * the schema is migrated. Rows are seeded with raw SQL, the activities and dialogs are driven, and
 * the tables are read back through column. Contacts come from an in-memory table registered under
 * the ContactsContract authority.
 */
package com.teldenix.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.linpusime_tc.android.teldenix.AnyApplication;
import com.linpusime_tc.android.teldenix.R;
import com.teldenix.PhoneticDbHelper;
import com.welrolix.dictionaries.TestTableProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserWordsPagesTest {

	/** Test stand-in for Android's contacts provider: one in-memory contacts table. */
	public static class TestContactsProvider extends TestTableProvider {
		public TestContactsProvider() {
			// in_visible_group defaults to 1, so only the row the test inserts with 0 is hidden.
			super("contacts", "_id INTEGER PRIMARY KEY, display_name TEXT, starred INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0, in_visible_group INTEGER DEFAULT 1");
		}
	}

	private Context context;

	/**
	 * Opens its own read-write connection to the app's database file for each query and closes it
	 * in finally. Each row contributes the string in its first column.
	 */
	private static List<String> column(String sql) {
		List<String> out = new ArrayList<>();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AnyApplication.getInstance().getDatabaseFilePath(), null, SQLiteDatabase.OPEN_READWRITE);
		try (Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext()) {
				out.add(c.getString(0));
			}
		} finally {
			db.close();
		}
		return out;
	}

	private static List<String> shown(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each adapter item is expected to be a Cursor moved to that row, so the words come
			// out in the adapter's order.
			Cursor row = (Cursor) list.getAdapter().getItem(i);
			out.add(row.getString(row.getColumnIndexOrThrow("word")));
		}
		return out;
	}

	@Before
	public void installDatabase() throws Exception {
		context = RuntimeEnvironment.getApplication();
		com.drarevan.ime.PhoneticDbHelper.setActiveDatabase(null); // a service started by an earlier test left its database here
		// Creates or updates the schema that the tests then write to and read from.
		new PhoneticDbHelper(context).migrateDatabase();
	}

	@Test
	public void learntWordsAreListedAndDeletedOnConfirm() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AnyApplication.getInstance().getDatabaseFilePath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Two rows are inserted; _id gives 你們 first and 明天 second, the order the later column
		// checks use.
		db.execSQL("INSERT INTO ecj_memory (code, word) VALUES ('of', '你們'), ('ab', '明天')");
		db.close();

		// The "table" extra selects which memory table the page lists.
		Intent intent = new Intent(context, PhoneticUserWordsActivity.class).putExtra("table", "ecj_memory");
		ActivityController<PhoneticUserWordsActivity> controller = Robolectric.buildActivity(PhoneticUserWordsActivity.class, intent).setup();
		PhoneticUserWordsActivity page = controller.get();
		UserDictionaryEditorTest.runTasks();
		ListView list = page.getListView();
		assertEquals(List.of("你們", "明天"), shown(list));

		// The user leaves the page and comes back: the list is read again.
		controller.pause().stop().restart().start().resume();
		UserDictionaryEditorTest.runTasks();
		assertEquals(List.of("你們", "明天"), shown(list));

		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		// The negative button of the confirmation must leave both rows in the table.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		UserDictionaryEditorTest.runTasks();
		assertEquals(List.of("你們", "明天"), column("SELECT word FROM ecj_memory ORDER BY _id"));

		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		// The positive button deletes row 0 from the table, and the page must list what remains.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		UserDictionaryEditorTest.runTasks();
		assertEquals(List.of("明天"), column("SELECT word FROM ecj_memory"));
		assertEquals(List.of("明天"), shown(page.getListView()));
	}

	@Test
	public void chineseContactNamesOfTwoOrMoreCharactersAreLearnt() {
		Robolectric.setupContentProvider(TestContactsProvider.class, ContactsContract.AUTHORITY);
		// Two two-character Chinese names, one single character, one Latin name and one mixed
		// name; only the first two are expected among the learnt pairs.
		for (String name : new String[] {"這們", "台體", "王", "Bob Lee", "Bob 台灣"}) {
			ContentValues row = new ContentValues();
			row.put("display_name", name);
			context.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, row);
		}
		ContentValues hidden = new ContentValues();
		hidden.put("display_name", "體灣");
		hidden.put("in_visible_group", 0);
		// This name is made hidden by in_visible_group 0, and it does not appear in any of the
		// results below.
		context.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, hidden);

		ContactsActivity page = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		UserDictionaryEditorTest.runTasks();

		// Each pair's two columns concatenated must equal an accepted name, in insert order; only
		// rows with score 8 are checked.
		assertEquals(List.of("這們", "台體"), column("SELECT pword || cword FROM related WHERE score = 8 ORDER BY _id"));
		// Only 這們 has a code for every character, so it alone is learnt as a word with its letters.
		assertEquals(List.of("2"), column("SELECT length FROM user_words WHERE type = 2"));
		assertEquals(List.of("這", "們"), column("SELECT l.word FROM user_words_letters wl JOIN user_letters l ON l._id = wl.letter_id ORDER BY wl.position"));
		// The page reports success with a Congratulations dialog, and confirming it finishes the
		// page.
		assertEquals(context.getString(R.string.Congratulations), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		UserDictionaryEditorTest.runTasks();
		assertTrue(page.isFinishing());

		// Another visit closed (as on a rotation) while it learns: no result shows on the closed page.
		List<Runnable> background = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		// The activity is built and destroyed before any held learning work runs.
		Robolectric.buildActivity(ContactsActivity.class).setup().pause().stop().destroy();
		background.forEach(Runnable::run);
		UserDictionaryEditorTest.runTasks();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
