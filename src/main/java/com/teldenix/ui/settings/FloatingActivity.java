/*
 * Preference screen for the floating window overlay permission. Tapping the open entry launches
 * the system overlay permission page for this package on API 23 and later. onResume disables that
 * entry on older versions with an explanation, and refreshes the state summary from
 * Settings.canDrawOverlays, so returning from the system page shows the new state. Below API 23
 * the state always reads on. onSaveInstanceState stores a recreated flag that onCreate reads back
 * when restoring.
 */
package com.teldenix.ui.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import com.linpusime_tc.android.teldenix.R;

public class FloatingActivity extends PreferenceActivity {

    PreferenceScreen openPreference;
    PreferenceScreen statePreference;
    PreferenceScreen reasonPreference;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	if (savedInstanceState != null)
          {
              savedInstanceState.getBoolean("recreated");
          }

    	// The preferences must be inflated before findPreference can return the three screens used
    	// by the listener and onResume.
    	addPreferencesFromResource(R.layout.prefs_floating);
        openPreference = (PreferenceScreen) findPreference("floating_open");
        statePreference = (PreferenceScreen) findPreference("floating_state");
        reasonPreference = (PreferenceScreen) findPreference("floating_reason");
        
        openPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	public boolean onPreferenceClick(Preference preference) {
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        			// The package URI opens the overlay page for this app directly rather than the
        			// list of all apps.
        			intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
        			// The activity is started from the application context, which needs
        			// FLAG_ACTIVITY_NEW_TASK.
        			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(intent);
                }
        		// Returning true marks the click as handled, including below API 23, where nothing
        		// is launched.
        		return true;
        	}
        });
        
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        	openPreference.setEnabled(false);
        	openPreference.setSummary(R.string.floating_explain_3);
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	// Checked on every resume rather than once in onCreate, since the user changes the
        	// permission outside this screen.
        	if (Settings.canDrawOverlays(this)) {
        		statePreference.setSummary(R.string.floating_on);
            }else{
            	statePreference.setSummary(R.string.floating_off);
            }
        }else{
        	statePreference.setSummary(R.string.floating_on);
        }
        
    }

	
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("recreated", true);

    }
}
