/*
 * Preference screen that shows the dictionary settings loaded from the prefs_dictionaries
 * resource.
 */
package com.teldenix.ui.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.linpusime_tc.android.teldenix.R;

public class Dictionaries extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.prefs_dictionaries);
    }
}
