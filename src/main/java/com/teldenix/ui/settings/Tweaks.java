/*
 * Shows the tweak preferences from prefs_tweaks and adds no listeners or handling of its own.
 */
package com.teldenix.ui.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.linpusime_tc.android.teldenix.R;

public class Tweaks extends PreferenceActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    addPreferencesFromResource(R.layout.prefs_tweaks);
  }
}
