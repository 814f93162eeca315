/*
 * Shows the sub-character preferences from sub_char_settings inside the ad_layout screen and looks
 * up the slide_up checkbox.
 */
package com.teldenix.ui.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.linpusime_tc.android.teldenix.R;

public class SubCharSetting extends PreferenceActivity {

    private CheckBoxPreference slideUpPref;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A PreferenceActivity with its own layout needs a ListView with id android.R.id.list in
        // that layout to hold the preferences.
        setContentView(R.layout.ad_layout);
        
        findViewById(R.id.ad_layout);
        LinearLayout.LayoutParams
                parms 		= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        // applyDimension turns 10 dp into pixels by screen density, for example 20 px at density
        // 2.0, and the cast drops any fraction.
        parms.leftMargin=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10, getResources().getDisplayMetrics());
        parms.rightMargin=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10, getResources().getDisplayMetrics());
        parms.gravity= Gravity.CENTER;

        addPreferencesFromResource(R.layout.sub_char_settings);
        slideUpPref = (CheckBoxPreference) findPreference("slide_up");
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
}
