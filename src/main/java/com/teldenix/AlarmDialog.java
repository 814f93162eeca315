/*
 * Shows a prompt with two buttons, and either one deletes a database file plus a zip and an mp3
 * stored beside it in the app's databases directory, then closes the screen. onCreate resolves the
 * three paths once and wires both buttons to onClick, which acts on those paths. Files that are
 * missing are skipped.
 */
package com.teldenix;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.linpusime_tc.android.teldenix.AnyApplication;
import com.linpusime_tc.android.teldenix.R;

import java.io.File;

public class AlarmDialog extends Activity implements OnClickListener{

	private String databasePath;
	private String mp3Path;
	private String zipPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The paths must be set here, before any click, since onClick reads them.
		databasePath = getDatabaseDir()+AnyApplication.databaseFileName;
		mp3Path = getDatabaseDir()+"drarevan.mp3";
		zipPath = getDatabaseDir()+"drarevan.zip";
		setContentView(R.layout.phonetic_load_database);
		findViewById(R.id.install_button).setOnClickListener(this);
		findViewById(R.id.no_button).setOnClickListener(this);		
	}

	@Override
	public void onClick(View v) {
		// both buttons remove the database, zip and mp3 files
		switch (v.getId()) {
		case R.id.install_button:
			// The result of delete is not checked, so a file that cannot be removed stays without
			// notice.
			File file1 = new File(databasePath);          		
			if(file1.exists())
				file1.delete();
			
			File file0 = new File(zipPath);          		
    		if (file0.exists()) {
    			file0.delete();
			}
    		
    		File file2 = new File(mp3Path);          		
    		if (file2.exists()) {
    			file2.delete();
			}
			
			break;
		case R.id.no_button:
			File file3 = new File(databasePath);          		
			if(file3.exists())
				file3.delete();
			
			File file4 = new File(zipPath);          		
    		if (file4.exists()) {
    			file4.delete();
			}
    		
    		File file5 = new File(mp3Path);          		
    		if (file5.exists()) {
    			file5.delete();
			}
			break;
		}
		// Runs for every click, so the screen closes after either button.
		finish();
	}
	
	/**
	 * Takes the app's files directory path, drops its last segment and appends "/databases/"; for
	 * example "/data/data/pkg/files" becomes "/data/data/pkg/databases/". The trailing slash lets
	 * callers append a file name directly.
	 */
	private String getDatabaseDir() {
		StringBuilder sb = new StringBuilder();
		String appDatabaseRootPath = getApplicationContext().getFilesDir().getPath();
		sb.append(appDatabaseRootPath.substring(0, appDatabaseRootPath.lastIndexOf("/"))).append("/databases/");
		return sb.toString();
	}
}
