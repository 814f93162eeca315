package com.teldenix;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Gives holders shared preferences and the application context.
 */
public interface SettingsHost {
	SharedPreferences getPreferences();
	
	Context getApplicationContext();
}
