/*
 * Lists the words of a per-language user dictionary and lets the user add, edit or delete one of
 * them, or delete all. onResume fills the language spinner through a WordLoadTask. Each spinner
 * selection starts another WordLoadTask, which opens a DatabaseWordDictionary for that locale,
 * falls back to a FallbackWordStore if that throws, and binds the store's word cursor to the list
 * through UserWordAdapter. Adds and edits go through one managed dialog whose target word is kept
 * in editingWord. The dictionary and cursor are shared by the background loads, the dialog and
 * onPause, which closes both and sets them to null.
 */
package com.teldenix.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.UserDictionary;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.linpusime_tc.android.teldenix.R;
import com.welrolix.dictionaries.BaseWordStore;
import com.welrolix.dictionaries.DatabaseWordDictionary;
import com.welrolix.dictionaries.FallbackWordStore;
import com.welrolix.dictionaries.SuggestionEngine;

import java.util.ArrayList;

/**
 * Saves one or more user-defined words to the UserDictionaryProvider.
 */
public class UserDictionaryEditorActivity extends ListActivity {

    private ImageView deleteAllButton;
    Spinner languageSpinner;

    TextView emptyView;

    /**
     * Written on the UI thread by the spinner listener and read in the background by
     * loadDictionary; set to null once nothing is selected.
     */
    private String selectedLocale = null;

    /**
     * Every single-word delete and the delete-all action call setMainDictionary(null) on it;
     * deleteWord also drops the word from its recycledBuilders.
     */
    SuggestionEngine suggestionEngine;

    private static final int DIALOG_EDIT_WORD = 0;

    /**
     * True when started with the USER_DICTIONARY_INSERT action; then both OK and Cancel in the
     * word dialog finish the activity.
     */
    private boolean launchedForInsert;

    /**
     * Set by loadDictionary, closed and nulled in onPause; while it is null the dialog's OK button
     * saves nothing.
     */
    private BaseWordStore dictionary;

    /**
     * Word being edited, or null when the dialog adds a new word; showEditDialog sets it before
     * showing the dialog, and onPrepareDialog reads it.
     */
    private String editingWord;

    /**
     * Set after a word is saved and kept across recreation, so onResume does not open the insert
     * dialog a second time.
     */
    private boolean addedWord;

    private Cursor wordCursor;

    /**
     * Set in onPreExecute to the latest started task, so onDestroy can cancel it.
     */
    private WordLoadTask loadTask;

    /**
     * This is the adapter class to show words in a provider into a ListView component.
     */
    private final class UserWordAdapter extends SimpleCursorAdapter implements SectionIndexer {
        /**
         * Index of the WORD column, looked up once and used by getView and the indexer.
         */
        private final int wordColumn;
        private AlphabetIndexer indexer;

        public UserWordAdapter(Context context, Cursor c) {
            super(context, R.layout.user_dictionary_word_row, c, new String[] {UserDictionary.Words.WORD }, new int[] { android.R.id.text1 });
            wordColumn = c.getColumnIndexOrThrow(UserDictionary.Words.WORD);
            final String alphabet = context.getString(R.string.fast_scroll_alphabet);
            // AlphabetIndexer binary-searches the cursor, so the fast-scroll sections match the
            // rows only if the cursor is sorted by word.
            indexer = new AlphabetIndexer(c, wordColumn, alphabet);
        }

        /**
         * These three methods give the fast-scroll thumb the letter sections of the indexer.
         */
        public int getPositionForSection(int sectionIndex) {
            return indexer.getPositionForSection(sectionIndex);
        }

        public int getSectionForPosition(int position) {
            return indexer.getSectionForPosition(position);
        }

        public Object[] getSections() {
            return indexer.getSections();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows may be recycled, so both button listeners are set again for every row with the
            // word read at this position; a reused row never keeps the previous row's word.
            final ViewGroup view = (ViewGroup) super.getView(position, convertView, parent);
            final Cursor cursor = (Cursor) getItem(position);
            final String word = cursor.getString(wordColumn);

            // Handles "Edit" button
            final View editButton = view.findViewById(R.id.edit_user_word);
            editButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { showEditDialog(word); }
            });

            // Handles "Delete" button
            final View deleteButton = view.findViewById(R.id.delete_user_word);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { deleteWord(word); }
            });

            return view;
        }
    }

    /**
     * Shows a modal spinner while doInBackground runs, then dismisses it and calls populate on the
     * UI thread; each subclass supplies the background work and what populate shows.
     */
    abstract class WordLoadTask extends AsyncTask {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the most recently started task is remembered, and the field still holds it
            // after it finishes.
            loadTask = this;

            this.progressDialog = new ProgressDialog(UserDictionaryEditorActivity.this);
            progressDialog.setTitle("");
            progressDialog.setMessage(getText(R.string.user_dictionary_read_please_wait));
            // Not cancellable, so the back key cannot hide the spinner while the load runs.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setOwnerActivity(UserDictionaryEditorActivity.this);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Object arg) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            populate();
        }

        protected abstract void populate();
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.user_dictionary_editor);
        
        suggestionEngine = new SuggestionEngine(this);
        
        deleteAllButton = (ImageView)findViewById(R.id.dele_all_usr_words);
        
        languageSpinner = (Spinner) findViewById(R.id.user_dictionay_langs);
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

        	public void onItemSelected(AdapterView<?> parent, View v, int position, long id){
            	// The spinner holds plain strings, so toString yields the locale code the store is
            	// opened with, such as en.
            	selectedLocale = parent.getItemAtPosition(position).toString();
            	new WordLoadTask() {
                    
                    @Override
                    protected Object doInBackground(Object[] args) {
                        // Always returns null; the results are left in the dictionary and
                        // wordCursor fields for populate.
                        return loadDictionary();
                    }
                    
                    private Void loadDictionary() {

                        try {
                            // Use a DatabaseWordDictionary to get local words.
                            DatabaseWordDictionary dict = new DatabaseWordDictionary(getApplicationContext(), selectedLocale);
                            // If this throws, the fallback store for the same locale is tried; if
                            // that also throws, the method returns early and both fields keep
                            // their earlier values, which are null after onPause.
                            dict.loadDictionary();
                            dictionary = dict;
                        } catch (Exception e) {
                            try {
                                // Built-in dictionary doesn't work. Fall back to another store.
                                Log.w("ASK_UDE", "Failed to load Android's built-in user dictionary. No matter, I'll use a fallback.");
                                FallbackWordStore dict = new FallbackWordStore(getApplicationContext(), selectedLocale);
                                dict.loadDictionary();
                                dictionary = dict;
                            } catch (Exception e2) {
                                e2.printStackTrace();
                                return null;
                            }
                        }

                        try {
                            // A failure here is logged and leaves wordCursor unchanged.
                            wordCursor = dictionary.getWordsCursor();
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }

                        return null;
                    }
                    
                    @Override
                    protected void populate() {
                        // UserWordAdapter needs a non-null cursor that has the WORD column, since
                        // its constructor looks that column up; without one (the load failed, or
                        // onPause closed it) the list is left empty until the next load.
                        final UserWordAdapter wordAdapter = wordCursor == null ? null :
                                new UserWordAdapter(UserDictionaryEditorActivity.this, wordCursor);
                        // A null adapter empties the list, and the ListView then shows emptyView.
                        setListAdapter(wordAdapter);
                    }
                }.execute();



            }

			public void onNothingSelected(AdapterView<?> parent) {
				selectedLocale = null;
			}
        	
        });

        final View addWord = findViewById(R.id.add_user_word);
        addWord.setOnClickListener(new View.OnClickListener() {
            // A null word makes the dialog add a new word, with the add title and an empty field.
            public void onClick(View v) { showEditDialog(null); }
        });

		emptyView = (TextView)findViewById(R.id.empty_user_dictionary);
        final ListView lv = getListView();
        // Fast scroll takes its letters from the SectionIndexer methods of UserWordAdapter.
        lv.setFastScrollEnabled(true);
        lv.setEmptyView(emptyView);

        deleteAllButton.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		final UserDictionaryEditorActivity activity = UserDictionaryEditorActivity.this;
                new AlertDialog.Builder(activity)
                        .setCancelable(true)
                        .setTitle(activity.getString(R.string.delete_dlg_title))
                        .setMessage(activity.getString(R.string.delete_dlg_msg))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// A null selection deletes every row of the platform user
								// dictionary, in every locale, not only the words listed.
								getContentResolver().delete(UserDictionary.Words.CONTENT_URI, null, null);
								suggestionEngine.setMainDictionary(null);

							}
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create().show();
        	}
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // The insert request is handled only while no word has been saved, so coming back to the
        // screen after a save does not reopen the dialog.
        if (! addedWord) {
            if ("com.android.settings.USER_DICTIONARY_INSERT".equals(getIntent().getAction())) {
                final String word = getIntent().getStringExtra(UserDictionary.Words.WORD);
                launchedForInsert = true;
                // Without a WORD extra no dialog opens, but launchedForInsert stays true, so a
                // later dialog's OK or Cancel still finishes the activity.
                if (word != null) showEditDialog(word);
            }
        }

        new WordLoadTask() {

			private ArrayList<String> langs;

            @Override
            protected Object doInBackground(Object[] args) {
            	//load languages
            	langs = new ArrayList<String>();
            	// The language list is fixed to this one entry.
            	langs.add("en");

                return null;
            }

            @Override
            protected void populate() {
            	ArrayAdapter<String> lgsSpinnerAdapter = new ArrayAdapter<String>(UserDictionaryEditorActivity.this,
                        android.R.layout.simple_spinner_item);

            	lgsSpinnerAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            	
				for (String str : langs) {
					lgsSpinnerAdapter.add(str);
				}
				// Each selection in this spinner starts a word load for that locale through the
				// listener set in onCreate.
				languageSpinner.setAdapter(lgsSpinnerAdapter);
            }
        }.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both are closed here and set to null below, so an OK in the dialog after a pause saves
        // nothing until the next load sets them again.
        if (wordCursor != null) {
            wordCursor.close();
        }

        if (dictionary != null) {
            dictionary.close();
        }
        wordCursor = null;
        dictionary = null;
    }

    /**
     * A load still running is dropped with its spinner, so neither outlives the screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            // cancel(false) lets a running doInBackground finish but stops onPostExecute, so the
            // spinner is dismissed here instead.
            loadTask.cancel(false);
            loadTask.progressDialog.dismiss();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        // Missing keys give null and false, the same state as a fresh start.
        editingWord = savedState.getString("DIALOG_EDITING_WORD");
        addedWord = savedState.getBoolean("DIALOG_ADDED_WORD", false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("DIALOG_EDITING_WORD", editingWord);
        outState.putBoolean("DIALOG_ADDED_WORD", addedWord);
    }

    private void showEditDialog(String word) {
        editingWord = word;
        // This is a managed dialog: onCreateDialog runs once for this id and the dialog is reused,
        // while onPrepareDialog runs before every showing.
        showDialog(DIALOG_EDIT_WORD);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final LayoutInflater factory = getLayoutInflater();
        final View dialogView = factory.inflate(R.layout.dialog_edittext, null);
        final EditText editText = (EditText) dialogView.findViewById(R.id.edittext);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        return new AlertDialog.Builder(this)
                .setTitle(editingWord != null ?
                        R.string.user_dict_settings_edit_dialog_title :
                        R.string.user_dict_settings_add_dialog_title)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	// Empty input, or words not loaded (yet), does nothing and just closes the dialog.
                    	if(!editText.getText().toString().equals("") && dictionary != null && wordCursor != null){
                    		String s_word = editText.getText().toString();
                    		// Editing first removes the old word, then any existing copy of the
                    		// new one, so renaming teh to the leaves one row, the, added with
                    		// 0x80.
                    		if (editingWord != null) {
                    			//delete old word
                                deleteWord(editingWord);
                            }
                    		//delete input word
                    		deleteWord(s_word);
                    		
                    		//insert a new word
                    		dictionary.addWord(s_word, 0x80);
                            
                            //requery the cursor
                            wordCursor.requery();
                            addedWord = true;
                            // An insert launch ends as soon as a word is saved.
                            if (launchedForInsert) finish();
                    	}
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (launchedForInsert) finish();
                    }
                })
                .create();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        final AlertDialog alertDialog = (AlertDialog) dialog;
        // The title is set again here because the dialog built in onCreateDialog is reused, and
        // its first title would otherwise stay.
        dialog.setTitle(editingWord != null ?
                R.string.user_dict_settings_edit_dialog_title :
                R.string.user_dict_settings_add_dialog_title);

        // Update the text box with the word being edited.
        final EditText editText = (EditText) alertDialog.findViewById(R.id.edittext);
        // A null editingWord clears the field for a new word.
        editText.setText(editingWord);
    }

    private void deleteWord(final String word) {
        // Deletes every row whose word matches exactly, in any locale, then drops the word from
        // the engine's recycledBuilders and calls setMainDictionary(null).
        getContentResolver().delete(UserDictionary.Words.CONTENT_URI, "word=?", new String[] { word });
        if (suggestionEngine.recycledBuilders.contains(word)) {
        	suggestionEngine.recycledBuilders.remove(word);
        }
        suggestionEngine.setMainDictionary(null);
    }
}
