/*
 * Writes a backup to the app's folder on external storage as soon as the activity is created, then
 * closes itself. A background task first exports the English user words to UserWords.xml, then
 * zips the database file into drarevan.zip. A spinner that cannot be cancelled stays up while it
 * runs. The task reports the outcome as a string marker, and the UI-thread callback turns it into
 * a toast before finishing the activity. Both outputs go under Android/data/<package> on external
 * storage, which are the same places RestoreActivity reads from.
 */
package com.teldenix.backup_restore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.teldenix.xml.XmlWriter;
import com.linpusime_tc.android.teldenix.AnyApplication;
import com.linpusime_tc.android.teldenix.R;
import com.welrolix.dictionaries.DatabaseWordDictionary;
import com.welrolix.dictionaries.FallbackWordStore;
import com.welrolix.dictionaries.BaseWordStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackupActivity extends Activity {
	 
	private final static Boolean DEBUG = false;
	/**
	 * Assigned in onCreate before the task starts, because both output paths are built from it on
	 * the background thread.
	 */
	private File storageDir;
	private BaseWordStore dictionary;
	private Cursor wordCursor;
	/**
	 * An AsyncTask instance can be executed only once, so each activity instance runs exactly one
	 * backup.
	 */
	private BackupTask backupTask = new BackupTask();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		storageDir = Environment.getExternalStorageDirectory();
		backupTask.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private final class BackupTask extends AsyncTask<Object, Object, Object> {
		private ProgressDialog progressDialog; 
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(BackupActivity.this);
	        progressDialog.setTitle("");
	        progressDialog.setMessage(BackupActivity.this.getText(R.string.backup_start));
	        progressDialog.setCancelable(false);
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);              
	        progressDialog.setOwnerActivity(BackupActivity.this);
	        progressDialog.show();
		}

		@Override
		protected Object doInBackground(Object... params) {
			if(DEBUG) Log.e("BackupActivity", "do in background>>>");
			return runBackup();
		}
		@Override
		protected void onPostExecute(Object result) {
			// runBackup only ever returns load_ok or load_error, so one of these two branches
			// always dismisses the dialog and finishes the activity.
			if(result.equals("load_ok")){
				if (progressDialog!=null){
					progressDialog.dismiss();
				}
				Toast.makeText(BackupActivity.this.getApplicationContext(), R.string.backup_end, Toast.LENGTH_LONG).show();
				BackupActivity.this.finish();
				
			}else if(result.equals("load_error")){
				if (progressDialog!=null){
					progressDialog.dismiss();
				}
				Toast.makeText(BackupActivity.this.getApplicationContext(), R.string.DB_load_error, Toast.LENGTH_LONG).show();
				BackupActivity.this.finish();
			}
		}
		/**
		 * The export runs before the database zip. An exception from either step skips the rest
		 * and becomes load_error, so a failed export means no new archive is written.
		 */
		private String runBackup(){
			String result=null;
			try {
				exportUserWords();
				if(DEBUG) Log.e("BackupActivity", "en ok");
				
				backupDatabase();
				if(DEBUG) Log.e("BackupActivity", "DB ok");
				result = "load_ok";
				
			} catch (Exception e) {
				result="load_error";
				e.printStackTrace();
			}
			return result;
		}
	}
	
	/**
	 *  Export Personal Dictionary to an XML
	 */
	public final void exportUserWords() throws IOException{
		try {
			BaseWordStore d;
			// The database-backed English dictionary is tried first, and FallbackWordStore is used
			// when its constructor or load throws.
			try {
				d = new DatabaseWordDictionary(getApplicationContext(), "en");
		        d.loadDictionary();
			} catch (Exception e) {
				d = new FallbackWordStore(getApplicationContext(), "en");
		        d.loadDictionary();

			}
	        dictionary = d;
	        wordCursor = dictionary.getWordsCursor();
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        // This is the folder RestoreActivity.importUserWords reads from. mkdirs creates it on the
        // first backup and has no effect when it already exists.
        File orgDir = new File(storageDir,"/Android/data/"+getPackageName()+"/"+"files/");
        orgDir.mkdirs();
        File orgFile = new File(orgDir, "UserWords.xml");
        final XmlWriter writer = new XmlWriter(orgFile);
        // The output is userwordlist containing wordlist locale=en, with one w element per row.
        // For example, the row " hello " with frequency 5 becomes a w element with f="5" and the
        // text hello. The two endTag calls after the loop close wordlist and then userwordlist.
        writer.startTag("userwordlist");
        writer.startTag("wordlist").attribute("locale", "en");
        // When the cursor is empty, isAfterLast is already true after moveToFirst, so the file
        // gets an empty wordlist.
        wordCursor.moveToFirst();
        final int word = wordCursor.getColumnIndex("word");
        final int freq = wordCursor.getColumnIndex("frequency");

        while (wordCursor.isAfterLast() == false) {

            final String userWord = wordCursor.getString(word).trim();
            final int f = wordCursor.getInt(freq);
            writer.startTag("w").attribute("f", Integer.toString(f)).text(userWord).endTag();
            wordCursor.moveToNext();
        }
        // The cursor and dictionary are released before the XML is finished, since the closing
        // tags no longer need them.
        wordCursor.close();
        dictionary.close();
        writer.endTag();
        writer.endTag();
        writer.close();
		
	}
	
	/**
	 *  Backup cache Database
	 */
	public final void backupDatabase() throws IOException {
		try {
			// Zips the single file at the application's database path. Any exception is logged and
			// rethrown so runBackup reports load_error.
			AnyApplication anyApp = AnyApplication.getInstance();
			File dbfrom = new File(anyApp.getDatabaseFilePath());
			String backupPathStr = new File(storageDir,"/Android/data/"+getPackageName()+"/database/").getAbsolutePath();
			compressFile(dbfrom, backupPathStr, "drarevan.zip");
		} catch (Exception e) {
			String s = e.getMessage();
			Log.e(getClass().getSimpleName(), "error" + s);
			throw e;
		}
	}
	
	/**
	 * Builds the target as toZip/toName and stores from as one entry, named by its absolute path
	 * rather than its bare file name.
	 */
	private static void compressFile(File from, String toZip, String toName) throws IOException {
		if (DEBUG) Log.e("BackupActivity", "compressFile(), srouce = " + from.toString() + ", target = " + toZip.toString() + "/" + toName.toString());
		
		try {
			File path = new File(toZip);
			if (!path.exists()) {
				path.mkdirs();
			}
			
			File zipFile = new File(path.getAbsolutePath() + File.separator + toName);
			// Any earlier archive is removed so each backup replaces the last one. delete simply
			// returns false when there is nothing to remove.
			zipFile.delete();
			
			BufferedInputStream fin = null;
			ZipOutputStream zout = null;
			
			FileOutputStream out = new FileOutputStream(zipFile);
			zout = new ZipOutputStream(new BufferedOutputStream(out));
			byte[] buffer = new byte[2048];
			int readBytes = -1;
			FileInputStream fis = new FileInputStream(from);
			fin = new BufferedInputStream(fis, 2048);
			zout.putNextEntry(new ZipEntry(from.getAbsolutePath()));
			// read returns -1 only at end of file, and a short read writes just readBytes bytes,
			// so the entry holds exactly the source contents.
			while ((readBytes = fin.read(buffer, 0, 2048)) != -1) {
				zout.write(buffer, 0, readBytes);
			}
			fin.close();
			// Closing the zip stream writes the entry and the archive directory and closes the
			// underlying file stream.
			zout.close();
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	 }

}
