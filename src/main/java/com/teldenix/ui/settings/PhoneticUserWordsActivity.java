/*
 * Lists the words stored in one table of the phonetic word database, whose name comes from the
 * intent extra "table", and deletes every row of a word the user taps and confirms. WordLoaderTask
 * runs the query off the UI thread into the shared cursor field, then binds that cursor to the
 * list on the UI thread and closes the database. The database must be open before a load starts,
 * because the background query reads the database field. onPause closes the cursor and drops the
 * helper, onResume sees the null helper and reloads, and a delete that removes rows also reloads.
 */
package com.teldenix.ui.settings;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.drarevan.ime.PhoneticDbHelper;
import com.linpusime_tc.android.teldenix.R;

public class PhoneticUserWordsActivity extends ListActivity
    implements AdapterView.OnItemClickListener {
  private Cursor cursor = null;
  private PhoneticDbHelper wordDbHelper = null;
  private SQLiteDatabase database = null;
  private TextView emptyView = null;
  private ListView listView = null;
  private SimpleCursorAdapter cursorAdapter = null;
  private Cursor selectedCursor = null;
  /**
   * An AsyncTask runs only once, so this instance serves only the first load in onCreate, and each
   * later load builds a new task.
   */
  private WordLoaderTask loadTask = new WordLoaderTask();
  /**
   * Returned by every background query and checked in onPostExecute before the list is rebuilt.
   */
  private final String successResult = "OK";
  private String tableName = null;
  private final String logTag = "PhoneticUserWordsActivity";

  /**
   * These columns are selected from the user dictionary to display the word list
   */
  private final String[] projection =
    { "_id", "word" };

  /**
   * Maps the word column onto the single text view of the built-in one-line list row.
   */
  private final String[] displayColumns = { "word" };
  private final int[] toViewIds = { android.R.id.text1 };

  private class WordLoaderTask extends AsyncTask<Object, Object, Object> {
    private ProgressDialog progressDialog = null;

    @Override
    protected Object doInBackground(Object ... params) {
      // Runs on a worker thread and gives no selection or ordering, so every row of the table
      // comes back in whatever order SQLite returns.
      cursor = database.query(tableName, projection, null, null, null, null, null);
      return successResult;
    }

    @Override
    protected void onPostExecute(Object result) {
      if (result.equals(successResult)) {
        if (progressDialog != null) {
          progressDialog.dismiss();
        }
        // The list's previous cursor is closed as the new one replaces it.
        if (cursorAdapter != null) {
          cursorAdapter.changeCursor(null);
        }
        cursorAdapter =
            new SimpleCursorAdapter(PhoneticUserWordsActivity.this,
                android.R.layout.simple_list_item_1, cursor, displayColumns, toViewIds);
        setListAdapter(cursorAdapter);

        // The adapter already holds the cursor when the database is closed and nulled here, and
        // deleteWord opens the database again before it writes.
        if (database != null && database.isOpen()) {
          database.close();
          database = null;
        }
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      // Runs on the UI thread before doInBackground and recreates the helper if onPause dropped
      // it.
      if (wordDbHelper == null) {
        wordDbHelper = new PhoneticDbHelper(PhoneticUserWordsActivity.this);
      }
      progressDialog = new ProgressDialog(PhoneticUserWordsActivity.this);
      progressDialog.setTitle("");
      progressDialog.setMessage(
          PhoneticUserWordsActivity.this.getText(R.string.user_dictionary_read_please_wait));
      progressDialog.setCancelable(false);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setOwnerActivity(PhoneticUserWordsActivity.this);
      progressDialog.show();
    }
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.phonetic_user_words);

    // onResume runs right after this and finds the helper set, so the list loads once, not twice.
    wordDbHelper = new PhoneticDbHelper(getBaseContext());
    database = wordDbHelper.openDatabase(false);
    emptyView = (TextView)findViewById(R.id.empty_user_words);
    listView = getListView();
    listView.setFastScrollEnabled(true); // to quick find a word
    listView.setEmptyView(emptyView);
    tableName = getIntent().getStringExtra("table");
    loadTask.execute(new String[0]);

    listView.setOnItemClickListener(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // onPause closed the list's cursor and dropped the helper, so the words are read again.
    if (wordDbHelper == null) {
      wordDbHelper = new PhoneticDbHelper(getBaseContext());
      database = wordDbHelper.openDatabase(false);
      new WordLoaderTask().execute(new String[0]);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // This pairs with the reload in onResume, and nulling the helper is the flag that onResume
    // checks.
    if (cursor != null) {
      cursor.close();
    }
    if (wordDbHelper != null) {
      PhoneticDbHelper.closeDatabase(database);
    }
    cursor = null;
    wordDbHelper = null;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // With a cursor adapter the item is the shared cursor moved to the tapped row, so the word is
    // read at once.
    selectedCursor = (Cursor) parent.getItemAtPosition(position);
    final String word =
      selectedCursor.getString(selectedCursor.getColumnIndex(displayColumns[0]));

    AlertDialog dialog = new AlertDialog.Builder(PhoneticUserWordsActivity.this)
        .setCancelable(true)
        .setTitle(getString(R.string.delete_dlg_title))
        .setMessage(getString(R.string.delete_dlg_msg))
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public final void onClick(DialogInterface dialog, int whichButton) {
            deleteWord(word);
          }
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          public final void onClick(DialogInterface dialog, int whichButton) {
            // Do nothing on cancel.
          }
        })
        .create();
    dialog.show();
  }

  /**
   * Deletes every row whose word matches (a Zhuyin word has up to three) and reloads the list when
   * any went.
   */
  public final void deleteWord(String word) {
    int num = 0;
    database = wordDbHelper.openDatabase(false);
    // The word is bound as an argument rather than pasted into the clause, and num counts the
    // removed rows, for example 3 when one word has three matching rows.
    num = database.delete(tableName, "word = ?",
        new String[] { word });
    // When num is 0 nothing changed, so the list is left as it is.
    if (num > 0) {
      new WordLoaderTask().execute(new String[0]);
    }
  }
}
