package com.teldenix;

import android.content.Context;
import android.content.SharedPreferences;

public interface SettingsHost {
	SharedPreferences getPreferences();
	
	void setKeyboardLayout(int keyboardLayout);
	
	Context getApplicationContext();
}
