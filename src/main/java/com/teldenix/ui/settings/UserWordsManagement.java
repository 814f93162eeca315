/*
 * Shows the preference screen defined in R.layout.user_dictionary_manage inside the
 * R.layout.ad_layout content view.
 */
package com.teldenix.ui.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.linpusime_tc.android.teldenix.R;

public class UserWordsManagement extends PreferenceActivity {

	private final String TAG = "UserWordsManagement";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// PreferenceActivity fills the ListView with the id android.R.id.list, so this layout has
		// to contain one for the preferences added below to show.
		setContentView(R.layout.ad_layout);
		findViewById(R.id.ad_layout);
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		int padding=(int)TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP,10,getResources().getDisplayMetrics());
		lp.leftMargin=padding;
		lp.rightMargin=padding;
		lp.gravity=Gravity.CENTER;

		addPreferencesFromResource(R.layout.user_dictionary_manage);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
