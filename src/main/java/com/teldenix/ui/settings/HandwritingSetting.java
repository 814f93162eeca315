/*
 * Settings screen for handwriting input whose pen colour list keeps its summary equal to the
 * chosen colour's label. onCreate sets the ad layout, adds the handwriting preferences and
 * attaches a change listener. The listener maps the new value to its label, and onResume restores
 * the label from the stored value whenever the screen returns.
 */
package com.teldenix.ui.settings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.linpusime_tc.android.teldenix.R;

public final class HandwritingSetting extends PreferenceActivity {

		ListPreference	penColorPreference;
		@Override
		protected final void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
    	if (savedInstanceState != null)
          {
              savedInstanceState.getBoolean("recreated");
          }
	    setContentView(R.layout.ad_layout);
        findViewById(R.id.ad_layout);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Converts 10 dp to pixels with the display density, so at density 2.0 each side margin
        // becomes 20 pixels.
        lp.leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        lp.rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());  
        lp.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
        
        addPreferencesFromResource(R.layout.prefs_handwritting);        
        penColorPreference = (ListPreference)findPreference("hw_pen_color");
        // The listener field is initialised with the instance, before onCreate runs, so it already
        // exists here.
        penColorPreference.setOnPreferenceChangeListener(change_listener);
	}
		
	 Preference.OnPreferenceChangeListener change_listener = new Preference.OnPreferenceChangeListener() {
	    	
	    	public boolean onPreferenceChange(Preference preference, Object newValue) {

				CharSequence[] entryValues = penColorPreference.getEntryValues();
				int i;
				// Linear search for the index of the new value; with values {"0","1","2"} and new
				// value "1" it stops at i = 1, and that index selects the label below.
				for(i=0; i<entryValues.length && !entryValues[i].equals(newValue); i++);
				
				CharSequence[] entries = penColorPreference.getEntries();
				penColorPreference.setSummary(entries[i]);
				
				// Returning true lets the preference store the new value.
				return true;
	        }
    };

	@Override
    protected final void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("recreated", true);
    }

	@Override
    protected final void onResume() {
        super.onResume();
        // getEntry reflects the stored value, so the summary is correct even before any change
        // this session.
        penColorPreference.setSummary(penColorPreference.getEntry());
    }
}
