/*
 * Restores what BackupActivity wrote: first the user words from UserWords.xml into the English
 * dictionary, then the phonetic_memory, scj_memory and ecj_memory tables from the zipped database.
 * onCreate starts the background task only if at least one backup file exists; otherwise it shows
 * a toast and finishes. The task imports words before restoring tables, and any exception from
 * either step becomes the ERROR marker, which onPostExecute shows as a restore error. Once the
 * archive has been handled, PhoneticDatabase and the ime PhoneticDbHelper caches are reset.
 */
package com.teldenix.backup_restore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.UserDictionary;
import android.text.TextUtils;
import android.widget.Toast;

import com.drarevan.ime.PhoneticDatabase;
import com.teldenix.PhoneticDbHelper;
import com.linpusime_tc.android.teldenix.AnyApplication;
import com.linpusime_tc.android.teldenix.R;
import com.welrolix.dictionaries.DatabaseWordDictionary;
import com.welrolix.dictionaries.FallbackWordStore;
import com.welrolix.dictionaries.BaseWordStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RestoreActivity extends Activity {	
	private File storageDir;
	/**
	 * Created and closed straight away in restoreDatabase, before the extracted copy is attached.
	 */
	private PhoneticDbHelper backupHelper;
	private RestoreTask restoreTask = new RestoreTask();
	/**
	 * This is the dictionary the SAX handler adds words to. importUserWords sets it before parsing
	 * starts.
	 */
	private BaseWordStore dictionary;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		storageDir = Environment.getExternalStorageDirectory();
		File userWordsDir = new File(storageDir, "/Android/data/"+getPackageName()+"/"+"files/");
		String databaseDirStr = storageDir+"/Android/data/"+this.getPackageName()+"/"+"database/";
		File userWordsFile = new File(userWordsDir, "UserWords.xml");
		File databaseFile = new File(databaseDirStr, "drarevan.zip"); 
		// Either file alone is enough to start, because each restore step skips its own part when
		// its file is missing.
		boolean isExsit = (userWordsFile.exists() || databaseFile.exists())?true:false;
		if(isExsit) restoreTask.execute();
		else{
			Toast.makeText(RestoreActivity.this.getApplicationContext(), R.string.no_backup_found, Toast.LENGTH_LONG).show();
			RestoreActivity.this.finish();
		}

	}
	private final class RestoreTask extends AsyncTask<Object, Object, Object> {
		private ProgressDialog progressDialog; 
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(RestoreActivity.this);
	        progressDialog.setTitle("");
	        progressDialog.setMessage(RestoreActivity.this.getText(R.string.restore_start));
	        progressDialog.setCancelable(false);
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);              
	        progressDialog.setOwnerActivity(RestoreActivity.this);
	        progressDialog.show();
		}

		@Override
		protected Object doInBackground(Object... params) {
			return runRestore();
		}
		@Override
		protected void onPostExecute(Object result) {
			// Any result other than load_ok, including ERROR, ends in the error toast.
			if(result.equals("load_ok")){
				if (progressDialog!=null){
					progressDialog.dismiss();
				}
				Toast.makeText(RestoreActivity.this.getApplicationContext(), R.string.restore_end, Toast.LENGTH_LONG).show();
				RestoreActivity.this.finish();
			}else{
				if (progressDialog!=null){
					progressDialog.dismiss();
				}
				Toast.makeText(RestoreActivity.this.getApplicationContext(), R.string.restore_error, Toast.LENGTH_LONG).show();
				RestoreActivity.this.finish();
			}
		}
		/**
		 * Words are imported before the tables. An exception in the import stops the run, so the
		 * database is left untouched.
		 */
		private String runRestore(){
			String result=null;
			try {
				importUserWords();
				restoreDatabase();
				result = "load_ok";
				
			}catch (Exception e){
				e.printStackTrace();
				result = "ERROR";
			}
			return result;
		}
	}
	
	/**
	 *  Restore cache Database
	 */
	public final void restoreDatabase() {
		// This is the same archive BackupActivity.backupDatabase writes.
		String backupPathStr = storageDir+"/Android/data/"+this.getPackageName()+"/"+"database/drarevan.zip";
		File dbTo = new File(backupPathStr);
		
		if (dbTo.exists()) {
			Context ctx = getApplicationContext();
			backupHelper = new PhoneticDbHelper(ctx);
			backupHelper.close();
			boolean succ = false;
			String path = AnyApplication.getInstance().getDatabaseDirPath();
			// Extracts the archive into the database directory as tmp.db. When unzip reports
			// failure, the tables are left alone, but the resets at the end still run.
			succ = PhoneticDbHelper.unzip(dbTo, path, "tmp.db");
			if (succ) {
				SQLiteDatabase sQLiteDatabase = null;
				try {
					sQLiteDatabase = SQLiteDatabase.openDatabase(AnyApplication.getInstance().getDatabaseFilePath(), null, SQLiteDatabase.OPEN_READWRITE);
					if (sQLiteDatabase != null) {
						// Attaching the extracted copy as tmpDatabase lets plain SQL on this
						// connection read its tables. The attached path must match the directory
						// and name passed to unzip above.
						String attachCmd = "attach database '" + AnyApplication.getInstance().getDatabaseDirPath().concat("tmp.db") + "' as tmpDatabase;" ;
						sQLiteDatabase.execSQL(attachCmd);
						
						String deleteSql1 = String.format("delete from %s;", "phonetic_memory");
						String deleteSql2 = String.format("delete from %s;", "scj_memory");
						String deleteSql3 = String.format("delete from %s;", "ecj_memory");
						
						String insertSql1 = String.format("insert into %s select * from tmpDatabase.%s;", "phonetic_memory", "phonetic_memory");
						String insertSql2 = String.format("insert into %s select * from tmpDatabase.%s;", "scj_memory", "scj_memory");
						String insertSql3 = String.format("insert into %s select * from tmpDatabase.%s;", "ecj_memory", "ecj_memory");
						
						String detachCmd = "detach database tmpDatabase;";
						// Each table is emptied and then refilled with select *, which depends on
						// the column order of both copies matching. Each statement commits on its
						// own, so an exception partway through leaves the tables handled so far in
						// their restored state.
						sQLiteDatabase.execSQL(deleteSql1);
						sQLiteDatabase.execSQL(insertSql1);
						sQLiteDatabase.execSQL(deleteSql2);
						sQLiteDatabase.execSQL(insertSql2);
						sQLiteDatabase.execSQL(deleteSql3);
						sQLiteDatabase.execSQL(insertSql3);
						sQLiteDatabase.execSQL(detachCmd);
					}
				} catch (Exception e) {
					if (sQLiteDatabase != null && sQLiteDatabase.isOpen()) {
						sQLiteDatabase.close();
					}
					throw e;
				} finally {
					if (sQLiteDatabase != null && sQLiteDatabase.isOpen()) {
						sQLiteDatabase.close();
					}
				}
				
				// Removes the extracted copy once its rows have been copied.
				File file = new File(path.concat("tmp.db"));
				if (file.exists()) {
					file.delete();
				}
			}
			
			// Runs whenever the archive exists, even if unzip failed.
			PhoneticDatabase.reset();
			com.drarevan.ime.PhoneticDbHelper.clearCaches();
			
		}
		
	}
	
	/**
	 *  Restore Personal Dictionary
	 */
	public final void importUserWords() throws ParserConfigurationException, SAXException, FileNotFoundException, IOException{
		try {
			BaseWordStore d ;
			// Uses the same fallback order as BackupActivity.exportUserWords: the database-backed
			// dictionary first, then FallbackWordStore.
			try {
				d = new DatabaseWordDictionary(getApplicationContext(), "en");
				d.loadDictionary();
			} catch (Exception e) {
				d = new FallbackWordStore(getApplicationContext(), "en");
		        d.loadDictionary();
			}

			dictionary = d;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
        
        File userWordsDir = new File(storageDir, "/Android/data/"+getPackageName()+"/"+"files/");
        SAXParserFactory saxspf = SAXParserFactory.newInstance();
        // A namespace-aware parser fills localName, which startElement and endElement compare with
        // "w".
        saxspf.setNamespaceAware(true);
        SAXParser saxsp = saxspf.newSAXParser();
        File userWordsFile = new File(userWordsDir, "UserWords.xml");
        // Without the file, the method returns and the dictionary is left unchanged.
        if (userWordsFile.exists()) {
        	InputStream is = new FileInputStream(userWordsFile);
        	try {
            saxsp.parse(is, new DefaultHandler() {
            	// sWord collects the text of the current w element, iFreq holds its f attribute,
            	// and bWord marks that the parser is inside one.
            	String sWord = "";
        		int iFreq = 1;
        		boolean bWord = false;

                @Override
                public void characters(char[] ch, int start, int length) throws SAXException {
                    super.characters(ch, start, length);
                    if (bWord) {
                        // SAX may split one text node across several characters calls, so the
                        // pieces are appended rather than assigned.
                        sWord = sWord +new String(ch, start, length);
                    }
                }

                @Override
                public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
                    super.startElement(uri, localName, name, attributes);
                    if (localName.equals("w")) {
                        bWord = true;
                        sWord = "";
                        // A missing or non-numeric f attribute makes parseInt throw, which aborts
                        // the whole parse and the restore reports ERROR.
                        iFreq = Integer.parseInt(attributes.getValue("f"));                                 
                    }
                }

                @Override
                public void endElement(String uri,String localName, String name) throws SAXException {
                	if (bWord) {
	                    if (localName.equals("w")) {
	                    	// Elements with empty text are skipped. The text is not trimmed here;
	                    	// the export trimmed it before writing.
	                    	if (!TextUtils.isEmpty(sWord)) {
	                    		// Any row for this word is deleted from the platform user
	                    		// dictionary before addWord stores it with the backed-up
	                    		// frequency.
	                    		getContentResolver().delete(UserDictionary.Words.CONTENT_URI, "word=?", new String[] { sWord });
	                    		dictionary.addWord(sWord, iFreq);
	                    	}
	                    	bWord = false;
	                    }
                	}
                	super.endElement(uri, localName, name);
                }
            });
        	} finally {
            // The stream is closed whether the parse completes or throws.
            is.close();
        	}
        }
	}

}
