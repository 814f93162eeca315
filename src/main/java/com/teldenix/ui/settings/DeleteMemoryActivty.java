/*
 * Activity that shows the user-dictionary deletion layout and keeps the application context; its
 * word list starts empty, its column names are fixed and the selected index starts at 0.
 */
package com.teldenix.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.linpusime_tc.android.teldenix.R;

import java.util.ArrayList;
import java.util.List;

public class DeleteMemoryActivty extends Activity  {

	private List<String> wordList = new ArrayList<String>();
	private final static String [] wordColumns = {"_id","word","frequency"};
	private Context appContext;
	private int selectedIndex = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dele_user_dict); 
		appContext = getApplicationContext();
		
	}
}
