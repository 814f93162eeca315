/*
 * Tests the user dictionary editor against an in-memory words table registered under the
 * UserDictionary authority. The first test adds, edits and deletes words through the editor's
 * dialogs, checks that the keyboard suggests a stored word, and then clears all the words. The
 * second test holds the AsyncTask work in a list, so it can close or leave the activity partway
 * through loading. ManagedDialogs routes showDialog to Android's implementation, and runTasks and
 * settle pump the queued work between steps.
 */
package com.teldenix.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.provider.UserDictionary;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.linpusime_tc.android.teldenix.R;
import com.teldenix.ImeHarness;
import com.welrolix.dictionaries.DatabaseWordDictionary;
import com.welrolix.dictionaries.TestUserDictionaryProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UserDictionaryEditorTest.ManagedDialogs.class)
public class UserDictionaryEditorTest {

	/**
	 * Robolectric's showDialog prepares a managed dialog only once and before the dialog is created;
	 * Android creates it first and prepares it on every showing. Let Android's own code run.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		/**
		 * Filled in by Robolectric with the Activity this shadow is attached to.
		 */
		@RealObject
		private Activity real;

		@ForType(Activity.class)
		interface AndroidActivity {
			@Direct
			boolean showDialog(int id, Bundle args);
		}

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			// If the call were not direct it would land back in this override and recurse.
			return reflector(AndroidActivity.class, real).showDialog(id, args);
		}
	}

	/**
	 * Each of the 20 rounds runs UI tasks (delayed ones included), idles the main looper and
	 * sleeps 30 ms. That gives work on other threads about 600 ms to post its results. Work that
	 * needs more rounds than this is not waited for.
	 */
	public static void runTasks() {
		for (int i = 0; i < 20; i++) {
			ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static List<String> stored(UserDictionaryEditorActivity editor) {
		List<String> words = new ArrayList<>();
		// The rows are sorted by word, so the expected lists are alphabetical: "quill" comes
		// before "zorbly".
		Cursor c = editor.getContentResolver().query(UserDictionary.Words.CONTENT_URI, new String[] {"word"}, null, null, "word");
		while (c.moveToNext()) {
			words.add(c.getString(0));
		}
		c.close();
		return words;
	}

	private static void typeInDialog(String word) {
		// This takes the most recently shown alert dialog, which must be the word dialog opened by
		// the preceding click.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edittext)).setText(word);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runTasks();
	}

	private static void tapRow(UserDictionaryEditorActivity editor, String word, int button) {
		// Each row view is built fresh through the adapter, with no convert view. The click
		// therefore reaches whatever listener getView attaches, even though the list is never laid
		// out.
		ListAdapter list = editor.getListAdapter();
		for (int row = 0; row < list.getCount(); row++) {
			android.view.View view = list.getView(row, null, editor.getListView());
			if (word.equals(((android.widget.TextView) view.findViewById(android.R.id.text1)).getText().toString())) {
				view.findViewById(button).performClick();
				runTasks();
				return;
			}
		}
		throw new AssertionError("no row " + word);
	}

	@Test
	public void wordsAreListedAddedEditedAndDeletedAndTheKeyboardSuggestsThem() {
		// The provider is registered again in each test, and its onCreate makes a new empty table,
		// so the list starts at zero.
		Robolectric.setupContentProvider(TestUserDictionaryProvider.class, UserDictionary.AUTHORITY);
		UserDictionaryEditorActivity editor = Robolectric.buildActivity(UserDictionaryEditorActivity.class).setup().get();
		runTasks();
		assertEquals(0, editor.getListAdapter().getCount());

		editor.findViewById(R.id.add_user_word).performClick();
		typeInDialog("zorbly");
		editor.findViewById(R.id.add_user_word).performClick();
		typeInDialog("quill");
		editor.findViewById(R.id.add_user_word).performClick();
		// Confirming an empty word must add nothing; the next assert still expects only two words.
		typeInDialog("");
		assertEquals(List.of("quill", "zorbly"), stored(editor));
		assertEquals(2, editor.getListAdapter().getCount());

		tapRow(editor, "quill", R.id.edit_user_word);
		// The edit dialog must open with the row's current word already in the box.
		EditText box = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edittext);
		assertEquals("quill", box.getText().toString());
		typeInDialog("quills");
		assertEquals(List.of("quills", "zorbly"), stored(editor));

		tapRow(editor, "quills", R.id.delete_user_word);
		assertEquals(List.of("zorbly"), stored(editor));

		ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
		h.editor.setText("we do ");
		// The cursor is put at 6, the end of "we do ", so "zor" starts a new word.
		h.editor.setSelection(6);
		h.type("zor");
		// One second of main-looper time lets the suggestion update finish. The assert message
		// prints the whole list offered.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		String offered = String.valueOf(h.ime.getSuggestions());
		assertTrue(offered, offered.contains("zorbly"));

		editor.findViewById(R.id.dele_all_usr_words).performClick();
		// Delete-all opens a confirmation, and only its positive button clears the table.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runTasks();
		assertEquals(0, stored(editor).size());
	}

	/** Runs the loads held back by the test, then what they hand to the screen. */
	private static void settle(List<Runnable> background) {
		// Each of the 5 rounds runs the held tasks first-in-first-out and then the UI tasks. A
		// delivered result can queue another load, which is picked up in the next round.
		for (int i = 0; i < 5; i++) {
			while (!background.isEmpty()) {
				background.remove(0).run();
			}
			ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
		}
	}

	@Test
	public void closingOrLeavingWhileTheWordsLoadKeepsTheEditorWorking() {
		Robolectric.setupContentProvider(TestUserDictionaryProvider.class, UserDictionary.AUTHORITY);
		// One stored English word with frequency 128, so the final assert expects a single listed
		// row.
		new DatabaseWordDictionary(RuntimeEnvironment.getApplication(), "en").addWord("zorbly", 128);
		List<Runnable> background = new ArrayList<>();
		// From here on, AsyncTask work is only added to the list, and the test decides when each
		// piece runs.
		ShadowPausedAsyncTask.overrideExecutor(background::add);

		// Closed (as on a rotation) while the languages load: the spinner goes with the screen.
		ActivityController<UserDictionaryEditorActivity> closed = Robolectric.buildActivity(UserDictionaryEditorActivity.class).setup();
		// The activity is destroyed before any held work has run, and its spinner must be gone
		// both then and after that work finishes.
		closed.pause().stop().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		settle(background);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Left once the words are read but before they are shown, then shown again: they are listed.
		ActivityController<UserDictionaryEditorActivity> left = Robolectric.buildActivity(UserDictionaryEditorActivity.class).setup();
		// The first held load runs and its result is delivered, which queues the next load. That
		// load then runs, but its result is still waiting on the main looper when the activity is
		// paused and stopped.
		background.remove(0).run();
		ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
		background.remove(0).run();
		left.pause().stop();
		settle(background);
		// After restarting, the held work is settled again, and the word read earlier must now be
		// listed.
		left.restart().start().resume();
		settle(background);
		assertEquals(1, left.get().getListAdapter().getCount());
	}

	@Test
	public void deleteMemoryPageOpens() {
		DeleteMemoryActivty page = Robolectric.buildActivity(DeleteMemoryActivty.class).setup().get();
		// The page's text is expected to be the first child view of the content frame.
		android.widget.TextView shown = (android.widget.TextView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(page.getString(R.string.delete_memory_text), shown.getText().toString());
	}
}
