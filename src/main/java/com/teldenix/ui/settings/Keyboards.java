/*
 * Lists every keyboard add-on as a persisted checkbox keyed by its id, rebuilding the list on each
 * resume so that added or removed add-ons show up. Between onResume and onStop, the static
 * currentKeyboardId holds the id of the active keyboard for getCurrentKeyboardId, and onStop
 * clears it to null. The English keyboard is always shown checked and cannot be changed, and the
 * Simplified Chinese keyboard starts unchecked.
 */
package com.teldenix.ui.settings;

import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.teldenix.AnySoftKeyboard;
import com.teldenix.keyboards.KeyboardAddOn;
import com.teldenix.keyboards.KeyboardLoader;
import com.linpusime_tc.android.teldenix.R;

import java.util.ArrayList;

public class Keyboards extends PreferenceActivity {
	public PreferenceCategory keyboardGroup;
	int selectedIndex = 0;
	public KeyboardAddOn[] keyboards = null;
	/**
	 * Static so getCurrentKeyboardId can be read without an instance. It keeps its previous value
	 * when onResume finds no active keyboard.
	 */
	static String currentKeyboardId = null;
	int clickCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//廣告部份的佈局
		int LinearLayoutWidth = LinearLayout.LayoutParams.MATCH_PARENT;
		int LinearLayoutHeight = LinearLayout.LayoutParams.WRAP_CONTENT;

		setContentView(R.layout.ad_layout);

		findViewById(R.id.ad_layout);

		LinearLayout.LayoutParams adsLayoutParams = new LinearLayout.LayoutParams(
				LinearLayoutWidth, LinearLayoutHeight);
		float d = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		int padding_in_dp = (int) d;  // 10 dps
		adsLayoutParams.leftMargin = padding_in_dp;

		float new_d = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		int new_padding_in_dp = (int) new_d;  // 10 dps
		adsLayoutParams.rightMargin = new_padding_in_dp;

		adsLayoutParams.gravity = Gravity.CENTER;

		addPreferencesFromResource(R.layout.prefs_keyboards);
        keyboardGroup = (PreferenceCategory) super.findPreference("keyboard_addons_group");

        // SDK_INT above M means Android N and later; only those get a white window background.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            getWindow().setBackgroundDrawableResource(android.R.color.white);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (AnySoftKeyboard.getKeyboardManager() != null && AnySoftKeyboard.getKeyboard() != null) {
            currentKeyboardId = AnySoftKeyboard.getKeyboard().getKeyboardId();
        }

        ArrayList<KeyboardAddOn> allKeyboards = KeyboardLoader.getAllKeyboards(getApplicationContext());
        // Cleared first so repeated resumes do not add duplicate checkboxes.
        keyboardGroup.removeAll();

        for(KeyboardAddOn k: allKeyboards){
            CheckBoxPreference  pref = new CheckBoxPreference(getApplicationContext());
            pref.setKey(k.getId());
            pref.setTitle(k.getName());
            pref.setPersistent(true);
            // The default value applies only while nothing is stored under the add-on's id.
            pref.setDefaultValue(k.isDefaultEnabled());

            pref.setSummaryOn(k.getDescription());
            pref.setSummaryOff(k.getDescription());
            // addPreference comes before the checks below because getSharedPreferences only has a
            // value once the preference is attached to the screen's manager.
            keyboardGroup.addPreference(pref);

            // Keyboards are recognised by their displayed title compared against string resources,
            // so a title that differs from the resource falls back to the plain default.
            if (pref.getTitle().equals(getResources().getString(R.string.eng_keyboard))) {

                    // setChecked stores true under the English id on every resume, and disabling
                    // the box stops the user from clearing it.
                    pref.setEnabled(false);
                    pref.setChecked(true);
                    pref.setSelectable(true);

            } else if (pref.getTitle().equals(getResources().getString(R.string.simp_chinese))) {

                // Unchecked until the user checks it; the user's choice is kept.
                pref.setChecked(pref.getSharedPreferences().getBoolean(k.getId(), false));
            }
        }
    }

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		clickCount=0 ;

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared so getCurrentKeyboardId returns null while this screen is stopped.
        currentKeyboardId = null;
    }

    public static String getCurrentKeyboardId() {
        return currentKeyboardId;
    }
}
